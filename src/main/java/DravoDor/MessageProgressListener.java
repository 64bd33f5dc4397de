package DravoDor;

/**
 * The <code>MessageProgressListener</code> defines an interface for clients
 * to listen for messages and progress.
 */
public interface MessageProgressListener {
  /**
   * Called with a message text and the priority it was reported at.
   */
  public void onMessage(int priority, String message);
  public void onProgress(long progress, int maxLength);
}
