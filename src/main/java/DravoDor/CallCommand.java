package DravoDor;

/**
 * call op="name" with its other attributes as the inputs: runs the operation, a script, or a saved
 * feed, and runs its statements once for each row it gives, with the row's attributes in scope;
 * its default statements run when it gives none.
 */
public class CallCommand implements Visitable {
    private final ScriptNode node;

    public CallCommand(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        visitor.setLocation(this.node.location);
        String op = this.node.getAttribute("op");
        if (StringUtils.isEmpty(op)) {
            throw new AuthException("rsb:call", "The operation must be specified.");
        }
        Session2 input = visitor.newSession();
        for (Object o : this.node.options) {
            ScriptAttribute a = (ScriptAttribute) o;
            if (!a.getName().equalsIgnoreCase("op")) {
                input.put(a.getName(), visitor.expand(a.getValue(), this.node));
            }
        }
        visitor.callWithBody(visitor.expand(op, this.node), input, this.node);
    }
}
