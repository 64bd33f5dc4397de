/*
 * Wraps a script node for a visitor walk. The constructor resolves the node's name through the
 * default name set, then rejects nodes whose parent type is not allowed. accept records the node's
 * location, calls beginVisit, visits each child's visitable in order, and always calls endVisit.
 */
package DravoDor;

import java.util.Enumeration;

/**
 * Wrapper class around ScriptNode.
 */
public class VisitableNode
  implements Visitable
{
  static final NameSet DEFAULT = new NameSet("default", "rsb:default", "api:default", "arc:default");
  private String name = null;
  private ScriptNode node;
  
  public VisitableNode(ScriptNode node) throws NodeException
  {
    this.node = node;
    name = DEFAULT.resolve(this.node);
    NodeChecks.validate(this.node.getParent());
    // Runs after NodeChecks has validated the parent. A disallowed parent type makes the
    // constructor throw NodeException.
    if (!ParentRules.DEFAULT.allows(this.node.getParent().getType()))
    { // validate that this node can be a child of its parent
      throw new NodeException(getName(), getName() + " cannot be a child of " + this.node.getParent().getName() + ".", this.node);
    }
  }
  
  @Override
  public void accept(SessionHolder visitor)
    throws AdoException
  {
    visitor.setLocation(this.node.location);
    visitor.beginVisit(this);
    try
    {
      for (Enumeration e = this.node.getChildren().elements(); e.hasMoreElements();)
      {
        Visitable child = (Visitable)((ScriptNode)e.nextElement()).visitable;
        // Children without a visitable are skipped.
        if (child != null) {
          child.accept(visitor);
        }
      }
    }
    catch (AdoException e)
    {
      // Only an AdoException reaches visitFailed, and it is called before endVisit runs. Other
      // exceptions skip visitFailed but still get endVisit.
      visitor.visitFailed(this, e);
      throw e;
    }
    finally
    {
      visitor.endVisit(this);
    }
  }
  
  public String getName()
  {
    return this.name;
  }
}
