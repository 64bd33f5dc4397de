/*
 * Executes an updategrams statement by parsing its text into sync blocks and processing each block
 * in order. A one-command block becomes SQL in the configured dialect and runs through
 * QueryExecutor, adding its row count to the total. A multi-command block is queued into one batch
 * created for the first command's table and run with executeAll. Errors are gathered as Sync[n]:
 * message lines without stopping the loop, and after all blocks a single STMT error lists them;
 * otherwise a result with the affected-row total is returned.
 */
package DravoDor;

import java.util.List;

class SyncStatement extends StatementBase {

	@Override
	protected void preprocess() throws Exception {
		// nothing to prepare
	}

	@Override
	protected EngineResult wrapResult(EngineResult update)
			throws Exception {		
		return update;
	}

	@Override
	public EngineResult execute() throws Exception {

		BatchExecutor batch = null;

		Updategrams updateGrams = statement.getUpdategrams();
		UpdategramsParser parser = new UpdategramsParser(updateGrams.getText());

		StringBuilder res = new StringBuilder();
		int blockIdx = 1;

		SyncBlock[] syncs = parser.parse();

		// More than one block is allowed unless enablemultiplesyncs is set to a false value.
		if (syncs.length > 1 &&!this.isMultipleSyncsEnabled()) {
			throw ErrorFactory.create(ErrorCategory.STMT, "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.");
		}

		int updated = 0;
		ValueConverter converter = connection.getValueConverter();
		for (SyncBlock block : syncs) {
			// The batch is reset per block so an earlier block's batch is never executed again.
			batch = null;
			try {

				if (block.getStatementCount() == 1) {
					
					SyncCommand command = block.getStatement(0);

					String sql = command.toSql(SqlDialect.forName(getSettings().getDialectName()));
					List inputParams = command.parameters;
					// The single-command path clears and refills the shared parameter list, while
					// the batch path assigns a fresh ColumnList for each command.
					this.parameters.clear();
					for (InputParameter parameter : (List<InputParameter>) inputParams) {
						int jdbcType = SqlTypes.toJdbcType(parameter.typeName);
						// Each value is converted to the JDBC type named by the parameter's
						// typeName.
						Object value = converter.convert(parameter.value,
								jdbcType, 0);
						this.parameters.add(new ColumnInfo(parameter.name, value));
					}

					EngineResult reader = null;
					try {

						reader = this.openReader(sql, this.parameters);
						// Only positive row counts are added, so a reported -1 leaves the total
						// unchanged.
						if (reader.getRowCount() > 0) {
							updated += reader.getRowCount();
						}
					} finally {
						if (reader != null) {
							reader.close();
						}
					}

				} else {
					for (int i = 0; i < block.getStatementCount(); i++) {
						SyncCommand sample = block.getStatement(i);
						NodeWrapper node = NodeWrapper.wrap(sample.getNode());
						if (batch == null) {
							// The batch is created from the first command's table, and every later
							// command in the block is added to that same batch.
							batch = this.connection.createBatch(node.getTableName());
						}

						List inputParams = block.getStatement(i).parameters;

						this.parameters = new ColumnList();
						for (InputParameter parameter : (List<InputParameter>) inputParams) {
							int jdbcType = SqlTypes.toJdbcType(parameter.typeName);
							Object value = converter.convert(parameter.value,
									jdbcType, 0);
							this.parameters.add(new ColumnInfo(parameter.name, value));
						}
						batch.add(null, node, this.parameters);
					}
				}
			} catch (Exception ex) {
				// If, say, the third of three commands fails to convert, its message is recorded
				// here, yet the batch below still runs the two commands already added.
				if (res.length() > 0) {
					res.append(StringUtils.getSystemProperty(
							"line.separator", "\r\n"));
				}
				res.append("Sync[" + blockIdx + "]: "
						+ StringUtils.getMessage(ex));
			}

			if (batch != null) {				
				int[] results = batch.executeAll();
				if (results != null) {
					for (int i = 0; i < results.length; i++) {
						// Per-command errors are reported under the same block index; only
						// successful commands add to the total.
						Exception ex = batch.getError(i);
						if (ex == null) {
							updated += results[i];
						} else {
							if (res.length() > 0) {
								res.append(StringUtils.getSystemProperty(
										"line.separator", "\r\n"));
							}
							res.append("Sync[" + blockIdx + "]: "
									+ StringUtils.getMessage(ex));
						}
					}
				}				
			}
			blockIdx++;
		}

		// Blocks that succeeded have already executed, and the error is thrown anyway once any
		// message was collected.
		if (res.length() > 0) {
			throw ErrorFactory.create(ErrorCategory.STMT,
					"Updategrams error: {0}", new Object[] {res.toString()});
		}

		return new ResultFactory(this.connection, null).setAffectedRows(updated).build();		
	}

	private EngineResult openReader(String sql,
			ColumnList inputColumnList) throws Exception {
		return new QueryExecutor().prepare(connection, 1,
				sql).execute(inputColumnList);
	}

	private Boolean isMultipleSyncsEnabled() throws AuthException {
		String multipleSyncStr = connection
				.getProperty("enablemultiplesyncs");
		// A missing or empty property leaves syncs enabled; a non-empty value is parsed with false
		// as its default.
		boolean multipleSyncEnabled = true;
		if (multipleSyncStr != null && multipleSyncStr.length() > 0) {
			multipleSyncEnabled = StringUtils.toBoolean(
					multipleSyncStr, false);
		}

		return multipleSyncEnabled;
	}	
}
