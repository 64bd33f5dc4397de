package DravoDor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * s3List: one ListObjectsV2 page of the input url, signed (Signature V4) with AccessKey, SecretKey
 * and Region when they are given, else sent with the bearer token. A row per object (key,
 * lastmodified) and per common prefix (Prefix); each row carries the next page's token as rows@next.
 */
public class S3ListOperation implements Authenticator {
    @Override
    public String getName() {
        return "s3List";
    }

    @Override
    public void execute(Request request) throws AuthException {
        String url = request.getString("url");
        HttpRequestSettings hrc = new HttpRequestSettings(request.getProperties(), null);
        hrc.setTargetUrl(url);
        java.util.Hashtable<String, String[]> paths = new java.util.Hashtable<String, String[]>();
        paths.put("errormessagepath", new String[] { "/Error/Message" });
        paths.put("errorcodepath", new String[] { "/Error/Code" });
        hrc.applyOverrides(paths);
        if (!StringUtils.isEmpty(request.getString("AccessKey"))) {
            S3Util.sign(hrc, "GET", url, request.getString("AccessKey"), request.getString("SecretKey"), request.getString("Region"));
        } else if (!StringUtils.isEmpty(request.getString("token"))) {
            hrc.setAuthorization("Bearer " + request.getString("token"));
        }
        String xml;
        try {
            xml = new HttpCall(hrc).send("GET");
        } catch (AuthException e) {
            throw ServiceException.of(e);
        }
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        String next = text(doc.getDocumentElement(), "NextContinuationToken");
        NodeList contents = doc.getElementsByTagName("Contents");
        for (int i = 0; i < contents.getLength(); i++) {
            Element c = (Element) contents.item(i);
            request.setValue("key", text(c, "Key"));
            request.setValue("lastmodified", text(c, "LastModified"));
            request.setValue("rows@next", next);
            request.push();
        }
        NodeList prefixes = doc.getElementsByTagName("CommonPrefixes");
        for (int i = 0; i < prefixes.getLength(); i++) {
            request.setValue("Prefix", text((Element) prefixes.item(i), "Prefix"));
            request.setValue("rows@next", next);
            request.push();
        }
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
