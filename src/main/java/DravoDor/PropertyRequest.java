package DravoDor;

/**
 * A config setting as a component gets it: "Name" reads the value, "Name=Value" sets it.
 */
public class PropertyRequest
{
	private final String name;
	private final String value;

	public PropertyRequest( String setting )
	{
		int eq = setting.indexOf( '=' );
		this.name = ( eq < 0 ? setting : setting.substring( 0 , eq ) ).trim();
		this.value = eq < 0 ? null : setting.substring( eq + 1 ).trim();
	}

	public boolean isNamed( String name )
	{
		return this.name.equalsIgnoreCase( name );
	}

	/** Whether the value is asked for rather than set. */
	public boolean isRead()
	{
		return value == null;
	}

	public boolean readBoolean()
	{
		return StringUtils.toBoolean( value , false );
	}

	public int readInt()
	{
		return StringUtils.toInt( value , 0 );
	}

	public String getName()
	{
		return name;
	}
}
