package DravoDor;

import java.util.List;

/**
 * A step that resolves the names of a parsed statement; the errors it does not throw it collects.
 */
public abstract class BaseResolver {
    protected final BaseResolver owner;
    protected final List<Exception> errors;

    protected BaseResolver(BaseResolver owner, List<Exception> errors) {
        this.owner = owner;
        this.errors = errors;
    }

    public abstract void visit(Input input, ResolveContext metaSource, ScopeContext scope) throws Exception;
}
