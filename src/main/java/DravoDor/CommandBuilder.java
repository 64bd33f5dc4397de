/*
 * Holds the columns a locally evaluated statement works over, and option values keyed by
 * ConnectionOption that are filled by setOption and read by getOption.
 */
package DravoDor;

import java.util.EnumMap;
import java.util.Map;

/**
 * The options a statement evaluated locally (ResultExecutor) runs with, over the given columns.
 */
public class CommandBuilder {
    private final Column[] columns;
    /**
     * Holds one value per option: setting an option again replaces its value, and an option never
     * set reads as null.
     */
    private final Map<ConnectionOption, String> options = new EnumMap<ConnectionOption, String>(ConnectionOption.class);

    public CommandBuilder(ConnectionImpl connection, ParseOptions parseOptions, Column[] columns) {
        this.columns = columns;
    }

    public void setOption(ConnectionOption option, String value) {
        this.options.put(option, value);
    }

    public String getOption(ConnectionOption option) {
        return this.options.get(option);
    }

    public Column[] getColumns() {
        return this.columns;
    }
}
