package DravoDor;

/**
 * break: ends the call it is in; outside a call it is an error.
 */
public class BreakCommand implements Visitable {
    private final ScriptNode node;

    public BreakCommand(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        if (!visitor.inLoop()) {
            throw new BreakOutsideLoopException(this.node);
        }
        visitor.requestBreak();
    }
}
