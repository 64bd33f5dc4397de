package DravoDor;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The second of the two inputs a SwitchableInputStream reads.
 */
class AlternateStream extends FilterInputStream {
    AlternateStream(InputStream in) {
        super(in);
    }
}
