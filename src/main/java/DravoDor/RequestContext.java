package DravoDor;

/**
 * The connection a request runs on.
 */
public interface RequestContext extends ConnectionProps {
    /** The local SQL engine of the connection. */
    StatementEngine getEngine(boolean create) throws Exception;
}
