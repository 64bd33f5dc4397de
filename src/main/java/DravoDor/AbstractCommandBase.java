/*
 * Abstract base for commands that report activity, expose a result set, clone themselves, and copy
 * another command's state.
 */
package DravoDor;

public abstract class AbstractCommandBase implements Command {
    public abstract boolean isActive();
    public abstract ResultSetBase getResult();
    @Override
    public abstract Object clone();
    protected abstract void copyFrom(AbstractCommandBase cmdBase);
}
