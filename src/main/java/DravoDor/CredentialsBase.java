package DravoDor;

/**
 * The base of credential values that are copied by clone.
 */
public class CredentialsBase implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
