package DravoDor;

/**
 * <code>ContextWrapper</code> is a plain extension of BaseContext.
 */
public class ContextWrapper extends BaseContext {

  public ContextWrapper(ConnectionProps connection, ParseOptions options) {
    super(options);
  }

  /** The statement being run. */
  public Input getCommand() {
    return getOptions().getQuery().getStatement();
  }
}
