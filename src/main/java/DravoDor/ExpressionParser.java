/*
 * Parses by recursive descent over a shared Tokenizer, each level calling the next tighter one:
 * OR, AND, NOT with predicates and one comparison, then additive, multiplicative, unary sign and
 * primaries. Each method starts at the current token and leaves the tokenizer on the first token
 * it did not use, so callers such as ExecStatement can continue from there. Literals become
 * ColumnDef constants. Subqueries in parentheses or IN are parsed by SelectStatement on the same
 * tokenizer.
 */
package DravoDor;

import java.math.BigDecimal;
import java.sql.JDBCType;

/**
 * Parses SQL expressions: literals, column names, parameters (@name), function calls, CAST, unary and
 * binary arithmetic, || , comparisons, NOT, AND and OR, with the usual precedence.
 */
public final class ExpressionParser {
    private ExpressionParser() {
    }

    /** Parses the whole text as one expression. */
    public static ExpressionBase parse(String text) {
        Tokenizer p = new Tokenizer(text);
        ExpressionBase e = parse(p);
        // Tokens left after one full expression, as in "a b", are an error here; parse(Tokenizer)
        // leaves them to its caller.
        if (!p.current().isEnd()) {
            throw p.error("Unexpected " + Tokenizer.describe(p.current()) + ".");
        }
        return e;
    }

    public static ExpressionBase parse(Tokenizer p) {
        ExpressionBase e = parseAnd(p);
        // The loop builds left-nested trees, so a OR b OR c becomes (a OR b) OR c; parseAnd does
        // the same for AND.
        while (p.accept("OR")) {
            e = new ConditionExpression(e, LogicalOperator.Or, parseAnd(p));
        }
        return e;
    }

    private static ExpressionBase parseAnd(Tokenizer p) {
        ExpressionBase e = parseNot(p);
        while (p.accept("AND")) {
            e = new ConditionExpression(e, LogicalOperator.And, parseNot(p));
        }
        return e;
    }

    private static ExpressionBase parseNot(Tokenizer p) {
        // NOT covers a whole comparison or predicate, so NOT a = 1 is NOT (a = 1).
        if (p.accept("NOT")) {
            return new NegatedExpression(parseNot(p));
        }
        ExpressionBase e = parseAdditive(p);
        ExpressionBase predicate = parsePredicate(p, e);
        if (predicate != null) {
            return predicate;
        }
        Token t = p.current();
        // At most one comparison follows an operand, and only a SYMBOL token that
        // Operator.forSymbol knows; in a = b = c the second = is left for the caller.
        Operator op = t.kind == Token.SYMBOL ? Operator.forSymbol(t.text) : null;
        if (op != null) {
            p.advance();
            return new BinaryExpression(e, op, parseAdditive(p));
        }
        return e;
    }

    /** IS [NOT] NULL, [NOT] IN (list or SELECT), [NOT] LIKE after a value; null when none follows. */
    private static ExpressionBase parsePredicate(Tokenizer p, ExpressionBase e) {
        if (p.accept("IS")) {
            boolean not = p.accept("NOT");
            p.expect("NULL");
            return new NullTest(e, not);
        }
        // NOT is consumed here only when IN or LIKE follows; otherwise it stays in place and null
        // is returned.
        boolean not = p.current().is("NOT") && (p.peek().is("IN") || p.peek().is("LIKE"));
        if (not) {
            p.advance();
        }
        if (p.accept("LIKE")) {
            return new LikeExpression(e, parseAdditive(p), not);
        }
        if (!p.accept("IN")) {
            return null;
        }
        p.expect("(");
        // IN (SELECT ...) keeps the subquery and a null list, while IN (1, 2) keeps the list and a
        // null subquery; a list needs at least one value.
        if (p.current().is("SELECT")) {
            SelectStatement select = new SelectStatement(p, null);
            p.expect(")");
            return new InExpression(e, null, select, not);
        }
        java.util.List<ExpressionBase> list = new java.util.ArrayList<ExpressionBase>();
        do {
            list.add(parse(p));
        } while (p.accept(","));
        p.expect(")");
        return new InExpression(e, list, null, not);
    }

    private static ExpressionBase parseAdditive(Tokenizer p) {
        ExpressionBase e = parseMultiplicative(p);
        while (true) {
            ArithmeticOperator op = p.accept("+") ? ArithmeticOperator.PLUS : p.accept("-") ? ArithmeticOperator.MINUS
                    : p.accept("||") ? ArithmeticOperator.CONCAT : null;
            if (op == null) {
                return e;
            }
            e = new ArithmeticExpression(e, op, parseMultiplicative(p));
        }
    }

    private static ExpressionBase parseMultiplicative(Tokenizer p) {
        ExpressionBase e = parseUnary(p);
        while (true) {
            // & sits at the level of *, / and %, so a + b & c groups as a + (b & c).
            ArithmeticOperator op = p.accept("*") ? ArithmeticOperator.MULTIPLY : p.accept("/") ? ArithmeticOperator.DIVIDE
                    : p.accept("%") ? ArithmeticOperator.MODULUS : p.accept("&") ? ArithmeticOperator.BitwiseAND : null;
            if (op == null) {
                return e;
            }
            e = new ArithmeticExpression(e, op, parseUnary(p));
        }
    }

    private static ExpressionBase parseUnary(Tokenizer p) {
        if (p.accept("-")) {
            // A unary minus becomes a subtraction from the constant 0, so -5 is 0 - 5 and --5 is 0
            // - (0 - 5); a unary + is dropped.
            return new ArithmeticExpression(new ColumnDef(TypedValue.of(0)), ArithmeticOperator.MINUS, parseUnary(p));
        }
        p.accept("+");
        return parsePrimary(p);
    }

    private static ExpressionBase parsePrimary(Tokenizer p) {
        Token t = p.current();
        switch (t.kind) {
            case Token.NUMBER:
                p.advance();
                return new ColumnDef(TypedValue.of(number(p, t)));
            case Token.STRING:
                p.advance();
                return new ColumnDef(TypedValue.of(t.text));
            case Token.PARAMETER:
                p.advance();
                return new ParameterExpression(t.text.substring(1));
            case Token.SYMBOL:
                // A parenthesis starting with SELECT is a scalar subquery; any other yields the
                // inner expression itself, with no node of its own.
                if (p.accept("(")) {
                    if (p.current().is("SELECT")) {
                        SelectStatement select = new SelectStatement(p, null);
                        p.expect(")");
                        return new SubqueryExpression(select);
                    }
                    ExpressionBase e = parse(p);
                    p.expect(")");
                    return e;
                }
                break;
            case Token.WORD:
            case Token.NAME:
                // Only WORD tokens are constants: TRUE and FALSE become Boolean values through the
                // lower-cased text, and NULL becomes a null constant.
                if (t.kind == Token.WORD && (t.is("NULL") || t.is("TRUE") || t.is("FALSE"))) {
                    p.advance();
                    return new ColumnDef(TypedValue.of(t.is("NULL") ? null : Boolean.valueOf(t.text.toLowerCase())));
                }
                // CAST counts only when ( follows; otherwise it is read as a name.
                if (t.is("CAST") && p.peek().is("(")) {
                    p.advance();
                    p.advance();
                    ExpressionBase value = parse(p);
                    p.expect("AS");
                    ValueType type = parseType(p);
                    p.expect(")");
                    return new CastExpression(value, type);
                }
                p.advance();
                // An aggregate takes one argument or *, and * is stored as a null argument, as in
                // COUNT(*).
                if (p.current().is("(") && AggregateCall.isAggregate(t.text)) {
                    p.advance();
                    ExpressionBase arg = p.accept("*") ? null : parse(p);
                    p.expect(")");
                    return new AggregateCall(t.text, arg);
                }
                if (p.current().is("(")) {
                    p.advance();
                    ExpressionList<ExpressionBase> args = new ExpressionList<ExpressionBase>();
                    if (!p.accept(")")) {
                        do {
                            args.add(parse(p));
                        } while (p.accept(","));
                        p.expect(")");
                    }
                    if (p.accept("OVER")) {
                        return WindowCall.parse(p, t.text, args);
                    }
                    return new FunctionCall(t.text, args);
                }
                String name = t.text;
                String qualifier = null;
                // For a.b.c the name is c and the qualifier b; the qualifier becomes the alias of
                // a source built with null parts.
                while (p.accept(".")) {
                    qualifier = name;
                    name = p.current().text;
                    p.advance();
                }
                return qualifier == null ? new ColumnExpr(name)
                        : new ColumnExpr(name, DataSource.builder(null, null, null).withAlias(qualifier).build(), null);
            default:
                break;
        }
        throw p.error(t.isEnd() ? "The expression ended prematurely." : "Unexpected " + Tokenizer.describe(t) + ".");
    }

    private static Object number(Tokenizer p, Token t) {
        try {
            // Digits only give an int when the value fits, e.g. 42, and otherwise a long, e.g.
            // 3000000000, whose int cast differs. Twenty nines overflow a long, and the resulting
            // exception becomes the Invalid number error.
            if (t.text.matches("\\d+")) {
                long v = Long.parseLong(t.text);
                return v == (int) v ? (Object) (int) v : (Object) v;
            }
            // Digits with dots become a BigDecimal, so 1.50 keeps its scale; any other number text
            // goes to Double.valueOf.
            return t.text.matches("[\\d.]+") ? new BigDecimal(t.text) : Double.valueOf(t.text);
        } catch (NumberFormatException e) {
            throw p.error("Invalid number " + Tokenizer.describe(t) + ".");
        }
    }

    /** A type name with optional (size[, scale]), as java.sql.Types names it. */
    public static ValueType parseType(Tokenizer p) {
        Token t = p.current();
        ValueType type;
        try {
            String name = t.text.toUpperCase();
            // INT and TEXT are read as INTEGER and VARCHAR. Any other upper-cased name must be a
            // JDBCType constant, and its java.sql.Types code builds the ValueType.
            type = new ValueType(JDBCType.valueOf(name.equals("INT") ? "INTEGER" : name.equals("TEXT") ? "VARCHAR" : name)
                    .getVendorTypeNumber());
        } catch (IllegalArgumentException e) {
            throw p.error("Unknown type " + Tokenizer.describe(t) + ".");
        }
        p.advance();
        if (p.accept("(")) {
            // The first number sets both size and precision, and the optional second sets the
            // scale: DECIMAL(10, 2) gives size 10, precision 10 and scale 2.
            type.size = Integer.parseInt(p.current().text);
            type.precision = type.size;
            p.advance();
            if (p.accept(",")) {
                type.scale = Integer.parseInt(p.current().text);
                p.advance();
            }
            p.expect(")");
        }
        return type;
    }
}
