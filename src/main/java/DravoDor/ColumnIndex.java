/*
 * Keeps an ordered list of columns, a name-to-position lookup and a separate list of row sources.
 * Each add method gives the new column a position equal to the current column count. It stores
 * that position under both the given name and its lower-case form, so indexOf matches the exact
 * name or any casing of a stored name. The lower-case map is also handed to rows built by
 * addFromVector.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ColumnIndex {
   private DataSource context;
   private ColumnFilterList columns;
   private ArrayList<String> names;
   private List<PropertyBag> sources;
   /**
    * Lower-case name to position; it stays null until the first column is added, so count()
    * reports zero before then.
    */
   private HashMap indexByLower;
   /**
    * Holds both the name as given and its lower-case form for each column, both mapping to the
    * same position.
    */
   private Hashtable<String, Integer> indexByName;

   /**
    * A null list leaves the index empty; names stays null until setNames is called.
    */
   public ColumnIndex(DataSource context, List<Column> list) throws AdoException {
      this.context = context;
      this.indexByName = new Hashtable<>();
      this.sources = new ArrayList<>();
      if (list != null) {
         for (Column c : list) {
            addColumn(c);
         }
      }
   }

   public int count() {
      return indexByLower == null ? 0 : indexByLower.size();
   }

   /**
    * Rejects a name that is already a key, exactly or lower-cased: after adding "Id", adding "ID"
    * fails because "id" is present. Returns true only when the column was appended.
    */
   public boolean addColumn(Column column) {
      String name = column.getName();
      if (this.indexByName.containsKey(name)) {
         return false;
      }
      name = name.toLowerCase();
      if (this.indexByName.containsKey(name)) {
         return false;
      }
      // Position is the count before the add: with "Id" and "Name" present, the next column gets
      // 2.
      int idx = columns == null ? 0 : columns.getCount();
      indexByName.put(column.getName(), idx);
      indexByName.put(name, idx);
      if (indexByLower == null) {
         indexByLower = new HashMap();
      }
      if (columns == null) {
         columns = new ColumnFilterList();
      }
      indexByLower.put(name, idx);
      columns.add(column);
      columns.refresh();
      return true;
   }

   public boolean addColumnRef(SelectItem c) {
      String name = c.getName();
      if (this.indexByName.containsKey(name)) {
         return false;
      }
      name = name.toLowerCase();
      if (this.indexByName.containsKey(name)) {
         return false;
      }
      int idx = columns == null ? 0 : columns.getCount();
      indexByName.put(c.getName(), idx);
      indexByName.put(name, idx);
      if (indexByLower == null) {
         indexByLower = new HashMap();
      }
      if (columns == null) {
         columns = new ColumnFilterList();
      }
      indexByLower.put(name, idx);
      columns.add(new Column(c.getName(), c.getName()));
      columns.refresh();
      return true;
   }

   public boolean addColumnName(String name) {
      if (this.indexByName.containsKey(name)) {
         return false;
      }
      String lower = name.toLowerCase();
      if (this.indexByName.containsKey(lower)) {
         return false;
      }
      int idx = columns == null ? 0 : columns.getCount();
      indexByName.put(name, idx);
      indexByName.put(lower, idx);
      if (indexByLower == null) {
         indexByLower = new HashMap();
      }
      if (columns == null) {
         columns = new ColumnFilterList();
      }
      indexByLower.put(lower, idx);
      columns.add(new Column(name, name));
      columns.refresh();
      return true;
   }

   /**
    * Tries the exact name first, then its lower-case form, and returns -1 when neither is known; a
    * null name makes Hashtable.containsKey throw NullPointerException.
    */
   public int indexOf(String name) {
      if (this.indexByName.containsKey(name)) {
         return indexByName.get(name).intValue();
      }
      if (this.indexByName.containsKey(name = name.toLowerCase())) {
         return indexByName.get(name).intValue();
      }
      return -1;
   }

   public HashMap getIndexMap() {
      return indexByLower;
   }

   public void setNames(ArrayList<String> names) {
      this.names = names;
   }

   public ArrayList<String> getNames() {
      return names;
   }

   public DataSource getContext() {
      return context;
   }

   /**
    * Without added columns, builds one Column per key of the first source; with neither columns
    * nor sources the result is an empty array.
    */
   public Column[] getColumns() {
      List l = new ArrayList();
      if (columns != null) {
         return columns.toArray();
      } else if (sources.size() > 0) {
         for (String str : sources.get(0).getKeys()) {
            l.add(new Column(str, str));
         }
      }
      return (Column[]) l.toArray(new Column[l.size()]);
   }

   /**
    * Returns a new list holding the same source objects, so adding to or clearing it leaves this
    * index unchanged.
    */
   public List<PropertyBag> getSources() {
      List result = new ArrayList();
      for (PropertyBag param : sources) {
         result.add(param);
      }
      return result;
   }

   public int getSourceCount() {
      return sources == null ? 0 : sources.size();
   }

   public void addSource(PropertyBag source) {
      this.sources.add(source);
   }

   /**
    * Wraps the values in a row that uses the lower-case name map and registers it as a source;
    * that map is null if no column has been added yet.
    */
   public void addFromVector(Vector values) throws Exception {
      QueryParams row = new QueryParams(false, this.indexByLower, values, null);
      QueryRunner source = new QueryRunner(new AbstractSession("", row), true);
      this.addSource(source);
   }

   public void clearSources() {
      this.sources.clear();
   }
}
