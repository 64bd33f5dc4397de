package DravoDor;

/**
 * An operator of a plan: a visitor that prepares and runs each path node with its value.
 */
public abstract class OperatorBase implements Visitor<Object, Object> {
    private final Context settings;

    protected OperatorBase(Context settings) {
        this.settings = settings;
    }

    public Context getSettings() {
        return this.settings;
    }

    protected abstract void prepareObject(Object value);

    protected abstract Object executeObject(PathNode node, Object value) throws Exception;

    protected abstract Object executeGroupObject(GroupContext node, Object value) throws Exception;

    @Override
    public Object accept(PathNode<Object> node, Object value) throws Exception {
        prepareObject(value);
        return executeObject(node, value);
    }
}
