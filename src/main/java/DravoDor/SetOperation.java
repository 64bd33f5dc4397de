package DravoDor;

/**
 * Two queries combined (UNION and its kin).
 */
public abstract class SetOperation extends ColumnRef {
    protected SetOperation(ParentNode owner) {
        super(owner);
    }

    public abstract Input getLeft();

    public abstract Input getRight();
}
