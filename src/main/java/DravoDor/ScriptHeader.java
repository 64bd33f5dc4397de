package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A script's header: its definition and its parameter rows. The first row is the SUMMARY (the
 * info statement); each input and output statement gives a row with its attributes as info:*
 * keys, info:type INPUT or OUTPUT, and other:* attributes as they are.
 */
public class ScriptHeader {
    private final ScriptDefinition definition;
    private final List<PropertyBag> parameters = new ArrayList<PropertyBag>();

    ScriptHeader(ScriptNode info) {
        this.definition = info == null ? null : new ScriptDefinition();
        if (info == null) {
            return;
        }
        this.definition.title = info.getAttribute("title");
        this.definition.description = info.getAttribute("description");
        this.definition.methods = info.getAttribute("methods");
        this.definition.operationName = info.getAttribute("operation");
        this.parameters.add(row(info, "SUMMARY"));
        for (Object o : info.options) {
            ScriptAttribute a = (ScriptAttribute) o;
            if (a.getName().toLowerCase().startsWith("other:")) {
                this.definition.otherProperties.put(a.getName().substring(6), a.getValue());
            }
        }
        for (int i = 0; i < info.getChildCount(); i++) {
            ScriptNode child = info.getChild(i);
            this.parameters.add(row(child, child.getType().toUpperCase()));
        }
    }

    private static PropertyBag row(ScriptNode node, String type) {
        PropertyBag row = ParameterFactory.create();
        row.setValue("info:type", type);
        for (Object o : node.options) {
            ScriptAttribute a = (ScriptAttribute) o;
            if (a.getName().equalsIgnoreCase("values")) {
                String[] values = StringUtils.split(a.getValue(), true, ",");
                for (int i = 0; i < values.length; i++) {
                    row.setValueAt("info:value", values[i], i);
                    row.setValue("info:value#" + (i + 1), values[i]);
                }
            } else {
                row.setValue(a.getName().indexOf(':') > 0 ? a.getName() : "info:" + a.getName().toLowerCase(), a.getValue());
            }
        }
        return row;
    }

    /** The definition, or null for a script without an info statement. */
    public ScriptDefinition getDefinition() {
        return this.definition;
    }

    public List<PropertyBag> getParameters() {
        return this.parameters;
    }
}
