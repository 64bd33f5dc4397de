package DravoDor;

import java.util.Vector;

/**
 * Describes one command-line option and collects the values given for it.
 */
public class CommandOption {
    // Member variables
    private String shortName;
    private String longName;
    private String argName = "arg";
    private String description;
    private boolean multiple = false;
    private boolean optional;
    private int maxArgs = -1;
    private Vector<String> values = new Vector<>();

    // Constructor with short name and description
    CommandOption(String shortName, String description) {
        // Short form: there is no long name and the option takes one argument.
        this(shortName, null, 1, description);
    }

    // Constructor with full parameters
    CommandOption(String shortName, String longName, int maxArgs, String description) {
        this.shortName = shortName;
        this.longName = longName;
        this.maxArgs = maxArgs;
        this.description = description;
    }

    // Method to add a value
    public void addValue(String value) {
        // Values are appended in order and duplicates are kept. Neither maxArgs nor multiple is
        // checked here.
        values.add(value);
    }

    // Method to clear values
    public void clearValues() {
        values.clear();
    }

    // Method to check if the option supports multiple values
    public boolean isMultiple() {
        return multiple;
    }

    // Method to get the name of the option
    public String getName() {
        // Prefers the short name. The result is null only when both names are null.
        return shortName != null ? shortName : longName;
    }

    // Method to get the argument name
    public String getArgName() {
        return argName;
    }

    // Method to get the short name
    public String getShortName() {
        return shortName;
    }

    // Method to get the long name
    public String getLongName() {
        return longName;
    }

    // Method to get the values
    public Vector<String> getValues() {
        // Returns the live vector, so changes made by the caller change this option's values.
        return values;
    }

    // Method to get the description
    public String getDescription() {
        return description;
    }

    // Method to check if options have arguments
    public boolean hasArgs() {
        // A zero or negative maxArgs means the option takes no argument.
        return maxArgs > 0;
    }

    // Method to check if arguments have a name
    public boolean hasArgName() {
        // A null or empty name counts as none. The default is "arg".
        return argName != null && argName.length() > 0;
    }

    // Method to check if the option has a long name
    public boolean hasLongName() {
        return longName != null;
    }

    // Method to check if the option is optional
    public boolean isOptional() {
        return optional;
    }

    // Method to set the long name
    public void setLongName(String longName) {
        this.longName = longName;
    }

    // Method to set the multiple flag
    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    // Method to set the optional flag
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    // Method to set the maximum number of arguments
    public void setMaxArgs(int maxArgs) {
        this.maxArgs = maxArgs;
    }

    // Method to set the argument name
    public void setArgName(String argName) {
        this.argName = argName;
    }
}
