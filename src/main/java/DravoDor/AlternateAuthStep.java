package DravoDor;

/**
 * The alternate auth step: the user-name auth GET, the user name sent as the user.name query value.
 */
public class AlternateAuthStep extends UserNameAuthHandler {
    public AlternateAuthStep() {
        super(AuthConfig.QUERY);
    }

    @Override
    public String getName() {
        return "alternateAuthStep";
    }
}
