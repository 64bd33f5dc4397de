/*
 * Holds only a name as a command node that always reports itself inactive and yields an empty
 * result; clone builds a new node with the same name, and copyFrom copies nothing.
 */
package DravoDor;

public class NamedNode extends AbstractCommandBase
{
	private final String name;
	
	public NamedNode(String name)
	{
		this.name = name;
	}
	
	@Override
	public boolean isActive()
	{
		return false;
	}
	
	@Override
	public NodeResult getResult()
	{
		return NodeResult.empty();
	}
	
  @Override
  public Object clone()
  {
  	return new NamedNode(this.name);
  }
  
  @Override
  protected void copyFrom(AbstractCommandBase commandBase)
  {
  }
  
  public String getName()
  {
  	return this.name;
  }
}
