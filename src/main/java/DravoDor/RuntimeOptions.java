package DravoDor;

/**
 * How a script run behaves, from the connection properties of the same names.
 */
public class RuntimeOptions {
    /** Pushed items are copied before they are handed on. */
    public boolean copyPushedItems = true;
    /** Console output is a table instead of a list of items. */
    public boolean tableLayout;
    /** The width of a console cell. */
    public String columnWidth;
}
