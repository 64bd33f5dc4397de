/*
 * Parses CREATE SCHEMA [IF NOT EXISTS] name into a statement node holding the schema name and the
 * if-not-exists flag. Executing it does nothing, and clone copies both fields into a fresh node.
 */
package DravoDor;

/**
 * CREATE SCHEMA [IF NOT EXISTS] schema;
 */
public class CreateSchemaStatement extends Input {

	private boolean ifNotExists = false;
	private String schemaName = "";

	public CreateSchemaStatement(final ParentNode ownerNode) {
		super(ownerNode);
	}

	public CreateSchemaStatement(final Tokenizer p, final ParentNode ownerNode) throws Exception {
		super(ownerNode);
	
		// The tokenizer must sit on CREATE here. Each expect consumes its keyword, so current()
		// then holds the token after it.
		p.advance(); // CREATE
		p.expect("SCHEMA");

		Token token = p.current();

		if (token.is("IF")) {
			p.advance(); // IF

			p.expect("NOT");
			p.expect("EXISTS");

			ifNotExists = true;

			token = p.current();
		}

		// Catches input such as "CREATE SCHEMA" or "CREATE SCHEMA IF NOT EXISTS" with nothing
		// after it. Any other token, whatever its kind, becomes the schema name.
		if (token.isEnd()) {
			throw p.error(Messages.get("Expected schema name but statement ended prematurely."));
		}
		
		schemaName = token.text;
		
		p.advance(); // schema-name
	}

	public String getSchemaName() {
		return schemaName;
	}

	public boolean isIfNotExists() {
		return ifNotExists;
	}

	@Override
	public void execute(ExecutionContext context) throws Exception {
		// Nothing to execute.
	}

	@Override
	public Object clone() {
		CreateSchemaStatement copy = new CreateSchemaStatement(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(Input copy) {
		super.copyFrom(copy);
		CreateSchemaStatement cp = ((CreateSchemaStatement)copy);
		ifNotExists = cp.ifNotExists;
		schemaName = cp.schemaName;
	}
}
