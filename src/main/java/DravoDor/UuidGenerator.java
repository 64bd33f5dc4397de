/*
 * Returns a new GUID string with its dashes removed unless the first parameter converts to true;
 * with no parameters the dashes are removed.
 */
package DravoDor;

public class UuidGenerator extends BaseFunction
    implements Function
{
    public String generate(String name, String[] parameters)
        throws AuthException
    {
        boolean includeDashes = false;

        if (parameters != null && parameters.length > 0)
        {
            includeDashes = StringUtils.toBoolean(parameters[0], false);
        }

        String uuid = StringUtils.newGuid();
        if (!includeDashes)
        {
            uuid = uuid.replaceAll("-", "");
        }

        return uuid;
    }
}
