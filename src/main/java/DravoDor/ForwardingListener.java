package DravoDor;

/**
 * Listener that forwards its callbacks to an optional delegate.
 */
public class ForwardingListener implements ora
{

  /**
   * The wrapped engine.
   */
  private oq engine = null;

  /**
   * An optional delegate listener.
   */
  private pme delegate = null;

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
  public ForwardingListener(pme delegate)
  {
    this( delegate , null );
  }

  /**
   * Creates an instance of ForwardingListener with a delegate and
   * an optional owner object passed to the engine; this instance is
   * used when none is given.
   * @param delegate Delegate for callbacks.
   */
  public ForwardingListener(pme delegate, Object connection)
  {
    this.delegate = delegate;
    // Any Asn1Exception during setup is swallowed, leaving the engine with whatever settings were
    // applied before it.
    try
    {
      // The engine's owner is the given connection, or this listener when none is given.
      this.engine = new oq(this, (connection != null ? connection : this) );
      this.engine.bQ = true;
      this.engine.e(false);
      this.engine.e_("");
      this.engine.q(0);
      this.engine.a_("");
      this.engine.k(false);
      this.engine.I(0);
      this.engine.i(60);
    }
    catch (Asn1Exception ex)
    {
    }
    // bQ is true only while the settings above are applied, and it is cleared even if one of them
    // throws.
    this.engine.bQ = false;
  }

  /**
   * Passes a raw input line to the engine.
   * @param data Input line.
   */
  public void addLine(String data)
  {
    try
    {
      this.engine.a( new hr(data) );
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
      this.engine.a( new hr(rowId, field, text, base64) );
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
      return this.engine.aU(option);
    }
    catch (Asn1Exception ex)
    {
      throw new HttpException(ex);
    }
  }

  // ==================================================================
  // ora METHODS
  // ==================================================================

  /*
   * For documentation, see ora.
   */
  @Override
  public void g(int state)
  {
    if (this.delegate != null)
      this.delegate.a(state);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a(int code, String text)
  {
    if (this.delegate != null)
      this.delegate.a(code, text);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a(int error, int length, boolean[] continueProcessing)
  {
    if (this.delegate != null)
      this.delegate.a(error, length, continueProcessing);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a( String name, String value)
  {
    if (this.delegate != null)
      this.delegate.a(name, value);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a(int id, String name, String value)
  {
    if (this.delegate != null)
      this.delegate.a(id, name, value);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a(int resultSet, long page, long action, int count)
  {
    if (this.delegate != null)
      this.delegate.a(resultSet, page, action, count);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void a(byte[] name, String value, String value64, String collist, boolean[] continueProcessing)
  {
    if (this.delegate != null)
      this.delegate.a(name, value, value64, collist, continueProcessing);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void b_(String infoString)
  {
    // Forwards to delegate.a(String), not to a method of the same name.
    if (this.delegate != null)
      this.delegate.a(infoString);
  }

  /*
   * For documentation, see ora.
   */
  @Override
  public void h(int errCode)
  {
    // Forwards to delegate.b.
    if (this.delegate != null)
      this.delegate.b(errCode);
  }

  /**
   * For documentation, see ora.
   */
  @Override
  public void a(int resultSet, long colCnt, int rowcnt, byte[] colNames)
  {
    if (this.delegate != null)
      this.delegate.a(resultSet, colCnt, rowcnt, colNames);
  }

}
