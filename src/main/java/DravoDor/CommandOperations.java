package DravoDor;

import java.io.OutputStream;

/**
 * The transfer state a provider works with: where a download is written.
 */
public class CommandOperations {
    private OutputTarget output;

    public void setOutput(OutputTarget output) {
        this.output = output;
    }

    public OutputTarget getOutput() {
        return output;
    }

    /** The stream a download writes to; an error when no output is set. */
    public OutputStream getOutputStream() throws AuthException {
        if (output == null) {
            throw ErrorFactory.create("No output is set for the download.");
        }
        return output.getStream();
    }

    public void reset() {
        output = null;
    }

    public void close() {
        reset();
    }
}
