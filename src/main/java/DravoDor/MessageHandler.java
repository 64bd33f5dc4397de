/*
 * Marks itself complete on any message without looking at its type or arguments; createCopy
 * returns a fresh instance.
 */
package DravoDor;

class MessageHandler extends BaseMessageHandler
{
    protected Cursor createCopy()
    {
        return new MessageHandler();
    }

    public void handleMessage(int messageType, boolean connected, Context context)
    {
        complete();
    }
}
