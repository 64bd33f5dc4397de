package DravoDor;

import java.util.ArrayList;

/**
 * The expressions of a list, in order.
 */
public class ExpressionList<T> extends ArrayList<T> {
}
