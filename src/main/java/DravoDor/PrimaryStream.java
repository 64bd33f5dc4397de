package DravoDor;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The first of the two inputs a SwitchableInputStream reads.
 */
class PrimaryStream extends FilterInputStream {
    PrimaryStream(InputStream in) {
        super(in);
    }
}
