package DravoDor;

import java.util.Vector;

public class TransferManager extends eca<fca, mea, nea>
{

	private Vector firstList = new Vector();

	private Vector secondList = new Vector();

	private Vector thirdList = new Vector();

	private mha primaryState = new mha();
	private nha secondaryState = new nha();

	private boolean overwriteOnRename;

	private lya listener = null;

	public TransferManager( Object listener , Object prop )
	{
		super( listener , prop , 3 );

		// Listeners of any other type are not kept, so the callbacks below do nothing.
		if( listener instanceof lya )
			this.listener = (lya) listener;

		// Also runs after super.c(), so a reset always restores overwriteOnRename to true.
		resetState();
	}

	private void resetState()
	{
		this.overwriteOnRename = true;
		primaryState.a();
		secondaryState.a();
	}

	@Override
	protected mea b()
	{
		return new mea();
	}

	@Override
	protected nea d()
	{
		return new nea();
	}

	@Override
	protected Vector A_()
	{
		// The list is recreated if null, so callers never receive null.
		if( firstList == null )
			firstList = new Vector();
		return firstList;
	}

	@Override
	protected Vector B_()
	{
		if( secondList == null )
			secondList = new Vector();
		return secondList;
	}

	@Override
	protected Vector g()
	{
		if( thirdList == null )
			thirdList = new Vector();
		return thirdList;
	}

	@Override
	public void c() throws Asn1Exception
	{
		super.c();
		resetState();
	}

	@Override
	protected String a( bma pg ) throws Asn1Exception
	{
		// A query returns "true" or "false". A set stores pg.g() and returns "".
		if( pg.a( "OverwriteOnRename" ) )
		{
			if( pg.c() )
				return "" + overwriteOnRename;
			this.overwriteOnRename = pg.g();
			return "";
		}
		else if( pg.a( "EnableTransferAcceleration" ) || pg.a( "UseTransferAcceleration" ) || pg.a( "StorageClass" ) || pg.a( "ProductToken" ) || pg.a( "UserToken" ) || pg.a( "UseServerSideEncryption" ) )
			throw new Asn1Exception( 202 , "Unknown config property name \"" + pg.d() + "\"." );

		return super.a( pg );
	}

	@Override
	public void a( int processedChunks , int totalChunks , boolean[] cancel )
	{
		if( listener != null )
			listener.a( processedChunks , totalChunks , cancel );
	}

	@Override
	public void a( int code , String url , String status , long processedBytes , String diag , String localFile , String lastOp )
	{
		if( listener != null )
			listener.a( code , url , status , processedBytes , diag , localFile , lastOp );
	}

}
