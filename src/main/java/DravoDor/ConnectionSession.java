/*
 * Opens a statement result over a node and a column list, and later releases it. open prepares a
 * base context from the node and then executes on that context. close frees the result before the
 * base context, skips whichever was never created, and ignores errors from either close.
 */
package DravoDor;

public class ConnectionSession {
    private final NodeWrapper nodeWrapper;
    private final ColumnList columns;
    private BaseContext baseContext;
    private EngineResult result;

    public ConnectionSession(NodeWrapper nodeWrapper, ColumnList columns) {
        this.nodeWrapper = nodeWrapper;
        this.columns = columns;
    }

    /**
     * The base context must exist first; the result is built on it.
     */
    public EngineResult open(StatementEngine engine)  throws Exception{
        baseContext = engine.prepare(new ParseOptions(nodeWrapper, 1));
        result = engine.execute(baseContext, this.columns, 0);
        return result;
    }

    public void close() {
        if (result!=null)
        {
            try {
                result.close();
            }catch (Exception ignored){}
        }
        if (baseContext!=null){
            try {
                baseContext.close();
            }catch (Exception ignored){}
        }
    }

}
