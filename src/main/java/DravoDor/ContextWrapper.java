package DravoDor;

/**
 * <code>ContextWrapper</code> is a plain extension of BaseContext.
 */
public class ContextWrapper extends BaseContext {

}
