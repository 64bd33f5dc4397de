/*
 * Exposes a RequestContext's properties as a provider named "_connection". getValues answers with
 * a one-element Vector and has special keys for the hash code, the connection object and a default
 * location. setValue writes only keys that start with an underscore, other than _hashcode. getKeys
 * lists the context's property names plus connectionobject.
 */
package DravoDor;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class ConnectionProperties implements PropertyProvider {
    
    RequestContext connection;

    public ConnectionProperties(RequestContext connection) {
        this.connection = connection;
    }

    @Override
    public Vector getValues(String key) {

        String value = null;
        // _hashcode and _defaultlocation match case-sensitively, but connectionobject matches in
        // any letter case.
        if (key.equals("_hashcode")) {
            value = connection.getHashCode();
        } else if (key.equalsIgnoreCase("connectionobject")) {
            value = connection.getConnectionObject();
        } else if (key.equals("_defaultlocation")) {
            // without a Location, fall back to the directory of the connection's file
            value = connection.getProperty("Location");
            
            // An empty or missing Location falls back to the connection file's parent directory.
            // If that lookup throws, value keeps the empty or null Location it had.
            if (value == null || value.length() <= 0) {
                try {
                    value = new File(connection.getFilePath()).getParent();
                } catch (Exception ex) { }
            }
            else if (value.startsWith("file://"))
                value = StringUtils.fileUrlToPath(value);
        } else
            value = connection.getProperty(key);

        // A missing value gives null rather than an empty Vector.
        if (null == value) 
            return null;

        Vector result = new Vector();
        result.add(value);
        return result;
    }

    @Override
    public String setValue(String key, String value) {
        // Returns the stored value on success and null when the key is refused, so the caller can
        // tell the two apart.
        if (key.startsWith("_") && !key.equals("_hashcode")) {
            connection.setProperty(key, value);
            return value;
        }
        return null;
    }

    @Override
    public String[] getKeys() {

        List result = connection.getPropertyNames();
        result.add("connectionobject");
        return (String[]) result.toArray(new String[result.size()]);
    }

    @Override
    public String getName() {
        return "_connection";
    }
}
