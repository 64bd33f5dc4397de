package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * One side of a comparison as ConditionParser reads it: its kind, and its text (a column's name or
 * a value) or the values of a list.
 */
public class OperandInfo {
    public ConditionParser.OperandType type;
    public String value;
    private final List<String> values = new ArrayList<String>();

    public List<String> getValues() {
        return this.values;
    }

    /** The value, or a list's values joined by commas. */
    public String getValueString() {
        return this.type == ConditionParser.OperandType.LIST ? String.join(",", this.values) : this.value;
    }
}
