package DravoDor;

/**
 * How the metadata providers of a connection work: whether scripts are read at all.
 */
public class ProviderOptions {
    private final boolean scriptingDisabled;

    public ProviderOptions(boolean scriptingDisabled) {
        this.scriptingDisabled = scriptingDisabled;
    }

    public boolean isScriptingDisabled() {
        return this.scriptingDisabled;
    }
}
