package DravoDor;

/**
 * push: gives the current item out as a row of the script's result, and starts a new item.
 */
public class PushCommand implements Visitable {
    private final ScriptNode node;

    public PushCommand(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        visitor.setLocation(this.node.location);
        visitor.emit(visitor.getCurrentItem());
        visitor.getCurrentItem().removeAll("*");
    }
}
