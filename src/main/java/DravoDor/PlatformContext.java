package DravoDor;

/**
 * The platform's part in an HTTP request's settings; HttpRequestConfig2 keeps the one it is given.
 */
public class PlatformContext {
}
