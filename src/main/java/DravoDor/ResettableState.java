/*
 * Holds buffer lists and a column index. reset empties every list and sets the column back to -1,
 * its starting value. clone makes a shallow Object copy, so the clone shares the same list objects
 * with the original.
 */
package DravoDor;

public class ResettableState implements Cloneable {
    private BufferList TRBufs = new BufferList();
    private BufferList TLBufs = new BufferList();
    private BufferList blankBufs = new BufferList();
    private int column = -1;
    private BufferList TRMasks = new BufferList();
    private BufferList TLMasks = new BufferList();

    public ResettableState() {
    }

    public void reset() {
        this.TRBufs.clear();
        this.TLBufs.clear();
        this.blankBufs.clear();
        this.column = -1;
        this.TRMasks.clear();
        this.TLMasks.clear();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
