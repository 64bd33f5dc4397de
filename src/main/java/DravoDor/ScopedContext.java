package DravoDor;

import java.util.Hashtable;
import java.util.List;

/**
 * A context that wraps an inner one for the run of one query: it keeps its own variables, row
 * limits per source, the sources of the query and the caches of sources the query reads more than
 * once, and hands the rest to the inner context.
 */
public interface ScopedContext {
   BaseContext getInner();

   Hashtable<Object, Hashtable<String, Object>> getNodeAttributes();

   void setLimit(DataSource node, Condition limit);

   Condition getLimit(DataSource node);

   ConnectionProps getConnection();

   String getName();

   ParseOptions getOptions();

   ColumnList getColumns();

   void setColumns(ColumnList columns);

   void prepare() throws Exception;

   int getState();

   void setState(int state);

   boolean isEnabled();

   void setEnabled(boolean enabled);

   void setRowSource(RowSource rowSource);

   RowSource getRowSource();

   boolean hasRowSource();

   void setCurrentNode(DataSource node);

   DataSource getCurrentNode();

   void setVariable(String name, Variable variable);

   Variable getVariable(String name);

   String getProperty(String name);

   void setProperty(String name, String value);

   Metadata getMetadata();

   List<DataSource> getNodes();

   List<SelectItem> getRefs(String name);

   CacheEntry getCache(String name);

   CacheEntry resolveCache(String name, ConnectionScope scope) throws Exception;
}
