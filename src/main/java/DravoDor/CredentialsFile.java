package DravoDor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * An AWS credentials file: [name] (or [profile name]) sections of key = value lines, # and ;
 * starting comments.
 */
public class CredentialsFile {
    /** The connection setting names and the file keys that give them. */
    private static final String[][] KEYS = { { "AccessKey", "aws_access_key_id" }, { "SecretKey", "aws_secret_access_key" },
            { "SecurityToken", "aws_session_token" }, { "AwsSessionToken", "aws_session_token" }, { "Region", "region" },
            { "AWSRoleARN", "role_arn" }, { "RoleARN", "role_arn" }, { "MfaSerialNumber", "mfa_serial" },
            { "AwsExternalId", "external_id" }, { "TemporaryTokenDuration", "duration_seconds" } };

    private final Map<String, Profile> profiles = new HashMap<String, Profile>();

    /** Reads the file; a file that cannot be read is an error. */
    public CredentialsFile(String path) throws AuthException {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw ErrorFactory.create(ErrorCategory.AWS, "Unable to read the credentials file [{0}]: {1}", path, StringUtils.getMessage(e));
        }
        Profile current = null;
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#") || l.startsWith(";")) {
                continue;
            }
            if (l.startsWith("[") && l.endsWith("]")) {
                String name = l.substring(1, l.length() - 1).trim();
                name = name.startsWith("profile ") ? name.substring(8).trim() : name;
                current = this.profiles.computeIfAbsent(name, k -> new Profile());
            } else if (current != null && l.indexOf('=') > 0) {
                current.values.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
            }
        }
    }

    /** The profiles by name. */
    public Map<String, Profile> getProfiles() {
        return this.profiles;
    }

    /** One profile of the file. */
    public static class Profile {
        private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        /** The value of a connection setting (AccessKey is aws_access_key_id, ...) or of a file key, or null. */
        public String getValue(String key) {
            for (String[] k : KEYS) {
                if (k[0].equalsIgnoreCase(key) && this.values.containsKey(k[1])) {
                    return this.values.get(k[1]);
                }
            }
            return this.values.get(key);
        }
    }
}
