package DravoDor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/**
 * A file of random bytes that a request answers with instead of the server, for tests: the name,
 * the folder (the temporary folder when none), and "size=N" (1024 bytes when not given).
 */
public class TestFileGenerator {
    private final File file;

    private TestFileGenerator(File file) {
        this.file = file;
    }

    public static TestFileGenerator create(String name, String dir, String params) throws AuthException {
        int size = 1024;
        for (String p : StringUtils.split(params, true, ";&,")) {
            if (p.toLowerCase().startsWith("size=")) {
                size = StringUtils.parseInt(p.substring(5));
            }
        }
        File file = new File(StringUtils.isEmpty(dir) ? System.getProperty("java.io.tmpdir") : dir, name);
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
        return new TestFileGenerator(file);
    }

    public File getFile() {
        return this.file;
    }
}
