/*
 * Provides a query-level context layered over an inner context. It passes connection, name, state,
 * enabled flag and properties straight to the inner context, while keeping its own columns,
 * variables, per-node attributes and metadata wrapper. Columns come from the caller or from the
 * statement's column definitions, with gaps filled from the chain of scoped contexts. Variables
 * fall back to the inner scoped context. prepareMergeJoin walks the statement's source tree,
 * collects join references and creates a lazy cache for every hinted source name seen more than
 * once. The node, reference and cache lookups return data only after that setup succeeds, and
 * resolveCache later swaps each lazy cache for a real one.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class QueryContext implements ScopedContext {
   /**
    * The context this one wraps; most getters and state calls pass through to it.
    */
   private BaseContext inner;
   private ParseOptions options;
   private DataSource currentNode;
   private RowSource rowSource = null;
   /**
    * Keys are lowercased names; the table is created on the first setVariable call.
    */
   private Hashtable<String, Variable> variables;
   private ColumnList columns;
   /**
    * Starts as the table of the nearest scoped context that returns one, or null; setLimit adds to
    * whatever table is held here and creates one when none exists.
    */
   private Hashtable<Object, Hashtable<String, Object>> nodeAttributes;
   /**
    * Created on first use by getMetadata.
    */
   private Metadata metadata = null;
   /**
    * Keyed by lowercased source name; entries stay LazyCache placeholders until resolveCache
    * replaces them.
    */
   private Hashtable<String, CacheEntry> caches;
   /**
    * Both this list and refsByName are set only when prepareMergeJoin reaches its end.
    */
   private List<DataSource> nodes;
   private Hashtable<String, List<SelectItem>> refsByName;
   private Environment environment;

   public QueryContext(BaseContext inner, ParseOptions options, ColumnList columns, RowSource rowSource, Environment environment) {
      this.inner = inner;
      this.options = options;
      this.rowSource = rowSource;
      // A null columns argument makes the context derive its columns from the statement's
      // definitions.
      this.columns = columns == null ? buildColumns(inner, options) : columns;
      this.nodeAttributes = findAttributes(inner);
      this.environment = environment;
   }

   /**
    * Walks inward from start itself while contexts are scoped and returns the first non-null
    * table; a non-scoped context ends the search with null.
    */
   private static Hashtable<Object, Hashtable<String, Object>> findAttributes(BaseContext start) {
      BaseContext context;
      for(context = start; context instanceof ScopedContext; context = ((ScopedContext)context).getInner()) {
         Hashtable attributes = ((ScopedContext)context).getNodeAttributes();
         if (attributes != null) {
            return attributes;
         }
      }

      return null;
   }

   /**
    * Acts only when the target's source has an enabled join hint. It compiles the join reference,
    * and if the bindings map the ref's expression to a Marker, it appends every target argument to
    * the list under the source's lowercased name. Repeated calls for the same name extend one
    * list.
    */
   private static void collectRefs(ScopedContext context, ColumnRef ref, ColumnRef target, Hashtable<String, List<SelectItem>> refs, NodeFactory factory) {
      if (target.getSource() != null && target.getSource().getJoinHint() != null && target.getSource().getJoinHint().enabled) {
         SimpleExpression expression = ref.getExpression();
         Hashtable bindings;
         ExpressionList arguments;
         String name;
         List list;
         Iterator iterator;
         SelectItem item;
         try {
            bindings = factory.compile(factory.build(context, new NodeWrapper(ref), null, null)).getBindings();
         } catch (Exception e) {
            // A build or compile failure leaves refs unchanged for this join.
            return;
         }

         if (bindings != null && bindings.containsKey(expression) && bindings.get(expression) instanceof Marker) {
            arguments = target.getArguments();
            // An empty argument list creates no entry for the name.
            if (arguments.size() > 0) {
               name = target.getSource().getName().toLowerCase();
               if (refs.containsKey(name)) {
                  list = refs.get(name);
               } else {
                  list = new ArrayList();
                  refs.put(name, list);
               }

               iterator = arguments.iterator();

               while(iterator.hasNext()) {
                  item = (SelectItem)iterator.next();
                  list.add(item);
               }
            }

         }
      }
   }

   /**
    * Depth-first and pre-order: it adds the node first, then its join source, then a subquery
    * join's source with its refs or sources nested in the join condition, then its child, then its
    * subquery source.
    */
   private static void collectNodes(ScopedContext context, List<DataSource> nodes, DataSource node, Hashtable<String, String> aliases, Hashtable<String, List<SelectItem>> refs, NodeFactory factory) {
      nodes.add(node);
      if (node.hasJoin()) {
         collectNodes(context, nodes, node.getJoin().getSource(), aliases, refs, factory);
         ColumnRef join = node.getJoin();
         SimpleExpression expression = join.getExpression();
         // Only a join whose expression is itself a subquery contributes references; subqueries
         // inside larger conditions add sources alone.
         if (expression instanceof SubqueryExpression) {
            ColumnRef target = ((SubqueryExpression)expression).getQuery();
            collectNodes(context, nodes, target.getSource(), aliases, refs, factory);
            collectRefs(context, join, target, refs, factory);
         } else {
            collectExpressionNodes(context, nodes, node.getJoin().getExpression(), aliases, refs, factory);
         }
      }

      if (node.hasChild()) {
         collectNodes(context, nodes, node.getChild(), aliases, refs, factory);
      }

      if (node.hasSubquery()) {
         collectNodes(context, nodes, node.getSubquery().getSource(), aliases, refs, factory);
      }

   }

   /**
    * Looks for subquery sources inside a condition by recursing through binary, negated and
    * condition expressions. Anything that is not a SimpleExpression is ignored.
    */
   private static void collectExpressionNodes(ScopedContext context, List<DataSource> nodes, Condition condition, Hashtable<String, String> aliases, Hashtable<String, List<SelectItem>> refs, NodeFactory factory) {
      if (condition instanceof SimpleExpression) {
         if (condition instanceof SubqueryExpression) {
            ColumnRef target = ((SubqueryExpression)condition).getQuery();
            collectNodes(context, nodes, target.getSource(), aliases, refs, factory);
         } else if (condition instanceof BinaryExpression) {
            collectExpressionNodes(context, nodes, ((BinaryExpression)condition).getLeft(), aliases, refs, factory);
            collectExpressionNodes(context, nodes, ((BinaryExpression)condition).getRight(), aliases, refs, factory);
         } else if (condition instanceof NegatedExpression) {
            collectExpressionNodes(context, nodes, ((NegatedExpression)condition).getOperand(), aliases, refs, factory);
         } else if (condition instanceof ConditionExpression) {
            collectExpressionNodes(context, nodes, ((ConditionExpression)condition).getLeft(), aliases, refs, factory);
            collectExpressionNodes(context, nodes, ((ConditionExpression)condition).getRight(), aliases, refs, factory);
         }

      }
   }

   // Missing column details are taken from the outermost scoped context's columns.
   private static ColumnList buildColumns(BaseContext context, ParseOptions options) {
      // Follows getInner while the next context is still scoped, ending on the last scoped context
      // in the chain, or on context itself when it is not scoped.
      for(; context instanceof ScopedContext && ((ScopedContext)context).getInner() instanceof ScopedContext; context = ((ScopedContext)context).getInner()) {
      }

      ColumnList baseColumns = context.getColumns();
      QueryStatement statement = options.getQuery().getStatement();
      // Without column definitions on the statement the base columns are returned as they are.
      if (statement.getColumnDefs() != null && statement.getColumnDefs().size() != 0) {
         ColumnList result = new ColumnList();
         Iterator defs = statement.getColumnDefs().iterator();

         while(defs.hasNext()) {
            ColumnDef def = (ColumnDef)defs.next();
            Object value = def.getValue();
            int type = def.getType().sqlType;
            // A definition without a value borrows the value and type of the first base column
            // with the same name, ignoring case and one leading @; e.g. def id matches column @ID.
            // With no match it keeps a null value and its own type.
            if (value == null) {
               Iterator existing = baseColumns.iterator();

               while(existing.hasNext()) {
                  ColumnInfo info = (ColumnInfo)existing.next();
                  String existingName = info.getName();
                  if (existingName.startsWith("@")) {
                     existingName = existingName.substring(1);
                  }

                  String defName = def.getName();
                  if (defName.startsWith("@")) {
                     defName = defName.substring(1);
                  }

                  if (StringUtils.equalsIgnoreCase(existingName, defName)) {
                     value = info.getValue();
                     type = info.getType();
                     break;
                  }
               }
            }

            // Result columns follow the order of the definitions and keep the definition's name, @
            // included.
            result.add(new ColumnInfo(def.getName(), type, value));
         }

         return result;
      } else {
         return baseColumns;
      }
   }

   // Records sources that appear more than once so their rows can be cached for a merge join.
   public void prepareMergeJoin(QueryStatement statement, NodeFactory factory) {
      if (statement instanceof SqlStatement) {
         SqlStatement select = (SqlStatement)statement;
         // Only SELECTs with at most one table qualify, and disable_merge_join set to yes switches
         // the setup off.
         if (select.isSelect() && select.getTables().size() <= 1) {
            if (StringUtils.equalsIgnoreCase(this.getProperty("disable_merge_join"), "yes")) {
               return;
            }

            List found = new ArrayList();
            Hashtable refs = new Hashtable();
            // This context is the one against which collectRefs compiles join references.
            collectNodes(this, found, select.getSource(), null, refs, factory);
            HashSet names = new HashSet();
            Iterator foundIterator = found.iterator();

            while(foundIterator.hasNext()) {
               DataSource node = (DataSource)foundIterator.next();
               if (node.getJoinHint() != null && node.getJoinHint().enabled) {
                  String name = node.getName();
                  // A hinted source without a name abandons the whole setup and leaves nodes, refs
                  // and caches as they were.
                  if (StringUtils.isNullOrEmpty(name)) {
                     return;
                  }

                  names.add(name.toLowerCase());
               }
            }

            Hashtable counts = new Hashtable();
            Iterator nameIterator = names.iterator();

            while(true) {
               while(nameIterator.hasNext()) {
                  String name = (String)nameIterator.next();

                  // For each hinted name, node 0, the statement's own source, must be a leaf with
                  // no join or child that carries that name; otherwise the method returns without
                  // storing anything. E.g. name orders with leaf orders nodes at indexes 0 and 3
                  // counts 2.
                  for(int index = 0; index < found.size(); ++index) {
                     DataSource node = (DataSource)found.get(index);
                     if (!node.hasJoin() && !node.hasChild() && StringUtils.equalsIgnoreCase(name, node.getName())) {
                        counts.put(name, counts.containsKey(name) ? (Integer)counts.get(name) + 1 : 1);
                     } else if (index == 0) {
                        return;
                     }
                  }
               }

               // The surrounding while loop runs exactly once and exits at the break below.
               Iterator countIterator = counts.keySet().iterator();

               while(countIterator.hasNext()) {
                  String name = (String)countIterator.next();
                  // Only names counted more than once get a LazyCache sized by their count; the
                  // caches table is created on demand and keeps entries from earlier calls.
                  if ((Integer)counts.get(name) > 1) {
                     if (this.caches == null) {
                        this.caches = new Hashtable();
                     }

                     this.caches.put(name, LazyCache.create((Integer)counts.get(name), this.environment));
                  }
               }

               // Stored only here, so any early return leaves getNodes and getRefs with their
               // previous values.
               this.nodes = found;
               this.refsByName = refs;
               break;
            }

         }
      }
   }

   @Override
   public Hashtable<Object, Hashtable<String, Object>> getNodeAttributes() {
      return this.nodeAttributes;
   }

   @Override
   public void setLimit(DataSource node, Condition limit) {
      if (node != null && limit != null) {
         Hashtable attributes;
         if (this.nodeAttributes == null) {
            this.nodeAttributes = new Hashtable();
         }

         if (this.nodeAttributes.containsKey(node)) {
            attributes = this.nodeAttributes.get(node);
         } else {
            attributes = new Hashtable();
            this.nodeAttributes.put(node, attributes);
         }

         attributes.put("LIMIT", limit);
      }
   }

   @Override
   public Condition getLimit(DataSource node) {
      // Returns null when no table exists, the node has no attributes or no LIMIT was set.
      if (this.nodeAttributes != null && this.nodeAttributes.containsKey(node)) {
         Hashtable attributes = this.nodeAttributes.get(node);
         return attributes.containsKey("LIMIT") ? (Condition)attributes.get("LIMIT") : null;
      } else {
         return null;
      }
   }

   @Override
   public BaseContext getInner() {
      return this.inner;
   }

   @Override
   public ConnectionProps getConnection() {
      return this.inner.getConnection();
   }

   @Override
   public String getName() {
      return this.inner.getName();
   }

   @Override
   public ParseOptions getOptions() {
      return this.options;
   }

   @Override
   public ColumnList getColumns() {
      return this.columns;
   }

   @Override
   public void setColumns(ColumnList columns) {
   }

   @Override
   public void prepare() throws Exception {
   }

   @Override
   public int getState() {
      return this.inner.getState();
   }

   @Override
   public void setState(int state) {
      this.inner.setState(state);
   }

   @Override
   public boolean isEnabled() {
      return this.inner.isEnabled();
   }

   @Override
   public void setEnabled(boolean enabled) {
      this.inner.setEnabled(enabled);
   }

   @Override
   public void setRowSource(RowSource rowSource) {
      this.rowSource = rowSource;
   }

   @Override
   public RowSource getRowSource() {
      return this.rowSource;
   }

   @Override
   public boolean hasRowSource() {
      return this.rowSource != null;
   }

   @Override
   public void setCurrentNode(DataSource node) {
      this.currentNode = node;
   }

   @Override
   public DataSource getCurrentNode() {
      return this.currentNode;
   }

   @Override
   public void setVariable(String name, Variable variable) {
      if (this.variables == null) {
         this.variables = new Hashtable();
      }

      this.variables.put(name.toLowerCase(), variable);
   }

   private Variable findVariableInner(String name) {
      return this.inner instanceof ScopedContext ? ((ScopedContext)this.inner).getVariable(name) : null;
   }

   @Override
   public Variable getVariable(String name) {
      // Local variables shadow inner ones. Lookup falls back to the inner context only when it is
      // scoped, otherwise it returns null. The inner context receives the lowercased name only
      // when a local table exists.
      if (this.variables == null) {
         return this.findVariableInner(name);
      } else {
         String key = name.toLowerCase();
         return this.variables.containsKey(key) ? this.variables.get(key) : this.findVariableInner(key);
      }
   }

   @Override
   public String getProperty(String name) {
      return this.inner.getProperty(name);
   }

   @Override
   public void setProperty(String name, String value) {
      this.inner.setProperty(name, value);
   }

   @Override
   public Metadata getMetadata() {
      // Wraps the inner metadata once, and later calls return the same wrapper.
      if (this.metadata == null) {
         this.metadata = new Metadata(this.inner.getMetadata());
      }

      return this.metadata;
   }

   @Override
   public List<DataSource> getNodes() {
      return this.nodes;
   }

   @Override
   public List<SelectItem> getRefs(String name) {
      // Lookup is by lowercased name; a null name or a missing setup gives null.
      if (name == null) {
         return null;
      } else {
         String key = name.toLowerCase();
         return this.refsByName != null && this.refsByName.containsKey(key) ? this.refsByName.get(key) : null;
      }
   }

   @Override
   public CacheEntry getCache(String name) {
      // May return a LazyCache placeholder when resolveCache has not yet been called for the name.
      if (StringUtils.isNullOrEmpty(name)) {
         return null;
      } else {
         String key = name.toLowerCase();
         return this.caches != null && this.caches.containsKey(key) ? this.caches.get(key) : null;
      }
   }

   @Override
   public CacheEntry resolveCache(String name, ConnectionScope scope) throws Exception {
      String key = name.toLowerCase();
      if (!this.caches.containsKey(key)) {
         return null;
      } else {
         CacheEntry entry = this.caches.get(key);
         if (entry instanceof LazyCache) {
            entry = new CachedValue(((LazyCache)entry).getCount(), scope, new ConfigReader(((ConnectionImpl)this.getConnection()).getConfig()), this.environment);
            this.caches.put(key, entry);
         }

         return entry;
      }
   }
}
