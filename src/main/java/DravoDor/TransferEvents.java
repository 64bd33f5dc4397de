package DravoDor;

/**
 * Receives the chunk progress (set cancel[0] to stop) and the status of each transfer.
 */
public interface TransferEvents {
	void onChunk( int processedChunks , int totalChunks , boolean[] cancel );

	void onStatus( int code , String url , String status , long processedBytes , String diag , String localFile , String lastOp );
}
