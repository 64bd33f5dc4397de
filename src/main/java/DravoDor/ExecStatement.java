/*
 * The constructor parses from the tokenizer's current position: the keyword, then a procedure name
 * that also becomes the statement's table. Then comes either a parenthesized value list, kept as a
 * CallExpression, or comma-separated arguments, kept as an ExecCall. The signature stays null
 * until setSignature is called.
 */
package DravoDor;

/**
 * EXEC[UTE] procedure [@name = value | value] [, ...] or EXEC[UTE] procedure(value, ...): a
 * procedure run with named or positional arguments. Its signature is the procedure's parameters,
 * set when it is prepared.
 */
public class ExecStatement extends Input {
    private final Executable executable;
    private ProcedureSignature signature;

    public ExecStatement(Tokenizer p, ParentNode owner) {
        super(owner);
        if (!p.accept("EXEC")) {
            p.expect("EXECUTE");
        }
        Token name = p.current();
        // Only a WORD or NAME token is accepted; any other token, or the end of the text, raises
        // the parse error.
        if (name.kind != Token.WORD && name.kind != Token.NAME) {
            throw p.error("Expected a procedure name but found " + Tokenizer.describe(name) + ".");
        }
        p.advance();
        this.table = DataSource.builder(null, null, name.text).build();
        if (p.accept("(")) {
            ExpressionList<ExpressionBase> values = new ExpressionList<ExpressionBase>();
            // Empty parentheses give an empty value list, as in EXEC proc().
            if (!p.accept(")")) {
                do {
                    values.add(ExpressionParser.parse(p));
                } while (p.accept(","));
                p.expect(")");
            }
            this.executable = new CallExpression(name.text, values);
            return;
        }
        ExpressionList<ArgumentExpression> arguments = new ExpressionList<ArgumentExpression>();
        // A bare EXEC proc, ending the text or followed by ";", has no arguments.
        if (!p.current().isEnd() && !p.current().is(";")) {
            do {
                String argName = null;
                // The peek tells @a = 1, a named argument stored as "a", from a bare @a passed by
                // position; EXEC p @a = 1, 2 gives arguments ("a", 1) and (null, 2).
                if (p.current().kind == Token.PARAMETER && p.peek().is("=")) {
                    argName = p.current().text.substring(1);
                    p.advance();
                    p.advance();
                }
                arguments.add(new ArgumentExpression(argName, ExpressionParser.parse(p)));
            } while (p.accept(","));
        }
        this.executable = new ExecCall(name.text, arguments);
    }

    public Executable getExecutable() {
        return this.executable;
    }

    public ProcedureSignature getSignature() {
        return this.signature;
    }

    public void setSignature(ProcedureSignature signature) {
        this.signature = signature;
    }

    /** An EXEC always checks its arguments against the procedure's parameters. */
    public boolean isLenient() {
        return false;
    }
}
