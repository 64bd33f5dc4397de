package DravoDor;

/**
 * The functions a connection's source resolves itself: those its metadata provider lists.
 */
public class FunctionRegistry {
    private final MetadataProvider provider;

    public FunctionRegistry(MetadataProvider provider) {
        this.provider = provider;
    }

    /** Whether the source resolves the function. */
    public Lookup lookup(FunctionCall call) throws Exception {
        ProcedureInfo[] functions = this.provider.getFunctions(null, null, call.getName());
        boolean supported = false;
        for (int i = 0; functions != null && i < functions.length; i++) {
            supported |= call.getName().equalsIgnoreCase(functions[i].getName());
        }
        return new Lookup(supported);
    }

    /** The answer of a lookup. */
    public static final class Lookup {
        private final boolean supported;

        Lookup(boolean supported) {
            this.supported = supported;
        }

        public boolean isSupported() {
            return this.supported;
        }
    }
}
