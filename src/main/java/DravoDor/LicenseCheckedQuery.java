/*
 * Runs a request through the base handler, but first blocks queries against licensed resources
 * when the connection's state store holds a set HasFreeLicense flag. In that case it looks up the
 * resource config for the query's target table and rejects the request if the resource's
 * other:license attribute is true. Otherwise, and whenever the flag is absent or unset, it calls
 * super.run.
 */
package DravoDor;

public class LicenseCheckedQuery extends BaseRequestHandler implements Authenticator  {

    String queryText;
    ResourceInfo licenseInfo;

    @Override
    public String getName()
    {
        return super.getName();
    }

    @Override
    public void execute(Request request) throws AuthException
    {
        // prepare runs before the connection's state store is read.
        super.prepare(request);

        // under a free license, resources that require a license are rejected
        StateStore stateStore = connection.getStateStore();
        if (stateStore.get("HasFreeLicense") != null && ((BooleanFlag) stateStore.get("HasFreeLicense")).isSet())
        {

            NodeWrapper query = (NodeWrapper) request.getAttribute("query");
            if (query != null && query.getTarget() != null)
            {
                // Without a query target, queryText keeps its previous value, which is null on a
                // new instance.
                queryText = query.getTarget().getTableName();
            }


            try {
                ResourceConfig rsbConfig = connection.findConfig(connection.getRoot(), connection.getScope(), queryText, true);
                if (rsbConfig != null)
                {
                    licenseInfo = rsbConfig.getResource(queryText);
                    if (licenseInfo != null)
                    {
                        if (StringUtils.toBoolean(licenseInfo.getAttribute("other:license"), false))
                            throw ErrorFactory.create(ErrorCategory.RSB, "The resource [{0}] is not licensed.", licenseInfo.getName());
                    }
                }
            } catch (Exception e) {
                // Every failure inside the lookup, the not-licensed error included, passes through
                // ErrorFactory.wrap before leaving execute.
                throw ErrorFactory.wrap((Throwable) e);
            }
        }
        super.run(request);
    }


}
