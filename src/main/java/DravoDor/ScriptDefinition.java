package DravoDor;

import java.util.Hashtable;

/**
 * What a script's info statement says of it: title, description, methods, the properties it sets
 * and its other:* properties (without the prefix).
 */
public class ScriptDefinition {
    /** The operation the script stands for, when it is an operation. */
    public String operationName;
    public String title;
    public String description;
    public String methods;
    public String properties;
    public final Hashtable<String, String> otherProperties = new Hashtable<String, String>();
}
