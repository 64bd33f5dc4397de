package DravoDor;

import java.util.ArrayList;

/**
 * A list of byte buffers (ResettableState's buffers and masks).
 */
public class BufferList extends ArrayList<byte[]> {
}
