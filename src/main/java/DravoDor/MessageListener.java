/*
 * Callback that receives a numeric code and text for each message.
 */
package DravoDor;

public interface MessageListener {
    public void handleMessage(int code, String text);
}
