/*
 * Holds request settings for an HTTP call and fills them from a property bag. applyHeaders copies
 * a value only while the field is still empty, or false for the flag, so the first call that
 * supplies a setting wins and later calls cannot replace it. The collection getters return the
 * live tables and lists, so callers who modify them change this object.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;

public class RequestConfig extends HttpRequestSettings {
   private String requestType = "";
   private String baseUrl = "";
   private String postData = "";
   private Boolean useTransformSink = false;
   private Hashtable<String, String> elementNames = new Hashtable<String,String>();
   private Hashtable<String, String> aggregateNames = new Hashtable<String,String>();
   private Hashtable<String, String> delimitedNames = new Hashtable<String,String>();
   private ArrayList<String> subRepeatElements = new ArrayList<String>();
   private ArrayList<String> repeatElementXpaths = new ArrayList<String>();
   protected OutputFormat format = OutputFormat.RAW;
   private String pendingText = "";
   private Hashtable<String, String> extraParams = new Hashtable<String,String>();

   public String getRequestType() {
      return requestType;
   }

   public Hashtable<String, String> getElementNames() {
      return elementNames;
   }

   public Hashtable<String, String> getAggregateNames() {
      return aggregateNames;
   }

   public Hashtable<String, String> getDelimitedNames() {
      return delimitedNames;
   }

   public ArrayList<String> getSubRepeatElements() {
      return subRepeatElements;
   }

   public ArrayList<String> getRepeatElementXpaths() {
      return repeatElementXpaths;
   }

   public String getBaseUrl() {
      return baseUrl;
   }

   public String getPostData() {
      return postData;
   }

   public boolean isUseTransformSink() {
      return useTransformSink;
   }

   public OutputFormat getFormat() {
      return format;
   }

   public void setFormat(OutputFormat format) {
      this.format = format;
   }

   public void applyHeaders(PropertyBag requestParams) throws AdoException {
      // Example: with requestType empty and requesttype set to POST, requestType becomes POST; a
      // later call carrying GET leaves it at POST.
      if (StringUtils.isNullOrEmpty(this.requestType) && !StringUtils.isNullOrEmpty(requestParams.getString("requesttype"))) {
         this.requestType = requestParams.getString("requesttype");
      }
      if (StringUtils.isNullOrEmpty(this.postData) && !StringUtils.isNullOrEmpty(requestParams.getString("postdata"))) {
         this.postData = requestParams.getString("postdata");
      }

      if (StringUtils.isNullOrEmpty(baseUrl) && !StringUtils.isNullOrEmpty(requestParams.getString("baseurl"))) {
         this.baseUrl = requestParams.getString("baseurl");
      }

      if (StringUtils.isNullOrEmpty(this.targetUrl) && !StringUtils.isNullOrEmpty(requestParams.getString("url"))) {
         this.targetUrl = requestParams.getString("url");
      }
      // Once true, the flag is not changed by later calls; a false value can still be replaced.
      if (!this.useTransformSink && !StringUtils.isNullOrEmpty(requestParams.getString("usetransformsink"))) {
         this.useTransformSink = StringUtils.toBoolean(requestParams.getString("usetransformsink"), false);
      }
      int i = 0;
      // Lists are filled only while empty; the count comes from getInt on the key and each element
      // from getStringAt at the same index.
      if (this.repeatElementXpaths.size() == 0) {
         for (i = 0; i < requestParams.getInt("repeatelementxpath"); ++i) {
            this.repeatElementXpaths.add(requestParams.getStringAt("repeatelementxpath", i));
         }
      }
      if (this.subRepeatElements.size() == 0) {
         for (i = 0; i < requestParams.getInt("subrepeatelement"); ++i) {
            this.subRepeatElements.add(requestParams.getStringAt("subrepeatelement", i));
         }
      }

      // Maps elementpath[i] to elementname[i], with the count taken from elementname; a null key
      // or value makes Hashtable.put throw NullPointerException.
      if (this.elementNames.size() == 0) {
         for (i = 0; i < requestParams.getInt("elementname"); ++i) {
            this.elementNames.put(requestParams.getStringAt("elementpath", i),
                  requestParams.getStringAt("elementname", i));
         }
      }

      if (this.aggregateNames.size() == 0) {
         // The count comes from aggregatepath, and each path maps to the aggregatename at the same
         // index.
         for (i = 0; i < requestParams.getInt("aggregatepath"); ++i) {
            this.aggregateNames.put(requestParams.getStringAt("aggregatepath", i),
                  requestParams.getStringAt("aggregatename", i));
         }
      }

      if (this.delimitedNames.size() == 0) {
         for (i = 0; i < requestParams.getInt("delimitedpath"); ++i) {
            // This table is keyed by the delimited name and holds the path, the reverse of the
            // element and aggregate tables, while the count comes from delimitedpath.
            this.delimitedNames.put(requestParams.getStringAt("delimitedname", i),
                  requestParams.getStringAt("delimitedpath", i));
         }
      }
   }

}
