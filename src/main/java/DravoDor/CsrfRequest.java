package DravoDor;

/**
 * Fetches a CSRF token: a GET of the service url with "X-CSRF-Token: Fetch"; the token the
 * service sends back (X-CSRF-Token) and its cookies are kept on the connection (_sapcsrftoken,
 * _sapcookie) for the writes that follow.
 */
public class CsrfRequest implements Authenticator {
    @Override
    public String getName() {
        return "odataCsrfRequest";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag values = request.createItem();
        values.copyFrom(request.getProperties());
        values.remove("id");
        values.remove("odata:query");
        values.setValue("odata:method", "GET");
        values.setValue("entityset", "");
        int n = values.getCount("header:name");
        values.setValueAt("header:name", "X-CSRF-Token", n);
        values.setValueAt("header:value", "Fetch", n);
        PropertyBag[] rows = request.fetch(new ODataEntityRequest(), values);
        RequestContext conn = (RequestContext) request.getAttribute("connection");
        if (rows.length > 0) {
            ODataRequestBuilder.captureHeaders(true, conn, rows[0]);
        }
        if (StringUtils.isEmpty(conn.getProperty("_sapcsrftoken"))) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The service sent no CSRF token.");
        }
    }
}
