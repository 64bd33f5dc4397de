package coreapi;

import DravoDor.AuthException;
import cdata.jdbc.api.IDriverSQLException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The driver's SQLException. Its error records are the AuthExceptions it was made from, the
 * first and then each AuthException among its causes; each record has a source, a code, a
 * message and properties.
 */
public class DriverException extends SQLException implements IDriverSQLException {
    private final List<AuthException> records = new ArrayList<AuthException>();

    public DriverException(Throwable cause) {
        super(cause.getMessage(), cause);
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof AuthException) {
                this.records.add((AuthException) t);
            }
        }
    }

    @Override
    public int getErrorCode() {
        return this.records.isEmpty() ? 0 : this.records.get(0).getErrorCode();
    }

    @Override
    public boolean containsErrorSource(String source) {
        return find(source) != null;
    }

    /** The code of the first record of the source, or -1 when none has it. */
    @Override
    public int getErrorCodeFromSource(String source) {
        AuthException record = find(source);
        return record == null ? -1 : record.getErrorCode();
    }

    @Override
    public boolean containsErrorCode(int code) {
        for (AuthException record : this.records) {
            if (record.getErrorCode() == code) {
                return true;
            }
        }
        return false;
    }

    /** The value of the property in the first record that has it, or null. */
    @Override
    public String findErrorProperty(String name) {
        for (AuthException record : this.records) {
            for (Map.Entry<String, String> e : record.getProperties().entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /** One line a record: "[source] code: message". */
    @Override
    public String formatErrorRecords() {
        StringBuilder sb = new StringBuilder();
        for (AuthException record : this.records) {
            if (sb.length() > 0) {
                sb.append(System.lineSeparator());
            }
            sb.append('[').append(record.getCode()).append("] ").append(record.getErrorCode()).append(": ")
                    .append(record.getMessage());
        }
        return sb.toString();
    }

    /** Hands each record to the visitor, a Consumer of AuthException. */
    @Override
    @SuppressWarnings("unchecked")
    public void visit(Object visitor) throws Exception {
        for (AuthException record : this.records) {
            ((Consumer<AuthException>) visitor).accept(record);
        }
    }

    @Override
    public DriverException unwrap() {
        return this;
    }

    private AuthException find(String source) {
        for (AuthException record : this.records) {
            if (record.getCode() != null && record.getCode().equalsIgnoreCase(source)) {
                return record;
            }
        }
        return null;
    }
}
