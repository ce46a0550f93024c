/*
 * Queues log records as Elasticsearch index and update requests through one shared static
 * BulkProcessor, and chooses each target index name from the record's time through an
 * IndexNameProvider. init builds the processor from ElasticUtils settings. initIndexNameProvider
 * must run before any getIndexName or deleteIndex call, since the provider field starts null.
 * Every request passes through addReqToBulkIndexer, which checks the isReadyToIndex flag: while it
 * is false, callers block and readiness is re-checked against the template, mapping and disk
 * state. The disk monitor switches indexing off and on, and switching it back on rebuilds the
 * processor. A per-type cache of existing index names is refreshed when a type is missing or the
 * cache is older than five minutes.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.commons.data.DAEJSONObject;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONException;
import org.json.JSONObject;

public class LogIndexer {
	private static Logger logger	= Logger.getLogger(LogIndexer.class.getName());
	/**
	 * Null until init runs. Every queued request goes through this one processor, and
	 * startIndexingIfRequired replaces it with a new one.
	 */
	private static BulkProcessor bulkProcessor					= null;
	static byte[] data											= null;
	/**
	 * Checked by addReqToBulkIndexer before each add. Only updateReadyToIndex sets it true, after
	 * its checks pass. An analyzer change, destroy and the disk stop each set it false.
	 */
	private static AtomicBoolean isReadyToIndex 				= new AtomicBoolean(false);
	/**
	 * Set by the disk monitor hooks below. While it is true, updateReadyToIndex returns false
	 * without running any checks, so callers of addReqToBulkIndexer keep waiting.
	 */
	private static AtomicBoolean indexingDisabled 				= new AtomicBoolean(false);
	/**
	 * Held by the one thread that re-checks readiness, so other callers that are not ready queue
	 * on this monitor instead of repeating the checks.
	 */
	public static Object logIndexerLock							= new Object();
	/**
	 * Read once when the class loads, from index.overflow_size with a default of 25, and handed to
	 * the IndexNameProvider.
	 */
	private static final long OVERFLOW_SIZE						= Long.parseLong(Node.getDaeProperties().getProperty("index.overflow_size","25"));
	/**
	 * Null until initIndexNameProvider runs. Each getIndexName variant and deleteIndex dereference
	 * it.
	 */
	private static IndexNameProvider indexNameProvider			= null;

	public static void init()
	{
		init(Node.getClient());
	}
	
	public static void initIndexNameProvider()
	{
		// Passes a method reference instead of a client, so the provider obtains its client from
		// Node itself.
		indexNameProvider = new IndexNameProvider(Node::getClient, OVERFLOW_SIZE);
		logger.info("Initialized IndexNameProvider");
		indexNameProvider.updateEpochMap();
		logger.info("Updated epoch map");
		// Registers the provider's shutdownAndAwaitTermination to run when the JVM exits.
		Runtime.getRuntime().addShutdownHook( new Thread(indexNameProvider::shutdownAndAwaitTermination) );
	}
	
	public static void init(Client client)
	{
		// All four keys must be present, because unboxing a missing entry to int throws
		// NullPointerException.
		Map<String, Integer> settings	= ElasticUtils.getBulkProcessorSettings();
		int bulkActions 				= settings.get("bulk_actions");
		int bulkSize 					= settings.get("bulk_size");
		int flushInterval 				= settings.get("flush_interval");
		int concurrentRequest			= settings.get("concurrent_request");
		// Sends a bulk when the action count, the size in MB or the flush interval is reached,
		// whichever comes first. With noBackoff, the processor does not retry bulks that the
		// cluster rejects.
		bulkProcessor 					= BulkProcessor.builder(client, BulkProcessListener.get())
				.setBulkActions(bulkActions)
				.setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB))
				.setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
				.setConcurrentRequests(concurrentRequest)
				.setBackoffPolicy(BackoffPolicy.noBackoff())
				.build();
		
		
		logger.info("created bulkProcessor with bulk count: " + bulkActions + ", bulk size: " + bulkSize +", flush interval: "+flushInterval+" and concurrent_request: "+concurrentRequest);
		logger.info("Going to start ES Recovery Status Polling");
		ElasticUtils.startPollingESForRecoveryStatus();
	}
	
	public static void setIsReadyToIndex(boolean value)
	{
		setIsReadyToIndex(value, true);
	}
	/**
	 * compareAndSet(!value, value) acts only on a real transition, so a repeated call with the
	 * same value neither logs nor resets. On a change to false with reset true, the ES recovery
	 * flags are cleared. The disk stop passes reset false so that those flags are kept.
	 */
	private static void setIsReadyToIndex(boolean value, boolean reset)
	{
		if(isReadyToIndex.compareAndSet(!value, value)) {
			logger.info("Setting isreadytoIndex "+value+" old value "+!value);
			if(!value && reset)
			{
				ElasticUtils.resetESRecoveryFlags();
			}
		}
	}
	
	public static boolean isReadyToIndex()
	{
		return isReadyToIndex.get();
	}
	
	/**
	 * Readiness is dropped first, so later adds wait in addReqToBulkIndexer instead of reaching a
	 * closing processor. BulkProcessor.close sends whatever requests are still buffered.
	 */
	public static void destroy()
	{
		logger.info("destroying log indexer...");
		setIsReadyToIndex(false);
		try
		{
			logger.info("destroying bulkRequestHandler");
			bulkProcessor.close();
			logger.info("bulkRequestHandler destroyed");
			logger.info("closing bulkProcessor");
			bulkProcessor.close();
			logger.info("bulkProcessor stopped");
		}
		catch(Exception e)
		{
			logger.severe("Failed to close bulkprocessor :: " + e.getMessage());
		}
	}
	
	private static DAEUtils.AnalyzerType analyzerType	= DAEUtils.AnalyzerType.PER_FIELD_ANALYZER;
	
	/**
	 * Only a different value drops readiness and updates the templates. The next add then runs the
	 * template and mapping checks again before indexing resumes.
	 */
	public static void setAnalyzerType(DAEUtils.AnalyzerType analyzerType) {
		if ( analyzerType != LogIndexer.analyzerType ) {
			setIsReadyToIndex(false);
			ElasticUtils.updateIndicesTemplate();
		}
		LogIndexer.analyzerType = analyzerType;
	}
	
	public static DAEUtils.AnalyzerType getAnalyzerType() {
		return analyzerType;
	}
	
	/**
	 * If the transport connection test throws, the method returns without flushing, so buffered
	 * requests stay in the processor.
	 */
	public static void flush() {
		logger.info("Flushing Bulkprocessor");
		try {
			Elasticsearch.testTransportClientConnection();
		} catch (Exception e) {
			logger.severe("Flushing Bulkprocessor cannot be complete as Client is not connected");
			return;
		}
		if(bulkProcessor != null) {
			bulkProcessor.flush();
		}
		logger.info("Flushing Bulkprocessor done");
	}
	
	//Index Kind
	private static final Map<DAEUtils.IndexType, HashSet<String>> ALL_INDICES_MAP = new HashMap<>();
	/**
	 * A value of -1 means the cache has never been filled, so the five-minute age check in
	 * getAllIndicesSet always triggers a refresh.
	 */
	private static long logIndicesLastUpdateMills = -1l;
	private static final Map<DAEUtils.IndexType, Set<String>> ALL_SEARCH_INDICES_MAP = new HashMap<>();
	
	/**
	 * The log set is the union of the ARCHIVEINDEX, LOGINDEX and DARKWEBINDEX indices.
	 */
	public static synchronized HashSet<String> getLogIndicesSet() {
		HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>();
		indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
		indexTypeSet.add(DAEUtils.IndexType.LOGINDEX);
		indexTypeSet.add(DAEUtils.IndexType.DARKWEBINDEX);
		return getAllIndicesSet(indexTypeSet);
	}
	
	/**
	 * Takes comma-separated enum names, and null means the log set. No trimming is done, so in
	 * "LOGINDEX, ARCHIVEINDEX" the second name starts with a space, fails valueOf, and is logged
	 * and skipped.
	 */
	public static synchronized HashSet<String> getIndicesSet(String indexTypes) {
		if (indexTypes == null) { return getLogIndicesSet();}
		else {
			String []indexTypeList = indexTypes.split(",");
			return getIndicesSet(indexTypeList);
		}
	}
	
	public static synchronized HashSet<String> getIndicesSet(String[] indexTypeList) {
		HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>();

		for(String indexTypeName : indexTypeList) {
			try 
			{
				// valueOf throws on an unknown name, and the catch below skips it. If every name
				// is invalid, the type set is empty and an empty set is returned.
				DAEUtils.IndexType indexType = DAEUtils.IndexType.valueOf(indexTypeName);
								
				// Asking for LOGINDEX also brings in ARCHIVEINDEX, so a search over logs covers
				// archived indices too.
				if(indexType == DAEUtils.IndexType.LOGINDEX) {
					indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
				}
				indexTypeSet.add(indexType);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "{0} invalid index type , Exception {1}", new Object[]{indexTypeName,e});
			}
		}
		
		return getAllIndicesSet(indexTypeSet);
	}
	
	/**
	 * Refreshes the whole map at most once per call when any requested type has no entry or the
	 * cache is older than 300000 ms (five minutes). It then returns a new union set with
	 * ReIndexingUtil's unmapped indices removed, so callers may change the result freely.
	 */
	public static synchronized HashSet<String> getAllIndicesSet(HashSet<DAEUtils.IndexType> indexTypeSet) {
		
		boolean searchMapUpdated = false;
		
		for(DAEUtils.IndexType tempIndexType : indexTypeSet) {
			
			HashSet<String> tempIndicesSet = ALL_INDICES_MAP.get(tempIndexType);
			
			if(tempIndicesSet == null || (System.currentTimeMillis() - logIndicesLastUpdateMills) > 300000) {
				
				updateLogIndicesSetAndMap();
				
				break;
			}
		}

		HashSet<String> tempIndicesSet = new HashSet<>();
		
		for(DAEUtils.IndexType tempIndexType : indexTypeSet) {
			
			// After a refresh, every IndexType value has an entry, because the refresh loops over
			// all of them.
			tempIndicesSet.addAll(ALL_INDICES_MAP.get(tempIndexType));
		}
		
		if(ReIndexingUtil.getUnMappedIndices().size() > 0)
		{
			tempIndicesSet.removeAll(ReIndexingUtil.getUnMappedIndices());
			
			logger.info("Removed Unmapped indices from operating indices set : "+ReIndexingUtil.getUnMappedIndices());
		}
		
		return tempIndicesSet;
	}
	
	/**
	 * With a null type, no loop value matches, so this refresh returns an empty set and is called
	 * only for its effect on the cache.
	 */
	public static synchronized HashSet<String> updateLogIndicesSetAndMap() {
		return updateLogIndicesSetAndMap(null, Node.getClient());
	}
	
	private static synchronized HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType) {
		return updateLogIndicesSetAndMap(indexType, Node.getClient());
	}

	/**
	 * Queries ES once per IndexType by its default prefix and republishes the accumulated map into
	 * ALL_INDICES_MAP. It returns the set for the requested type, or an empty set if there is
	 * none. It holds both the class lock and the map's monitor, and stamps the refresh time only
	 * after all types are loaded.
	 */
	public static synchronized HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType, Client client) {
		logger.info("Updating LogIndicesSetAndMap");
		HashSet<String> tempIndicesSet = new HashSet<>();
		Map<DAEUtils.IndexType, HashSet<String>> allIndicesSetTemp = new HashMap<>();
		synchronized (ALL_INDICES_MAP) {
			for(DAEUtils.IndexType indexItr : DAEUtils.IndexType.values()) {
				HashSet<String> newLogIndicesSet = ElasticUtils.getIndicesSet(client, indexItr.defaultPrefix());
				allIndicesSetTemp.put(indexItr, newLogIndicesSet);
				ALL_INDICES_MAP.clear();
				ALL_INDICES_MAP.putAll(allIndicesSetTemp);
				if(indexItr.equals(indexType)) {
					tempIndicesSet = newLogIndicesSet;
				}
			}
			logIndicesLastUpdateMills = System.currentTimeMillis();
		}


		logger.info("Updating LogIndicesSetAndMap done");
		return tempIndicesSet;
	}
		
	public static String getIndexName(Object timeFieldValue) {
		return getIndexName(DAEUtils.IndexType.LOGINDEX, null, timeFieldValue);
	}
	
	/**
	 * A Long is used as is. Any other value must print as a long, so "1500" becomes 1500L. A
	 * non-numeric value throws NumberFormatException, and null throws NullPointerException.
	 */
	public static String getIndexName(DAEUtils.IndexType indexType, String extendedIndexPrefix, Object timeFieldValue) {
		long epochTime;
		
		if (timeFieldValue instanceof Long) {
			epochTime = (long) timeFieldValue;
		} else 
		{
			epochTime = Long.parseLong(timeFieldValue.toString());
		}
		
		return getIndexName(epochTime, indexType, extendedIndexPrefix);
	}

	public static String getIndexName(Long epochTime) {
		return indexNameProvider.getIndexName(epochTime);
	}
	
	/**
	 * If the index is absent from the given health snapshot or is RED, the provider is asked again
	 * with createNew true for another index name. Without a snapshot, the first name is always
	 * returned.
	 */
	static String getIndexName(Long epochTime, String prefix, boolean createNewIfRequired, ClusterHealthResponse clusterHealth) {
		String indexName = indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null);
		if(createNewIfRequired && clusterHealth != null) {
			ClusterIndexHealth indexHealth = clusterHealth.getIndices().get(indexName);
			if ( indexHealth == null || indexHealth.getStatus().equals(ClusterHealthStatus.RED) ) {
				return indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null, true);
			}
		}
		return indexName;
	}
	
	static String getIndexName(Long epochTime, String fullPrefix, boolean createNewIfRequired, BulkProcessListener.ClusterHealthResponseContainer clusterHealth) {
		// The type is found from the text before the first underscore plus "_", so a fullPrefix of
		// "p_q" gives "p_". A prefix with no underscore gives the whole string plus "_".
		String typePrefix = fullPrefix.split("_")[0]+"_";
		DAEUtils.IndexType type = DAEUtils.IndexType.getIndexType(typePrefix);
		String indexName = indexNameProvider.getIndexName(epochTime, type, fullPrefix);
		
		// The container lets a refreshed health response be stored back, so later calls that share
		// the same container reuse it. If the refresh fails, indexHealth stays null and a new
		// index is requested.
		if(createNewIfRequired && clusterHealth.clusterHealthResponse != null) {
			ClusterIndexHealth indexHealth = clusterHealth.clusterHealthResponse.getIndices().get(indexName);
			if ( indexHealth == null ) {
				try {
					logger.info("creating new cluster response as the indexhealth can't be found");
					clusterHealth.clusterHealthResponse = Node.getClient().admin().cluster().prepareHealth().get();
					indexHealth = clusterHealth.clusterHealthResponse.getIndices().get(indexName);
				} catch (Exception e) {
					logger.severe("Not able to get cluster health, node is down probably..., e: " + e.getMessage());
				}
			}
			if ( indexHealth == null || indexHealth.getStatus().equals(ClusterHealthStatus.RED) ) {
				return indexNameProvider.getIndexName(epochTime, type, fullPrefix, true);
			}
		}
		return indexName;
	}

	public static String getIndexName(long epochTime, DAEUtils.IndexType indexType, String extendedIndexPrefix) {
		return indexNameProvider.getIndexName(epochTime, indexType, extendedIndexPrefix);
	}
	
	public static String getIndexName(long epochTime, DAEUtils.IndexType indexType, String extendedIndexPrefix, boolean createNew) {
		return indexNameProvider.getIndexName(epochTime, indexType, extendedIndexPrefix, createNew);
	}
	
	/**
	 * 
	 * @return - true if ready for indexing.
	 */
	private static boolean updateReadyToIndex(boolean isExceptionPrinted)
	{
		// Runs the checks only while the flag is false. All three checks run on each attempt,
		// because their results are combined only after all of them run. isExceptionPrinted keeps
		// the warnings to the first failed attempt of a waiting loop.
		if ( !isReadyToIndex.get() ) {
			if ( isIndexingDisabled() ) { 
				return false;
			}
			boolean isTemplateUpdated = ElasticUtils.updateIndicesTemplate(isExceptionPrinted);
			boolean areAllNodesFull = ESDiskWatermarkMonitor.areAllNodesFull();
			boolean isMappingUpdated = ElasticUtils.updateMappingInExistingIndices();
			logger.info("isTemplateUpdated : "+isTemplateUpdated+" areAllNodesFull : "+areAllNodesFull+" isMappingUpdated : "+isMappingUpdated);
			
			boolean readyForIndexing = isTemplateUpdated && !areAllNodesFull && isMappingUpdated;
			
			if ( readyForIndexing ) {
				logger.info("Ready for indexing!");
			} 
			else if( !isExceptionPrinted ) {
				logger.warning("Printing the Exception!");
				logger.warning("Not ready for indexing!");
			}
			setIsReadyToIndex(readyForIndexing);
			return readyForIndexing;
		}
		return true;
	}
	
	/**
	 * Blocks every caller while indexing is not ready. Only one thread re-checks readiness at a
	 * time under logIndexerLock, every 3 seconds. An exception is logged and swallowed, so the
	 * request is not added and the caller gets no signal, except during shutdown: then it is
	 * rethrown, so that the replay of failed requests can flush them to disk.
	 */
	public static void addReqToBulkIndexer(DocWriteRequest req)
	{
		try
		{
			if(!isReadyToIndex.get())
			{
				synchronized (logIndexerLock) {
					boolean isExceptionPrinted = false;
					// Re-checks the flag after the lock is taken, so threads that queued on the
					// lock leave at once if the thread before them made indexing ready.
					while(!isReadyToIndex.get()) {
						if( !updateReadyToIndex(isExceptionPrinted) ) { 
							isExceptionPrinted = true;
							// Sleeps only after a failed attempt. The shutdown flag is checked
							// after each attempt, so a shutdown is noticed within about three
							// seconds.
							Thread.sleep(3000);
						}
						if(StandaloneService.IS_SHUTTING_DOWN.get())
						{
							throw new RuntimeException("Shutdown Hook Received, Returning to flush failed bulk requests to Disk");
						}
					}
				}
			}
			// add may itself send a bulk synchronously when the count or size threshold is
			// reached.
			bulkProcessor.add(req);
		}
		catch(Exception e)
		{
			logger.severe("Exception while processing addReqtoBulkIndexer " + e.getMessage());
			if(StandaloneService.IS_SHUTTING_DOWN.get())
			{
				throw new RuntimeException(e);
			}
		}
	}
	
	public static ESDocument indexRecord(String indexName, String logSource)
	{
		return indexRecord(indexName, "logs", null, logSource);
	}
	
	public static ESDocument indexRecord(String indexName, String logSource, String logId)
	{
		return indexRecord(indexName, "logs", logId, logSource);
	}
	
	public static ESDocument indexRecord(String indexName, XContentBuilder contentBuilder, String logId)
	{
		return indexRecord(indexName, "logs", logId, contentBuilder);
	}
	
	/**
	 * TIME sets the index time, or the current time if absent. $in$ names the index directly and
	 * is removed. Otherwise $eip$ supplies an extended prefix and is left in the document. $it$
	 * sets the type, "logs" by default, and $id$ is removed and carried only in the returned
	 * ESDocument. The IndexRequest built below sets no id, so Elasticsearch assigns one.
	 */
	public static ESDocument indexRecord(JSONObject jsonObject) throws JSONException
	{
		Object timeFieldValue	= null;
		if(jsonObject.has("TIME"))
		{
			timeFieldValue = jsonObject.get("TIME");
		}
		else
		{
			timeFieldValue = System.currentTimeMillis();
		}
		String extendedIndexPrefix	= null;
		String indexName	= null;
		if(jsonObject.has("$in$"))
		{
			indexName = jsonObject.getString("$in$");
			jsonObject.remove("$in$");
		}
		else if(jsonObject.has("$eip$"))
		{
			extendedIndexPrefix = jsonObject.getString("$eip$");
			indexName	= getIndexName(DAEUtils.getIndexType(extendedIndexPrefix), extendedIndexPrefix, timeFieldValue);
		}

		if(indexName == null)
		{
			indexName	= getIndexName(DAEUtils.IndexType.LOGINDEX, null, timeFieldValue);
		}

		String indexType	= null;
		if(jsonObject.has("$it$"))
		{
			indexType = jsonObject.getString("$it$");
			jsonObject.remove("$it$");
		}
		else
		{
			indexType = "logs";
		}
		
		String logId	= null;
		if(jsonObject.has("$id$"))
		{
			logId = jsonObject.getString("$id$");
			jsonObject.remove("$id$");
		}
		// A DAEJSONObject is sent as its own byte array as JSON, instead of going through
		// toString.
		if(jsonObject instanceof DAEJSONObject)
		{
			return indexRecord(indexName, indexType, logId, ((DAEJSONObject)jsonObject).toByteArray(), org.elasticsearch.common.xcontent.XContentType.JSON);
		}
		return indexRecord(indexName, indexType, logId, jsonObject.toString());
	}

	public static void updateIndexedRecord(UpdateRequest updateRequest)
	{
		addReqToBulkIndexer(updateRequest);
	}

	private static ESDocument indexRecord(String indexName, String indexType, String logId, String logSource)
	{
		// A null index name queues nothing and returns null. This holds for all three private and
		// public indexRecord bodies below.
		if (indexName != null) {
			IndexRequest indexRequest = new IndexRequest(indexName, indexType)
					.source(logSource, XContentType.JSON);

			addReqToBulkIndexer(indexRequest);
			return new ESDocument(indexName, indexType, logId, logSource);
		}
		return null;
	}

	private static ESDocument indexRecord(String indexName, String indexType, String logId, byte[] logSource, XContentType contentType)
	{
		if (indexName != null) {
			IndexRequest indexRequest = new IndexRequest(indexName, indexType)
					.source(logSource, contentType);

			addReqToBulkIndexer(indexRequest);
			return new ESDocument(indexName, indexType, logId, logSource);
		}
		return null;
	}
	
	public static ESDocument indexRecord(String indexName, String indexType, String logId, XContentBuilder contentBuilder)
	{
		if (indexName != null) {
			IndexRequest indexRequest = new IndexRequest(indexName, indexType)
					.source(contentBuilder);

			addReqToBulkIndexer(indexRequest);
			return new ESDocument(indexName, indexType, logId, contentBuilder.toString());
		}
		return null;
	}
	
	/**
	 * Records where a request was queued. It is returned as soon as the request is added to the
	 * processor, before Elasticsearch has confirmed the write.
	 */
	public static class ESDocument
	{
		private String indexName;
		private String indexType;
		private String logId;
		private String logSource;
		private byte[] byteLogSource;
		private ESDocument(String indexName, String indexType, String logId, String logSource)
		{
			this.indexName		= indexName;
			this.indexType		= indexType;
			this.logId			= logId;
			this.logSource		= logSource;
		}

		private ESDocument(String indexName, String indexType, String logId, byte[] byteLogSource) {
			this.indexName		= indexName;
			this.indexType		= indexType;
			this.logId			= logId;
			this.byteLogSource		= byteLogSource;
		}
		
		public String getIndexName()
		{
			return indexName;
		}
		
		public String getLogId()
		{
			return logId;
		}
	}
	
    /**
     * Failures are only logged, so callers cannot tell whether the index was deleted.
     */
    public static void deleteIndex(String indexName) {
        try 
        {
            logger.log(Level.INFO, "Deleting index {0} from ES", indexName);
            indexNameProvider.deleteIndex(indexName);
        } 
        catch (Exception e) 
        {
            logger.severe("Failed to delete index "+ indexName+ ", e: " + e.getMessage());
        }
    } 
    
    //ES Disk Monitoring
	public static void setIndexingDisabled(boolean value){
		// Acts only on a real change of value, as setIsReadyToIndex does.
		indexingDisabled.compareAndSet(!value, value);
	}
	public static boolean isIndexingDisabled() {
		return indexingDisabled.get();
	}
	
	/**
	 * Skipped for the parent product. Readiness is dropped with reset false, so the ES recovery
	 * flags are kept. Synchronization with startIndexingIfRequired keeps a stop and a start from
	 * running at once.
	 */
	public static synchronized void stopIndexingIfRequired( )
	{
		if(!DAEUtils.isParentProduct && !isIndexingDisabled())
		{
			logger.info("All Nodes Disk Space were beyond threshold, Stopping Indexer");
			setIsReadyToIndex(false, false);
			setIndexingDisabled(true);
			ElasticUtils.sendESDiskThresholdNotification("es.indexing_stopped_disk_threshold_limit_crossed.subject" , "es.indexing_stopped_disk_threshold_limit_crossed.body",
					String.valueOf(20));
		}
	}
	
	public static synchronized void startIndexingIfRequired( )
	{
		if(!DAEUtils.isParentProduct && isIndexingDisabled())
		{
			logger.info("One or All Node's Disk Space is free Now, Starting Indexer");
			setIndexingDisabled(false);
			// Builds a fresh bulk processor before indexing can resume and closes the old one.
			BulkProcessor oldProcessor = bulkProcessor;
			// The new processor is assigned before the old one is closed, so concurrent adds reach
			// an open processor. Readiness is not set here: the next add runs updateReadyToIndex,
			// which now passes the disabled check.
			init();
			if(oldProcessor != null)
			{
				oldProcessor.close();
			}
		}
	}
	
	/**
	 * Clearing leaves every type without an entry, so the next getAllIndicesSet call refreshes the
	 * cache from Elasticsearch.
	 */
	public static synchronized void clearLogIndicesMap() {
		ALL_INDICES_MAP.clear();
	}
}
