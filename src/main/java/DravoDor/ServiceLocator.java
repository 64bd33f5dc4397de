package DravoDor;

/** A service of the run that finds parameter sets by name. */
public interface ServiceLocator {
    PropertyBag getParameters(String name) throws AuthException;
}
