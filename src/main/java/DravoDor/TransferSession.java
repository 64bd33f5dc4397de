package DravoDor;

/**
 * One transfer: the remote URI, the local file and the size once known.
 */
public class TransferSession
{
	private String uri;
	private String localFile;
	private long size = -1;

	void start( String uri , String localFile )
	{
		this.uri = uri;
		this.localFile = localFile;
	}

	public String getUri()
	{
		return uri;
	}

	public String getLocalFile()
	{
		return localFile;
	}

	void setSize( long size )
	{
		this.size = size;
	}

	public long getSize()
	{
		return size;
	}
}
