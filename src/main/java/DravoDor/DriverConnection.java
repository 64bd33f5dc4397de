package DravoDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The driver's connection as the engine sees it: the connection properties, the SQL functions, the
 * local SQL engine, the scripts of its Location folder with the operations and formatters they
 * reach, the saved feeds, the profile, the state, and the log (Logfile, at Verbosity).
 */
public class DriverConnection implements RequestContext {
    private final PropertyBag settings;
    private final FunctionCatalog functions = new FunctionCatalog();
    private final StatementEngine engine = new StatementEngine(this);
    private final OperationRegistry registry = new OperationRegistry();
    private final Map<String, Vector> feedCache = new ConcurrentHashMap<String, Vector>();
    private final Map<String, String> profile = new ConcurrentHashMap<String, String>();
    private final StateStore stateStore = new StateStore();
    private final Logger logger;

    public DriverConnection(PropertyBag settings) {
        this.settings = settings;
        // There is no licence server: the licence state is always the free one.
        this.stateStore.put("HasFreeLicense", new BooleanFlag(true));
        this.registry.register(new LicenseCheckedQuery());
        this.registry.register(new ProfileOperation());
        this.registry.register("datename", new DatePartFunction());
        this.registry.register("datepart", new DatePartFunction2());
        this.registry.register("day", new DayFunction());
        this.registry.register("timestamp", new TimestampFunction());
        this.registry.register("uuid", new UuidGenerator());
        this.registry.register("qrcode", new QrCodeFunction());
        PrintStream log = null;
        if (!StringUtils.isEmpty(getProperty("Logfile"))) {
            try {
                log = new PrintStream(new FileOutputStream(getProperty("Logfile"), true), true, "UTF-8");
            } catch (IOException e) {
                throw ErrorFactory.wrap(e);
            }
        }
        this.logger = new Logger(StringUtils.toInt(getProperty("Verbosity"), 1), log);
    }

    @Override
    public String getProperty(String name) {
        return this.settings.getString(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        this.settings.setValue(name, value == null ? null : value.toString());
    }

    @Override
    public List<String> getPropertyNames() {
        List<String> names = new ArrayList<String>();
        for (String k : this.settings.getKeys()) {
            names.add(k);
        }
        return names;
    }

    public PropertyBag getSettings() {
        return this.settings;
    }

    public FunctionCatalog getFunctions() {
        return this.functions;
    }

    @Override
    public StatementEngine getEngine(boolean create) {
        return this.engine;
    }

    public OperationRegistry getRegistry() {
        return this.registry;
    }

    public ScriptLibrary getLibrary() {
        return new ScriptLibrary(getRoot());
    }

    public Map<String, Vector> getFeedCache() {
        return this.feedCache;
    }

    public Map<String, String> getProfile() {
        return this.profile;
    }

    @Override
    public StateStore getStateStore() {
        return this.stateStore;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public String getHashCode() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public String getConnectionObject() {
        return toString();
    }

    /** A driver connection is made from its URL and properties, not read from a file. */
    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public String getRoot() {
        return getProperty("Location");
    }

    @Override
    public int getScope() {
        return 3;
    }

    @Override
    public ResourceConfig findConfig(String root, int scope, String name, boolean anyType) {
        ScriptLibrary library = new ScriptLibrary(root);
        ScriptEntry entry = anyType ? library.find(name + ".rsd", scope) : library.find(name, scope);
        if (entry == null && anyType) {
            entry = library.find(name + ".rsb", scope);
        }
        return entry == null ? null : new ResourceConfig(entry, library.loadConfig(entry));
    }
}
