/*
 * Wraps another EngineResult and forwards navigation, row count, listener and close to it
 * unchanged, while exposing a filtered column list. getColumns builds that list once. It drops
 * columns whose settings entry marks IsPseudoColumn as true, and keeps hidden and excluded-name
 * columns as they are. It rebuilds key columns as a DerivedColumn with false passed between the
 * read-only and hidden flags. At the same time it records, for each kept column, its index in the
 * delegate, and getValue uses these indexes to read from the wrapped result.
 */
package DravoDor;

import java.util.ArrayList;

class FilteredColumnSource implements EngineResult
{
	private final EngineResult delegate;
	private final ColumnCollection settings;
	private Logger logger;
	
	/**
	 * Null until the first getColumns call builds it; later calls return this cached array.
	 */
	private Column[] columns;
	/**
	 * Maps filtered index to delegate index. For example, if the delegate has columns A, P, B and
	 * P is a pseudo column, columns is {A, B} and ordinals is {0, 2}, so getValue(1) reads
	 * delegate column 2.
	 */
	private int[] ordinals;
	private final String[] excludedNames;
	
	public FilteredColumnSource(EngineResult delegate, ColumnCollection settings, String[] excludedNames, Logger logger)
	{
		this.delegate = delegate;
		this.settings = settings;
		this.excludedNames = excludedNames;
		this.logger = logger;
	}
	
	@Override
	public boolean next() throws Exception 
	{
		return delegate.next();
	}
	
	@Override
	public boolean previous() throws Exception 
	{
		return delegate.previous();
	}
	
	@Override
	public boolean absolute(int index) throws Exception 
	{
		return delegate.absolute(index);	
	}
	
	@Override
	public void close() throws Exception 
	{
		delegate.close();
	}
	
	@Override
	public Column[] getColumns() throws Exception 
	{
		if (columns != null)
			return columns;
		
		Column[] original = delegate.getColumns();
		
		ArrayList<Column> newColumns = new ArrayList<Column>();
		ArrayList<Integer> newOrdinals = new ArrayList<Integer>();
		for (int i=0; i< original.length; i++) {
			Column c = original[i];
			// Hidden or explicitly excluded columns skip the pseudo-column lookup and are kept as
			// they are.
			if (c.isHidden() 	|| StringUtils.contains(excludedNames, c.getName())) {
				newColumns.add(c);
				newOrdinals.add(i);
				continue;
			}
			boolean isPseudoColumn = false;
			// If the settings lookup throws AuthException, the column is treated as a normal
			// column; a missing or unparseable IsPseudoColumn value also falls back to false.
			try {
				Column metaColumn = settings.getColumnByName(c.getName());
				isPseudoColumn = StringUtils.toBoolean(metaColumn.getString("IsPseudoColumn"), false);
			} catch (AuthException ex) {
				/* just swallow */
			}
			if (isPseudoColumn) {
				if (logger != null) {
					logger.log(5, LogCategory.METADATA, "Discard the pseudo column: " + c.getName());
				}
				continue;
			}
			// Key columns are copied attribute by attribute into a DerivedColumn, with false
			// passed between isReadOnly and isHidden.
			if (c.isKey() ) {
				newColumns.add(new DerivedColumn(c.getCatalog(), c.getSchema(), c.getTable(), 
						c.getBaseTable(), c.getBaseName(), c.getName(), c.getLabel(), c.getDataType(), c.getTypeName(), c.getLength(), c.getPrecision(),
						c.getScale(), c.getNullable(), c.getDescription(), c.getDefaultValue(), c.isReadOnly(), false, c.isHidden(), 
						c.isAutoIncrement(), c.isCaseSensitive(), c.isSearchable(), c.getExtendedProperties() ));
				newOrdinals.add(i);
			}
			else { 
				newColumns.add(c);
				newOrdinals.add(i);
			}
		}
		columns = newColumns.toArray(new Column[0]);
		ordinals = new int[newOrdinals.size()];		
		for (int i=0; i< newOrdinals.size(); i++) {
			ordinals[i] = newOrdinals.get(i);
		}
		return columns;
	}
	
	@Override
	public Object getValue(int index) throws Exception 
	{
		// getColumns must have run first, because ordinals stays null until then.
		int dstIndex = ordinals[index];
		return delegate.getValue(dstIndex);
	}
	
	@Override
	public Object getValue(int index, int sqlType) throws Exception 
	{
		int dstIndex = ordinals[index];
		return delegate.getValue(dstIndex, sqlType);
	}
	
	@Override
	public int getColumnCount()
	{
		// Reports 0 until getColumns has built the filtered list, even if the delegate has
		// columns.
		if (columns != null)
			return columns.length;
		return 0;
	}
	
	@Override
	public int getRowCount() throws Exception 
	{
		return delegate.getRowCount();
	}
	
	@Override
	public void setListener(RowListener listener) 
	{
		delegate.setListener(listener);
	}
}
