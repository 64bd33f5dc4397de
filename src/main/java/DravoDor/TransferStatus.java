package DravoDor;

/**
 * How far a transfer is: the bytes written and the percent of the file.
 */
public class TransferStatus
{
	private long bytes;
	private int percent;

	void update( long bytes , int percent )
	{
		this.bytes = bytes;
		this.percent = percent;
	}

	public long getBytes()
	{
		return bytes;
	}

	public int getPercent()
	{
		return percent;
	}
}
