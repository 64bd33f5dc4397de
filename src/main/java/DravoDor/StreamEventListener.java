package DravoDor;

/**
 Simple interface for handling stream events.

 */
public interface StreamEventListener {
	/**
	 * Method called by streams when an error occurs.
	 *
	 * @param errorCode The error code.
	 * @param errorMessage The error message.
	 */
	public void onError(int errorCode, String errorMessage);

	/**
	 * Method called by streams when data is available.
	 *
	 * @param data the data.
	 */
	public void onData(byte[] data);

	/**
	 * Method called by streams when a new record begins.
	 *
	 * @param schemaIndex The schema-index.
	 * @param columnName The name of the next column.
	 * @param columnType The SQL type of the next column
	 * @param typeName The database name for the column type.
	 * @param schemaName The schema of the column, if any.
	 * @param tableName The table of the column, if any.
	 * @param columnSize The size of the column.
	 */
	public void onRecord(
			int schemaIndex,
			String columnName,
			int columnType,
			String typeName,
			String schemaName,
			String tableName,
			int columnSize);

}
