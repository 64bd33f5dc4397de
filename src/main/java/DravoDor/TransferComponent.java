package DravoDor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * A file transfer component: download copies a remote file (ftp://, ftps://, sftp://) to a local file,
 * written through a ".part" file and renamed at the end, in chunks of BufferSize bytes. Each chunk is
 * reported to the listener it was made with, by each of the listener interfaces the listener has
 * (TransferListener, ProgressHandler, ProgressListener, OperationProgressListener), and to onChunk; a listener
 * may cancel at a chunk. The end of each transfer goes to onStatus.
 *
 * @param <E> the events interface of the subclass
 * @param <S> the session of one transfer
 * @param <T> the status of one transfer
 */
public abstract class TransferComponent<E, S extends TransferSession, T extends TransferStatus>
{
	private final Object listener;
	private final ConnectionProps connection;
	/** How many of the lists (completed files, failed URIs, messages) a reset clears. */
	private final int listCount;
	private int bufferSize = 65536;

	protected TransferComponent( Object listener , Object connection , int listCount )
	{
		this.listener = listener;
		this.connection = connection instanceof ConnectionProps ? (ConnectionProps) connection : null;
		this.listCount = listCount;
	}

	protected abstract S createSession();

	protected abstract T createStatus();

	protected abstract Vector getCompleted();

	protected abstract Vector getFailed();

	protected abstract Vector getMessages();

	public abstract void onChunk( int processedChunks , int totalChunks , boolean[] cancel );

	public abstract void onStatus( int code , String url , String status , long processedBytes , String diag , String localFile , String lastOp );

	public void reset() throws Asn1Exception
	{
		Vector[] lists = { getCompleted() , getFailed() , getMessages() };
		for( int i = 0; i < listCount && i < lists.length; i++ )
			lists[i].clear();
		bufferSize = 65536;
	}

	/** "Name" reads a setting, "Name=Value" sets it. */
	public String config( String setting ) throws Asn1Exception
	{
		return getProperty( new PropertyRequest( setting ) );
	}

	protected String getProperty( PropertyRequest setting ) throws Asn1Exception
	{
		if( setting.isNamed( "BufferSize" ) )
		{
			if( setting.isRead() )
				return "" + bufferSize;
			if( setting.readInt() <= 0 )
				throw new Asn1Exception( 203 , "BufferSize must be positive." );
			bufferSize = setting.readInt();
			return "";
		}
		throw new Asn1Exception( 202 , "Unknown config property name \"" + setting.getName() + "\"." );
	}

	/** Copies the file of uri to localFile; false when a listener cancelled it. */
	public boolean download( String uri , String localFile ) throws AuthException
	{
		S session = createSession();
		session.start( uri , localFile );
		T status = createStatus();
		File target = new File( localFile );
		File part = new File( localFile + ".part" );
		if( listener instanceof TransferListener )
			( (TransferListener) listener ).onStart( session );
		if( listener instanceof ProgressHandler )
			( (ProgressHandler) listener ).notifyName( localFile );
		try
		{
			byte[] data = RemoteFileReader.read( uri , connection );
			session.setSize( data.length );
			int total = Math.max( 1 , ( data.length + bufferSize - 1 ) / bufferSize );
			try( OutputStream out = new FileOutputStream( part ) )
			{
				for( int i = 0; i < total; i++ )
				{
					int start = i * bufferSize;
					int length = Math.min( bufferSize , data.length - start );
					out.write( data , start , length );
					long written = start + length;
					int percent = data.length == 0 ? 100 : (int) ( written * 100 / data.length );
					status.update( written , percent );
					boolean[] cancel = { false };
					onChunk( i + 1 , total , cancel );
					if( listener instanceof ProgressHandler )
						( (ProgressHandler) listener ).notifyRange( start , 0 , length , cancel );
					if( listener instanceof ProgressListener )
						( (ProgressListener) listener ).onEvent( 0 , uri , percent , localFile , "download" , part.getPath() , null , 0 , 0 , total );
					if( listener instanceof OperationProgressListener )
						( (OperationProgressListener) listener ).onProgress( written , percent );
					if( listener instanceof TransferListener )
						( (TransferListener) listener ).onProgress( session , status );
					if( cancel[0] )
					{
						out.close();
						part.delete();
						getFailed().add( uri );
						onStatus( 1 , uri , "Cancelled" , written , "" , localFile , "download" );
						if( listener instanceof TransferListener )
							( (TransferListener) listener ).onCancel( session );
						return false;
					}
				}
			}
			if( target.exists() && !"true".equals( getProperty( new PropertyRequest( "OverwriteOnRename" ) ) ) )
				throw ErrorFactory.create( ErrorCategory.DATA_SOURCE , "The file {0} exists.", localFile );
			Files.move( part.toPath() , target.toPath() , StandardCopyOption.REPLACE_EXISTING );
			getCompleted().add( localFile );
			onStatus( 0 , uri , "OK" , data.length , "" , localFile , "download" );
			if( listener instanceof TransferListener )
			{
				( (TransferListener) listener ).onItemComplete( session , status );
				( (TransferListener) listener ).onFinish( session );
			}
			if( listener instanceof OperationProgressListener )
				( (OperationProgressListener) listener ).onMessage( 0 , "Downloaded " + uri + " to " + localFile );
			if( listener instanceof ProgressHandler )
				( (ProgressHandler) listener ).notifyCode( 0 , "OK" );
			return true;
		}
		catch( IOException | RuntimeException e )
		{
			part.delete();
			getFailed().add( uri );
			getMessages().add( e.getMessage() );
			onStatus( -1 , uri , "Error" , status.getBytes() , e.getMessage() , localFile , "download" );
			if( listener instanceof TransferListener )
				( (TransferListener) listener ).onError( session , status , e );
			throw e instanceof AuthException ? (AuthException) e : ErrorFactory.wrap( e , ErrorCategory.DATA_SOURCE );
		}
	}
}
