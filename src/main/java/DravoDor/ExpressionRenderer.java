/*
 * Declares one method that renders a wrapped node as text for a given request context and command
 * type.
 */
package DravoDor;

public interface ExpressionRenderer
{
	String render(RequestContext context, NodeWrapper node, CommandType type);
}
