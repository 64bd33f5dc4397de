package DravoDor;

/**
 * A connection authenticator, which selects the authentication step
 * depending on the settings of the connection.
 */
public class ConnectionAuthenticator implements Authenticator
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(Request request) throws AdoException {
    // The "connection" attribute must be a ConnectionProps. A new step object is created on every
    // call.
    if (AuthModeDetector.usesAlternateMode((ConnectionProps)request.getAttribute("connection"))) {
      request.setStep(new AlternateAuthStep());
    }
    else {
      request.setStep(new DefaultAuthStep());
    }
  }
  
  @Override
  public String getName() { return "connectionAuth"; }
}
