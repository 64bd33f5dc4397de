package DravoDor;

/**
 * push [title="..." description="..."]: gives the current item out as a row of the script's result
 * (with a title and description, as a published entry), and starts a new item.
 */
public class PushCommand implements Visitable {
    private final ScriptNode node;

    public PushCommand(ScriptNode node) {
        this.node = node;
    }

    @Override
    public void accept(SessionHolder visitor) throws AdoException {
        visitor.setLocation(this.node.location);
        RsbCallContext request = new RsbCallContext(visitor);
        String title = this.node.getAttribute("title");
        if (title == null) {
            request.push();
        } else {
            request.publish(visitor.expand(title, this.node),
                    visitor.expand(StringUtils.defaultIfNull(this.node.getAttribute("description"), ""), this.node));
        }
    }
}
