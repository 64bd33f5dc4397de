package DravoDor;

/**
 * A parameter of a statement written from updategrams: its name (@...), type name and value.
 */
public class InputParameter {
    public final String name;
    public final String typeName;
    public final String value;

    public InputParameter(String name, String typeName, String value) {
        this.name = name;
        this.typeName = typeName;
        this.value = value;
    }
}
