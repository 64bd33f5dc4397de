/*
 * Holds the scratch text buffers and flags a parser keeps for the current element, header or
 * attribute. clone is the shallow Object.clone, so a copy shares the same TextBuffer objects with
 * the original.
 */
package DravoDor;

public class ParseState
  implements Cloneable
{
	private TextBuffer headerName = new TextBuffer();
	private TextBuffer headerValue = new TextBuffer();
	private TextBuffer attributeName = new TextBuffer();
	private TextBuffer attributeValue = new TextBuffer();
	private TextBuffer elementName = new TextBuffer();
	private TextBuffer nameBuffer = new TextBuffer();
	private TextBuffer textBuffer = new TextBuffer();
	private TextBuffer valueBuffer = new TextBuffer();
	private TextBuffer tempBuffer = new TextBuffer();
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
		return nameBuffer.getText();
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean flag)
	{
		// Any call marks the state as updated, even when the value does not change.
		updated = true;
		this.active = flag;
	}

	public void forceActive(boolean flag)
	{
		// Records that the flag was forced, then goes through setActive so updated is marked too.
		activeForced = true;
		setActive(flag);
	}

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
