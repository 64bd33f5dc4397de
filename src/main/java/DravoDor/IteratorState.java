package DravoDor;

/**
 * The state-store entry of a paged XML read: its iterator, and the per-URI read behind it.
 */
public class IteratorState {
    public RowIterator iterator;
    public XmlResultProcessor processor;
}
