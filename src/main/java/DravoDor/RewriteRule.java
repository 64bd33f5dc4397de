package DravoDor;

/**
 * A rewrite of the nodes of an expression tree that it matches.
 */
public interface RewriteRule {
    boolean matches(AbstractCommandBase node, AbstractCommandBase parent);

    AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase parent);
}
