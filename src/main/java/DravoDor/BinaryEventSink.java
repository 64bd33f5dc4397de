/*
 * Declares the callbacks a binary event source invokes on top of BaseEventSink: errors, ping and
 * gc results, role flags, key details and data chunks.
 */
package DravoDor;

public interface BinaryEventSink extends BaseEventSink {

    public void onError(int errCode, String errDesc);

    public void onPing(int retCode, String ping);
    public void onGc(int retCode, String gc);
    public void onRoles(String usable, boolean[] engineRoles); 

    public void onKeyInfo(String key, String expire, String value, String up, String accDur, boolean for_app_mgr);

    public void onData(int openMode, long chunkSize, int numChunks, byte[] buffers);
    
}
