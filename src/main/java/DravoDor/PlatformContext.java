package DravoDor;

/**
 * The platform's part in an HTTP request's settings; HttpRequestSettings keeps the one it is given.
 */
public class PlatformContext {
}
