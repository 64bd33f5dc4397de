package DravoDor;

/**
 * A setting given to ConnectionController.readLine, its config entry: "Name" asks for the value,
 * "Name=Value" sets it.
 */
class RequestOptions extends ParamAccessor {

    RequestOptions(String setting) {
        super(setting);
    }

    /** Whether this is the named setting. */
    public boolean isNamed(String name) {
        return hasKey(name);
    }

    /** Whether the value is asked for, with nothing to set. */
    public boolean isAsked() {
        return isQuery();
    }
}
