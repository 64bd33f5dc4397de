/*
 * Runs one set step of a script: records the node's location on the session, requires a non-empty
 * attr attribute, expands the references in value and stores the result under attr.
 */
package DravoDor;

/**
 * set attr="name" value="text": gives the current item's attribute the value, with [references]
 * replaced.
 */
public class SetCommand implements Visitable {
    private final ScriptNode node;

    public SetCommand(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        visitor.setLocation(this.node.location);
        String attr = this.node.getAttribute("attr");
        if (StringUtils.isEmpty(attr)) {
            throw new ScriptError("rsb:set", "The attr attribute is required.", this.node);
        }
        // A missing value attribute becomes "", so the attribute is set to empty text rather than
        // skipped.
        visitor.setValue(attr, visitor.expand(StringUtils.defaultIfNull(this.node.getAttribute("value"), ""), this.node));
    }
}
