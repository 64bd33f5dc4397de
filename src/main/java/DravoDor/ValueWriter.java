/*
 * Event sink that adds write callbacks for named entries, file records, codes, messages and
 * warnings, counts, and raw byte blocks or values.
 */
package DravoDor;

public interface ValueWriter extends BaseEventSink {
    public void writeEntry(String name, int index, String strtype);
    public void writeFile(String key, String name, boolean type, long pos, String strpos);
    public void writeCode(int loc);
    public void writeMessage(int index, String message);
    public void writeWarning(int index, String message);
    public void writeCount(int val);
    public void writeBlock(int offset, long pos, int length, byte[] sec);
    public void writeBytes(String name, byte[] value);
}
