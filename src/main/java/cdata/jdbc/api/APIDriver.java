package cdata.jdbc.api;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver. URL: jdbc:api: followed by Name=Value; connection properties, which are merged
 * over the Properties handed to connect: a URL pair wins over a Properties entry of the same name in any case.
 */
public class APIDriver implements Driver {
    static final String PREFIX = "jdbc:api:";

    static {
        try {
            DriverManager.registerDriver(new APIDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return new APIConnection(parse(url, info));
    }

    /** The Properties given, with the URL's Name=Value; pairs set over them. */
    static Properties parse(String url, Properties info) {
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        for (String pair : url.substring(PREFIX.length()).split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = pair.substring(0, eq).trim();
                props.keySet().removeIf(k -> name.equalsIgnoreCase(String.valueOf(k)));
                props.setProperty(name, pair.substring(eq + 1).trim());
            }
        }
        return props;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        Properties props = parse(url, info);
        DriverPropertyInfo[] result = new DriverPropertyInfo[props.size()];
        int i = 0;
        for (String name : props.stringPropertyNames()) {
            result[i++] = new DriverPropertyInfo(name, props.getProperty(name));
        }
        return result;
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
