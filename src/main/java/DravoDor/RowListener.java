package DravoDor;

/**
 * What a result reader reports its rows to; readers only hand it on.
 */
public interface RowListener {
}
