/*
 * Implements Request on top of a SessionHolder by wrapping its input, context and output Session2
 * nodes as QueryRunner items. Property reads go to the context item, setValue and push act on the
 * input item, and the output item doubles as the extra-info node in execute. The call overloads
 * each reject a missing operation, substitute a fresh empty item when none is given, and require
 * QueryRunner items so their nodes can be handed to connection.call. executeOperation passes nodes
 * to connection.execute and wraps each returned node. push hands the input node to the callback
 * and then clears the input item.
 */
package DravoDor;

import java.util.Vector;

public class RsbCallContext implements Request
{
  private PushCallback callback = null;
  private SessionHolder connection = null;
  /**
   * Wraps the connection's context node and backs getString, getStringAt and getInt; it stays null
   * when the connection has no context node.
   */
  private QueryRunner properties = null;
  private QueryRunner outputItem = null;
  /**
   * Serves as the row being built: setValue, setValueAt and publish write to it, and push sends
   * and then clears it.
   */
  private QueryRunner inputItem = null;

  public RsbCallContext(SessionHolder connection)
  {
    this.connection = connection;

    Session2 inputNode = connection.getInputNode();
    if (inputNode != null) {
      this.inputItem = new QueryRunner(inputNode);
      // The output flag marks items usable as outputs; the six-argument call rejects output and
      // extra-info items without it.
      this.inputItem.setOutput(true);
    }

    Session2 context = connection.getContextNode();
    if (context != null) {
      this.properties = new QueryRunner(context);
    }

    Session2 outputNode = connection.getOutputNode();
    if (outputNode != null) {
      this.outputItem = new QueryRunner(outputNode);
      this.outputItem.setOutput(true);
    }

    this.callback = connection.getCallback();
  }

  /**
   * Unlike the first constructor, inputItem and outputItem must be non-null here because setOutput
   * is called on both.
   */
  public RsbCallContext(SessionHolder connection, QueryRunner properties, QueryRunner inputItem, QueryRunner outputItem, PushCallback callback)
  {
    this.connection = connection;
    this.inputItem = inputItem;
    this.inputItem.setOutput(true);
    this.properties = properties;
    this.outputItem = outputItem;
    this.outputItem.setOutput(true);
    this.callback = callback;
  }

  @Override
  public void call(String operation)
    throws AuthException
  {
    if (operation == null) {
      throw new AuthException("rsb:call", "The operation must be specified.");
    }

    // Runs the operation with no input node, stream handler, output node or extra-info node.
    this.connection.call(operation, null, null, null, null);
  }

  @Override
  public void call(Authenticator operation)
    throws AuthException
  {
    if (operation == null) {
      throw new AuthException("rsb:call", "The operation must be specified.");
    }

    this.connection.call(operation, null, null, null, null);
  }

  @Override
  public void call(Authenticator authenticator, PropertyBag inputItem)
    throws AuthException
  {
    // The cast selects the String-first overload with a null operation, so the authenticator
    // drives the call.
    call((String)null, authenticator, inputItem);
  }

  public void call(String operation, Authenticator authenticator, PropertyBag inputItem)
    throws AuthException
  {
    Session2 inputNode = null;
    if ((operation == null) && (authenticator == null)) {
      throw new AuthException("rsb:call", "The operation must be specified.");
    }

    // A null input is replaced with an empty item; any PropertyBag that is not a QueryRunner is
    // rejected below.
    if (inputItem == null)
    {
      inputNode = new Session2();
      inputItem = new QueryRunner(inputNode);
    }

    if ((inputItem instanceof QueryRunner))
    {
      QueryRunner newItem = (QueryRunner)inputItem;
      // When both an operation name and an authenticator are given, the operation name is used.
      if (operation != null)
        this.connection.call(operation, newItem.getNode(), null, null, null);
      else
        this.connection.call(authenticator, newItem.getNode(), null, null, null);
    }
    else
    {
      throw new AuthException("rsb:call", "The input item used with the call is not a valid Acme item.");
    }
  }

  @Override
  public void call(Authenticator authenticator, PropertyBag inputItem, StreamHandler target)
    throws AuthException
  {
    call((String)null, authenticator, inputItem, target);
  }

  public void call(String operation, Authenticator authenticator, PropertyBag inputItem, StreamHandler target)
    throws AuthException
  {
    Session2 inputNode = null;
    StreamHandlerAdapter handler = null;

    if ((operation == null) && (authenticator == null)) {
      throw new AuthException("rsb:call", "The operation must be specified.");
    }

    if (inputItem == null)
    {
      inputNode = new Session2();
      inputItem = new QueryRunner(inputNode);
    }

    if ((inputItem instanceof QueryRunner))
    {
      QueryRunner newItem = (QueryRunner)inputItem;
      handler = new StreamHandlerAdapter(target);
      if (operation != null)
        this.connection.call(operation, newItem.getNode(), handler, null, null);
      else
        this.connection.call(authenticator, newItem.getNode(), handler, null, null);
    }
    else
    {
      throw new AuthException("rsb:call", "The input item used with the call is not a valid Acme item.");
    }
  }

  @Override
  public void call(String operation, PropertyBag inputItem, StreamHandler streamHandler, PropertyBag outputItem, PropertyBag extraInfoItem)
    throws AuthException
  {
    // Passes a null authenticator, so the operation name must be non-null or the call is rejected.
    call(operation, null, inputItem, streamHandler, outputItem, extraInfoItem);
  }

  public void call(String operation, Authenticator authenticator, PropertyBag inputItem, StreamHandler streamHandler, PropertyBag outputItem, PropertyBag extraInfoItem)
    throws AuthException
  {
    Session2 inputNode = null;
    Session2 outputNode = null;
    Session2 extraInfoNode = null;

    if ((operation == null) && (authenticator == null)) {
      throw new AuthException("rsb:call", "The operation must be specified.");
    }

    if (inputItem == null)
    {
      inputNode = new Session2();
      inputItem = new QueryRunner(inputNode);
    }

    // Default output and extra-info items are flagged as output so they pass the checks further
    // down.
    if (outputItem == null) {
      outputNode = new Session2();
      outputItem = new QueryRunner(outputNode);
      ((QueryRunner)outputItem).setOutput(true);
    }

    if (extraInfoItem == null) {
      extraInfoNode = new Session2();
      extraInfoItem = new QueryRunner(extraInfoNode);
      ((QueryRunner)extraInfoItem).setOutput(true);
    }

    if ((inputItem instanceof QueryRunner))
    {
      QueryRunner newInputItem = (QueryRunner)inputItem;
      if ((outputItem instanceof QueryRunner))
      {
        QueryRunner newOutputItem = (QueryRunner)outputItem;
        if ((extraInfoItem instanceof QueryRunner))
        {
          QueryRunner newExtraInfo = (QueryRunner)extraInfoItem;
          // Caller-supplied output and extra-info items must carry the output flag; items from
          // createItem carry it.
          if (!newOutputItem.isOutput())
            throw new AuthException("rsb:call", "Input item cannot be used as an output item for another operation.");
          if (!newExtraInfo.isOutput())
            throw new AuthException("rsb:call", "Input item cannot be used as an output item for another operation.");
          StreamHandlerAdapter handler = null;
          handler = new StreamHandlerAdapter(streamHandler);
          if (operation != null)
            this.connection.call(operation, newInputItem.getNode(), handler, newOutputItem.getNode(), newExtraInfo.getNode());
          else
            this.connection.call(authenticator, newInputItem.getNode(), handler, newOutputItem.getNode(), newExtraInfo.getNode());
        }
        else {
          throw new AuthException("rsb:call", "The input item used with the call is not a valid Acme item.");
        }
      }
      else {
        throw new AuthException("rsb:call", "The input item used with the call is not a valid Acme item.");
      }
    }
    else
      throw new AuthException("rsb:call", "The input item used with the call is not a valid Acme item.");
  }

  public void removeProperty(String name)
    throws AuthException
  {
    // push passes "*" here to clear the input item.
    this.inputItem.remove(name);
  }

  @Override
  public PropertyBag createItem()
  {
    // The new item is flagged as output so it can be passed as an output item to call.
    Session2 inputNode = new Session2();
    QueryRunner newItem = new QueryRunner(inputNode);
    newItem.setOutput(true);
    return newItem;
  }

  public SessionHolder getConnection()
  {
    return this.connection;
  }

  @Override
  public PropertyBag[] executeOperation(String operation, PropertyBag inputItem)
    throws AuthException
  {
    // The operation is resolved against the path currently on top of connection.pathStack.
    OperationRef op = new OperationRef(this.connection, this.connection.pathStack.peek(), operation);
    PropertyBag[] resultNodes = execute(op, inputItem, null);
    return resultNodes;
  }

  @Override
  public PropertyBag[] executeOperation(String operation, PropertyBag inputItem, PropertyBag outputItem)
    throws AuthException
  {
    OperationRef op = new OperationRef(this.connection, this.connection.pathStack.peek(), operation);
    PropertyBag[] resultNodes = execute(op, inputItem, outputItem);
    return resultNodes;
  }

  @Override
  public String getString(String propertyName)
    throws AuthException
  {
    return this.properties.getString(propertyName);
  }

  @Override
  public String getStringAt(String propertyName, int index)
    throws AuthException
  {
    return this.properties.getStringAt(propertyName, index);
  }

  @Override
  public int getInt(String propertyName)
    throws AuthException
  {
    return this.properties.getInt(propertyName);
  }

  @Override
  public PropertyBag getProperties()
  {
    return this.properties;
  }

  @Override
  public PropertyBag getSource()
    throws AuthException
  {
    ScriptHeader header = getHeader();
    // Returns the header's first parameter, or a new empty item when there is no header or it has
    // no parameters.
    return header == null || header.getParameters().isEmpty() ? createItem() : header.getParameters().get(0);
  }

  /** The header of the script that runs the operation, or null. */
  public ScriptHeader getHeader()
  {
    // With no script path on the stack there is no header to look up.
    if (this.connection.pathStack.isEmpty()) {
      return null;
    }
    DriverConnection context = this.connection.getDriverConnection();
    // The config is looked up by the last segment of the current path, for example list from
    // scripts/orders/list.
    ResourceConfig resource = context.findConfig(context.getRoot(), context.getScope(), new java.io.File(this.connection.pathStack.peek()).getName(), false);
    return resource == null ? null : resource.config.header;
  }

  @Override
  public PropertyBag getOutputItem()
  {
    return this.outputItem;
  }

  @Override
  public PropertyBag getInputItem()
  {
    return this.inputItem;
  }

  @Override
  public String resolveName(String name)
    throws AuthException
  {
    if (name == null) return null;
    return ColumnNameUtil.resolve(this.connection, name);
  }

  @Override
  public void push()
    throws AuthException
  {
    if (this.callback == null) {
      throw new AuthException("rsb:push", "Callback can't be null.");
    }
    try
    {
      Session2 itemNode = this.inputItem.getNode();
      // With copyPushedItems on, the callback receives the node returned by Session2.copy instead
      // of the live input node that the finally block clears.
      if (this.connection.options.copyPushedItems) {
        itemNode = Session2.copy(itemNode, true);
      }
      this.callback.onPush(this.connection, itemNode);
    } finally {
      // Runs even when the callback throws, so the next item always starts from an empty input
      // item.
      removeProperty("*");
    }
  }

  @Override
  public void publish(String title, String description)
    throws AuthException
  {
    // Both values are sent by push and cleared along with the rest of the input item.
    this.inputItem.setValue("rss:title", title);
    this.inputItem.setValue("rss:description", description);
    push();
  }

  @Override
  public void setValue(String name, String value)
    throws AuthException
  {
    this.inputItem.setValue(name, value);
  }

  @Override
  public void setValueAt(String name, String value, int index)
    throws AuthException
  {
    this.inputItem.setValueAt(name, value, index);
  }

  @Override
  public Object getAttribute(String name)
  {
    return this.connection.getObject(name);
  }

  @Override
  public Object getParameter(String name)
    throws AuthException
  {
    return this.connection.getParameter(name);
  }

  @Override
  public void setAttribute(String name, Object value)
    throws AuthException
  {
    this.connection.setObject(name, value);
  }

  @Override
  public PropertyBag[] executeOperation(Authenticator authenticator, PropertyBag inputItem)
    throws AuthException
  {
    OperationRef op = new OperationRef(this.connection, this.connection.pathStack.peek(), authenticator);
    PropertyBag[] resultNodes = execute(op, inputItem, null);
    return resultNodes;
  }

  private PropertyBag[] execute(OperationRef op, PropertyBag inputItem, PropertyBag outputItem)
    throws AuthException
  {
    Session2 inputNode = null;
    if (inputItem != null) {
      // Unlike call, there is no instanceof check, so a PropertyBag that is not a QueryRunner
      // fails this cast with ClassCastException.
      inputNode = ((QueryRunner)inputItem).getNode();
    }
    Session2 outputNode = null;
    if (outputItem != null) {
      outputNode = ((QueryRunner)outputItem).getNode();
    }
    Session2 extraInfoNode = null;
    // This context's own output node is passed as the extra-info node on every execute.
    if (this.outputItem != null) {
      extraInfoNode = this.outputItem.getNode();
    }
    Vector resultVector = this.connection.execute(op, inputNode, outputNode, extraInfoNode);
    PropertyBag[] resultNodes = new PropertyBag[resultVector.size()];
    for (int i = 0; i < resultVector.size(); i++) {
      resultNodes[i] = new QueryRunner((Session2)resultVector.get(i));
    }
    return resultNodes;
  }

  @Override
  public void setStep(Authenticator step)
    throws AuthException
  {
    // Runs the step immediately against this context.
    step.execute(this);
  }

  @Override
  public ContextCommand createCommand(Authenticator authenticator, PropertyBag auth)
  {
    return new ContextCommand(this, authenticator, auth);
  }
}
