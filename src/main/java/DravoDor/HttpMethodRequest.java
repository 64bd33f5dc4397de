/*
 * Sets up an HTTP request handler: a sender bound to the request, base configuration, then the
 * method named by httpmethod.
 */
package DravoDor;

public class HttpMethodRequest extends HttpRequestBase implements Authenticator {
  @Override
  public void initialize(Request context) throws AdoException {
    this.sender = new HttpRequestSender(context);
    this.configure(context);
    this.sender.setHttpMethod(context.getString("httpmethod"));
  }

  @Override
  public String getName() {
    return "httpMethodRequest";
  }
}
