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

		BatchExecutor sync = null;

		Updategrams updateGrams = statement.getUpdategrams();
		UpdategramsParser parser = new UpdategramsParser(updateGrams.getText());

		StringBuilder res = new StringBuilder();
		int blockIdx = 1;

		SyncBlock[] syncs = parser.parse();

		if (syncs.length > 1 &&!this.isMultipleSyncsEnabled()) {
			String errMsg = "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.";
			throw ErrorFactory.create(ErrorCategory.STMT, errMsg);
		}

		int updated = 0;
		ValueConverter fac = connection.getValueConverter();
		for (SyncBlock sync1 : syncs) {
			sync = null;
			try {

				if (sync1.getStatementCount() == 1) {
					
					SyncCommand select = sync1.getStatement(0);

					String sql = select.toSql(SqlDialect.forName(getSettings().getDialectName()));
					List inputParams = select.parameters;
					this.parameters.clear();
					for (InputParameter iap : (List<InputParameter>) inputParams) {
						int jdbcType = SqlTypes.toJdbcType(iap.typeName);
						Object o = fac.convert((Object) iap.value,
								jdbcType, 0);
						this.parameters.add(new ColumnInfo(iap.name, o));
					}

					EngineResult reader = null;
					try {

						reader = this.openReader(sql, this.parameters);
						if (reader.getRowCount() > 0) {
							updated += reader.getRowCount();
						}
					} finally {
						if (reader != null) {
							reader.close();
						}
					}

				} else {
					for (int i = 0; i < sync1.getStatementCount(); i++) {
						SyncCommand sample = sync1.getStatement(i);
						NodeWrapper ap = NodeWrapper.wrap(sample.getNode());
						if (sync == null) {
							sync = this.connection.createBatch(ap.getTableName());
						}

						List inputParams = sync1.getStatement(i).parameters;

						this.parameters = new ColumnList();
						for (InputParameter iap : (List<InputParameter>) inputParams) {
							int jdbcType = SqlTypes.toJdbcType(iap.typeName);
							Object o = fac.convert((Object) iap.value,
									jdbcType, 0);
							this.parameters.add(new ColumnInfo(iap.name, o));
						}
						sync.add(null, ap, this.parameters);
					}
				}
			} catch (Exception ex) {
				if (res.length() > 0) {
					res.append(StringUtils.getSystemProperty(
							"line.separator", "\r\n"));
				}
				res.append("Sync[" + blockIdx + "]: "
						+ StringUtils.getMessage(ex));
			}

			if (sync != null) {				
				int[] results = sync.executeAll();
				if (results != null) {
					for (int i = 0; i < results.length; i++) {
						Exception ex = sync.getError(i);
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
		boolean multipleSyncEnabled = true;
		if (multipleSyncStr != null && multipleSyncStr.length() > 0) {
			multipleSyncEnabled = StringUtils.toBoolean(
					multipleSyncStr, false);
		}

		return multipleSyncEnabled;
	}	
}
