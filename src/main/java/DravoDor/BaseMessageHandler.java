package DravoDor;

/**
 * An aggregate that completes on the messages handed to it; its copies come from createCopy.
 */
abstract class BaseMessageHandler extends Cursor {
    protected BaseMessageHandler() {
        super(null);
    }

    protected abstract Cursor createCopy();

    public abstract void handleMessage(int messageType, boolean connected, Context context);

    @Override
    protected void initialize() {
    }

    @Override
    protected Cursor copy() {
        return createCopy();
    }
}
