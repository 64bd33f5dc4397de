package DravoDor;

/**
 * A part of an expression that gives a value for a row.
 */
public interface Operand {
    Object evaluate(Row row, EngineResult source) throws Exception;

    /** Whether evaluating it again for the same row gives further values. */
    boolean hasMore() throws Exception;
}
