package DravoDor;

/**
 * A block of statements: the script itself, or the statements of one method (get, post, merge,
 * delete), which run only for that method.
 */
public class ScriptBlock implements Visitable {
    private final ScriptNode node;

    public ScriptBlock(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        if (this.node.getParent() != null && !this.node.getType().equalsIgnoreCase(visitor.getMethod())) {
            return;
        }
        visitor.visitChildren(this.node);
    }
}
