package DravoDor;

/**
 * Listener that forwards its callbacks to an optional delegate.
 */
public class ForwardingListener implements EngineListener
{

  /**
   * The wrapped engine.
   */
  private ListenerEngine engine = null;

  /**
   * An optional delegate listener.
   */
  private ListenerDelegate delegate = null;

  // ==================================================================
  // PUBLIC PROTOCOL
  // ==================================================================

  /** Creates an instance of ForwardingListener with no delegate. */
  public ForwardingListener()
  {
    // With no delegate, every callback is discarded.
    this( null );
  }

  /**
   * Creates an instance of ForwardingListener with a delegate.
   * @param delegate Delegate for callbacks.
   */
  public ForwardingListener(ListenerDelegate delegate)
  {
    this( delegate , null );
  }

  /**
   * Creates an instance of ForwardingListener with a delegate and
   * an optional owner object passed to the engine; this instance is
   * used when none is given.
   * @param delegate Delegate for callbacks.
   */
  public ForwardingListener(ListenerDelegate delegate, Object connection)
  {
    this.delegate = delegate;
    // Any Asn1Exception during setup is swallowed, leaving the engine with whatever settings were
    // applied before it.
    try
    {
      // The engine's owner is the given connection, or this listener when none is given.
      this.engine = new ListenerEngine(this, (connection != null ? connection : this) );
      this.engine.configuring = true;
      this.engine.e(false);
      this.engine.e_("");
      this.engine.q(0);
      this.engine.a_("");
      this.engine.k(false);
      this.engine.I(0);
      this.engine.setTimeout(60);
    }
    catch (Asn1Exception ex)
    {
    }
    // configuring is true only while the settings above are applied, and it is cleared even if one of them
    // throws.
    this.engine.configuring = false;
  }

  /**
   * Passes a raw input line to the engine.
   * @param data Input line.
   */
  public void addLine(String data)
  {
    try
    {
      this.engine.process( new EngineInput(data) );
    }
    catch (Asn1Exception ex)
    {
      // Wrapped so callers need no checked-exception handling. This method declares no throws.
      throw new HttpException(ex);
    }
  }

  /**
   * Passes a field entry to the engine.
   * @param rowId Row index.
   * @param field Field name.
   * @param text Field data.
   * @param base64 Encoded field data.
   */
  public void addEntry(int rowId, String field, String text, String base64)
  {
    try
    {
      this.engine.process( new EngineInput(rowId, field, text, base64) );
    }
    catch (Asn1Exception ex)
    {
      throw new HttpException(ex);
    }
  }

  /**
   * Gets an option from the engine.
   * @param option Option name.
   */
  public String getOption(String option)
  {
    try
    {
      return this.engine.config(option);
    }
    catch (Asn1Exception ex)
    {
      throw new HttpException(ex);
    }
  }

  // ==================================================================
  // EngineListener METHODS
  // ==================================================================

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onState(int state)
  {
    if (this.delegate != null)
      this.delegate.onState(state);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onError(int code, String text)
  {
    if (this.delegate != null)
      this.delegate.onError(code, text);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onProgress(int error, int length, boolean[] continueProcessing)
  {
    if (this.delegate != null)
      this.delegate.onProgress(error, length, continueProcessing);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onHeader( String name, String value)
  {
    if (this.delegate != null)
      this.delegate.onHeader(name, value);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onEntry(int id, String name, String value)
  {
    if (this.delegate != null)
      this.delegate.onEntry(id, name, value);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onPage(int resultSet, long page, long action, int count)
  {
    if (this.delegate != null)
      this.delegate.onPage(resultSet, page, action, count);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onRow(byte[] name, String value, String value64, String collist, boolean[] continueProcessing)
  {
    if (this.delegate != null)
      this.delegate.onRow(name, value, value64, collist, continueProcessing);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onInfo(String infoString)
  {
    if (this.delegate != null)
      this.delegate.onInfo(infoString);
  }

  /*
   * For documentation, see EngineListener.
   */
  @Override
  public void onErrorCode(int errCode)
  {
    if (this.delegate != null)
      this.delegate.onErrorCode(errCode);
  }

  /**
   * For documentation, see EngineListener.
   */
  @Override
  public void onColumns(int resultSet, long colCnt, int rowcnt, byte[] colNames)
  {
    if (this.delegate != null)
      this.delegate.onColumns(resultSet, colCnt, rowcnt, colNames);
  }

}
