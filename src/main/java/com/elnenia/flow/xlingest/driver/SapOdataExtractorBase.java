/*
 * Pulls entity sets from an OData service and writes each entity as one pipe-delimited row to a
 * slice writer. The first connection fetches the service catalog once into a static list, which
 * maps schema titles to service and metadata URLs. Table metadata is parsed into MDTable column
 * lists and cached by table name. Counts use $count requests, while extraction pages through feed
 * results with nested retries and parses each page with OdataSAXParser. Every HTTP call goes
 * through execute, which applies a process-wide throttle and then chooses a plain connection or a
 * client-certificate TLS connection.
 */
package com.elnenia.flow.xlingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.xlingest.config.ConfigManager;
import com.elnenia.flow.xlingest.config.ConfigTabList;
import com.elnenia.flow.xlingest.driver.extractor.MDColumn;
import com.elnenia.flow.xlingest.driver.extractor.MDTable;
import com.elnenia.flow.xlingest.driver.loader.FormatElement;
import com.elnenia.flow.xlingest.main.Central;
import com.elnenia.flow.xlingest.util.JsonUtils;
import com.elnenia.flow.xlingest.util.SecureXml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.xml.parsers.SAXParser;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.BasicAuthHttpClientFactory;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SapOdataExtractorBase extends SapOdataBase {

    /**
     * Minimum number of seconds between any two HTTP requests. checkThrottle enforces it against
     * the static lastRequest, so the spacing applies across all instances, not per connection.
     */
    private static int THROTTLE_SEC = 1;
    /**
     * Number of attempts extractInitial makes for a whole extraction. nextPageURL is reset inside
     * each attempt, so every new attempt requests the first page again.
     */
    private static int REQUEST_RETRY = 3;
    /**
     * Number of attempts for a single page request. After the last failure, the page's exception
     * passes to the outer request loop.
     */
    private static int PAGE_RETRY = 3;

    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String APPLICATION_ATOM_XML = "application/atom+xml";
    public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";
    public static final String METADATA = "$metadata";
	public static final String SEPARATOR = "/";
	/**
	 * Sent as sap-language on every catalog, count and data request.
	 */
	public static final String lang = "EN";

    /**
     * Static cache of MDTable objects keyed by the table string passed to getMDTable. Columns and
     * mask settings are therefore read once per table for the life of the process and shared by
     * all instances.
     */
    private static Map<String, MDTable> tabCache = Collections.synchronizedMap(new HashMap<String, MDTable>());

    
    /**
     * Created lazily in init with basic-auth credentials. Here it is only used to build entity-set
     * URIs, while the actual HTTP traffic goes through execute.
     */
    private ODataClient client;

    /**
     * Catalogs keyed by catalog request URL, so instances with the same host and client share one.
     */
    private static Map<String, List<HashMap<String, Object>>> catalogCache = Collections.synchronizedMap(new HashMap<String, List<HashMap<String, Object>>>());

    /**
     * Entries of this instance's catalog, the d.results JSON array, each read by its Title,
     * ServiceUrl and MetadataUrl keys.
     */
    private List<HashMap<String, Object>> collectionList = null;

    /**
     * Static cache mapping a full table name to its key property names, filled by getPkeyForTable.
     */
    static Map<String, List<String>> pKeyCatalog = Collections.synchronizedMap(new HashMap<String, List<String>>());

    /**
     * Holds the response stream of the most recent request; each metadata, count or page request
     * overwrites it.
     */
    InputStream content = null;

    List<FullQualifiedName> ctFqns = new ArrayList<FullQualifiedName>();
    List<FullQualifiedName> etFqns = new ArrayList<FullQualifiedName>();

        
    /**
     * Connection form rows: parameter name, input type and size, label, and a Y/N flag. Code
     * elsewhere in this class reads the values by the plain names "uid", "pwd", "ssl", "certPath",
     * "host", "port" and "client".
     */
    String[][] fields = new String[][] {
        { "host",      "text40", "Host name",            "N" },
        { "port",      "text5",  "Port",                 "N" },
        { "client",    "text5",  "Client",               "N" },
        { "uid*",      "text20", "User Id",              "Y" },
        { "pwd*",      "pass20", "Password",             "Y" },
        { "pwd2*",     "pass20", "Confirm Password",     "Y" },
        { "ssl",       "pass20", "Enable SSL",           "Y" },
        { "certPath",  "text40", "SSL certificate path", "N" },
    };

    String usedFormat=APPLICATION_ATOM_XML;

    /**
     * The SQL-oriented hooks of the base driver have no counterpart for an OData source, so they
     * return null or false. Partition and slice-listing hooks further down are likewise empty.
     */
    @Override
    public String getDriver() {
        return null;
    }

    @Override
    public String getDbUrl() {
        return null;
    }

    @Override
    public String getExpr(FormatElement fe, String colName) {
        return null;
    }

    @Override
    protected void buildSql(StringBuffer sb, MDTable tab) {

    }

    @Override
    public String[][] getFields() {
        return fields;
    }

    public String getUrl(){
        String isSSL = params.get("ssl");
        String protocal = null;

        if(isSSL.equalsIgnoreCase("Y")){
            protocal = "https://";
        } else {
            protocal = "http://";
        }

        return  protocal + params.get("host") + ":" + params.get("port") + "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
    }

    @Override
    protected String getPartitionExpression(MDTable mdt, String pFolder) {
        return null;
    }

    @Override
    protected String getSubstrFunction() {
        return null;
    }

    @Override
    protected String getRawExpr(MDTable mdt, String colName) {
        return null;
    }

    @Override
    public boolean isNumType(MDTable mdt, String colName) {
        return false;
    }

    @Override
    protected boolean isRawType(MDTable mdt, String colName) {
        return false;
    }

    @Override
    public boolean isTstampType(MDTable mdt, String colName) {
        return false;
    }

    /**
     * Slice bounds are character values, which is why executeGetSliceCount puts them in quotes
     * inside the filter.
     */
    @Override
    public DbDriver.SliceType getSliceColType() {
        return DbDriver.SliceType.TYPE_CHAR;
    }

    /**
     * Stores the unfiltered row count of the table in the inherited count field. Any failure is
     * logged and rethrown as a RuntimeException carrying SOE202.
     */
    @Override
    public void executeGetCount(String tab) {

        try {
            srcTab = getMDTable(null, tab);
            count = getCount(srcTab, null);
        } catch (Exception ex) {
            Central.logException(ex);
            throw new RuntimeException(ErrorCode.SOE202.format(ex), ex);
        }


    }

    @Override
    public void executeGetSliceCount(String tab, String pkeyCol, String sliceCol, String sliceMin, String sliceMax, String query) {
       
        // The " and " joiner is appended before '=' is rewritten, so a caller query such as "A=1"
        // becomes "A eq 1 and " in OData filter syntax.
        if(query!=null && query.length()>0){
            query = query + " and ";
            query = query.replaceAll("=", " eq ");
        }
        if(query == null){
            query = "";
        }

        // Appends a half-open range on the slice column. With sliceCol B, min "a" and max "m", the
        // previous example gives the filter A eq 1 and (B ge 'a' and B lt 'm').
        query = query + "(" + sliceCol + " ge '" + sliceMin + "' and " + sliceCol + " lt '" + sliceMax + "')";
        
        try {
            srcTab = getMDTable(null, tab);
            count = getCount(srcTab, query);
        } catch (Exception ex) {
            Central.logException(ex);
            throw new RuntimeException(ErrorCode.SOE202.format(ex), ex);
        }
    }

    /**
     * Record-offset slices: the limits are row offsets 0, n, 2n, ... and the row count, with n the
     * count divided into the requested number of slices; extraction turns them into $skip/$top.
     */
    @Override
    public void executeGetSlices(String tab, String col, int prefixSize, int slices, String query) {
        if(query!=null && query.length()>0){
            query = query.replaceAll("=", " eq ");
        }
        try {
            srcTab = getMDTable(null, tab);
            long total = getCount(srcTab, query);
            int parts = Math.max(1, slices);
            long perSlice = Math.max(1, (total + parts - 1) / parts);
            limit = new ArrayList<String>();
            limitTotals = new ArrayList<Long>();
            for (long start = 0; start < total; start += perSlice) {
                limit.add("" + start);
                limitTotals.add(Math.min(perSlice, total - start));
            }
            limit.add("" + total);
        } catch (Exception ex) {
            Central.logException(ex);
            throw new RuntimeException(ErrorCode.SOE202.format(ex), ex);
        }
    }

    @Override
    public void executeGetPartitions(String tab, String pFolder, String query) {

    }

    @Override
    public void executeGetPartitionCount(String tab, String pkeyCol, String query, String pFolder, String pName) {

    }

    /**
     * Here sliceMin and sliceMax are record offsets, not key values, and become $skip/$top. It
     * returns the number of extracted rows, which extractInitial leaves in srcCount.
     */
    @Override
    public long executeExtract(String tab, String sliceCol, String sliceMin, String sliceMax, String partitionFolder,
                               String partitionName, String query, SliceWriter writer) {
        
        // Rows are written straight to this writer by the page parser, so it must be set and
        // opened before any request is made.
        setWriter(writer);
        open("0");

        if(query!=null && query.length()>0){
            query = query.replaceAll("=", " eq ");
        }

        // With no slice, recEnd - recStart is -1 - 0 = -1, so extractInitial adds no paging
        // parameters and reads the whole entity set. For slice bounds 1000 and 1500 it sends
        // $skip=1000&$top=500.
        long recStart = 0;
        long recEnd = -1;

        if (sliceMin != null) {
            recStart = Long.parseLong(sliceMin);
            recEnd = Long.parseLong(sliceMax);
        }

        try{
            srcTab = getMDTable(null, tab);
            writer.setSrcTab(srcTab);
            extractInitial(srcTab, query, recStart, recEnd - recStart);
            close();
            return srcCount;
        } catch (Exception ex) {
            throw new RuntimeException(ErrorCode.SOE215.format(ex), ex);
        }
    }

    public Object createDbConn() throws Exception {
        return createConn();
    }

    /**
     * Returns the Olingo client as the connection object after making sure the catalog has been
     * loaded.
     */
    @Override
    public Object createConn() throws Exception {
        init();
        return client;
    }

    /**
     * Runs in two lazy stages. First it creates this instance's Olingo client with basic auth from
     * uid and pwd. Then, only if no instance has loaded it yet for the same URL and client, it
     * fetches the catalog as JSON.
     * Any failure in the catalog fetch or parse is rethrown as SOE271.
     */
    private void init(){
        if(client == null){
            client = ODataClientFactory.getClient();

            String userName = params.get("uid");
            String password = params.get("pwd");
        
            client.getConfiguration().setHttpClientFactory(new BasicAuthHttpClientFactory(userName, password));
        }

        // Catalog already loaded by this instance, so no request is sent.
        if(collectionList != null){
            return;
        }

        try{
            String serviceUrl = getUrl();
            String clientId = params.get("client");
            String url = serviceUrl + "?$format=json&sap-client=" + clientId + "&sap-language=" + lang;
            // Catalog already loaded by another instance for the same URL and client.
            collectionList = catalogCache.get(url);
            if(collectionList != null){
                return;
            }
            InputStream catLogStream = execute(url, APPLICATION_JSON, HTTP_METHOD_GET);
            String text = IOUtils.toString(catLogStream, StandardCharsets.UTF_8.name());
            Map<String, Object> response = JsonUtils.getMapFromJson(text);
            // The JSON is expected to have the shape {"d":{"results":[...]}}. A different shape
            // fails the cast or throws a NullPointerException, which the catch below turns into
            // SOE271.
            collectionList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)response.get("d")).get("results");
            catalogCache.put(url, collectionList);

            Central.log(LogMessage.LOG_TYPE.INFO,"Info(SOE268): [" + Thread.currentThread().getName() + "] Retrieve catalog complete");

        }catch (Exception ex) {
            throw new RuntimeException(ErrorCode.SOE271.format(ex), ex);
        }

    }

    public void closeDbConn(Object conn) throws Exception {
        closeConn(conn);
    }

    @Override
    public void closeConn(Object conn) throws Exception {
    }


    /**
     * Sends entitySet/$count with client, language and an optional filter, and parses the
     * plain-number body. A body that is not a number is logged and 0 is returned.
     */
    public long getCount(MDTable table, String where) throws Exception{
        String clientId = params.get("client");
        String apiParam = "/$count?sap-client=" + clientId + "&sap-language=" + lang;

        if (where != null && where.length() > 0) {
            // URLEncoder encodes spaces as '+', which the next line turns into %20 for the URL.
            // For example, "A eq 1" becomes "A+eq+1" and then "A%20eq%201".
            apiParam = apiParam + "&$filter=" + URLEncoder.encode(where,"UTF-8");
            apiParam = apiParam.replaceAll("\\+", "%20");
        }

        List<MDColumn> listCol = table.colList;
        String selectTable = "";
        boolean isMasked = false;
        // Collects every column except those with procType 1. For columns A, B (masked) and C, the
        // loop produces "A,C,", and the substring drops the trailing comma to give "A,C".
        for (MDColumn md: listCol) {
            // procType 1 marks a masked column
            if (md.procType == 1) {
                isMasked = true;
            } else {
                selectTable = selectTable + md.colName + ",";
            }
        }
        selectTable = selectTable.substring(0, selectTable.length()-1);
        // $select is added only when at least one column is masked. Unmasked tables therefore
        // request all properties.
        if(selectTable != "" && isMasked){
            apiParam = apiParam + "&$select=" + selectTable;
        }

        String tableName = null;
        tableName = getPrefix() + table.table;
        
        String serviceUrl = getServiceUrl(table.schema);
        URI absoluteUri = client.newURIBuilder(serviceUrl).appendEntitySetSegment(tableName + apiParam).build();
        content = execute(absoluteUri.toString(), APPLICATION_XML, HTTP_METHOD_GET);

        BufferedReader inp = new BufferedReader(new InputStreamReader(content));

        // Each line is prefixed with a newline, and trim removes that before parsing.
        String s = "";
        String line;
        while ((line = inp.readLine()) != null) {
            s = s + "\n" + line;
        }
        inp.close();
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR,"Error(375): Invalid number <" + s + ">");
        }


        return 0;
    }

    /**
     * Builds the first-page URL, then follows next links page by page until a page yields no next
     * link or one without $skiptoken. Each page's rows are written as they are parsed. The rows
     * counted across all pages end up in srcCount.
     */
    public ExtractResult extractInitial(MDTable table,String where, long recStart, long recCount)
        throws Exception{

        ExtractResult result = new ExtractResult();
        String clientId = params.get("client");

        // Filter and select are built the same way as in getCount, but against the entity set
        // itself rather than its $count segment.
        String apiParam = "?sap-client=" + clientId + "&sap-language=" + lang;

        if (where != null && where.length() > 0) {
            apiParam = apiParam + "&$filter=" + URLEncoder.encode(where,"UTF-8");
            apiParam = apiParam.replaceAll("\\+", "%20");
        }

        List<MDColumn> listCol = table.colList;
        String selectTable = "";
        boolean isMasked = false;
        for (MDColumn md: listCol) {
            // procType 1 marks a masked column
            if (md.procType == 1) {
                isMasked = true;
            } else {
                selectTable = selectTable + md.colName + ",";
            }
        }
        selectTable = selectTable.substring(0, selectTable.length()-1);

        if(selectTable.length() > 0 && isMasked){
            apiParam = apiParam + "&$select=" + selectTable;
        }
        
        // Paging parameters are sent only for a positive count. For example, recStart 0 and
        // recCount 500 give $skip=0&$top=500.
        if(recCount > 0)
        apiParam =  apiParam + "&$skip=" + recStart + "&$top=" + recCount;

        String tableName = null;
        tableName = getPrefix() + table.table;

        String serviceUrl = getServiceUrl(table.schema);
        for (int j = 1; j <= REQUEST_RETRY; j++) {
            try {

                String nextPageURL = null;
                URI nextURI = null;
                int pageNo = 0;

                do {

                    // A successful page breaks out with the next link in nextPageURL. The third
                    // failure of the same page rethrows to the outer catch, which starts the whole
                    // paging sequence over from the first page.
                    for (int i = 1; i <= PAGE_RETRY; i++) {
                        try {

                            if (nextPageURL == null) {
                                nextURI = client.newURIBuilder(serviceUrl).appendEntitySetSegment(tableName + apiParam).build();
                            } else {
                                // A next link is appended to the service URL as an entity-set
                                // segment exactly as the handler returned it.
                                nextURI = client.newURIBuilder(serviceUrl).appendEntitySetSegment(nextPageURL).build();
                            }

                            content = execute(nextURI.toString(), APPLICATION_XML, HTTP_METHOD_GET);
                            nextPageURL = loadData(content, result, table, true);
                            break;

                        } catch (Exception ex) {
                            if (i == PAGE_RETRY) {
                                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SOE418): Page " + pageNo + " failed after " + i + " retries, abort");
                                throw ex;
                            } else {
                                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SOE418): Page " + pageNo + " failed after " + i + " retries, retry");
                            }
                        }
                    }

                } while (nextPageURL != null && nextPageURL.contains("$skiptoken"));

                break;
            } catch (Exception ex) {
                if (j == REQUEST_RETRY) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "Info(SOE518): Request failed after " + j + " retries, abort");
                    throw ex;
                } else {
                    Central.log(LogMessage.LOG_TYPE.INFO, "Info(SOE518): Request failed after " + j + " retries, retry");
                    // The next attempt starts again from the first page, so it starts with an
                    // empty spool file and count.
                    writer.close();
                    ((SliceWriter) writer).setSrcTab(table);
                    result.recCount = 0;
                }
            }
        }

        // Only the last attempt's rows are left in the count and the spool file.
        srcCount = result.recCount;
        return result;

    }

    /**
     * Parses one page with the XML-hardened SAX parser from SecureXml. The handler receives the
     * table's column names and emits rows while parsing, and they reach the writer once the page
     * has parsed. Its nextUrl afterwards is the next-page link, or null. Any parse failure is
     * printed and rethrown as a checked Exception with the same message.
     */
    public String loadData(InputStream is, ExtractResult result, MDTable table, boolean isInitial) throws Exception{

        // The page's rows are held until it has parsed in full, so a page that fails part way
        // leaves neither rows nor count behind for its retry to repeat.
        List<String> rows = new ArrayList<>();
        long count = result.recCount;
        try {

            SAXParser saxParser = SecureXml.newSAXParser();
            LinkedList<String> colList = getColumn(table);
            OdataSAXParser handler = new OdataSAXParser(is, result, table, true,colList,new Writer() {
                public void open(String fileId) {}
                public void write(String record) { rows.add(record); }
                public void flush() {}
                public void close() {}
                public void shutdown() {}
            });
            saxParser.parse(is, handler);
            for (String row : rows) writer.write(row);
            String nextPage = handler.nextUrl;
            return nextPage;

        } catch (Exception ex) {

            result.recCount = count;
            ex.printStackTrace();
            throw new Exception(ex.getMessage(), ex);

        }
    }

    /**
     * Recursive DOM walk over a feed. Each m:properties element becomes one written row: a change
     * flag first ("A" for initial loads, otherwise "I"), then values aligned to the column order.
     * Link elements supply the returned next URL. Child elements are visited recursively.
     */
    public String processTree(Node node, int level, ExtractResult result, MDTable table, boolean isInitial){
        
        List<String> pKeyList = null;

        try{
            pKeyList = getPkeyForTable(table);
        }catch(SQLException e){

        }
        
        NodeList nl = node.getChildNodes();
        List<String> rowData = null;
        LinkedList<String> colList = getColumn(table);
        String nextUrl = null;
    
        // Map used by getFloatDate to decide which properties are timestamp columns needing
        // conversion.
        HashMap<String, String> tsMap = getTSTypeMap(table);
        
        for (int nodeIndex = 0; nodeIndex < nl.getLength(); nodeIndex++ ) {
    
            Node childNode = nl.item(nodeIndex);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {

                if(childNode.getNodeName().equals("m:properties")){

                    // Resetting here means that only a link element met after the last row at this
                    // level is returned as the next URL.
                    nextUrl = null;
                    rowData = new ArrayList<>();
                    if(isInitial)
                    rowData.add("A");
                    else
                    rowData.add("I");

                    NodeList propertyList = childNode.getChildNodes();
                    String rocancel = "";

                    for(int i = 0; i < propertyList.getLength(); i++) {

                        if(!(propertyList.item(i) instanceof Element)) {
                            continue;
                        }

                        Element keyProp = (Element) propertyList.item(i);
                        Iterator<String> iterator = colList.iterator();

                        // Aligns the row to the column order. Columns ahead of this property that
                        // have no matching element get a blank value and are removed. With columns
                        // [A,B,C] and properties d:A and d:C, the row gets A's value, then " " for
                        // B, then C's value. Change-tracking properties stop the alignment at
                        // once.
                        while(iterator.hasNext()){
                            String col=iterator.next();
                            if(keyProp.getNodeName().equalsIgnoreCase("d:ROCANCEL") || keyProp.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE") || keyProp.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
                                break;
                            }                                
                            else if(col.equalsIgnoreCase(keyProp.getNodeName().replace("d:", ""))) {
                                break;
                            }                       
                            else {
                                rowData.add(" ");
                                iterator.remove();
                            }
                        }

                    // The matched column is taken off the working list, so the next property
                    // starts aligning after it.
                    colList.remove(keyProp.getNodeName().replace("d:", ""));
                    String dateVal = null;

                        // An empty key property is written as a single space instead of an empty
                        // field.
                        if(pKeyList.contains(keyProp.getNodeName().replace("d:", "")) && keyProp.getTextContent().toString().length() == 0){
                            rowData.add(" ");
                            continue;
                        }

                        if( (dateVal = getFloatDate(tsMap, keyProp.getNodeName(), keyProp.getTextContent())) != null){
                            rowData.add(dateVal);
                            continue;
                        }

                        // ROCANCEL is only remembered, not written. It must come before
                        // ODQ_CHANGEMODE in the entry for the reversal case below to see it.
                        if(keyProp.getNodeName().equalsIgnoreCase("d:ROCANCEL")){
                            rocancel = keyProp.getTextContent().toString();
                            continue;
                        }

                        if(keyProp.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")) {

                            // A delete that carries the reversal marker "R" is written as "I".
                            // Otherwise "D" and "U" overwrite the flag in field 0, and any other
                            // change mode leaves the flag as it was.
                            if(rocancel.equalsIgnoreCase("R") && keyProp.getTextContent().toString().equalsIgnoreCase("D")){
                                rowData.set(0, "I");
                                continue;
                            }

                            if(keyProp.getTextContent().toString().equalsIgnoreCase("D")){
                                rowData.set(0, "D");
                                continue;
                            }

                            if(keyProp.getTextContent().toString().equalsIgnoreCase("U")){
                                rowData.set(0, "U");
                                continue;
                            }
                            
                            continue;
                        }

                        if(keyProp.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR") || keyProp.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")){
                            continue;
                        }
                        
                        if(keyProp.getTextContent() == null) {
                            rowData.add("null");
                            continue;
                        }

                        // A 19-character value that parses as yyyy-MM-ddTHH:mm:ss is written with
                        // every 'T' replaced by a space. If parsing fails, the cleaned text is
                        // written instead.
                        if(keyProp.getTextContent().toString().trim().length() == 19) {

                            try{
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                LocalDateTime.parse(keyProp.getTextContent().toString(), formatter);
                                rowData.add(keyProp.getTextContent().toString().replace("T", " "));
                            }
                            catch(Exception e){
                                rowData.add(this.clean(keyProp.getTextContent().toString()));
                            }
                            continue;
                        }

                        // Handles 11-character durations such as PT12H30M15S. If getSeconds yields
                        // 45015 for 12H30M15S, the value is formatted in GMT as 12:30:15.000 and
                        // prefixed with the fixed date in the code.
                        if(keyProp.getTextContent().toString().startsWith("PT") && keyProp.getTextContent().toString().trim().length() == 11) {

                            try{
                                long sec = getSeconds(keyProp.getTextContent().toString().replace("PT", ""));
                                Date d = new Date(sec * 1000L);
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");
                                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                                String time = "1900-01-01 " + df.format(d);
                                rowData.add(time);
                            }catch(Exception e){
                                rowData.add(this.clean(keyProp.getTextContent().toString()));
                            }                            
                            
                            continue;
                        }

                        rowData.add(this.clean(keyProp.getTextContent().toString()));
                    }

                    // When extraction with a source date is enabled for this table, the local
                    // extraction time is appended as a final field.
                    if(Central.isExtractWithSrcDate(table)){

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        Date date = new Date();

                        rowData.add(formatter.format(date));
                    }

                    String rowDataString = String.join("|", rowData);

                    // Output line format: full table name, then the fields, each followed by '|'.
                    // The flush after every row makes each row reach the writer as soon as it is
                    // built.
                    writer.write(table.getFullTable() + "|" + rowDataString + "|");
                    writer.flush();
                    tabInsCount++;
                    result.recCount++;

                }
                else if (childNode.getNodeName().equals("link")){
                    NamedNodeMap nnm = childNode.getAttributes();
                    nextUrl=nnm.getNamedItem("href").getNodeValue();
                }
                processTree(childNode, level + 1, result, table, isInitial);
            }
        }

        return nextUrl;
    }

    /**
     * Returns a new mutable list of column names in colList order. Callers remove entries while
     * aligning rows, and the fresh copy keeps table.colList unchanged.
     */
    private LinkedList<String> getColumn(MDTable table) {

        List<MDColumn> listCol = table.colList;
        LinkedList<String> selectColList = new LinkedList<String>();

        for(Iterator<MDColumn> iterator = listCol.iterator(); iterator.hasNext();){
            MDColumn md = iterator.next();
            selectColList.add(md.colName);
        }

        return selectColList;
    }

    /**
     * Maps Edm type names to target column types, case-insensitively. Edm.String keeps its size,
     * so size 40 gives VARCHAR(40). Unknown types are logged with SFE297 and returned in lower
     * case.
     */
    protected String getColTypeX(MDColumn mc) {
        String col = mc.colType.toLowerCase();
        if (col.equals("edm.string")) {
            return "VARCHAR("+mc.colSize+")";
        } else if (col.equals("edm.date") || col.equals("edm.datetimeoffset") || col.equals("edm.datetime") || col.equals("edm.time")) {
            return "TIMESTAMP";
        } else if (col.equals("edm.byte") || col.equals("edm.int16") || col.equals("edm.int32") || col.equals("edm.int64")) {
            return "INT8";
        } else if (col.equals("edm.single") || col.equals("edm.double") || col.equals("edm.decimal")) {
            return "DOUBLE";
        } else if (col.equals("edm.boolean")) {
            return "BOOLEAN";
        } else if (col.equals("_SRC_DATE")) {
            return "TIMESTAMP";
        } else {
            Central.log(LogMessage.LOG_TYPE.WARNING,ErrorCode.SFE297,"Unknown type " + col);
            return col;
        }
    }

	/**
	 * Same mapping as getColTypeX but without a size. getMDTableCols stores this result, so
	 * MDColumn.colType holds VARCHAR, TIMESTAMP, INT8, DOUBLE, BOOLEAN, or the lower-cased unknown
	 * name.
	 */
	protected String getColTypeOnly (String col) {
		
		col = col.toLowerCase();
		
		if(col.equals("edm.string")){
			return "VARCHAR";
		}
		else if(col.equals("edm.date") || col.equals("edm.datetimeoffset") || col.equals("edm.datetime") || col.equals("edm.time")){
			return "TIMESTAMP";
		}
		else if(col.equals("edm.byte") || col.equals("edm.int16") || col.equals("edm.int32") || col.equals("edm.int64")){
			return "INT8";
		}
		else if(col.equals("edm.single") || col.equals("edm.double") || col.equals("edm.decimal")){
			return "DOUBLE";
		}
		else if(col.equals("edm.boolean")){
			return "BOOLEAN";
		}
		else if(col.equals("_src_date")) {
			return "TIMESTAMP";
		}
		else{
			Central.log(LogMessage.LOG_TYPE.WARNING,ErrorCode.SFE299,"Unknown type " + col);

			return col;
		}

	}

    /*Getting the column type*/
    @Override
    protected String getColType(MDColumn mc) {
        String col = mc.colType;

        // colType already holds the mapped name, so only VARCHAR needs its size appended. For
        // example, VARCHAR with size 20 gives VARCHAR(20), and all other types pass through
        // unchanged.
        if(col.equalsIgnoreCase("VARCHAR")){
            return "VARCHAR("+mc.colSize+")";
        }

        else{
            return col;
        }

    }

    /**
     * Accepts both Edm names and the mapped names from getColTypeOnly, because colType holds the
     * mapped form by the time this runs. Unknown types are logged with SFE298 and treated as
     * VARCHAR.
     */
    protected int getColSqlType(MDColumn mc) {
        String col = mc.colType.toLowerCase();
        if (col.equals("edm.string") || col.equals("varchar")) {
            return java.sql.Types.VARCHAR;
        } else if (col.equals("edm.date") || col.equals("edm.datetimeoffset") || col.equals("edm.datetime") || col.equals("timestamp") || col.equals("edm.time")) {
            return java.sql.Types.TIMESTAMP;
        } else if (col.equals("edm.byte") || col.equals("edm.int16") || col.equals("edm.int32") || col.equals("edm.int64") || col.equals("int8")) {
            return java.sql.Types.BIGINT;
        } else if (col.equals("edm.single") || col.equals("edm.double") || col.equals("edm.decimal") || col.equals("float") || col.equals("double")) {
            return java.sql.Types.DOUBLE;
        } else if (col.equals("edm.boolean") || col.equals("boolean")) {
            return java.sql.Types.BOOLEAN;
        } else if (col.equals("_SRC_DATE") || col.equals("timestamp")) {
            return java.sql.Types.TIMESTAMP;
        } else {
            Central.log(LogMessage.LOG_TYPE.WARNING,ErrorCode.SFE298,"Unknown type " + col);
            return java.sql.Types.VARCHAR;
        }
    }

    /**
     * An OData source has no database level here, so a single "default" entry is offered. Schemas
     * correspond to catalog titles.
     */
    public List<String> getDatabases(Object conn) throws Exception {
        List<String> l = new ArrayList<String>();
        l.add("default");

        return l;
    }

    /**
     * Finds the first catalog entry whose Title matches sch, ignoring case, and adds client and
     * language to its metadata URL. Returns null when no title matches.
     */
    public String getMetadataUrl(String sch) {
        init();
        String url = null;
        for(Iterator<HashMap<String, Object>> iterator = collectionList.iterator(); iterator.hasNext();) {
            HashMap<String, Object> apiProp = iterator.next();
            String schemaName = (String) apiProp.get("Title");
            if(schemaName.equalsIgnoreCase(sch)) {
                String clientId = params.get("client");
                url = (String) apiProp.get("MetadataUrl") + "?sap-client=" + clientId + "&sap-language=" + lang;
                break;
            }
        }
        return url;
    }


    /**
     * Same Title lookup as getMetadataUrl, but it returns the bare service URL. Callers append the
     * entity set and their own query string.
     */
    public String getServiceUrl(String sch) {
        init();
        String serviceUrl = null;
        for(Iterator<HashMap<String, Object>> iterator = collectionList.iterator(); iterator.hasNext();) {
            HashMap<String, Object> apiProp = iterator.next();
            String schemaName = (String) apiProp.get("Title");
            if(schemaName.equalsIgnoreCase(sch)) {
                serviceUrl = (String) apiProp.get("ServiceUrl");
                break;
            }
        }
        return serviceUrl;
    }

    /**
     * Lists entity-set names from the schema's metadata, skipping those whose name starts with
     * "Delta", sorted alphabetically.
     */
    public List<String> getTables(Object conn, String db, String sch) throws Exception {

        String serviceUrl = getMetadataUrl(sch);
        List<String> list = new ArrayList<>();
        content = execute(serviceUrl, APPLICATION_XML, HTTP_METHOD_GET);
        SapMetadata smd = new SapMetadata(content);
        HashMap<String, LinkedHashMap<String, HashMap<String, String>>> metadataMap = smd.metadata;
        for (Map.Entry<String, LinkedHashMap<String, HashMap<String, String>>> entry : metadataMap.entrySet()) {
            if(!smd.entityContainer.get(entry.getKey()).startsWith("Delta")){ // skipping delta tables
                list.add(smd.entityContainer.get(entry.getKey()));
            }
        }
        Collections.sort(list);
        return list;
    }

    protected boolean hasDbInTableName() {
        return true;
    }

    @Override
    public boolean isScheduled() {
        return true;
    }

    /**
     * Retrieving Map of Table column and its related details
     */
    @Override
    public MDTable getMDTable(Object conn, String tab) throws Exception {
        // On a cache miss it loads the columns from metadata and then applies the table's "mask"
        // configuration, keyed by the full encoded table name. The MDTable is cached with its
        // masks, so later mask changes are not seen in this process.
        MDTable mt = tabCache.get(tab);

        if (mt == null) {
            mt = new MDTable(tab);
            getMDTableCols(mt);

            /* Masks */
            ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
            Map<String, String> map = ct.getTabDetails(mt.getFullEncodedTable());
            if (map != null) {
                String maskCols = map.get("mask");
                if (maskCols != null) {
                    mt.setMasks(maskCols);
                }
            }
            tabCache.put(tab, mt);
        }
        
        return mt;
    }

    /**
     * Finds the entity type whose entity-set name equals the prefix plus the table name, and turns
     * its properties into columns. Change-tracking properties are skipped. Columns are added both
     * to mt.colList and to the returned list, in the order SapMetadata supplies them, and
     * processTree relies on that order when aligning rows.
     */
    public List<MDColumn> getMDTableCols(MDTable mt) throws IOException {

        String serviceUrl = getMetadataUrl(mt.schema);
        content = execute(serviceUrl, APPLICATION_XML, HTTP_METHOD_GET);
        SapMetadata smd = new SapMetadata(content);
        smd.writeMetadataIntoFile(mt);
        MDColumn mdColumn = null;
        List<MDColumn> colList = new ArrayList<>();
        String tableName = null;

        for (Map.Entry<String, String> entity : smd.entityContainer.entrySet()) {

            if(entity.getValue().equals(getPrefix() + mt.table)) {
                tableName= entity.getKey();
                break;
            }
        }
        HashMap<String, HashMap<String, String>> colPropMap = smd.metadata.get(tableName);
        for (Map.Entry<String, HashMap<String, String>> propertyName : colPropMap.entrySet()) {
            if(propertyName.getKey().equals("ODQ_CHANGEMODE") || propertyName.getKey().equals("ODQ_ENTITYCNTR") || propertyName.getKey().equals("ROCANCEL")) {
                continue;
            }
            mdColumn = new MDColumn();
            HashMap<String, String> property = propertyName.getValue();
            Integer lenght = null;
            // A non-numeric Max Length throws NumberFormatException outside the try below, which
            // ends the whole method.
            if(property.get("Max Length") != null) {
                lenght = Integer.parseInt(property.get("Max Length"));
            }
            mdColumn.colName = propertyName.getKey();
            try {
                String type = property.get("Type");
                // A property with no Type is stored as UNKNOWN. getColSqlType then logs it and
                // maps it to VARCHAR.
                if(type == null) {
					mdColumn.colType = "UNKNOWN";
                } else {
					mdColumn.colType = getColTypeOnly(property.get("Type"));				
                }
                if (lenght != null) {
                    mdColumn.colSize = lenght;
                }
                mt.colList.add(mdColumn);
            } catch (Exception e) {
                Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.SOE203,"in getMDTableCols(). table is :" + mt.getFullTable() + " column " + mdColumn.colName + " Exception " + e.getMessage());
                mdColumn.colType = getColTypeOnly("Edm.DateTime");
                mt.colList.add(mdColumn);
            }
            mdColumn.sqlColType = getColSqlType(mdColumn);
            colList.add(mdColumn);
        }

        return colList;

    }

    /**
     * Returns key property names for the table, cached by full table name. The metadata lookup
     * repeats the entity-set matching done in getMDTableCols. A null key list is cached too, but
     * because the cache check tests for null, it is fetched again on the next call.
     */
    public List<String> getPkeyForTable(MDTable table) throws SQLException{
        List<String> list = pKeyCatalog.get(table.getFullTable());

        if(list != null){
            return list;
        }

        String serviceUrl = getMetadataUrl(table.schema);
        try {
            content = execute(serviceUrl, APPLICATION_XML, HTTP_METHOD_GET);

        } catch(IOException e) {
            Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.SOE891,": ex=" + e);
            throw new SQLException(e);
        }

        SapMetadata smd = new SapMetadata(content);
        String tableName = null;
        
        for (Map.Entry<String , String> entity : smd.entityContainer.entrySet()) {
            if( entity.getValue().equals(getPrefix() + table.table)) {
                tableName = entity.getKey();
                break;
            }
        }

        list = smd.pkMap.get(tableName);
        pKeyCatalog.put(table.getFullTable(), list);

        return list;

    }

    /**
     * Static time of the last request, shared by every instance and thread that calls
     * checkThrottle.
     */
    static long lastRequest = System.currentTimeMillis();

    /** Throttles the SAP request.*/
    public void checkThrottle() {
        synchronized (SapOdataExtractorBase.class) {
            while (System.currentTimeMillis() - lastRequest < THROTTLE_SEC * 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                }
            }
            lastRequest = System.currentTimeMillis();
        }
    }

    /** Executing API request.*/
    private InputStream execute(String relativeUri, String contentType, String httpMethod) throws IOException {
        String isSSL = params.get("ssl");
        String certPath = params.get("certPath");

        // The client-certificate path is used only when ssl is "Y" and a certificate path is
        // given. An https URL without a certificate path goes through executeNoSSL with the
        // default TLS handling of HttpURLConnection.
        if(isSSL.equalsIgnoreCase("Y") && !certPath.equalsIgnoreCase("")){
            return executeSSL(relativeUri, contentType, httpMethod);
        }

        return executeNoSSL(relativeUri, contentType, httpMethod);
    }

    /**
     * Sends a GET with basic auth and a Prefer header asking for change tracking and a maximum
     * page size. That page size is what makes the server split results into $skiptoken pages.
     * Returns the response body, or throws a RuntimeException for 4xx/5xx responses and for host,
     * connection or TLS failures.
     */
    private InputStream executeNoSSL(String relativeUri, String contentType, String httpMethod) throws IOException {

        checkThrottle();
        HttpURLConnection connection = initializeConnection(relativeUri, contentType, httpMethod);

        String userName = params.get("uid");
        String password = params.get("pwd");

        int recPerPage = 50000;
        // The page size comes from the main config key sodata_page. A non-numeric value is ignored
        // and 50000 is kept.
        String s = ConfigManager.getConfig().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "sodata_page", recPerPage + "");
        try{
            recPerPage = Integer.parseInt(s);
        }catch(NumberFormatException e){
        }

        String credentials = userName + ":" + password;
        // Authorization header in the form "Basic " followed by base64 of uid:pwd.
        String basicAuth = "Basic " + new String(Base64.getEncoder().encode(credentials.getBytes()));
        connection.setRequestProperty("Authorization", basicAuth);
        connection.setRequestProperty("Prefer", "odata.track-changes;odata.maxpagesize="+recPerPage);
        InputStream content = null;

        try {

            connection.connect();
            HttpStatusCodes httpStatusCode = checkStatus(connection);
            int statusCode = httpStatusCode.getStatusCode();

            if ((400 <= statusCode && statusCode <= 599)) {

                // For error codes the error stream carries the server's message, which is logged
                // before the CDS965 exception is thrown.
                content = connection.getErrorStream();
                String result = IOUtils.toString(content, StandardCharsets.UTF_8.name());
		        Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.CDS901, "[" + Thread.currentThread().getName() + "] Response code is " + statusCode);
		        Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.CDS901, "Response of API: " + result);

		        throw new RuntimeException(ErrorCode.CDS965.format("Response code is " + statusCode));
            }

            return connection.getInputStream();

        }catch (UnknownHostException  e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS963.format("Host error - " +  e));
        }catch (ConnectException e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS964.format("Connection failed - " +  e));
        }catch (SSLException e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS966.format("SSL is not supported. Please uncheck Enable SSL check box. Error is " +  e));
        }
    }

    /**
     * Authenticates with a client certificate from a PKCS#12 file rather than a basic-auth header.
     * The pwd parameter opens both the keystore and its keys. Trust managers are passed as null,
     * so the context's default trust applies. Each socket is limited to TLS 1.3 and 1.2 by
     * StrongTlsSocketFactory.
     */
    private InputStream executeSSL(String relativeUri, String contentType, String httpMethod) throws IOException {

        checkThrottle();
        HttpsURLConnection connection = initializeSSLConnection(relativeUri, contentType, httpMethod);

        int recPerPage = 50000;
        String s = ConfigManager.getConfig().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "sodata_page", recPerPage + "");
        try{
            recPerPage = Integer.parseInt(s);
        }catch(NumberFormatException e){
        }

        connection.setRequestProperty("Prefer", "odata.track-changes;odata.maxpagesize="+recPerPage);
        InputStream content = null;

        try {
            String certPath = params.get("certPath");
            String pwd = params.get("pwd");

            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            try (FileInputStream certStream = new FileInputStream(certPath)) {
                keyStore.load(certStream, pwd.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pwd.toCharArray());

            final javax.net.ssl.SSLContext ctx;
            try {
                // Asking for TLSv1.3 makes the JVM's lack of that protocol fail here with CDS975,
                // before any connection is attempted.
                ctx = javax.net.ssl.SSLContext.getInstance("TLSv1.3");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(ErrorCode.CDS975
                        .format("TLSv1.3 SSLContext is unavailable in the current JVM/security provider. "
                                + "This client requires TLSv1.3 support (JDK 11+ with a provider that exposes TLSv1.3). Cause: "
                                + (e.getMessage() != null ? e.getMessage() : e.toString())), e);
            }
            ctx.init(kmf.getKeyManagers(), null, null);

            final javax.net.ssl.SSLSocketFactory sslSocketFactory =
                new StrongTlsSocketFactory(ctx.getSocketFactory());

            connection.setSSLSocketFactory(sslSocketFactory);

            connection.connect();
            HttpStatusCodes httpStatusCode = checkStatus(connection);
            int statusCode = httpStatusCode.getStatusCode();

            // Unlike the plain path, only the status code is logged here; the error body is not
            // read.
            if ((400 <= statusCode && statusCode <= 599)) {

                Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.CDS911, "[" + Thread.currentThread().getName() + "] Response code is " + statusCode);

                throw new RuntimeException(ErrorCode.CDS977.format("Response code is " + statusCode));
            }

            return connection.getInputStream();

        } catch (UnknownHostException  e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS973.format("Host error - " +  e));
        } catch (ConnectException e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS974.format("Connection failed - " +  e));
        } catch (SSLException e) {
            e.printStackTrace();
            throw new RuntimeException(ErrorCode.CDS966.format("SSL is not supported. Please uncheck Enable SSL check box. Error is " +  e));
        } catch (KeyStoreException e) {
            throw new RuntimeException(ErrorCode.CDS975.format("Key Store Exception."+e.getMessage()));
        }catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(ErrorCode.CDS976.format("No Such Algorithm Exception."+e.getMessage()));
        } catch (CertificateException e) {
            throw new RuntimeException(ErrorCode.CDS978.format("Certificate Exception."+e.getMessage()));
        } catch (UnrecoverableKeyException e) {
            throw new RuntimeException(ErrorCode.CDS979.format("Unrecoverable Key Exception."+e.getMessage()));
        } catch (KeyManagementException e) {
            throw new RuntimeException(ErrorCode.CDS980.format("Key Management Exception."+e.getMessage()));
        }
    }

    /**
     * Opens the connection and sets Accept to the requested type. Content-Type and output are set
     * only for POST and PUT; every call in this class uses GET.
     */
    private HttpURLConnection initializeConnection(String absolutUri, String contentType, String httpMethod)
        throws MalformedURLException, IOException {

        URL url = new URL(absolutUri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(httpMethod);

        connection.setRequestProperty(HTTP_HEADER_ACCEPT, contentType);

        if (HTTP_METHOD_POST.equals(httpMethod) || HTTP_METHOD_PUT.equals(httpMethod)) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, contentType);
        }

        return connection;
    }

    /**
     * getResponseCode sends the request if it has not been sent yet and blocks until the status
     * line arrives.
     */
    private HttpStatusCodes checkStatus(HttpURLConnection connection) throws IOException {
        HttpStatusCodes httpStatusCode = HttpStatusCodes.fromStatusCode(connection.getResponseCode());
        if ((400 <= httpStatusCode.getStatusCode() && httpStatusCode.getStatusCode() <= 599)) {

        }
        
        return httpStatusCode;
    }

    private HttpsURLConnection initializeSSLConnection(String absolutUri, String contentType, String httpMethod)
        throws MalformedURLException, IOException {

        URL url = new URL(absolutUri);
        // The cast fails with ClassCastException if the URL is not https.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod(httpMethod);

        connection.setRequestProperty(HTTP_HEADER_ACCEPT, contentType);

        if (HTTP_METHOD_POST.equals(httpMethod) || HTTP_METHOD_PUT.equals(httpMethod)) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, contentType);
        }

        return connection;
    }

    /**
     * Should have been prefixed to table name at api request. Will be used by derived classes
     * @return Prefix
     */
    protected String getPrefix() {
        return "";
    }

    // Wraps a delegate and pins every socket to TLS 1.3 + TLS 1.2.
    // Every other SSLSocketFactory method is forwarded to the delegate.
    static final class StrongTlsSocketFactory extends javax.net.ssl.SSLSocketFactory {

        /**
         * Applied with setEnabledProtocols on every socket, replacing whatever protocols the
         * delegate would otherwise enable.
         */
        private static final String[] ENABLED_PROTOCOLS = new String[] { "TLSv1.3", "TLSv1.2" };

        private final javax.net.ssl.SSLSocketFactory delegate;

        StrongTlsSocketFactory(javax.net.ssl.SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Only SSLSocket instances are changed; any other socket is returned as is. Unconnected
         * sockets from createSocket() are limited before they connect, so the handshake can only
         * negotiate these protocols.
         */
        private java.net.Socket pin(java.net.Socket s) {
            if (s instanceof javax.net.ssl.SSLSocket) {
                ((javax.net.ssl.SSLSocket) s).setEnabledProtocols(ENABLED_PROTOCOLS);
            }
            return s;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public java.net.Socket createSocket() throws java.io.IOException {
            return pin(delegate.createSocket());
        }

        @Override
        public java.net.Socket createSocket(java.net.Socket s, String host, int port, boolean autoClose)
            throws java.io.IOException {
            // Layered form: TLS is built over an already connected socket, and the result is
            // limited in the same way.
            return pin(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
            return pin(delegate.createSocket(host, port));
        }

        @Override
        public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
            throws java.io.IOException {
            return pin(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress host, int port) throws java.io.IOException {
            return pin(delegate.createSocket(host, port));
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress address, int port,
                java.net.InetAddress localAddress, int localPort) throws java.io.IOException {
            return pin(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
