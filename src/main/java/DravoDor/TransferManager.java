/*
 * Transfer component that keeps completed, failed and message lists, two TransferState objects and
 * an overwriteOnRename flag. It forwards chunk and status events to the listener passed in, when
 * that object implements TransferEvents. getProperty handles OverwriteOnRename itself, rejects six
 * other property names with error 202, and passes everything else to the superclass. reset()
 * clears the superclass state first and then restores the local defaults.
 */
package DravoDor;

import java.util.Vector;

public class TransferManager extends TransferComponent<TransferEvents, TransferSession, TransferStatus>
{

	/**
	 * The three lists are created eagerly. Their getters recreate a list if it is null, so each
	 * getter returns the same Vector until it is replaced.
	 */
	private Vector completed = new Vector();

	private Vector failed = new Vector();

	private Vector messages = new Vector();

	private TransferState primaryState = new TransferState();
	private TransferState secondaryState = new TransferState();

	private boolean overwriteOnRename;

	/**
	 * Stays null when the listener passed in is not a TransferEvents, and then onChunk and
	 * onStatus do nothing.
	 */
	private TransferEvents listener = null;

	public TransferManager( Object listener , Object connection )
	{
		super( listener , connection , 3 );

		if( listener instanceof TransferEvents )
			this.listener = (TransferEvents) listener;

		// Also runs after super.reset(), so a reset always restores overwriteOnRename to true.
		resetState();
	}

	/**
	 * Sets overwriteOnRename to true and resets both TransferState objects. The constructor and
	 * reset() both rely on this.
	 */
	private void resetState()
	{
		this.overwriteOnRename = true;
		primaryState.reset();
		secondaryState.reset();
	}

	@Override
	protected TransferSession createSession()
	{
		return new TransferSession();
	}

	@Override
	protected TransferStatus createStatus()
	{
		return new TransferStatus();
	}

	@Override
	protected Vector getCompleted()
	{
		// Lazy creation means a caller never gets null here, even if the field was cleared.
		if( completed == null )
			completed = new Vector();
		return completed;
	}

	@Override
	protected Vector getFailed()
	{
		if( failed == null )
			failed = new Vector();
		return failed;
	}

	@Override
	protected Vector getMessages()
	{
		if( messages == null )
			messages = new Vector();
		return messages;
	}

	@Override
	public void reset() throws Asn1Exception
	{
		// The superclass reset runs first, so resetState has the last word on the local fields.
		super.reset();
		resetState();
	}

	@Override
	protected String getProperty( PropertyRequest setting ) throws Asn1Exception
	{
		// A query returns "true" or "false". A set stores setting.readBoolean() and returns "".
		if( setting.isNamed( "OverwriteOnRename" ) )
		{
			if( setting.isRead() )
				return "" + overwriteOnRename;
			this.overwriteOnRename = setting.readBoolean();
			return "";
		}
		else if( setting.isNamed( "EnableTransferAcceleration" ) || setting.isNamed( "UseTransferAcceleration" ) || setting.isNamed( "StorageClass" ) || setting.isNamed( "ProductToken" ) || setting.isNamed( "UserToken" ) || setting.isNamed( "UseServerSideEncryption" ) )
			throw new Asn1Exception( 202 , "Unknown config property name \"" + setting.getName() + "\"." );

		// Only names not handled or rejected above reach the superclass.
		return super.getProperty( setting );
	}

	@Override
	public void onChunk( int processedChunks , int totalChunks , boolean[] cancel )
	{
		// The cancel array is passed through, so a listener can write into it and the caller sees
		// the change.
		if( listener != null )
			listener.onChunk( processedChunks , totalChunks , cancel );
	}

	@Override
	public void onStatus( int code , String url , String status , long processedBytes , String diag , String localFile , String lastOp )
	{
		if( listener != null )
			listener.onStatus( code , url , status , processedBytes , diag , localFile , lastOp );
	}

}
