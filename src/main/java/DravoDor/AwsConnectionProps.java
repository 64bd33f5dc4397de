package DravoDor;

/**
 * A connection that carries AWS settings (AccessKey, SecretKey, Region, ...).
 */
public interface AwsConnectionProps extends ConnectionProps {
}
