package DravoDor;

/**
 * What a SAML request runs in: the log its exchanges go to.
 */
public class ApplicationContext {
    private final Logger logger;

    public ApplicationContext(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return this.logger;
    }
}
