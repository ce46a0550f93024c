/*
 * Static helpers around the Elasticsearch cluster: they list indices and read cluster health,
 * build index templates and field mappings from the DAE template.xml with overrides from
 * customer-template.xml, and store node settings in dae.properties. Template creation waits for
 * shard recovery. startPollingESForRecoveryStatus runs a thread that sets recoveryDone and counts
 * down a latch, waitForESRecovery blocks on that latch under recoveryWaitLock, and
 * resetESRecoveryFlags rearms both before a new poll. createTemplate also records the custom
 * analyzer's tokenizer, which isTokenizable later uses to test queries. The rest resolve hosts and
 * the local IP, check for root and JRE compatibility, read bulk processor settings and send
 * recovery and disk-threshold notifications.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.ESRecoveryNotifier;
import com.zoho.za.dae.elastic.LogIndexer;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.BaseESOSHandler;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.migration.ReIndexingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.delete.DeleteIndexTemplateResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElasticUtils {

    private static Logger logger = Logger.getLogger(ElasticUtils.class.getName());
    /**
     * Cached cluster status read by isClusterReady; while it holds GREEN, that method answers
     * without asking the cluster.
     */
    private static ClusterHealthStatus status = null;

    /**
     * waitForESRecovery holds this lock for its whole wait, and resetESRecoveryFlags tries it with
     * a two-second limit, so a reset cannot swap the latch while a caller is waiting on it.
     */
    private static ReentrantLock recoveryWaitLock = new ReentrantLock();

    /**
     * Index setting read in getIndicesSet; when it is "true" on an index, that index is left out
     * of the writable set.
     */
    public static final  String INDEX_BLOCKS_READ_ONLY = "index.blocks.read_only_allow_delete";
    
    public static AtomicBoolean isEsDataFolderNonAccessible = new AtomicBoolean(false);

    /**
     * Lucene tokenizer name used by isTokenizable. It starts as "standard" and createTemplate
     * replaces it with the tokenizer of the analyzer named custom_analyzer in template.xml, so it
     * reflects the last template build.
     */
    private static String currentTokenizer = "standard";
    
    /**
     * Same as the three-argument form, with read-only indices kept.
     */
    public static HashSet<String> getIndicesSet(Client client, String indexPrefix) {
        return getIndicesSet(client, indexPrefix, false);
    }

    /**
     * Returns the names of non-RED indices that contain the prefix, optionally leaving out indices
     * blocked as read-only. A single cluster-health call gives every index with its own status,
     * and the result is logged before it is returned.
     */
    public static HashSet<String> getIndicesSet(Client client, String indexPrefix, boolean excludeReadOnlyIndices) {
        ClusterHealthResponse healths =  client.admin().cluster().prepareHealth().get();
        HashSet<String> resultSet = new HashSet();
        // Settings for all indices are fetched only when read-only filtering is asked for.
        // Otherwise settings stays null and is never read, because the ternary below tests the
        // same flag.
        GetSettingsResponse settings = excludeReadOnlyIndices ?(GetSettingsResponse) client.admin().indices().getSettings(new GetSettingsRequest().indices("*")).actionGet() :null;
        for (ClusterIndexHealth health : healths.getIndices().values()) {
            String index = health.getIndex();
            // Indices that the reindexing utility reports as current targets are skipped, so they
            // never appear in the result.
            if (ReIndexingUtil.isCurrentReindexingIndex(index, false, true)) {
                continue;
            }
            ClusterHealthStatus status = health.getStatus();
            // getSetting gives null when the block is absent, and Boolean.parseBoolean(null) is
            // false, so indices without the setting count as writable.
            boolean excludeIndex = excludeReadOnlyIndices ? Boolean.parseBoolean(settings.getSetting(index, INDEX_BLOCKS_READ_ONLY)) :Boolean.FALSE;
            
            // RED indices are dropped. Matching is by substring, not by start: the prefix "logs_"
            // matches both "logs_a" and "x_logs_b".
            if (!excludeIndex && !status.toString().equalsIgnoreCase("RED")) {
                if (index.contains(indexPrefix)) {
                    resultSet.add(index);
                }
            }
        }
        logger.info("indices for prefix '" + indexPrefix + "' are " + resultSet);
        return resultSet;
    }


    public static String getUnicastHosts(boolean isBundled,ESConfiguration esconfig){
        Object parentProductSeqNumber = null;
        try
        	{
            // A null sequence number means there is no parent product, so no unicast host is
            // returned. If the lookup throws, the trace is printed and the method goes on with a
            // null number.
            parentProductSeqNumber = ESClusterUtil.getParentProductSeqNumber();
            if(parentProductSeqNumber == null) {
                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // The host lookup applies only to an integrated, non-bundled setup; every other
        // combination returns null.
        if (esconfig.isIntegrated() && !isBundled) {
            	try {
                Criteria crit = new Criteria(Column.getColumn("ADSProductDetails","SEQUENCE_ID"),parentProductSeqNumber,QueryConstants.EQUAL);
                Persistence persistenceLite = CommonUtil.getPersistence(true);
                DataObject dobj = persistenceLite.get("ADSProductDetails",crit);
                // The row whose SEQUENCE_ID equals the parent's sequence number supplies the
                // PRODUCT_ID used for the host query below.
                Long parentProductId = (Long)dobj.getFirstValue("ADSProductDetails","PRODUCT_ID");
                String hostName = getHostNameFromADSProductDetails(parentProductId);
                // An empty host name comes back as "", which callers can tell apart from null (not
                // integrated, or a failure). Otherwise the fixed port is appended: host "srv1"
                // gives "srv1:9322".
                return hostName.equals("") ? "":hostName+":"+"9322";
            	} catch (Exception e) {
            		e.printStackTrace();
            		return null;
            	}
        }
        return null;
    }
    
    /**
     * Looks up HOST in the ADSProductDetails row that has both the fixed integrated-product name
     * and the given product id. It returns "" when the query fails, no row matches or reading the
     * row fails, so callers only need to test for empty.
     */
    private static String getHostNameFromADSProductDetails(long productId) {
        String productName= "CalvoDex Log360";
        Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"),productName,QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),productId,QueryConstants.EQUAL));

    	DataObject dO = null;
        try {
            dO = CommonUtil.getPersistence().get(QueryConstructor.get("ADSProductDetails", cri));
        } catch (DataAccessException e) {
            e.printStackTrace();
            return "";
        }
        if(!dO.isEmpty()){
            try {
                Row row =dO.getRow("ADSProductDetails");
                return row.get("HOST").toString();
            } catch (DataAccessException e) {
            e.printStackTrace();
            }
        }
        return "";
    }
    
    
    /**
     * Bundled installs always get the fixed prefix "int_". Otherwise the nodenameprefix attribute
     * from template.xml is used, which is null if the file can't be read.
     */
    public static String getNodeNamePrefix() {
        if (DAEUtils.isBundled) {
            return "int_";
        } else {
            return getAttributeFromTemplate("nodenameprefix");
        }
    }

    /**
     * Parses template.xml afresh on every call and returns the named attribute of the first
     * nodeDetails element. DOM gives "" for an absent attribute. A missing file or a missing
     * nodeDetails element ends in an exception, which is printed and turned into null.
     */
    public static String getAttributeFromTemplate(String attributename) {
        try{
            DocumentBuilderFactory factory     = DocumentBuilderFactory.newInstance();
            String templateXmlPath             = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
            File portFile                      = new File(templateXmlPath);
            Document document                  = factory.newDocumentBuilder().parse(portFile);
            Element root                       = document.getDocumentElement();
            return ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute(attributename);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Reads the default "fields" section of template.xml.
     */
    public static Map<String, String> getFieldMappingsMap() {
    	return getFieldMappingsMap("fields");
    }

    /**
     * Builds a map from field name to type out of every field element beneath the first element
     * named tagName. getElementsByTagName searches all depths, so nested field elements are
     * included, and a repeated name keeps its last type. Any failure, including a missing section,
     * returns null, which updateMappingInExistingIndices treats as nothing to do.
     */
    public static Map<String, String> getFieldMappingsMap(String tagName) {
        try {
            Map<String, String> fieldMappings = new HashMap();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            String templateXmlPath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
            File portFile = new File(templateXmlPath);
            Document document = factory.newDocumentBuilder().parse(portFile);
            Element root = document.getDocumentElement();
            Element fields = ((Element) root.getElementsByTagName(tagName).item(0));
            for (int i = 0; i < fields.getElementsByTagName("field").getLength(); i++) {
                NamedNodeMap attributes = fields.getElementsByTagName("field").item(i).getAttributes();
                // A field element without a name or type attribute makes getNamedItem return null,
                // and the whole call then falls into the catch and returns null.
                fieldMappings.put(attributes.getNamedItem("name").getNodeValue(),attributes.getNamedItem("type").getNodeValue());
            }
            return fieldMappings;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in getFieldMappingsMap", e);
        }
        return null;
    }

    /**
     * Collects the names whose mapped type is "text", ignoring case. If getFieldMappingsMap
     * returns null, the NullPointerException is caught and an empty list is returned.
     */
    public static List<String> getTextFields() {
        List<String> list = new ArrayList<>();
        try {
            getFieldMappingsMap().forEach((key, value) -> {
                if (value.equalsIgnoreCase("text")) list.add(key);
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in getTextFields", e);
        }
        return list;
    }
    
    public static JSONObject getHealthStatus(Client client) {
        try {
            // Parses the health response's string form as JSON. Any failure, including no
            // reachable node, prints the trace and yields null.
            return new JSONObject(client.admin().cluster().health(new ClusterHealthRequest()).get().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Common method to convert TimeZone to UTC format like (+05:30, -02:00)
     */
    public static String getTimeZoneForRangeQuery(TimeZone timeZone) {
    	// The offset is taken at epoch 0, not at the current time, so daylight saving in effect
    	// now is not reflected. The sign comes from this value.
    	long offset = timeZone.getOffset(0);
    	String signString = "+";
    	// A zone with a zero raw offset returns "+00:00" at once, whatever getOffset(0) gave.
    	if(timeZone.getRawOffset()==0) {
    		return "+00:00";
    	} else if ( offset < 0 ) {
            // The magnitude is then split into hours and minutes. For example, -9000000 ms becomes
            // 9000000 with sign "-", which is 2 h 30 min, giving "-02:30".
            offset = -offset;
            signString = "-";
        }
    	long hourOffset = TimeUnit.HOURS.convert(offset, TimeUnit.MILLISECONDS);
        // Minutes are what remains after the whole hours are converted back to milliseconds and
        // subtracted: 19800000 ms is 5 h, 19800000 - 18000000 = 1800000 ms = 30 min, so the result
        // is "+05:30".
        long minsOffset = TimeUnit.MINUTES.convert(offset - TimeUnit.MILLISECONDS.convert(hourOffset, TimeUnit.HOURS), TimeUnit.MILLISECONDS);
        return signString + String.format("%02d:%02d", hourOffset, minsOffset);
    }
    
    
    public static boolean isIndexExists(Client client, String...indexnames) {
        // Asks the indices Exists API about the given names and blocks until it answers;
        // exceptions from the call propagate.
        return client.admin().indices().prepareExists(indexnames).execute().actionGet().isExists();
    }

    public static boolean updateIndicesTemplate() {
        // Uses the shared Node client and logs any failure.
        logger.info("updateIndicesTemplate called!");
        Client client = Node.getClient();
        return updateIndicesTemplate(client,false);
    }

    public static boolean updateIndicesTemplate(Client client, boolean isExceptionPrinted) {
        // Waits for shard recovery, then puts seven index templates in a fixed order: logs,
        // archive, alerts, incident, techaudit, darkweb and corr. The first template not
        // acknowledged stops the sequence and returns false, so later templates keep their old
        // definitions. Any exception, such as an interrupted wait or a bad number in template.xml,
        // returns false and is logged unless isExceptionPrinted is true.
        try {
            logger.info("Updating index template");
            // Blocks until the recovery poll thread counts down the latch; if no poll was ever
            // started, this waits without a limit.
            waitForESRecovery();
            // Each name is "<kind>_" + indexnamesuffix + "indices_template", for the pattern
            // "<kind>_*". A suffix of "abc_" gives "logs_abc_indices_template" for "logs_*", and
            // createTemplate then adds the standard prefix to both.
            boolean logIndicesTemplateCreated = createTemplate(client, "logs_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "logs_*", LogIndexer.getAnalyzerType());
            if (!logIndicesTemplateCreated) {
                return false;
            }
            boolean archiveIndicesTemplateCreated = createTemplate(client, "archive_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "archive_*", LogIndexer.getAnalyzerType());
            if (!archiveIndicesTemplateCreated) {
                return false;
            }
            boolean alertIndicesTemplateCreated = createTemplate(client, "alerts_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "alerts_*", LogIndexer.getAnalyzerType());
            if (!alertIndicesTemplateCreated) {
                return false;
            }
            boolean incidentIndicesTemplateCreated = createTemplate(client, "incident_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "incident_*", LogIndexer.getAnalyzerType());
            if (!incidentIndicesTemplateCreated) {
                return false;
            }
            boolean techauditIndicesTemplateCreated = createTemplate(client, "techaudit_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "techaudit_*", LogIndexer.getAnalyzerType());
            if (!techauditIndicesTemplateCreated) {
                return false;
            }
            boolean darkIndicesTemplateCreated = createTemplate(client, "darkweb_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "darkweb_*", LogIndexer.getAnalyzerType());
            if (!darkIndicesTemplateCreated) {
                return false;
            }
            return createTemplate(client, "corr_" + getAttributeFromTemplate("indexnamesuffix") + "indices_template", "corr_*", LogIndexer.getAnalyzerType());
        } catch (Exception e) {
            if(!isExceptionPrinted)
            logger.severe("Exception while updating Index template. " + e.getMessage());
        }
        return false;

    }

    public static synchronized boolean deleteTemplate(Client client,String templateName) {
        // The method is synchronized on the class, like createTemplate, so a delete never
        // interleaves with a template build. It returns the cluster's acknowledgement, or false
        // after logging any failure.
        try {
            DeleteIndexTemplateRequest request = new DeleteIndexTemplateRequest(templateName);
            DeleteIndexTemplateResponse response = client.admin().indices().deleteTemplate(request).get();
            return response.isAcknowledged();
        } catch (Exception ex) {
            Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public static final String[] DEFAULT_MESSAGE_FIELDS = new String[] { "MESSAGE", "MSGFIELD", "RAWLOG", "FIELD" };
    /**
     * Computed once, when the class is initialised, by parsing template.xml, so later edits to
     * that file are not seen here; a parse failure leaves it an empty list. It is declared after
     * logger, so the logger is already set when getTextFields runs.
     */
    public static final List<String> TEXT_FIELDS = getTextFields();

    private static synchronized boolean createTemplate(Client client, String templateName, String templateRegex ,DAEUtils.AnalyzerType analyzerType) {
        // Builds one index template from template.xml and customer-template.xml, puts it to the
        // cluster and returns whether it was acknowledged. As side effects it stores the shard
        // count in ESConstants and sets currentTokenizer. Checked failures are printed and give
        // false; runtime ones, such as a non-numeric indexSettings attribute, propagate to the
        // caller. The template name and the index pattern both get the same standard prefix, so
        // the pattern matches the prefixed index names.
        templateName = IndexNameProvider.appendStandardPrefix(templateName);
        templateRegex = IndexNameProvider.appendStandardPrefix(templateRegex);
        logger.info("creating new template:" + templateName + ",templateRegex:" + templateRegex);
        String[] messageFields = DEFAULT_MESSAGE_FIELDS;
        String selectedAnalyzer = "custom_analyzer";
        if (analyzerType != null && analyzerType == DAEUtils.AnalyzerType.CJK_ANALYZER) {
            selectedAnalyzer = "cjk";
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            String templateXmlPath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
            File portFile = new File(templateXmlPath);
            Document document = factory.newDocumentBuilder().parse(portFile);
            Element root = document.getDocumentElement();

            XContentBuilder settingsBuilder = null;
            XContentBuilder mappingsBuilder = null;

            // Mapping for the _default_ type. New fields are accepted, strings that look like
            // dates or numbers are not converted, and _all is off. The dynamic template maps every
            // unmapped field to keyword with the keyword_lowercase normalizer, which the settings
            // below define. TIME is fixed as an epoch-millisecond date, and the properties object
            // stays open for the loop. The open and close calls must stay balanced.
            mappingsBuilder = XContentFactory.jsonBuilder()
                    .startObject()
                    .startObject("_default_")
                    .field("dynamic", true)
                    .field("date_detection", false)
                    .field("numeric_detection", false)
					.startObject("_all")
					.field("enabled", "false")
					.endObject()
                    .startArray("dynamic_templates")
                    .startObject()
                    .startObject("str_template")
                    .field("match_mapping_type", "*")
                    .startObject("mapping")
                    .field("type", "keyword")
                    .field("normalizer", "keyword_lowercase")
                    .endObject()
                    .endObject()
                    .endObject()
                    .endArray()
                    .startObject("properties")
                    .startObject("TIME")
                    .field("format", "epoch_millis")
                    .field("type", "date")
                    .endObject();

            // root.getElementsByTagName finds every field element in the whole document, whatever
            // section it sits in, and each one becomes a property with its declared type.
            NodeList list = root.getElementsByTagName("field");
			for (int i = 0; i < list.getLength(); i++) {
				org.w3c.dom.Node node = list.item(i);
				Element el = (Element) node;
				String analyzer = "default";
				mappingsBuilder.startObject(el.getAttribute("name")).field(
						"type", el.getAttribute("type"));
				// An analyzer attribute is written only for text fields and dropped for other
				// types. DOM getAttribute returns "" rather than null when the attribute is
				// absent, so the empty check is what does the filtering.
				if (el.getAttribute("analyzer") != null && !el.getAttribute("analyzer").isEmpty()) {
					analyzer = el.getAttribute("analyzer");
					if (el.getAttribute("type").equalsIgnoreCase("text")) {
						mappingsBuilder.field("analyzer", analyzer);
					}
				}
				// Fielddata is enabled only when the attribute is exactly "true".
				if (el.getAttribute("enableFieldData") != null
						&& !el.getAttribute("enableFieldData").isEmpty()
						&& el.getAttribute("enableFieldData").equals("true"))
					mappingsBuilder.field("fielddata", "true");
				mappingsBuilder.endObject();
			}
            // Closes properties, _default_ and the root object, in that order.
            mappingsBuilder.endObject()
                    .endObject()
                    .endObject();

            // These three attributes of the first indexSettings element must be integers; an
            // absent one reads as "", and parseInt throws NumberFormatException.
            Integer replicas = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("replicas"));
            Integer shards = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("shards"));
            // The shard count is published to ESConstants each time a template is built, before
            // the request is sent.
            ESConstants.setNumberOfshards(shards);
            Integer max_result_window = Integer.parseInt(((Element) root.getElementsByTagName("indexSettings").item(0)).getAttribute("max_result_window"));
            // component names the node attribute used in the routing.allocation.require setting
            // below.
            String component = ((Element) root.getElementsByTagName("nodeDetails").item(0)).getAttribute("component");

            // The analysis.filter object starts with custom_stop, a stop filter that reads
            // custom_stopwords.txt, and stays open for the configured filters.
            settingsBuilder = XContentFactory.jsonBuilder()
                    .startObject().startObject("analysis").startObject("filter").startObject("custom_stop")
                    .field("type", "stop")
                    .field("stopwords_path", "custom_stopwords.txt")
                    .endObject();
                // Each filter-config element becomes a named filter whose keys and values come
                // from its filter-field children; a filter-field with name "type" and value
                // "length" writes "type": "length".
                list = root.getElementsByTagName("filter-config");
                if (list != null && list.getLength() > 0) {
                    for (int i = 0; i < list.getLength(); i++) {
                        Element el = (Element) list.item(i);
                        settingsBuilder.startObject(el.getAttribute("name"));
                        NodeList nodes = el.getElementsByTagName("filter-field");
                        for (int j = 0; j < nodes.getLength(); j++) {
                            Element inner_el = (Element) nodes.item(j);
                            settingsBuilder.field(inner_el.getAttribute("name"), inner_el.getAttribute("value"));
                        }
                        settingsBuilder.endObject();
                    }
                }
            // Closes filter, adds the keyword_lowercase normalizer that the mapping refers to, and
            // opens analyzer.
            settingsBuilder.endObject()
                    .startObject("normalizer")
                    .startObject("keyword_lowercase")
                    .field("type", "custom")
                    .startArray("filter")
                    .value("lowercase")
                    .endArray().endObject()
                    .endObject()
                    .startObject("analyzer");
            // Each analyzer element becomes a custom analyzer with its tokenizer and the names of
            // its nested filter elements, in document order. The tokenizer of custom_analyzer is
            // also kept for isTokenizable.
            list = root.getElementsByTagName("analyzer");
            for (int i = 0; i < list.getLength(); i++) {
                Element el = (Element) list.item(i);
                settingsBuilder.startObject(el.getAttribute("name"))
                        .field("type", "custom")
                        .field("tokenizer", el.getAttribute("tokenizer"));
                if (el.getAttribute("name").equals("custom_analyzer")) currentTokenizer = el.getAttribute("tokenizer");
                settingsBuilder.startArray("filter");
                NodeList nodes = el.getElementsByTagName("filter");
                for (int j = 0; j < nodes.getLength(); j++) {
                    Element inner_el = (Element) nodes.item(j);
                    settingsBuilder.value(inner_el.getAttribute("name"));
                }
                settingsBuilder.endArray();
                settingsBuilder.endObject();
            }
            // Closes analyzer and analysis; the root object stays open for index.
            settingsBuilder
                    .endObject()
                    .endObject();


            // Index settings add the best_compression codec and require indices to be placed on
            // nodes whose attribute named by component is "true".
            settingsBuilder.startObject("index")
                    .field("number_of_shards", shards)
                    .field("number_of_replicas", replicas)
                    .field("max_result_window", max_result_window)
                    .field("codec", "best_compression")
                    .field("routing.allocation.require." + component, "true");
            // Dynamic settings from template.xml go in first. Entries in customer-template.xml
            // with the same name replace them, and new names are added. A failure in either read
            // is only logged, and whatever was gathered so far is kept.
            Map<String, String> dynamicIndexSettingsMap = new HashMap<>();
            try {
                logger.info("Reading dynamic index settings from template.xml");
                NodeList dynamicIndexLevelSettings = root.getElementsByTagName("DynamicIndexLevelSettings");


                if (dynamicIndexLevelSettings.getLength() != 0) {
                    NamedNodeMap settings = dynamicIndexLevelSettings.item(0).getAttributes();

                    for (int i = 0; i < settings.getLength(); i++) {
                        logger.info("Adding the setting to the template " + settings.item(i).getNodeName() + " " + settings.item(i).getNodeValue());
                        dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());
                    }
                }
            } catch (Exception e) {
                logger.severe("Failed to read dynamicIndexSettings from template.xml, Reason " + e.getMessage());
            }


            //reading the customer-template.xml to override the dynamic index level settings
            try {

                String cxtemplateXmlPath = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml";
                File cxTemplateFile = new File(cxtemplateXmlPath);
                // Without a customer file, the template.xml values are used as they are.
                if (cxTemplateFile.exists()) {
                    logger.info("customer-template.xml exists. Reading from the file");
                    Document cxDocument = factory.newDocumentBuilder().parse(cxTemplateFile);
                    Element cxRoot = cxDocument.getDocumentElement();
                    if (cxRoot.getElementsByTagName("DynamicIndexLevelSettings").getLength() != 0) {
                        NamedNodeMap settings = cxRoot.getElementsByTagName("DynamicIndexLevelSettings").item(0).getAttributes();

                        for (int i = 0; i < settings.getLength(); i++) {
                            logger.info("Overriding setting '" + settings.item(i).getNodeName() + "' with value '" + settings.item(i).getNodeValue() + "' from customer-template.xml");
                            dynamicIndexSettingsMap.put(settings.item(i).getNodeName(), settings.item(i).getNodeValue());

                        }
                    }
                }
            } catch (Exception e) {
                logger.severe("customer-template.xml exists. Reading from the file Failed. Reason " + e.getMessage());
            }


            // HashMap order is not fixed, but the keys are unique, so the settings written do not
            // depend on that order.
            for (Map.Entry<String, String> entry : dynamicIndexSettingsMap.entrySet()) {
                settingsBuilder.field(entry.getKey(), entry.getValue());
            }

            // Closes index and the root object.
            settingsBuilder.endObject().endObject();


            // Order 0 gives this template the lowest precedence among overlapping templates. The
            // put below blocks until the cluster answers.
            PutIndexTemplateRequest request = new PutIndexTemplateRequest(templateName);
            request.template(templateRegex);
            request.order(0);
            request.mapping("_default_", mappingsBuilder);
            // Settings are sent as a JSON string, and the mapping under the _default_ type.
            request.settings(settingsBuilder.string());
            PutIndexTemplateResponse response =client.admin().indices().execute(PutIndexTemplateAction.INSTANCE, request).get();
            return response.isAcknowledged();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (ExecutionException ex) {
            ex.printStackTrace();
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(ElasticUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * @return true if ClusterStatus is Green(all the indices and shards are available). Returns false in other cases
     */
    public static boolean isClusterReady() {
        // A cached GREEN status answers without a network call. In every other case the cluster is
        // asked synchronously, and failures such as no reachable node propagate as exceptions;
        // YELLOW and RED both give false.
        if (ElasticUtils.status != null && ElasticUtils.status.equals(ClusterHealthStatus.GREEN)) {
            return true;
        } else {
        	ClusterHealthResponse response = Node.getClient().admin().cluster().prepareHealth().get();
            ClusterHealthStatus status = response.getStatus();
            logger.fine("Cluster status : " + status);
            if (!status.equals(ClusterHealthStatus.GREEN)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean saveTcpPortToFile(int tcpport)throws IOException {
        // Writes the transport port into config/dae.properties under the DAE folder, then reloads
        // the node properties.
        String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
        return savePropertiesToFile(daePropFile, "node.transport.local.port", String.valueOf(tcpport));
    }
    
    public static boolean savehostNameToFile(String ip)throws IOException {
        // Same as above, for node.local.ip.
        String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
        return savePropertiesToFile(daePropFile, "node.local.ip", ip);
    }

    public static boolean setSecurityEnableDisableToFile(Boolean enable)throws IOException {
        // Same, for node.security.enabled; a null Boolean is stored as the text "null".
        String daePropFile = DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "dae.properties";
        return savePropertiesToFile(daePropFile, "node.security.enabled", String.valueOf(enable));
    }

    /**
     * Synchronized, so writes to the file are serialised within this JVM. After the update, Node
     * reloads its properties so later reads see the new value. It always returns true; I/O
     * failures are thrown instead.
     */
    public static synchronized boolean savePropertiesToFile(String filepath, String property, String value) throws IOException {
        PropertiesHandler.updateProperties(Paths.get(filepath), property, value);
        Node.reloadDaeProperties();
        return true;
    }

    /**
     * Reads the whole ES pid file as a string in the platform charset. Any read error is rethrown,
     * while a failure to close the stream is ignored.
     */
    private static String getPidFromFile() throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream =new FileInputStream(DAEUtils.esPidFile);
            return IOUtils.toString(inputStream);
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getLocalhostIP() {
        // Finds the IPv4 address of the interface the OS would use for outbound traffic.
        // Connecting a UDP socket sends no packet; it only makes the OS pick a route and a local
        // address, which is then read back.
        String address = null;
        
			try {
				try (final DatagramSocket socket = new DatagramSocket()) {
					InetAddress addressName = InetAddress.getByName("8.8.8.8");
					socket.connect(addressName, 10002);
					InetAddress inetAddress = socket.getLocalAddress();
					// If the chosen address is IPv6, the address of the local host name is used
					// instead.
					if (inetAddress instanceof Inet4Address) {
						address = inetAddress.getHostAddress();
						logger.fine("Selected Local host IPV4 " + address);
					} else {
						address = InetAddress.getLocalHost().getHostAddress();
						logger.fine("Selected Local host was not an instanceof Inet4Address. Taking:" + address);
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// When the socket can't be used, for example when there is no route, the local
				// host address is tried; if that fails too, the result stays null.
				if (address == null) {
					try {
						address = InetAddress.getLocalHost().getHostAddress();
					} catch (UnknownHostException ex) {
						ex.printStackTrace();
					}
				}
			}
        
    	catch(UnknownHostException e) {
    		// If the target address can't be resolved, the method returns null.
    		e.printStackTrace();
    	}
     
    
        return address;
    }

    public static JSONObject validateProperties(NodeConfiguration prop, BaseESOSHandler esosHandler) throws Exception {
            // Runs the checks in order and returns at the first failure. When the handler's
            // IP-check Status is not Success, that response is returned as it is; a missing Status
            // key is printed and checking goes on.
            JSONObject response = esosHandler.checkIPconfig(prop);
            logger.fine(response.toString());
            try {
                if (!response.getString("Status").equalsIgnoreCase("Success"))
                    return response;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Only when both the Java check and the product JRE check fail is the node's status
        // updated and a Failed response built.
        boolean isJRECompatible = esosHandler.javaCompatibilityCheck(prop);
        if (!isJRECompatible) {
            boolean productJreCompatible	=	esosHandler.checkProductJRECompatibility(prop);
	    if(!productJreCompatible)
	    {
	        prop.updateStatus(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
	        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.JRE_NOTCOMPATIBLE));
	    }
        }
        return ESClusterUtil.responseBuilder("Success");
    }

    public static boolean isRootUser() {
        // Runs "id -u" and treats an output of exactly "0", the root user's id, as root. Output
        // lines are joined without separators. If the command can't be started or read, the output
        // stays empty and the answer is false; the process is destroyed in every case.
        ArrayList list = new ArrayList<>();
        list.add("id");
        list.add("-u");
        String outputStream = "";
        Process proc = null;
        try {
            proc = Utils.executeCmd(list);
            InputStream inputStream = proc.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    outputStream += line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }
        if (outputStream.equalsIgnoreCase("0")) {
            logger.info("Current user is root user");
            return true;
        } else {
            logger.info("Current user is a non root user");
            return false;
        }
    }

    /**
     * Set by the poll thread once recovery is seen and cleared by resetESRecoveryFlags. It is
     * volatile, so waiters and the poll loop see changes without taking the lock.
     */
    private static volatile boolean recoveryDone = false;
    /**
     * Released once per recovery. On reset it is replaced with a fresh latch only after it has
     * fired, so threads waiting on a latch that hasn't fired are not left on an old one.
     */
    private static volatile CountDownLatch recoveryDoneLatch = new CountDownLatch(1);
    /**
     * Set on the first health response that reports a numeric active-shard percentage, so the
     * start of recovery is logged once.
     */
    private static boolean recoveryStarted = false;
    
    private static ClusterHealthResponse getESHealth() {
		// Returns null instead of throwing when the cluster can't be reached, so pollers treat
		// that as not yet recovered.
		logger.fine("Polling ES for Recovery Status");
        try {
            return Node.getClient().admin().cluster().prepareHealth().get();
        } catch(NoNodeAvailableException e) {
        	logger.log(Level.SEVERE, "Got NoNodeAvailable Exception while Pinging ES.", e );
        } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while Pinging ES.", e );
		}
        return null;
    }

    private static boolean hasESRecovered() {

		// Recovery counts as done when some shards are active and none are still initializing.
		// 100.0 percent active with 0 initializing gives true; 60.0 percent with 4 initializing
		// gives false. A NaN percentage fails the > 0 test.
		ClusterHealthResponse health = getESHealth();
		if(health == null) {
			return false;
		}
		logger.fine("HealthStatus: " + health);
		int initializingShards = health.getInitializingShards();
		double activeShardPercent = health.getActiveShardsPercent();
		double totalIndices = health.getIndices().size();
		logger.fine("Active Shard Percent: " + activeShardPercent + ", Initializing Shards: " + initializingShards);

		// The start is logged once, on the first poll that returns a numeric percentage.
		if (!recoveryStarted
				&& !Double.isNaN(activeShardPercent)
				) {
			logger.info("ES Recovery process started");
			recoveryStarted = true;
		}
		if (activeShardPercent > 0 && initializingShards == 0) {
			logger.info("ES Recovery Done, Cluster status: " + health.getStatus());
			logger.info("Active Shard Percent: " + activeShardPercent);
			logger.info("Total Indices: " + totalIndices + ", Unassigned Shards: " + health.getUnassignedShards());
			return true;
		}
		return false;
    }
    
    private static boolean hasESRecoveryStarted() {
		// Reports whether the cluster gives a numeric active-shard percentage, the same test that
		// marks the start in hasESRecovered; null health gives false.
		ClusterHealthResponse health = getESHealth();
		if(health == null) {
			return false;
		}
		logger.fine("HealthStatus: " + health);
		double activeShardPercent = health.getActiveShardsPercent();
		logger.info("Active Shard Percent: " + activeShardPercent );
		if (!Double.isNaN(activeShardPercent)) {
			return true;
		}
		return false;
    }
    
    public static void resetESRecoveryFlags() {
    	try {
			// Clears both flags and, if the latch has already fired, replaces it, so a new poll
			// can signal a new recovery. It waits at most two seconds for recoveryWaitLock.
			// Because waitForESRecovery holds that lock for its whole wait, a reset during a wait
			// gives up and leaves the flags as they are.
			if (!recoveryWaitLock.tryLock(2000, TimeUnit.MILLISECONDS)) {
				logger.info("Failed to get lock. Not resetting the flags");
				return;
			}

			logger.info("Resetting ES Recovery Flags");
			recoveryDone = false;
			recoveryStarted = false;
			if (recoveryDoneLatch.getCount() == 0) {
				recoveryDoneLatch = new CountDownLatch(1);
			}
			recoveryWaitLock.unlock();
		} catch (Exception e) {
			logger.info("Exception while Resetting ES Recovery Flags "+ e.getMessage());
		}
    }
    
    public static void startPollingESForRecoveryStatus() {
    	
    	// Starts a new thread on each call. The thread resets the flags, then checks health every
    	// 10 seconds until hasESRecovered is true or recoveryDone is already set. On recovery it
    	// sets recoveryDone before counting down the latch, so woken waiters and later callers
    	// both see the flag, then logs the elapsed time and sends the push notification.
    	Thread ES_RECOVERY_POLL_THREAD = new Thread(() -> {
    		logger.info("ES_RECOVERY_POLL Thread started");
    		long pollInterval = 10*1000;
    		resetESRecoveryFlags();
    		long started = System.currentTimeMillis();
    		while(true) {
    			if(recoveryDone) {
    				return;
    			}
	    		if(hasESRecovered()) {
					recoveryDone = true;
					recoveryDoneLatch.countDown();
					long totalTimeTaken = System.currentTimeMillis() - started;
					logger.info("ES Recovered in " + TimeValue.timeValueMillis(totalTimeTaken) );
                    sendPushNotification();
					return;
				}
	    		try {
					// An interrupt is logged and the loop goes on polling, so an interrupt does
					// not stop this thread.
					Thread.sleep(pollInterval);
				} catch (InterruptedException e) {
					logger.log(Level.SEVERE, "ES_RECOVERY_POLL Thread interrupted during wait", e);
				}
    		}
    	});
    	ES_RECOVERY_POLL_THREAD.start();
    }

    public static boolean isESRecoveryDone() {
    	// Reads the volatile flag without taking the lock.
    	return recoveryDone;
	}

    public static void waitForESRecovery() throws InterruptedException {
    	try {
    		// Returns at once if recovery is done. Otherwise it blocks on the latch with no
    		// timeout while holding recoveryWaitLock, so other callers queue on the lock and, once
    		// it is released, find recoveryDone already true. An interrupt is logged and rethrown,
    		// and the lock is released in every case.
    		recoveryWaitLock.lock();
    		if(recoveryDone) {
    			return;
    		}
        	logger.info("Waiting for ES to recover");
            try {
                recoveryDoneLatch.await();
                logger.info("Finished waiting for ES to recover");
            } catch (InterruptedException e) {
                logger.severe("Interrupted while waiting for ES to recover");
                throw e;
            }
    	}
        finally {
        	recoveryWaitLock.unlock();
		}
    }

    public static boolean updateIndicesTemplate(boolean isExceptionPrinted) {
        // Uses the shared Node client.
        Client client = Node.getClient();
        return updateIndicesTemplate(client,isExceptionPrinted);
    }

    public static Map<String,Integer> getBulkProcessorSettings() {
        // Returns the bulk processor settings under the keys bulk_actions, bulk_size,
        // flush_interval and concurrent_request. Defaults are 20000 actions, 64 (logged as MB), 30
        // (logged as seconds) and one request per available processor. template.xml replaces the
        // first three when it has a BulkProcessorSettings element, and customer-template.xml may
        // then override any of the four.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Map<String, Integer> settings = new HashMap<>();
        int bulkActions = 20000;
        int bulkSize = 64;
        int flushInterval = 30;
        int concurrentRequest = Runtime.getRuntime().availableProcessors();
        try{
            String templateName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "template.xml";
            File templateFile = new File(templateName);
            Document document;
            try{
                document = factory.newDocumentBuilder().parse(templateFile);
            }catch(Exception e){
            	logger.log(Level.SEVERE, "Exception while parsing template.xml", e);
                return settings;
            }
            Element root = document.getDocumentElement();
            NodeList bpSettings = root.getElementsByTagName("BulkProcessorSettings");
            if(bpSettings != null && bpSettings.getLength() != 0) {
                Element esSettings = (Element) bpSettings.item(0);
                // When the element exists, all three attributes must parse as integers. An empty
                // or absent one throws, and the outer catch keeps the values parsed so far, with
                // defaults for the rest.
                bulkActions = Integer.parseInt(esSettings.getAttribute("bulk_actions"));
                bulkSize = Integer.parseInt(esSettings.getAttribute("bulk_size"));
                flushInterval = Integer.parseInt(esSettings.getAttribute("flush_interval"));
                logger.info("bulk_actions from template.xml :: "+bulkActions);
                logger.info("bulk_size from template.xml :: "+bulkSize+"MB");
                logger.info("flush_interval from template.xml :: "+flushInterval+"s");
            }else{
                logger.severe("BulkProcessorSettings element is empty");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed reading ESSettings from template.xml",e);
        }
        try {
            // customer-template.xml overrides only the attributes it has, and it is the only
            // source of concurrent_request. For example, bulk_size="32" alone gives bulk_size 32,
            // with the other values taken from template.xml or the defaults.
            String cxTemplateName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml";
            File cxTemplateFile = new File(cxTemplateName);
            if(cxTemplateFile.exists()){
            	logger.info("customer-template.xml exists. Reading from the file");
                Document cxDocument = factory.newDocumentBuilder().parse(cxTemplateFile);
                Element cxRoot = cxDocument.getDocumentElement();
                NodeList bpSettings = cxRoot.getElementsByTagName("BulkProcessorSettings");
                if(bpSettings != null && bpSettings.getLength() != 0) {
                    Element cxESSetting = (Element) bpSettings.item(0);
                    if(cxESSetting.hasAttribute("bulk_actions")) {
                        bulkActions = Integer.parseInt(cxESSetting.getAttribute("bulk_actions"));
                        logger.info("Overriding ESSetting bulk_actions with value '"+bulkActions+"' from customer-template.xml");
                    }                    
                    if(cxESSetting.hasAttribute("bulk_size")) {
                        bulkSize = Integer.parseInt(cxESSetting.getAttribute("bulk_size"));
                        logger.info("Overriding ESSetting bulk_size with value '"+bulkSize+"' from customer-template.xml");
                    }                    
                    if(cxESSetting.hasAttribute("flush_interval")) {
                        flushInterval = Integer.parseInt(cxESSetting.getAttribute("flush_interval"));
                        logger.info("Overriding ESSetting flush_interval with value '"+flushInterval+"' from customer-template.xml");
                    }
                    if(cxESSetting.hasAttribute("concurrent_request")) {
                    	concurrentRequest = Integer.parseInt(cxESSetting.getAttribute("concurrent_request"));
                        logger.info("Overriding ESSetting concurrent_request with value '"+concurrentRequest+"' from customer-template.xml");
                    }
                }else{
                    logger.info("BulkProcessorSettings element is empty in customer-template");
                }
                
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "customer-template.xml exists. Failed to read ESSettings.", e);
        }
        settings.put("bulk_actions",bulkActions);
        settings.put("bulk_size",bulkSize);
        settings.put("flush_interval",flushInterval);
        settings.put("concurrent_request",concurrentRequest);
        return settings;
    }

    public static boolean isESUsingTransportClient() {
        // True when dae.properties has node.type equal to "transport", ignoring case.
        return Node.getDaeProperties().getProperty("node.type").equalsIgnoreCase("transport");
    }
    
    public static String getDynamicIndexSettings(String settingElement,String settingName) {
        // Reads only customer-template.xml and returns the named attribute of the first
        // settingElement element. It returns null when the file, element or attribute is absent,
        // or when reading fails.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            String cxTemplateName = DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "DAE" + File.separator + "customer-template.xml";
            File cxTemplateFile = new File(cxTemplateName);
            if(cxTemplateFile.exists()){
            	logger.info("customer-template.xml exists. Reading from the file");
                Document cxDocument = factory.newDocumentBuilder().parse(cxTemplateFile);
                Element cxRoot = cxDocument.getDocumentElement();
                NodeList bpSettings = cxRoot.getElementsByTagName(settingElement);
                if(bpSettings != null && bpSettings.getLength() != 0) {
                    Element cxESSetting = (Element) bpSettings.item(0);
                    if(cxESSetting.hasAttribute(settingName)) {
                        return cxESSetting.getAttribute(settingName);
                    }                    
                }else{
                    logger.info(settingElement+" element is empty in customer-template");
                }
                
            }
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "customer-template.xml exists. Failed to read ESSettings.", e);
        }
		return null;
    }
    
    public static boolean sendPushNotification() {
        try {
            logger.info("Sending Push Notification For ES");
            // The notifier is resolved at call time through ObjectFactory under the
            // ES_RECOVERY_STATUS_IMPL_CLASS key. Any failure, including a missing implementation
            // or one of the wrong type, is logged and gives false.
            return ((ESRecoveryNotifier)ObjectFactory.getInstance().getImpl("ES_RECOVERY_STATUS_IMPL_CLASS")).sendPushNotification();
        } catch (Exception e) {
            logger.severe("Failed to notify" + e.getMessage());
        }
        return false;
    }

    public static void sendESDiskThresholdNotification(String subject, String body, String value ) {
        // subject and body are keys into the current resource bundle, and value fills {0} in the
        // body through MessageFormat. Nothing is sent when mail is not configured, and failures
        // are only logged.
        try {
            if(MailHandler.isMailConfigured()) {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                JSONObject mailProps = new JSONObject();
                mailProps.put("SUBJECT", rb.getString(subject));
                mailProps.put("MESSAGE", MessageFormat.format(rb.getString(body), value));
                MailAction.sendMail(mailProps);
            }
        } catch (Exception e) {
            logger.severe("Failed to send mail notification for ES disk threshold to user" + e.getMessage());
        }
    }

    public static boolean isTokenizable(String query) {
        // Tells whether the current tokenizer keeps the query as one unchanged token, by comparing
        // the first token with the whole string. With the standard tokenizer, "disk full" yields
        // the first token "disk" and gives false, while a single plain word gives true. An empty
        // query yields no token and leaves the term empty, so it returns true. The tokenizer is
        // looked up by name and closed by try-with-resources.
        try (
            Tokenizer TOKENIZER = TokenizerFactory.forName(currentTokenizer, Collections.EMPTY_MAP).create()
        ) {
            TOKENIZER.setReader(new StringReader(query));
            CharTermAttribute termAtt = TOKENIZER.getAttribute(CharTermAttribute.class);
            // Lucene requires reset after setReader and before the first incrementToken.
            TOKENIZER.reset();
            TOKENIZER.incrementToken();
            String firstToken = String.valueOf(termAtt);
            return firstToken.equals(query);
        } catch (final IOException e) {
            // I/O failures are rethrown unchecked, carrying the query.
            throw new RuntimeException("Failed to tokenize string: " + query, e);
        }
    }

    public static Long getMonthlyIndexStartDateInMillis(long startTimeInMillis) {
        // Truncates to 00:00:00.000 on the first day of the month in the JVM's default time zone;
        // a time on the 15th at 10:20 becomes the 1st of the same month at midnight.
        Calendar c = Calendar.getInstance(); 
        c.setTimeInMillis(startTimeInMillis);
        c.set(Calendar.DATE, 1); 
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static boolean updateMappingInExistingIndices() {
        try {
            // Parent products, and a DB setting that is not true, return true without doing any
            // work. Fields come from the fieldstoupdate section of template.xml and are applied
            // only to writable logs_ indices. Returns false when the put is not acknowledged or
            // anything throws.
            if(DAEUtils.isParentProduct) return true;

            if(Boolean.parseBoolean(ESClusterUtil.getSettingValue("updateExistingESIndicesMapping"))) {
                Map<String, String> fieldsMap = getFieldMappingsMap("fieldstoupdate");
                if (fieldsMap == null) {
                    return true;
                }

                logger.log(Level.INFO, "Updating New Mappings in Existing ES Indices");
                // Both counts come from getIndicesSet, so RED and reindexing indices are left out
                // of both; only read-only indices make the counts differ.
                int totalIndicesCount = getIndicesSet(Node.getClient(), "logs_").size();
                HashSet<String> rwIndicesSet = getIndicesSet(Node.getClient(), "logs_", true);
                boolean acknowledged = updateFieldTypeMappingInExistingIndices(fieldsMap, rwIndicesSet.toArray(new String[rwIndicesSet.size()]));
                if (acknowledged) {
                    // The DB setting is cleared only when no read-only indices were skipped. With
                    // 10 indices of which 8 are writable, it stays true so a later run can update
                    // the other two.
                    if (totalIndicesCount == rwIndicesSet.size()) {
                        ESClusterUtil.updateSettingInDB("updateExistingESIndicesMapping", "false");
                    } else {
                        logger.log(Level.INFO, "Read-Only Indices Present.");
                    }
                    return true;
                } else {
                    logger.log(Level.WARNING, "Failed To Update New Mappings in Existing ES Indices");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Updating New Mappings failed, hence skipping", e);
            return false;
        }
    }

    public static boolean updateFieldTypeMappingInExistingIndices( Map<String, String> fieldsMap, String... indices) {
        // Builds {"properties": {field: {"type": type}}} from the map, so {"SEVERITY": "keyword"}
        // becomes {"properties": {"SEVERITY": {"type": "keyword"}}}. It puts this to the given
        // indices under the logs type and returns the acknowledgement; exceptions from the call
        // propagate.
        final Map<String, Object> mapping = Collections.unmodifiableMap(
            new HashMap<String, Map<String, Map<?, ?>>>() {
                {
                    final HashMap<String, Map<?, ?>> fieldsTypeMap = new HashMap<>();
                    for(String field : fieldsMap.keySet()) {
                        fieldsTypeMap.put(field, Collections.unmodifiableMap(
                            new HashMap<String, String>() {{
                                put("type", fieldsMap.get(field));
                            }}));
                    }
                    put("properties", fieldsTypeMap);
                }
            }
        );
        // fromOptions(true, true, true, true) ignores unavailable indices, allows no index to
        // match, and expands wildcards to both open and closed indices.
        return Node.getClient().admin().indices().preparePutMapping(indices)
        		.setType("logs")
        		.setSource(mapping)
        		.setIndicesOptions(IndicesOptions.fromOptions(true, true, true, true))
        		.get()
        		.isAcknowledged();
    }


}
