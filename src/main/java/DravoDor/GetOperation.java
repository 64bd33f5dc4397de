package DravoDor;

/**
 * The state-store entry ("getop") of a paged multi-source JSON read: the read behind its cursor.
 */
public class GetOperation {
    public final Authenticator operation;

    public GetOperation(Authenticator operation) {
        this.operation = operation;
    }
}
