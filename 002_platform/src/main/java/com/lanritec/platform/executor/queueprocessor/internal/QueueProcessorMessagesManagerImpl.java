/*
 * Holds the queue processor messages that a thread defers during a database transaction. On commit
 * it hands them to their queue data sets, and on rollback it discards them. Standard and dedicated
 * processors keep deferred clipboard pages, which commit writes through queuePagesToDataSet.
 * Delayed dedicated processors keep deferred update and delete item ids and commit or roll back on
 * their own. The getters create processors lazily and store them in one field and two maps, which
 * commit, rollback and passivation all read. getSerializedForm and adoptSerializedForm turn this
 * state into byte lists keyed by processor name and back again, with every delayed processor
 * packed under one shared key as XML.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.data.external.access.EngineDatabase;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.context.DedicatedQueueProcessor;
import com.lanritec.pegarules.pub.context.StandardQueueProcessor;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.IPRThreadForModules;
import com.lanritec.pegarules.session.external.mgmt.QueueProcessorMessageManager;
import com.lanritec.platform.executor.queueprocessor.AsyncProcessorException;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public class QueueProcessorMessagesManagerImpl implements QueueProcessorMessageManager
{
    /**
     * Key to be used during serialization
     */
    private static final String DELAYEDQP = "DELAYEDQP";
    private static final String VERSION = ModuleVersion.register("$Id$");
    private static final LogHelper LOGGER = new LogHelper("QueueProcessorEnqueue");

    /**
     * Null until getStandardQueueProcessor or adoptSerializedForm assigns it. commit, rollback and
     * getSerializedForm each test it for null, so a thread that never used the standard processor
     * skips it entirely.
     */
    StandardQueueProcessorInternal standardQueueProcessor = null;
    private final IPRThreadForModules thread;
    private final QueueProcessorDataSetOperations queueProcessorDataSetOperations;
    private final DelayedQueueProcessorOperations delayedQueueProcessorOperations;
    /**
     * Non-delayed dedicated processors by queue name, filled by getQueueProcessor and
     * adoptSerializedForm. commit and rollback only empty their deferred messages, so the
     * instances stay here for reuse. As a HashMap it gives no fixed order of data set writes
     * across queues.
     */
    private final Map<String,DedicatedQueueProcessorInternal> queueNameToQueueProcessorMap;
    /**
     * Delayed processors by queue name. Unlike the dedicated map, it is cleared at the end of
     * every commit and rollback, so each transaction starts with fresh delayed instances.
     */
    private final  Map<String,DelayedDedicatedQueueProcessorImpl> delayedQueueProcessorMap;
    private final QueueProcessorRegistrar qpRegistrar;
    private final PRSessionProviderForModules sessionProvider;
    private final QueueProcessorMessageFactory messageFactory;

    /**
     * Only messageFactory is checked for null here; the other arguments are stored as given and
     * fail later if null.
     */
    public QueueProcessorMessagesManagerImpl(IPRThreadForModules thread, QueueProcessorDataSetOperations queueProcessorDataSetOperations,
    		DelayedQueueProcessorOperations delayedQueueProcessorOperations, QueueProcessorRegistrar qpRegistrar, PRSessionProviderForModules sessionProvider,
    		QueueProcessorMessageFactory messageFactory)
    {
        this.thread = thread;
        this.queueNameToQueueProcessorMap = new HashMap<String,DedicatedQueueProcessorInternal>();
        this.queueProcessorDataSetOperations = queueProcessorDataSetOperations;
        this.delayedQueueProcessorOperations = delayedQueueProcessorOperations;
        this.qpRegistrar = qpRegistrar;
        this.delayedQueueProcessorMap = new HashMap<String,DelayedDedicatedQueueProcessorImpl>();
        this.sessionProvider = sessionProvider;
        this.messageFactory = Objects.requireNonNull(messageFactory);
    }

    @Override
    public DedicatedQueueProcessor getDedicatedQueueProcessor(String queueName)
    {
        return getQueueProcessor(queueName);
    }

    @Override
    public StandardQueueProcessor getStandardQueueProcessor()
    {
        if(standardQueueProcessor == null)
        {
            if(LOGGER.isDebugEnabled()) {
            	LOGGER.debug("creating new Standard queue processor instance");
            }
            // The new processor starts with an empty map of deferred pages;
            // adoptMessageStreamToPages shows these maps are keyed by transaction name.
            standardQueueProcessor = new StandardQueueProcessorImpl(thread, new HashMap<String, List<ClipboardPage>>(),qpRegistrar,queueProcessorDataSetOperations,sessionProvider,messageFactory);
        }
        return standardQueueProcessor;
    }

    @VisibleForTesting
    void setStanardQueuProcessor(StandardQueueProcessorInternal standardQueueProcessor) {
        this.standardQueueProcessor = standardQueueProcessor;
    }

    private String getCurrentTransactionName()
    {
        // The cast requires the thread's database to be an EngineDatabase, otherwise a
        // ClassCastException is thrown. The name is used as the key for restored deferred items.
        return ((EngineDatabase)thread.getDatabase()).getCurrentTransactionName();
    }

    private void defferedMsgsLog()
    {
        if(LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Trying to commit deferred messages.");
        }
    }

    @Override
    public void commit()
    {

        // Only decides whether to log; it also guards against a null deferred list before isEmpty
        // is called.
        boolean defferedMsgsExist = standardQueueProcessor != null && standardQueueProcessor.getDeferredMessages() != null && !standardQueueProcessor.getDeferredMessages().isEmpty();
        if(defferedMsgsExist) {
        	defferedMsgsLog();
        }

        Map<String, DedicatedQueueProcessorInternal> queueProcessorMap = getDedicatedQueueProcessorMap();

        for(Entry<String, DedicatedQueueProcessorInternal> queueEntry : queueProcessorMap.entrySet())
        {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            List<ClipboardPage> pages = queueProcessor.getDeferredMessages();
            if(LOGGER.isDebugEnabled()) {
            	LOGGER.debug("Commiting %d deferred messages of %s queue processor.", new Object[]{pages.size(), queueEntry.getKey()});
            }
            // Logs the commit attempt once, on the first dedicated processor with pages, if the
            // standard processor had none.
            if(!defferedMsgsExist && pages.size() > 0) {
            	defferedMsgsLog();
            	defferedMsgsExist = true;
            }
            // Writes happen in this loop and removals in a later one. If queuePagesToDataSet
            // throws, for example for an unregistered name, no processor has had its deferred
            // messages removed yet.
            queuePagesToDataSet(pages, queueEntry.getKey());
        }

        // commit standard queue messages
        if(standardQueueProcessor != null)
        {
            List<ClipboardPage> pages = standardQueueProcessor.getDeferredMessages();
            // Standard messages go under the reserved name pzStandardProcessor, which must have a
            // config in qpRegistrar or queuePagesToDataSet throws.
            queuePagesToDataSet(pages, "pzStandardProcessor");
        }

        for(Entry<String, DelayedDedicatedQueueProcessorImpl> queueEntry : delayedQueueProcessorMap.entrySet())
        {
        	DelayedDedicatedQueueProcessorImpl queueProcessor = queueEntry.getValue();
            // Delayed processors commit their own deferred update and delete items through
            // DelayedQueueProcessorOperations, not through the queue data set.
            queueProcessor.commit();
        }

        for(Entry<String, DedicatedQueueProcessorInternal> queueEntry : queueProcessorMap.entrySet())
        {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            queueProcessor.removeDeferredMessages();
        }

        if(standardQueueProcessor != null) {
            standardQueueProcessor.removeDeferredMessages();
        }

        // Drops the delayed instances themselves, so the next getDedicatedQueueProcessor call for
        // a delayed queue builds a new one.
        delayedQueueProcessorMap.clear();

    }

    private void queuePagesToDataSet(List<ClipboardPage> pages, String queueName)
    {
        LOGGER.debug("Queuing messages to %s.", new Object[]{queueName});

        // Returning before the registry lookup means an empty or null list never throws, even for
        // a name with no config.
        if(pages == null || pages.isEmpty()) {
            return;
        }

        QueueProcessorConfig qpConfig = qpRegistrar.getQueueProcessorConfig(queueName);
        if(qpConfig == null)
        {
            throw new AsyncProcessorException(String.format("Queue processor %s is not recognized.", queueName));
        }

        // The partition key comes from the queue's config. The list is copied into an array of
        // exactly its size and sent in one call.
        queueProcessorDataSetOperations.queueToDataSet(queueName, qpConfig.getPartitionKey(), thread.getPublicAPI(), pages.toArray(new ClipboardPage[pages.size()]));
    }

    private void rollbackMsgsLog()
    {
        if(LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Trying to rollback deferred messages.");
        }
    }

    @Override
    public void rollback() throws DatabaseException
    {
        // Only drives debug logging. It counts any registered dedicated processor, even one with
        // no deferred messages.
        boolean rollbackMsgsExist = queueNameToQueueProcessorMap.size() > 0 || (standardQueueProcessor != null && standardQueueProcessor.getDeferredMessages().size() > 0);
        if(rollbackMsgsExist) {
        	rollbackMsgsLog();
        }

        for(Entry<String, DelayedDedicatedQueueProcessorImpl> queueEntry : delayedQueueProcessorMap.entrySet())
        {
            if(LOGGER.isDebugEnabled()) {
            	LOGGER.debug("rolling back %s delayed dedicated queue processor deferred messages.", new Object[]{queueEntry.getKey()});
            }
            DelayedDedicatedQueueProcessorImpl queueProcessor = queueEntry.getValue();
            // Turns on the rollback log line at the first delayed processor with deferred deletes,
            // when nothing else had messages.
            if(!rollbackMsgsExist && queueProcessor.getDeferredDeleteItems() != null && queueProcessor.getDeferredDeleteItems().size() > 0) {
            	rollbackMsgsLog();
            	rollbackMsgsExist = true;
            }
            // Delayed processors undo their own deferred items. Nothing here writes to a data set.
            queueProcessor.rollback();
        }

        // Dedicated and standard processors just drop their deferred pages and stay registered for
        // reuse.
        for(Entry<String, DedicatedQueueProcessorInternal> queueEntry : getDedicatedQueueProcessorMap().entrySet())
        {
            DedicatedQueueProcessorInternal queueProcessor = queueEntry.getValue();
            queueProcessor.removeDeferredMessages();
        }

        if(standardQueueProcessor != null) {
            standardQueueProcessor.removeDeferredMessages();
        }

        delayedQueueProcessorMap.clear();
    }

    @Override
    public Map<String, List<byte[]>> getSerializedForm()
    {
        if(LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Serializing deferred messages.");
        }

        // Every dedicated processor adds an entry, even with an empty list. The result is
        // therefore null only when there are no dedicated processors, no standard processor and no
        // delayed processors. Example: dedicated queue A with two pages and nothing else gives {A:
        // [bytes1, bytes2]}.
        Map<String, DedicatedQueueProcessorInternal> dedicatedQPMap = getDedicatedQueueProcessorMap();
        Map<String, List<byte[]>> deferredListInStreamForm = new HashMap<String, List<byte[]>>();

        for(Entry<String, DedicatedQueueProcessorInternal> eachEntry : dedicatedQPMap.entrySet())
        {
            final List<ClipboardPage> messagePages = eachEntry.getValue().getDeferredMessages();
            String queueProcessorName = eachEntry.getKey();
            deferredListInStreamForm.put(queueProcessorName, getMessagePagesInStreamForm(queueProcessorName,messagePages));
        }

        if(standardQueueProcessor != null)
        {
            deferredListInStreamForm.put("pzStandardProcessor",getMessagePagesInStreamForm("pzStandardProcessor", standardQueueProcessor.getDeferredMessages()));
        }
        // Adds the DELAYEDQP entry only when at least one delayed processor exists.
        getSerializedFormForDealyedQP(deferredListInStreamForm);
        if(deferredListInStreamForm.isEmpty())
        {
            if(LOGGER.isDebugEnabled()) {
            	LOGGER.debug("No deferred messages to serialize.");
            }
            // Callers get null rather than an empty map when there is nothing to passivate.
            return null;
        }
        return deferredListInStreamForm;
    }

    /**
     * Converts each clipboard page to its stream form; pages that fail to
     * convert are logged and skipped.
     */
    private List<byte[]> getMessagePagesInStreamForm(String queueProcessorName, final List<ClipboardPage> messagePages)
    {
        // A page that fails to convert is left out, so the result can be shorter than the input. A
        // null input gives an empty list.
        List<byte[]> listOfPagesInStreamForm = new ArrayList<byte[]>();
        if(messagePages != null) {
            for(ClipboardPage aPage : messagePages)
            {
                try {
                    final byte[] convertPageToStream = convertPageToStream(aPage);
                    listOfPagesInStreamForm.add(convertPageToStream);

                } catch (InvalidStreamError e) {
                    LOGGER.error("Unable to convert queue item page to stream form. Failed to passivate. Queue Processor Name : "+queueProcessorName, e);
                }
            }
        }
        return listOfPagesInStreamForm;
    }

    private byte[] convertPageToStream(ClipboardPage aPage) throws InvalidStreamError {
        // Requires every deferred page to implement ClipboardPageAPI, otherwise a
        // ClassCastException is thrown.
        final ClipboardPageAPI clipboardPageAPI = (ClipboardPageAPI) aPage;
        return clipboardPageAPI.getStreamForm();
    }

    @Override
    public void adoptSerializedForm(Map<String, List<byte[]>> serializedData)
    {
        if(LOGGER.isDebugEnabled()) {
        	LOGGER.debug("Adopt serialized pages to clipboard pages.");
        }
        // Dedicated processors and the standard processor are replaced outright. The delayed map
        // is not cleared here, so restored delayed processors are added to it or overwrite entries
        // of the same name.
        queueNameToQueueProcessorMap.clear();
        // If the data has no pzStandardProcessor entry, this stays null until
        // getStandardQueueProcessor creates an empty one.
        standardQueueProcessor = null;

        for(Entry<String, List<byte[]>> eachEntry : serializedData.entrySet())
        {
            List<byte[]> pagesInStreamForm = eachEntry.getValue();
            String queueProcessorName = eachEntry.getKey();

            // The key picks the kind of processor: the reserved standard name, the DELAYEDQP key
            // holding XML-encoded item ids, or any other name as a dedicated queue.
            if("pzStandardProcessor".equals(queueProcessorName))
            {
                Map<String, List<ClipboardPage>> deferredMessagesMap = adoptMessageStreamToPages(queueProcessorName, pagesInStreamForm);
                standardQueueProcessor = new StandardQueueProcessorImpl(thread, deferredMessagesMap,qpRegistrar,queueProcessorDataSetOperations,sessionProvider,messageFactory);

            }
            else if(DELAYEDQP.equals(queueProcessorName))
            {
                deserializeForDelayedQp(pagesInStreamForm);
            }
            else
            {
                Map<String, List<ClipboardPage>> deferredMessagesMap = adoptMessageStreamToPages(queueProcessorName, pagesInStreamForm);
                queueNameToQueueProcessorMap.put(queueProcessorName, new DedicatedQueueProcessorImpl(queueProcessorName, thread, deferredMessagesMap,qpRegistrar,queueProcessorDataSetOperations,sessionProvider,messageFactory));
            }
        }

    }

    /**
     * Returns a one-entry map keyed by the transaction name current at adoption time, so restored
     * pages belong to that transaction. Streams that fail to load are logged and skipped; an empty
     * input still gives one empty list.
     */
    private Map<String, List<ClipboardPage>> adoptMessageStreamToPages(
			String queueProcessorName, List<byte[]> pagesInStreamForm) {
    	Map<String, List<ClipboardPage>> deferredMessagesMap = new HashMap<String, List<ClipboardPage>>();
		List<ClipboardPage> listOfMessagePages = new ArrayList<ClipboardPage>();
		deferredMessagesMap.put(getCurrentTransactionName(), listOfMessagePages);
		for(byte[] pageInStreamForm : pagesInStreamForm)
		{

		    try {
		    	// Each stream is loaded into a new page of class System-Message-QueueProcessor,
		    	// and the page is added only after adoptStreamForm succeeds.
		    	ClipboardPageAPI messagePage = (ClipboardPageAPI) thread.createPage("System-Message-QueueProcessor", "");
		        messagePage.adoptStreamForm(pageInStreamForm);
		        listOfMessagePages.add(messagePage);	//NOSONAR
		    } catch (InvalidStreamError e) {
		        LOGGER.error("Unable to convert stream to clipboardPage. Failed to activate. Queue Processor Name : "+queueProcessorName, e);
		    }
		}
		return deferredMessagesMap;
	}

    @VisibleForTesting
    Map<String,DedicatedQueueProcessorInternal> getDedicatedQueueProcessorMap()
    {
        return this.queueNameToQueueProcessorMap;
    }

    @VisibleForTesting
    Map<String,DelayedDedicatedQueueProcessorImpl> getDelayedDedicatedQueueProcessorMap()
    {
        return this.delayedQueueProcessorMap;
    }

    private void addQueueProcessorToMap(String queueName,DedicatedQueueProcessorInternal queueProcessor)
    {
        // The standard processor's reserved name may not be reused for a dedicated processor,
        // because serialization uses that name as the standard processor's key.
        if(queueName.equals("pzStandardProcessor"))
        {
            throw new PRRuntimeException("Name: "+queueName+" cannot be used for dedicated queue processor");
        }
        this.queueNameToQueueProcessorMap.put(queueName,queueProcessor);
    }

    /**
     * The registry config decides which map serves the name. Queues flagged as delayed use
     * DelayedQueueProcessorOperations; non-delayed or unregistered names get a dedicated
     * processor. An unregistered name is therefore accepted here and fails only at commit, once it
     * has pages.
     */
    private DedicatedQueueProcessor getQueueProcessor(String queueProcessorName)
    {

        QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueProcessorName);
        if(config!=null && config.isDelayedQueue())
        {
            DelayedDedicatedQueueProcessorImpl delayedQueueProcessor = delayedQueueProcessorMap.get(queueProcessorName);
            if(delayedQueueProcessor == null)
            {
                // A new delayed processor is registered so that commit and rollback reach it later
                // in this transaction.
                delayedQueueProcessor = new DelayedDedicatedQueueProcessorImpl(queueProcessorName, thread, new HashMap(), qpRegistrar, delayedQueueProcessorOperations,sessionProvider,messageFactory);
                delayedQueueProcessorMap.put(queueProcessorName, delayedQueueProcessor);
            }
            return delayedQueueProcessor;

        }
        else
        {
            DedicatedQueueProcessorInternal dedicatedQueueProcessor = getDedicatedQueueProcessorMap().get(queueProcessorName);
            if(dedicatedQueueProcessor == null)
            {
                dedicatedQueueProcessor = new DedicatedQueueProcessorImpl(queueProcessorName, thread, new HashMap<String,List<ClipboardPage>>(),qpRegistrar, queueProcessorDataSetOperations,sessionProvider,messageFactory);
                addQueueProcessorToMap(queueProcessorName, dedicatedQueueProcessor);
            }
            return dedicatedQueueProcessor;
        }
    }

    /**
     * For each delayed processor, builds {name: {DEFERREDUPDATED: ids, DEFERREDDELETE: ids}},
     * XML-encodes it and adds the bytes. A null id list leaves its key out. Example: two delayed
     * processors give a DELAYEDQP list of two byte arrays.
     */
    private void getSerializedFormForDealyedQP(
            Map<String, List<byte[]>> deferredListInStreamForm) {

        List<byte[]> serializedList = new ArrayList<byte[]>();
        for(Entry<String,DelayedDedicatedQueueProcessorImpl> eachEntry:delayedQueueProcessorMap.entrySet()){
            List<String> updateitemIdList=eachEntry.getValue().getDeferredUpdateItems();
            List<String> deleteitemIdList=eachEntry.getValue().getDeferredDeleteItems();

            Map<String,List<String>> updateItemMap=new HashMap<String,List<String>>();

            if(updateitemIdList!=null){
                updateItemMap.put("DEFERREDUPDATED", updateitemIdList);
            }

            if(deleteitemIdList!=null){
                updateItemMap.put("DEFERREDDELETE", deleteitemIdList);
            }

            Map<String,Map<String,List<String>>> qpMap = new HashMap<String, Map<String,List<String>>>();
            String queueProcessorName = eachEntry.getKey();
            qpMap.put(queueProcessorName, updateItemMap);

            String serializedMap = convertToString(qpMap);

            // The string is turned into bytes with the platform default charset, matching the
            // default used by ByteArrayOutputStream.toString in convertToString.
            serializedList.add(serializedMap.getBytes());
        }
        if(!serializedList.isEmpty())
        {
            deferredListInStreamForm.put(DELAYEDQP, serializedList);
        }
    }

    private void deserializeForDelayedQp(List<byte[]> pagesInStreamForm)
    {
        // An empty list leaves the delayed map as it is.
        if(pagesInStreamForm.isEmpty())
            return;

        // each element holds the serialized map of one delayed queue processor
        for(byte[] serializedMap : pagesInStreamForm)
        {
            XMLDecoder xmlDecoder = new XMLDecoder(new ByteArrayInputStream(serializedMap));
            // The unchecked cast expects the layout written by getSerializedFormForDealyedQP, one
            // outer map per byte array.
            Map<String,Map<String,List<String>>> parsedMap = (Map<String,Map<String,List<String>>>)xmlDecoder.readObject();
            xmlDecoder.close();

            for(Entry<String,Map<String,List<String>>> eachEntry : parsedMap.entrySet()){

                String queueProcessorName = eachEntry.getKey();
                Map<String,List<String>> deferredMap = eachEntry.getValue();

                Map<String, List<String>> deferredUpdateItems = new HashMap<String, List<String>>();
                List<String> deferredupdatedList = deferredMap.get("DEFERREDUPDATED");
                // The ids are rekeyed by the current transaction name. A missing DEFERREDUPDATED
                // key stores null under that name.
                deferredUpdateItems.put(getCurrentTransactionName(), deferredupdatedList);

                Map<String, List<String>> deferredDeleteItems = new HashMap<String, List<String>>();
                List<String> deferreddeleteList = deferredMap.get("DEFERREDDELETE");
                // Same rekeying for deletes: a missing DEFERREDDELETE key likewise stores null.
                deferredDeleteItems.put(getCurrentTransactionName(), deferreddeleteList);

                DelayedDedicatedQueueProcessorImpl delayedQueueProcessor = new DelayedDedicatedQueueProcessorImpl(queueProcessorName, thread, new HashMap(), qpRegistrar, 
                		                                                      delayedQueueProcessorOperations, deferredUpdateItems, deferredDeleteItems,sessionProvider,messageFactory);

                // Replaces any delayed processor already held under the same name.
                delayedQueueProcessorMap.put(queueProcessorName, delayedQueueProcessor);

            }
        }
    }

    private String convertToString(Map<String, Map<String, List<String>>> qpMap) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(bos);
        xmlEncoder.writeObject(qpMap);

        xmlEncoder.flush();
        // close writes the closing XML elements, so the string is read only afterwards.
        xmlEncoder.close();
        // Uses the platform default charset, matching getBytes in getSerializedFormForDealyedQP.
        return bos.toString();
    }

}
