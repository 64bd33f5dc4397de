package DravoDor;

/**
 * <code>ContextWrapper</code> is a plain extension of BaseContext.
 */
public class ContextWrapper extends BaseContext {

  public ContextWrapper(RequestContext connection, ParseOptions options) {
    super(options);
  }
}
