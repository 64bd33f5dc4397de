package DravoDor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The scripts of a connection: the .rsd and .rsb files in its Location folder (type 1), and the
 * built-in scripts of the program (type 2). Names match ignoring case. A script runs for a request
 * in the context createContext makes.
 */
public class ScriptLibrary {
    private static final String[] BUILT_IN = {"ClearCache.rsb", "CreateSchema.rsb", "GetOAuthAuthorizationURL.rsb", "GetOAuthAccessToken.rsb"};
    private final String root;
    private final DriverConnection connection;

    public ScriptLibrary(String root, DriverConnection connection) {
        this.root = root;
        this.connection = connection;
    }

    /** The script of the file name among the types (1 files, 2 built-in, 3 both), or null. */
    public ScriptEntry find(String name, int types) {
        if ((types & 1) != 0 && this.root != null) {
            File[] files = new File(this.root).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().equalsIgnoreCase(name)) {
                        try {
                            return new ScriptEntry(f.getPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), 1);
                        } catch (IOException e) {
                            throw ErrorFactory.wrap(e, ErrorCategory.RSB);
                        }
                    }
                }
            }
        }
        if ((types & 2) != 0) {
            for (String b : BUILT_IN) {
                if (b.equalsIgnoreCase(name)) {
                    try (InputStream in = ScriptLibrary.class.getResourceAsStream("/scripts/" + b)) {
                        return new ScriptEntry(b, new String(in.readAllBytes(), StandardCharsets.UTF_8), 2);
                    } catch (IOException e) {
                        throw ErrorFactory.wrap(e, ErrorCategory.RSB);
                    }
                }
            }
        }
        return null;
    }

    /** The entries of the types: the folder's files for 1, the built-in scripts for 2. */
    public List<PropertyBag> getEntriesOfType(int types) {
        List<PropertyBag> entries = (types & 1) != 0 ? getEntries() : new ArrayList<PropertyBag>();
        if ((types & 2) != 0) {
            for (String b : BUILT_IN) {
                PropertyBag pb = ParameterFactory.create();
                pb.setValue("rsb:filename", b);
                entries.add(pb);
            }
        }
        return entries;
    }

    /** One bag a script file of the folder, with its name as rsb:filename, in name order. */
    public List<PropertyBag> getEntries() {
        List<PropertyBag> entries = new ArrayList<PropertyBag>();
        File[] files = this.root == null ? null : new File(this.root).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String n = f.getName().toLowerCase();
                if (f.isFile() && (n.endsWith(".rsd") || n.endsWith(".rsb"))) {
                    PropertyBag pb = ParameterFactory.create();
                    pb.setValue("rsb:filename", f.getName());
                    entries.add(pb);
                }
            }
        }
        return entries;
    }

    public ScriptConfig loadConfig(ScriptEntry entry) {
        return ScriptConfig.parse(entry.text, new File(entry.name).getName());
    }

    /** The script's header rows: the summary, then its inputs and outputs. */
    public List<PropertyBag> getParameters(ScriptEntry entry) {
        return loadConfig(entry).header.getParameters();
    }

    /** The runtime that runs a script for the request; the rows it pushes are kept in rows. */
    public SessionHolder createContext(Session2 request, ScriptRows rows) {
        return new SessionHolder(this.connection, "GET", request, rows, null);
    }

    public void execute(SessionHolder context, ScriptEntry entry) throws AuthException {
        context.run(loadConfig(entry), entry.name);
    }

    /** The script of the name, or of a path's file name, among the folder's and the built-in scripts. */
    public ScriptEntry findScript(String name) {
        return find(new File(name).getName(), 3);
    }

    /** Whether there is a script of the name. */
    public boolean contains(String name) {
        return findScript(name) != null;
    }
}
