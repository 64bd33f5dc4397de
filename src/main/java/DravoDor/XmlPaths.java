/*
 * Holds string constants: single-element path arrays for error code, error message and message
 * lookups, and two namespace declarations, one with the amz prefix and one without.
 */
package DravoDor;

public class XmlPaths {

  public static final String[] ERROR_CODE_PATHS = new String[] {"/ErrorResponse/Error/Code"};
  public static final String[] ERROR_MESSAGE_PATHS = new String[] {"/ErrorResponse/Error/Message"};
  public static final String[] MESSAGE_PATHS = new String[] {"/json/Message"};
  
  public static String AMAZON_NS_PREFIXED = "<ns prefix='amz' name='http://www.acme.example/ns?AmazonOps/v1/'/>";
  public static String AMAZON_NS = "<ns name='http://www.acme.example/ns?AmazonOps/v1/'/>";

}
