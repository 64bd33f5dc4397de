package DravoDor;

import java.io.OutputStream;

/**
 * The transfer state a provider works with: where a download is written.
 */
public class CommandOperations {
    private OutputTarget output;
    private ErrorBuilder.Builder request;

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

    /** The request the operations send next (for its error context). */
    public void setRequest(ErrorBuilder.Builder request) {
        this.request = request;
    }

    public ErrorBuilder.Builder getRequest() {
        return request;
    }

    /** Drops the output and the request. */
    public void reset() {
        output = null;
        request = null;
    }

    /** Ends the current request; the output stays for the transfer it belongs to. */
    public void close() {
        request = null;
    }
}
