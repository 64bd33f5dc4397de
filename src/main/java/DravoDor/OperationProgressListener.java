package DravoDor;

/**
 * This interface should be implemented by classes who are listening a underlying operation which
 * is reporting on its progression like file write or read operation etc. This provide a common
 * way of informing the caller about the progression of these long time operation.
 */
public interface OperationProgressListener {

	public void onProgress(long total, int percent);

	public void onMessage(int level, String msg);
}
