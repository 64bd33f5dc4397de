package DravoDor;

/**
 * Implement this interface {@link TransferListener} if you want to receive
 * notification of the progress of a transfer operation.
 */
public interface TransferListener
{
	/**
	 * Called when the session has been created but no file transfer activity
	 * has started.
	 * @param session Information about the file transfer request.
	 */
	void onStart(TransferSession session);
	
	/**
	 * Called when all activity for the file transfer have finished.
	 * @param session Information about the file transfer.
	 */
	void onFinish(TransferSession session);
	
	/**
	 * Called when the file transfer has been canceled.
	 * @param session Information about the file transfer.
	 */
	void onCancel(TransferSession session);

	/**
	 * Notifies progress on a file transfer operation.
	 * @param session Information about the file transfer.
	 * @param progressStatus Information about the current status of the file transfer.
	 */
	void onProgress(TransferSession session, TransferStatus progressStatus);
	
	/**
	 * Notifies for error diagnostics.
	 * @param session Information about the file transfer.
	 * @param status Information about the current status of the file transfer.
	 * @param exc An exception that reflects the error.
	 */
	void onError(TransferSession session, TransferStatus status, Exception exc);
	
	/**
	 * Notifies on a file transfer of one file or directory.
	 * @param session Information about the file transfer.
	 * @param progressStatus Information about the current status of the file transfer.
	 */
	void onItemComplete(TransferSession session, TransferStatus progressStatus);
	
	/**
	 * Notifies of high level status. 
	 * @param message A user friendly message.
	 */
	void onMessage(String message);
}
