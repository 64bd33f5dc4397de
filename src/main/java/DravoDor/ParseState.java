package DravoDor;

public class ParseState
  implements Cloneable
{
	private ValueHolder headerName = new ValueHolder();
	private ValueHolder headerValue = new ValueHolder();
	private ValueHolder attributeName = new ValueHolder();
	private ValueHolder attributeValue = new ValueHolder();
	private ValueHolder elementName = new ValueHolder();
	private ValueHolder nameBuffer = new ValueHolder();
	private ValueHolder textBuffer = new ValueHolder();
	private ValueHolder valueBuffer = new ValueHolder();
	private ValueHolder tempBuffer = new ValueHolder();
	private boolean updated = true;
	private boolean started = false;
	private boolean active;
	private boolean activeForced;
	private int counter = 0;
	private int depth;

	public ParseState()
	{
		this.active = false;
		this.depth = 0;
		this.activeForced = false;
	}

	public String getName()
	{
		return nameBuffer.getValue();
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean flag)
	{
		updated = true;
		this.active = flag;
	}

	/**
	 * activeForced stays true afterwards, even after forceActive(false).
	 */
	public void forceActive(boolean flag)
	{
		activeForced = true;
		setActive(flag);
	}

	/**
	 * Object.clone is shallow, so the original and the clone share the same ValueHolder instances.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
