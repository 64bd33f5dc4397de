package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC[UTE] procedure [@name = value | value] [, ...]: a procedure run with named or positional
 * arguments (a name is null for a positional one).
 */
public class ExecStatement extends Input {
    private final List<String> argumentNames = new ArrayList<String>();
    private final List<ExpressionBase> arguments = new ArrayList<ExpressionBase>();

    public ExecStatement(Tokenizer p, ParentNode owner) {
        super(owner);
        if (!p.accept("EXEC")) {
            p.expect("EXECUTE");
        }
        Token name = p.current();
        if (name.kind != Token.WORD && name.kind != Token.NAME) {
            throw p.error("Expected a procedure name but found " + Tokenizer.describe(name) + ".");
        }
        p.advance();
        this.table = DataSource.builder(null, null, name.text).build();
        boolean parens = p.accept("(");
        if (!p.current().isEnd() && !p.current().is(";") && !p.current().is(")")) {
            do {
                String argName = null;
                if (p.current().kind == Token.PARAMETER && p.peek().is("=")) {
                    argName = p.current().text.substring(1);
                    p.advance();
                    p.advance();
                }
                this.argumentNames.add(argName);
                this.arguments.add(ExpressionParser.parse(p));
            } while (p.accept(","));
        }
        if (parens) {
            p.expect(")");
        }
    }

    public List<String> getArgumentNames() {
        return this.argumentNames;
    }

    public List<ExpressionBase> getArguments() {
        return this.arguments;
    }
}
