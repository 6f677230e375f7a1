package no.fenreza.lib.dm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;

import no.fenreza.lib.log.LogEvent;
import no.fenreza.lib.log.Logger;

/**
 * Stores and processes an hierarchy of {@link DataNode} instances
 * representing a well defined data structure. The specified set of
 * {@link MetaNode} models define how data may be stored in the model.
 * <p/>
 * Manipulating data in the model must be done inside a transaction
 * (updating of meta data in the model is handled inside
 * separate transactions). The model holds the data and controls
 * access to it. External access to the data is available through
 * {@link DataHandle} instances retrieved from the model.
 */
public class DataModel {

    /** Special marker object used for deletion of data nodes */
    protected static final Object DELETE_MARKER = new Object();

    /** Special marker object used for adding data/meta node based on path */
    protected static final Object ADDONPATH_MARKER = new Object();

    protected File mainFile;
    protected DataSerializer serializer;

    protected MetaGroupNode metaData = new MetaGroupNode("model");
    protected DataGroupNode data = new DataGroupNode(metaData);
    protected DataHandle rootHandle = null;

    protected DataSubscriberNode subscribers = new DataSubscriberNode("model");
    protected boolean clearingSubscr = false;

    protected DataTransaction openTransaction = null;
    protected int transCount = 0;
    protected Stack<DataTransaction> stack = new Stack<DataTransaction>();

    protected Map<String,DataSerializer> instanceSer = null;
    protected Map<String,File> instanceFiles = null;

    protected Map<String,DataProvider> providers = null;
    protected Map<String, DataProcessor> processors = null;

    protected Map<String, Object> rules = null;
    protected ExprParser parser = null;

    protected Logger log;


    protected Queue<Transaction> transactions;


    /**
     * Constructor
     * @param log log receiver instance
     * @param queueSize size of the DataTransaction queue
     */
    public DataModel(Logger log, int queueSize) {
        this.log = log;
        // The "" group holds the main instance, which is read from and written to mainFile.
        metaData.putNode(new MetaGroupNode(""));

        transactions = new ArrayBlockingQueue<Transaction>(queueSize);
    }

    /**
     * Constructor
     * @param log log receiver instance
     */
    public DataModel(Logger log) {
        this(log, 32);
    }

    /**
     * Initializes the DataModel structure from file. Both structure AND data is read from file.
     * When the model structure is initialized from file, initialization is finished and no other changes should be made to the model structure.
     * @throws IOException on IO error
     */
    public void initFromFile() throws IOException {
        // A second call is a no-op once a root handle exists.
        if (rootHandle == null) {
            log.info("Initializing DataModel from file");
            if (serializer == null) {
                log.error("No DataSerializer specified");
                throw new IOException("No DataSerializer specified");
            }
            InputStream is = getInputStream(null);
            if (is == null) {
                log.error("No data file specified");
                throw new IOException("No data file specified");
            }
            // Meta data is read together with the data. It is parsed under the "" MetaGroupNode
            // created by the constructor.
            serializer.setIncludeMeta(true);
            DataSerializer.ParseResult pr;
            try {
                pr = serializer.deSerialize(is, (MetaGroupNode) metaData.getNode(""));
            } finally {
                is.close();
            }
            for(LogEvent le : pr.errors) {
                log.log(le);
            }
            if (pr.data == null) {
                log.error("Error reading data from file - could not initialize model");
                throw new IOException("Error reading data from file - could not initialize model");
            }
            // Added raw, before the write lock is set. After that, changes go through the
            // transaction methods.
            data.addNodeRaw(pr.data);
            log.info("DataModel initialized from file");
            data.setWriteLock(true);
            // The first instance becomes the root, with the global path ":/".
            rootHandle = new DataHandle(this, (DataGroupNode) data.getChildNode(0), ":/");
        }
    }

    /**
     * Initializes an (empty) DataModel using specified MetaNodes
     */
    public void initFromMeta() {
        if (rootHandle == null) {
            for (MetaNode meta: metaData){
                meta.createData(data, false);
            }
            log.info("DataModel initialized from meta data");
            data.setWriteLock(true);
            rootHandle = new DataHandle(this, (DataGroupNode) data.getChildNode(0), ":/");
        }
    }


    /**
     * Initializes an (empty) DataModel from another DataModel (content only, not meta data).
     * Normally not used in client code (use DataHandle instead if possible)
     * @param origin DataModel to copy structure from
     * @param instance instance name to use as initialization (can be null - if null entire model is cloned)
     */
    public void initFromModel(DataModel origin, String instance) {
        // No init guard here: calling this on an initialized model adds more instances and
        // replaces the root handle. A null instance copies every top-level instance.
        DataGroupNode originNode = origin.data;
        for (DataNode n: originNode.childNodes){
            if (instance == null || instance.equals(n.name))
                data.addNode(n.cloneNode(false));
        }
        data.setWriteLock(true);
        rootHandle = new DataHandle(this, (DataGroupNode) data.getChildNode(0), ":/");
    }

    /**
     * Initializes an (empty) DataModel from another DataModel (content only, not meta data).
     * @param origin DataHandle to origin DataModel to copy structure from
     * @param instance instance name to use as initialization (can be null - if null entire model is cloned)
     */
    public void initFromModel(DataHandle origin, String instance) {
        initFromModel(origin.model, instance);
    }

    /**
     * Configures what DataSerializer the model is to use to read/write from/to file
     * @param serializer DataSerializer
     */
    public void setMainSerializer(DataSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Returns an input stream for specified data instance.
     * Override when used with other persistence mechanisms than files.
     * @param name name of instance
     * @return InputStream
     * @throws FileNotFoundException if data file is not found
     */
    protected InputStream getInputStream(String name) throws FileNotFoundException {
        File f = null;
        // A null or "" name means the main instance. Other names resolve only through
        // instanceFiles. A null return means the instance has no file, which persistAll treats as
        // skip and initFromFile as an error.
        if (name == null || name.equals("")) {
            f = mainFile;
        }
        else {
            if (instanceFiles != null) {
                f = instanceFiles.get(name);
            }
        }
        return f == null ? null : new FileInputStream(f);
    }

    /**
     * Returns an output stream for specified data instance.
     * Override when used with other persistence mechanisms than files.
     * @param name name of instance
     * @return OutputStream
     * @throws FileNotFoundException if data file is not found
     */
    protected OutputStream getOutputStream(String name) throws FileNotFoundException {
        File f = null;
        if (name == null || name.equals("")) {
            f = mainFile;
        }
        else {
            if (instanceFiles != null) {
                f = instanceFiles.get(name);
            }
        }
        return f == null ? null : new FileOutputStream(f);
    }

    /**
     * Serializes and writes data from specified {@link DataGroupNode} (and its content) to the stream.
     * Override when used with other persistence mechanisms than files.
     * @param instance DataNode with data (name will decide serializer to use)
     * @throws IOException on error writing to file
     */
    protected void writeToStream(DataGroupNode instance, OutputStream os) throws IOException {
        DataSerializer ser = serializer;
        // The main instance always uses the main serializer. A named instance uses its own
        // registered serializer if there is one, otherwise the main one.
        if (!instance.name.equals("") && instanceSer != null && instanceSer.containsKey(instance.name))
            ser = instanceSer.get(instance.name);
        if (ser == null) {
            log.error("No DataSerializer specified");
            throw new IOException("No DataSerializer specified");
        }
        ser.serialize(instance, os);
        // Only flushed here, the caller closes the stream.
        os.flush();
    }

    /**
     * Persists all data to files
     */
    protected void persistAll() {
        for (int i = 0; i < data.childNodes(); i++) {
            DataGroupNode n = (DataGroupNode) data.getChildNode(i);
            try {
                // Each instance is written separately, so a write error on one is logged and the
                // others are still written.
                OutputStream os = getOutputStream(n.name);
                if (os == null)
                    continue;
                if (n.name.equals(""))
                    log.info("Writing main data instance to file");
                else
                    log.info("Writing data instance $ to file", n.name, 0);
                try {
                    writeToStream(n, os);
                } finally {
                    os.close();
                }
            }
            catch (IOException e) {
            	log.error("Error writing data to file", e);
            }
        }
    }

    /**
     * Returns the {@link DataHandle} for scope that equals the model root.
     * The returned {@link DataHandle} is a valid handle in all types
     * of contexts (will always look for the entire model hierarchy).
     * @return DataHandle instance
     */
    public DataHandle getRootHandle() {
        return rootHandle;
    }

    /**
     * Returns a new DataHandle for specified path.
     * @param path DataPath based path string
     * @return DataHandle instance or null if no valid handle was found at specified path.
     */
    public DataHandle getDataHandle(String path) {
        DataHandle handle;
        // An unknown path is logged and returns null instead of throwing.
        try {
            handle = new DataHandle(this, path);
        } catch(DataNotFoundException e) {
            log.error(e.getMessage());
            handle = null;
        }
        return handle;
    }

    /**
     * Adds a {@link DataModel#Transaction} to the queue
     * @param t Transaction instance
     */
    protected void addTransaction(Transaction t) {
        // ArrayBlockingQueue.add throws IllegalStateException when the queue is full (capacity set
        // in the constructor, 32 by default). It does not block.
        transactions.add(t);
        // Runs immediately only when nothing is executing. If the head is already in commit, we
        // are inside executeNextTransaction, which will pick this transaction up when the current
        // one completes.
        if (!transactions.peek().inCommit) {
            executeNextTransaction();
        }
        else
			log.debug("Queued $ for execution", t.toString(), 0);
    }



    /**
     * Executes the next {@link Transaction} in the queue
     */
    protected void executeNextTransaction() {
        // Runs the head of the queue in place, without removing it first. While it runs, the head
        // stays in the queue with inCommit set, so anything that addTransaction or
        // commitTransaction enqueues from inside execute() or a subscriber callback is only
        // queued. It runs after this one finishes.
        Transaction t = transactions.peek();
        log.info("Executing $", t.toString(), 0);
        t.inCommit = true;
        // The return value is only a "dirty" hint. Merge, Copy and Reset always return true, and
        // SubscriberTransaction always returns false, so notification and persistence depend on
        // the recursive modified check below.
        boolean mod = t.execute();
        // mod=true only means an update was done - not that it in fact modified any values - so we need to check that too:
        if (mod)
            mod = data.isModifiedRecursive();
        if (mod) {
            // clearingSubscr is set while a queued clear of all subscribers is pending.
            // Transactions that run before that clear do not notify anyone.
            if (!clearingSubscr)
                subscribers.notify(data, t.owner, null, null);
            // A queue longer than one here means this commit produced follow-up transactions,
            // typically from subscribers or DataProcessors writing back. Each such chained
            // modifying commit counts toward the loop limit: a warning at exactly 100, and above
            // 200 the whole queue is dropped, including this head.
            if (transactions.size() > 1) {
                transCount++;
                if (transCount == 100)
                    log.warn("WARNING: Transaction looping detected");
                else if (transCount > 200) {
                    log.error("Transaction loop limit exceeded - transaction canceled");
                    transactions.clear();
                }
            }
            else {
                // The chain has settled, so the loop counter is reset. Data is written to file
                // only now, once per burst of chained transactions rather than once per
                // transaction. Without a main serializer nothing is persisted.
                transCount = 0;
                if (serializer != null)
                    persistAll();
            }
        }
        // The callback runs while this transaction is still the head, so
        // transactions it starts are queued, not run reentrantly.
        if(t.callback != null){
            t.callback.onCommitDone(mod);
        }
        // Modified flags must be cleared before the next queued transaction executes. Otherwise
        // its dirty check and its notifications would also pick up this transaction's changes.
        data.clearModified();
        transactions.poll();
        log.info("Completed execution of $, new queue size #", t.toString(), transactions.size());
        // The queue is drained by recursion. Stack depth grows with the number of queued
        // transactions, which the queue capacity bounds.
        if (transactions.size() > 0) {
			log.debug("DataModel getting next queued transaction");
            executeNextTransaction();
        }
    }

    /**
     * Adds a {@link MetaNode} to the structure (either directly if model is not fully initialized,
     * or by using a highest-level queued {@link MetaTransaction})
     * @param path DataPath based path string pointing to parent DataNode
     * @param meta MetaNode to add
     */
    public void addMetaNode(String path, MetaNode meta) {
        if (meta == null) {
            log.error("addMetaNode meta can't be null");
            throw new TransactionException("addMetaNode meta can't be null");            
        }
        if (rootHandle != null) {
            addTransaction(new MetaTransaction(DataHandle.normalizeGlobalPath(path), meta));
        }
        else {
            // Model is initializing
            metaDataInsert(DataHandle.normalizeGlobalPath(path), meta);
        }
    }

    /**
     * Copy meta data and configuration from a different model (target model must be completely empty - no data or meta data)
     * @param source DataModel to copy meta data from
     * @param instance instance name to use as initialization (can be null - if null entire model is cloned)
     */
    public void copyMetaData(DataModel source, String instance) {
        // Allowed only before initialization. Copies top-level MetaNodes whose name matches the
        // instance, or all of them when the instance is null.
        if (rootHandle != null) {
            log.error("Can't copyMetaData to initialized DataModel");
            throw new TransactionException("Can't copyMetaData to initialized DataModel");
        }
        MetaGroupNode metaSource = source.metaData;
        for (MetaNode m: metaSource){
            if (instance == null || instance.equals(m.name))
                metaData.putNode(m);
        }
    }

    /**
     * Copy meta data and configuration from a different model (target model must be completely empty - no data or meta data)
     * @param source DataHandle to origin DataModel to copy meta data from
     * @param instance instance name to use as initialization (can be null - if null entire model is cloned)
     */
    public void copyMetaData(DataHandle source, String instance) {
        copyMetaData(source.model, instance);
    }

    /**
     * Inserts then specified {@link MetaNode} on specified path in the model's
     * meta data structure. recursively expands model with DataNodes at the
     * path according to model {@link DataGroupNode} instances in the model.
     * @param path DataPath based path string pointing to parent DataNode
     * @param meta MetaNode to insert at path
     * @return true if any updates of data was done
     */
    protected boolean metaDataInsert(String path, MetaNode meta) {
        log.info("Add meta data on path $", path, 0);
        boolean dataUpdate = false;
        boolean ok = true;
        MetaGroupNode parent = null;

        // If data already exists at the path, the meta is attached to the existing matching
        // children first. Otherwise the parent is found by walking the meta tree along the path.
        List<DataNode> groupNodes = data.getNodes(path);
        if (groupNodes.size() > 0) {
            for (DataNode g: groupNodes) {
                // Once any node rejects the meta, the remaining groups are skipped and the meta is
                // not inserted. Groups without meta are ignored.
                if (!ok || !(g instanceof DataGroupNode) || g.getMetaNode() == null)
                    continue;
                DataGroupNode dataGroup = (DataGroupNode) g;
                // With several matching groups, the parent that receives the MetaNode is the meta
                // of the last group visited.
                parent = dataGroup.meta;
                for (DataNode n: dataGroup.getChildNodes(meta.name, null)) {
                    if (n.setMetaImpl(meta))
                        dataUpdate = true;
                    else {
                        ok = false;
                        break;
                    }
                }
            }
        }
        else {
            // Walks names from the front. A name that is missing or is not a group at any step
            // leaves parent null.
            DataPath dp = new DataPath(path);
            parent = metaData;
            while (dp.moreLeft() && parent != null) {
                MetaNode m = parent.getNode(dp.getFrontName());
                if (m instanceof MetaGroupNode) {
                    parent = (MetaGroupNode) m;
                }
                else
                    parent = null;
            }
        }

        if (!ok)
            log.error("Couldn't add MetaNode under path $ - incompatible", path, 0);
        else if (parent == null)
            log.error("Couldn't add MetaNode - No parent MetaNode on path $", path, 0);
        else
            parent.putNode(meta);
        // True only if existing data nodes took the new meta. MetaTransaction passes this on as
        // its dirty flag.
        return dataUpdate;
    }

    /**
     * Removes meta data from specified path in the model's meta data structure.
     * recursively expands model with DataNodes at the
     * path according to model {@link DataGroupNode} instances in the model.
     * @param path DataPath based path string pointing to parent DataNode
     * @param name name of MetaNode to remove
     */
    protected void metaDataRemove(String path, String name) {
        log.info("Remove meta data from path $", path, 0);
        MetaGroupNode parent = null;

        List<DataNode> groupNodes = data.getNodes(path);
        if (groupNodes.size() > 0) {
            for (DataNode g: groupNodes) {
                if (!(g instanceof DataGroupNode) || g.getMetaNode() == null)
                    continue;
                DataGroupNode dataGroup = (DataGroupNode) g;
                parent = dataGroup.meta;
                for (DataNode n: dataGroup.getChildNodes(name, null)) {
                    n.setMetaImpl(null);
                }
            }
        }
        else {
            DataPath dp = new DataPath(path);
            parent = metaData;
            while (dp.moreLeft() && parent != null) {
                MetaNode m = parent.getNode(dp.getFrontName());
                if (m instanceof MetaGroupNode) {
                    parent = (MetaGroupNode) m;
                }
                else
                    parent = null;
            }
        }

        if (parent == null)
            log.error("Couldn't remove MetaNode - No parent MetaNode on path $", path, 0);
        else
            parent.removeNode(name);
    }


    /**
     * Adds a {@link DataUpdateSubscriber} on specified path. This does NOT have to happen in a transaction.
     * However, if called from inside DataModel thread (during transaction execution)
     * it will be queued as a separate transaction. 
     * @param path DataPath based path string pointing to parent DataNode. If not specified receives all updates in model
     * @param subscr DataUpdateListener implementation
     * @param subPath a subpath (relative to path) to filter out any updates not on the specified (sub)path
     * @param predicate a predicate String (on form field=value) to filter out any updates not on the specified (sub)path
     */
    public void addDataSubscriber(String path, String subPath, String predicate, DataHandle.DataUpdateSubscriber subscr) {
        // A null path or subscriber returns silently without subscribing.
        if (path == null || subscr == null)
            return;
        String p;
        // Paths are stored with a trailing slash, for example "a/b" becomes "a/b/".
        if (path.endsWith("/"))
            p = path;
        else
            p = path + '/';
        SubscriberFields sf = new SubscriberFields(subscr, subPath, predicate);
        // While a transaction is executing, notify may be iterating the subscriber lists. The
        // change is therefore queued as its own transaction instead of modifying those lists
        // mid-iteration.
        if (transactions.size() > 0 && transactions.peek().inCommit)
            addTransaction(new SubscriberTransaction(p, sf, false));
        else {
            log.debug("Adding subscription for path $", p, 0);
            subscribers.addSubscriber(new DataPath(p), sf, metaData);
        }
    }

    /**
     * Remove {@link DataUpdateSubscriber} listener on specified path. This does NOT have to happen
     * in a transaction. However, if called from inside DataModel thread (during transaction execution)
     * it will be queued as a separate transaction.
     * @param path DataPath based path string pointing to parent DataNode, use null if calling subscriber is subscribed on multiple paths and want to remove all.
     * @param subscr DataUpdateListener implementation
     */
    public void removeDataSubscriber(String path, DataHandle.DataUpdateSubscriber subscr) {
        if (subscr == null)
            return;
        // Same queuing rule as addDataSubscriber. A null path removes the subscriber from every
        // node in the tree.
        if (transactions.size() > 0 && transactions.peek().inCommit)
            addTransaction(new SubscriberTransaction(path, new SubscriberFields(subscr), true));
        else {
            if (path == null) {
                log.debug("Removing all subscriptions for DataUpdateSubscriber");
                subscribers.removeSubscriber(subscr);
            }
            else {
                log.debug("Removing subscription for path $", path, 0);
                subscribers.removeSubscriber(new DataPath(path), subscr);
            }
        }
    }

    /**
     * Removes all subscribers. If called while parsing transaction it is added as a separate transaction.
     */
    public void clearDataSubscribers() {
        if (transactions.size() > 0 && transactions.peek().inCommit) {
            // Suppresses notifications for transactions that run before the queued clear. The flag
            // is reset only when that SubscriberTransaction executes.
            clearingSubscr = true;
            addTransaction(new SubscriberTransaction(null, null, true));
        }
        else {
            log.info("Removing all data subscriptions");
            subscribers.subscrList = null;
            subscribers.childNodes = null;
        }
    }

    /**
     * Adds a new {@link DataProvider} instance
     * @param provider {@link DataProvider} implementation instance
     * @param contextPath Path String pointing to the DataNode in the model that defines the local context of the DataProvider
     */
    public void addDataProvider(DataProvider provider, String contextPath) {
        String name = provider.getName();
        DataHandle dh = getDataHandle(contextPath);

        // The context path must resolve and the name must be unique, otherwise
        // IllegalArgumentException is thrown before anything is registered.
        if (dh == null)
            throw new IllegalArgumentException("Can't add DataProvider - contextPath not found in model");

        if (providers == null)
            providers = new HashMap<String, DataProvider>();
        if (providers.containsKey(name))
            throw new IllegalArgumentException("Already has DataProvider with same name");
        log.info("Adding DataProvider $", name, 0);

        provider.init(dh, null);

        providers.put(name, provider);
    }

    /**
     * Checks if the model has {@link DataProvider} with specified name
     * @param name DataProvider name
     * @return true if exists
     */
    public boolean hasDataProvider(String name) {
        return providers == null ? false : providers.containsKey(name);
    }

    /**
     * Replaces an existing {@link DataProvider} instance with a new instance
     * @param provider {@link DataProvider} implementation instance to replace another
     */
    public void replaceDataProvider(DataProvider provider) {
        if (providers == null)
            providers = new HashMap<String, DataProvider>();
        String name = provider.getName();
        DataProvider old = providers.get(name);
        if (old == null)
            throw new IllegalArgumentException("No DataProvider found with name " + name);
        log.info("Replacing DataProvider $ with new instance", name, 0);
        // The new provider gets the parent of the old provider's path as context, or the root when
        // there is no parent. It receives the old instance in init.
        DataPath dp = new DataPath(old.path);
        dp = dp.getParentPath();
        DataHandle dh;
        if (dp == null)
            dh = getRootHandle();
        else
            dh = getDataHandle(dp.toString());
        provider.init(dh, old);
        try {
            // The old provider is cleared before the new one is registered and restarted. Errors
            // in either step are only logged.
            old.clear();
        }
        catch (DataProviderException e) {
        	log.error("DataProvider deactivation error", e);
        }
        providers.put(name, provider);
        try {
            provider.restart(this);
        } catch (DataNotFoundException e) {
            log.error("DataProvider $ missing configuration property for activation", name, 0);
        } catch (DataProviderException e) {
            log.error("DataProvider could not be activated", e);
        }
    }

    /**
     * Removes all {@link DataProvider} instances
     */
    public void clearDataProviders() {
        if (providers != null) {
            for (DataProvider p: providers.values()) {
                try {
                    p.clear();
                }
                catch (DataProviderException e) {
                	log.error("DataProvider deactivation error", e);
                }
            }
        }
        // Providers are cleared one by one, and a failure in one does not stop the rest. The map
        // is then dropped, so hasDataProvider returns false for all names.
        providers = null;
    }

    /**
     * Activates the {@link DataProvider} with specified name. The specified
     * listener and subpath can be used to filter out only the correct part of
     * values provided by the {@link DataProvider}.
     * @param sub {@link DataUpdateSubscriber} that will receive update with values from provider
     * @param name name of DataProvider
     * @param config a {@link DataGroupNode} used for configuration of the {@link DataProvider}, can be null
     * @return true if activation was accepted
     */
    public boolean activateProvider(DataHandle.DataUpdateSubscriber sub, String name, DataNode config) {
        boolean z = false;
        DataProvider p = null;
        if (providers != null) {
            p = providers.get(name);
        }
        if (p != null) {
            // A provider that needs configuration is not activated without config, and false is
            // returned.
            if (p.needsConfig() && config == null) {
                log.warn("DataProvider $ needs configuration", name, 0);
            }
            else {
                try {
                    p.addSubscr(this, sub, config);
                } catch (DataNotFoundException e) {
                    log.error("DataProvider $ missing configuration property for activation", name, 0);
                    return false;
                } catch (DataProviderException e) {
                    log.error("DataProvider could not be activated", e);
                    return false;
                }
                log.info("DataProvider $ activated, count is #", name, p.activationCount());
                z = true;
            }
        }
        else {
            log.warn("Could not find DataProvider $", name, 0);
        }
        return z;
    }

    /**
     * Deactivates the {@link DataProvider} with specified name
     * @param sub {@link DataUpdateSubscriber} that should no longer receive update with values from provider
     * @param name name of DataProvider
     */
    public void deactivateProvider(DataHandle.DataUpdateSubscriber sub, String name) {
        DataProvider p = null;
        if (providers != null) {
            p = providers.get(name);
        }
        if (p != null) {
            try {
                p.removeSubscr(this, sub);
            }
            catch (DataProviderException e) {
                log.error("DataProvider deactivation error", e);
            }
            log.info("DataProvider $ activation removed, count is #", name, p.activationCount());
        }
    }

    /**
     * Adds a {@link DataProcessor}. A {@link DataProcessor} is used internally in the model
     * to process data. It is possible to add multiple processors with different ids.
     * Subscribed paths should NOT be used for multiple Processors operating on same
     * subscribed paths - this would lead to direct subscribers getting notified multiple times for same operation.
     * @param proc a {@link DataProcessor} instance
     * @param subscrPaths paths to subscribe on
     */
    public void addProcessor(DataProcessor proc, List<String> subscrPaths) {
        if (processors == null)
            processors = new HashMap<String, DataProcessor>();
        log.info("Adding DataProcessor $ to model", proc.getId(), 0);
        processors.put(proc.getId(), proc);
        for (String s: subscrPaths) {
            addDataSubscriber(s, null, null, proc);
        }
        // Besides subscribing, the processor is run once against current data, but only for the
        // first path.
        if (subscrPaths.size() > 0) {
            List<DataNode> nodes = data.getNodes(subscrPaths.get(0));
            if (nodes.size() > 0){
                String path = subscrPaths.get(0);
                // A group path calls the processor once per matching group. For a value path, the
                // last name becomes the subpath and the parent path the subscription path.
                if (nodes.get(0) instanceof DataGroupNode) {
                    if (!path.endsWith("/"))
                        path = path + '/';
                    for (DataNode n: nodes)
                        proc.onDataValueUpdate(new DataHandle(this, n.getGroupSelf(null), path), n);
                }
                else {
                    DataPath dp = new DataPath(path);
                    String subPath = dp.getFrontName();
                    // Consumes the path so that subPath ends as its last name.
                    while (dp.moreLeft()) {
                        subPath = dp.getFrontName();
                    }
                    path = dp.getParentPath().toString();
                    if (!path.endsWith("/"))
                        path = path + '/';
                    notifySubscr(proc, path, subPath, null);
                }
            }
        }
    }

    /*
     * Processes subscriber notification
     */
    private void notifySubscr(DataHandle.DataUpdateSubscriber dus, String path, String subPath, String pred) {
        List<DataNode> nodes = data.getNodes(path);
        DataPredicate p;
        if (pred != null) {
            p = new DataPredicate(pred);
        }
        else
            p = null;
        DataPath sub = new DataPath(subPath);
        List<DataNode> subNodes = new ArrayList<DataNode>();
        for (DataNode n: nodes) {
            // With a predicate, only nodes that contain it are passed on. Each node's subpath
            // matches are delivered with a handle on that node's group.
            if (p == null || n.contains(p)) {
                DataGroupNode dgn = n.getGroupSelf(null);
                if (dgn != null) {
                    dgn.getNodes(subNodes, sub);
                    DataHandle dh = new DataHandle(this, dgn, path);
                    for (DataNode m: subNodes)
                        dus.onDataValueUpdate(dh, m);
                    // The list is reused across nodes, so it must be emptied between them.
                    subNodes.clear();
                }
            }
        }
    }

    /**
     * Returns to default values (if any) in all DataNodes in the model
     * @param owner {@link DataHandle.DataUpdateSubscriber} that should NOT be notified of data update
     * @param callback {@link DataHandle.TransactionCommitCallback} to be invoked on commit done event, can be null
     */
    public void resetDefaults(DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
        log.info("Reset data values to defaults");
        addTransaction(new ResetTransaction(owner, callback));
    }



    /**
     * Copies values from another model into this model
     * @param source {@link DataHandle} to location in origin model to copy fields from
     * @param instName name of instance to copy, can be null
     * @param owner {@link DataHandle.DataUpdateSubscriber} that should NOT be notified of data update
     * @param callback {@link DataHandle.TransactionCommitCallback} to be invoked on commit done event, can be null
     */
    public void copyFromModel(DataHandle source, String instName, DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
        log.info("Copy values from model");
        addTransaction(new CopyTransaction(source.model.data, instName, owner, callback));
    }

    /**
     * Merges specified DataGroupNode to this model.
     * If clone is TRUE the specified instance is cloned before merged into model
     * @param instance a {@link DataGroupNode} instance to merge into this model (value of name attribute of this instance will decide on what instance is replaced, note that this value may NOT be NULL)
     * @param clone if TRUE the instance is cloned before merged into model
     * @param owner {@link DataHandle.DataUpdateSubscriber} that should NOT be notified of data update
     * @param callback {@link DataHandle.TransactionCommitCallback} to be invoked on commit done event, can be null
     */
    public void mergeInstance(DataGroupNode instance, boolean clone, DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
        log.info("Merge data nodes as instance");
        addTransaction(new MergeTransaction(instance, clone, owner, callback));
    }


    /**
     * Starts a new {@link DataTransaction}
     */
    protected void startTransaction(DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback, boolean internal) {
        DataTransaction trans = new DataTransaction(owner, callback, internal);
        if (openTransaction != null) {
			log.debug("Stacking currently open DataTransaction");
            // At most 16 open transactions may be stacked beneath the new one. Deeper nesting
            // throws TransactionException, and the new transaction is not opened.
            if (stack.size() >= 16)
                throw new TransactionException("DataTransaction stack overflow");
            stack.push(openTransaction);
        }
        log.debug("Opening new DataTransaction");
        openTransaction = trans;
    }

    /**
     * Finalizes and commits an open {@link DataTransaction}
     */
    protected void commitTransaction() {
        if (openTransaction != null) {
            // Committing only enqueues the transaction. Its updates are applied later by
            // execute(), not at commit time.
            transactions.add(openTransaction);
            // Nested transactions are restored in LIFO order. The previously open transaction
            // becomes current again before this one executes, so updates made by subscribers
            // during execution go into that outer transaction.
            if (stack.empty()) {
				log.debug("DataTransaction commit");
                openTransaction = null;
            }
            else {
				log.debug("DataTransaction commit - open transaction on stack");
                openTransaction = stack.pop();
            }
            if (!transactions.peek().inCommit)
                executeNextTransaction();
            else {
				log.debug("Queued DataTransaction for execution");
            }
        }
    }

    /*
     * Cancels an open {@link DataTransaction}
     */
    protected void cancelTransaction() {
        if (openTransaction != null) {
            // Discarding drops all collected updates. Nothing is enqueued, so neither subscribers
            // nor the callback are notified.
            if (stack.empty()) {
            	log.info("DataTransaction discarded");
                openTransaction = null;
            }
            else {
            	log.info("DataTransaction discarded - open transaction on stack");
                openTransaction = stack.pop();
            }
        }
    }

    /*
     * Adds a {@link DataUpdate} to open {@link DataTransaction}
     */
    protected void addDataUpdate(DataUpdate du) {
        // Every data change must be collected into an open transaction. Direct writes outside
        // startTransaction/commitTransaction are rejected with an exception.
        if (openTransaction == null) {
            log.error("Attempt to change data outside transaction");
            throw new TransactionException("Attempt to change data outside transaction");
        }
        openTransaction.updates.add(du);
    }


    /**
     * Internal method that adds or replaces nodes as specified
     */
    protected void addPathNodes(DataGroupNode context, String path, Object value) {
        // A null context resolves the path from the model's top-level data node.
        if (context == null) {
            data.setPathImpl(new DataPath(path), value, true);
        }
        else {
            context.setPathImpl(new DataPath(path), value, true);
        }
    }

    /**
     * Class representing an update operation on the model
     */
    public class DataUpdate {
        /**
         * Meaning of the fields depends on the constructor used. A null path marks an add/merge of
         * a whole node, DELETE_MARKER as value marks a removal, and otherwise it is a value or
         * path set.
         */
        final DataNode node;
        final String path;
        final boolean flag;
        final Object value;

        /**
         * Add or merge form: node is the target parent group, value carries the DataNode to
         * insert, and isAdd=true adds while false merges. path stays null, which
         * DataTransaction.execute uses to recognise this form.
         */
        public DataUpdate(DataGroupNode parent, DataNode n, boolean isAdd){
            node = parent;
            path = null;
            flag = isAdd;
            value = n;
        }

        /**
         * Set or remove form: isP=true means p is a DataPath string resolved from n (which must
         * then be a DataGroupNode). isP=false means p is a child name set or removed directly on
         * n.
         */
        public DataUpdate(DataNode n, String p, boolean isP, Object v){
            node = n;
            path = p;
            flag = isP;
            value = v;
        }
    }

    /** Base class for implementing a DataModel data processor - that will be added as a processor to the model using
     * {@link DataModel#addProcessor(DataModel.DataProcessor, java.util.List)}
     */
    public static abstract class DataProcessor implements DataHandle.DataUpdateSubscriber{
        /**
         * Final so that every processor runs inside its own internal transaction owned by itself.
         * Its write-back commit then never notifies the processor itself, which avoids direct
         * self-triggering.
         */
        public final void onDataValueUpdate(DataHandle data, DataNode node) {
            data.model.startTransaction(this, null, true);
            if (process(data, node))
                data.commitTransaction();
            else
                data.cancelTransaction();
        }

        /**
         * Return true to commit the updates made through the handle, or false to discard them.
         */
        public abstract boolean process(DataHandle data, DataNode node);

        public abstract String getId();
    }

    /*
     * Transaction that merges an instance into the model
     */
    protected class MergeTransaction extends Transaction {
        final DataGroupNode instance;
        final boolean clone;

        MergeTransaction(DataGroupNode instance, boolean clone, DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
            super(owner, callback);
            this.instance = instance;
            this.clone = clone;
        }

        @Override
        protected boolean execute() {
            List<DataNode> l = new ArrayList<DataNode>(1);
            l.add(instance);
            // The instance's name decides which model instance is replaced. A failed merge is
            // logged, yet true is still returned.
            boolean ok = data.mergeNodesImpl(instance.name, l, true, clone);
            if (ok) {
                log.info("Merged instance \"$\" into model", instance.name, 0);
            }
            else {
                log.warn("Failed to merge instance \"$\" into model", instance.name, 0);
            }
            return true;
        }

        public String toString() {
            return "MergeTransaction for instance \"" + instance.name + "\"";
        }
    }

    /*
     * Transaction that copies instances from a source model into this model
     */
    protected class CopyTransaction extends Transaction {
        final DataGroupNode source;
        final String instance;

        CopyTransaction(DataGroupNode source, String instance, DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
            super(owner, callback);
            this.source = source;
            this.instance = instance;
        }

        @Override
        protected boolean execute() {
            List<DataNode> list;
            if (instance == null)
                list = source.childNodes;
            else
                list = source.getChildNodes(instance, null);
            // One-element list reused for each copied instance and cleared after every merge.
            // Copies are always cloned.
            List<DataNode> l = new ArrayList<DataNode>(1);
            for (DataNode n: list) {
                l.add(n);
                boolean ok = data.mergeNodesImpl(n.name, l, true, true);
                if (ok) {
                    log.info("Copied instance \"$\" from source model", n.name, 0);
                }
                else {
                    log.warn("Failed to copy instance \"$\" from source model", n.name, 0);
                }
                l.clear();
            }
            return true;
        }

        public String toString() {
            return "CopyTransaction";
        }
    }

    /*
     * Transaction that resets all data in the model to default values
     */
    protected class ResetTransaction extends Transaction {
        ResetTransaction(DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
            super(owner, callback);
        }

        @Override
        protected boolean execute() {
            SetDefaultTrav trav = new SetDefaultTrav();
            data.process(trav);
            return true;
        }

        public String toString() {
            return "ResetTransaction";
        }
    }

    protected class SetDefaultTrav implements DataNode.Traverser {

        public boolean processGroup(DataGroupNode node) {
            if (node.meta == null)
                return true;

            // The write lock is lifted only while required/optional nodes are created and removed
            // on this level, then restored. Removal of meta-less children below uses the iterator
            // directly and does not go through the lock.
            boolean wl = node.writeLock;
            node.writeLock = false;

            // Guaranteed correct types and sets default for all MetaNodes on this level - recursion below
            int count;
            Object def;
            for (MetaNode m: node.meta.childNodes) {
                count = node.childNodes(m.name);
                // More than one node for a MetaNode is reduced to none. count is then treated as
                // 0, so a required node is re-created fresh from meta.
                if (count > 1) {
                    // Remove multiples
                    node.removeNodeImpl(m.name, true);
                    count = 0;
                }

                if (m instanceof MetaGroupNode) {
                    // MetaGroup w/count 0 & required OR !required & count 1:
                    if (m.isRequired() && count == 0) {
                        m.createData(node, false);
                        // Set explicitly so the recursive modified check sees structural changes
                        // and subscribers get notified.
                        node.modified = true;
                    }
                    else if (!m.isRequired() && count == 1)
                        node.removeNodeImpl(m.name, true);
                } else {
                    // MetaItem w/count 0 & required or with default:
                    def = ((MetaItemNode) m).defaultValue;
                    // Items: a missing item is created when it is required or has a default. An
                    // existing optional item without a default is removed.
                    if (count == 0 && (m.isRequired() || def != null)) {
                        m.createData(node, false);
                        node.modified = true;
                    }
                    // MetaItem w/count 1 & !required & default null:
                    else if (count > 0 && !m.isRequired() && def == null)
                        node.removeNodeImpl(m.name, true);
                }
            }

            node.writeLock = wl;

            // Children that no MetaNode describes are dropped, so after a reset only meta-defined
            // nodes remain.
            Iterator<DataNode> it = node.childNodes.iterator();
            while (it.hasNext()) {
                DataNode n = it.next();
                if (n.getMetaNode() == null) {
                    it.remove();
                    node.modified = true;
                }
            }
            return true;
        }

        public boolean processItem(DataValueNode item) {
            if(item.meta != null) {
            	//! Processing of default lists is not supported in default trav mechanism
            	if(item.meta.defaultValue != null && item.meta.defaultValue instanceof List){
                    return true;
            	}
                item.setValue(item.meta.defaultValue, true);
            }
            return true;
        }
    }

    /*
     * Base class for queued operations on the model
     */
    public abstract class Transaction {
        /** If execute() is in progress on this Transaction */
        protected boolean inCommit = false;

        protected final DataHandle.DataUpdateSubscriber owner;
        protected final DataHandle.TransactionCommitCallback callback;


        protected Transaction(DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        /** Called to execute the update for this Transaction - returns a "dirty" flag */
        protected abstract boolean execute();
    }

    /*
     * Transaction subclass used for queued updates of data in the model
     */
    protected class DataTransaction extends Transaction {
        boolean internal;
        List<DataUpdate> updates;

        protected DataTransaction(DataHandle.DataUpdateSubscriber owner, DataHandle.TransactionCommitCallback callback, boolean internal) {
            super(owner, callback);
            this.internal = internal;
            updates = new ArrayList<DataUpdate>();
        }

        /**
         * Applies updates in the order they were added. One failing update is logged and does not
         * stop the rest. Returns true if at least one update reported success.
         */
        protected boolean execute() {
            boolean result = false;
            boolean ok;
            for (DataUpdate update: updates) {
                // Identity comparison: only the shared DELETE_MARKER instance means delete, never
                // an equal-looking value.
                if (update.value == DELETE_MARKER) {
                    if (update.flag)
                        ok = ((DataGroupNode) update.node).removePathImpl(new DataPath(update.path), internal);
                    else
                        ok = ((DataGroupNode) update.node).removeNodeImpl(update.path, internal);
                    if (ok) {
                        log.debug("Removed node $", update.path, 0);
                    } else {
                        log.warn("Could not remove node $", update.path, 0);
                    }
                }
                else if (update.path == null){
                    // Add (DataNode on special field only used here)
                    DataNode node = (DataNode)update.value;
                    if (update.flag) {
                        ok = ((DataGroupNode)update.node).addNodeImpl(node, internal);
                        if (ok) {
                            log.debug("DataNode $ added", node.name, 0);
                        } else {
                            log.warn("Could not add DataNode $ to model", node.name, 0);
                        }
                    }
                    else {
                        // Merge
                        List<DataNode> l = new ArrayList<DataNode>(1);
                        l.add(node);
                        // Nodes with meta data are cloned before merging. Nodes without meta are
                        // merged as the given instance.
                        boolean clone;
                        if (node.getMetaNode() == null)
                            clone = false;
                        else
                            clone = true;
                        ok = ((DataGroupNode)update.node).mergeNodesImpl(node.name, l, internal, clone);
                        if (ok) {
                            log.debug("DataNode $ merged", node.name, 0);
                        } else {
                            log.warn("Could not merge DataNode $ to model", node.name, 0);
                        }
                        // A merge is counted as success even when mergeNodesImpl fails. Whether
                        // anything actually changed is decided later by the modified check.
                        ok = true;
                    }
                }
                else {
                    if (update.flag)
                        ok = ((DataGroupNode) update.node).setPathImpl(new DataPath(update.path), update.value, internal);
                    else
                        ok = update.node.setValueImpl(update.path, update.value, internal);
                    if (ok) {
                        log.debug("Update done for node $", update.path, 0);
                    } else {
                        log.warn("Could not do update for node $", update.path, 0);
                    }
                }
                if (ok)
                    result = true;
            }
            return result;
        }

        public String toString() {
            return "DataTransaction";
        }
    }


    /*
     * Transaction subclass used for queued updates of meta data in the model
     */
    protected class MetaTransaction extends Transaction {
        final String path;
        final MetaNode meta;
        final String name;  //for delete

        protected MetaTransaction(String path, MetaNode meta) {
            super(null, null);
            this.path = path;
            this.meta = meta;
            this.name = null;
        }

        protected boolean execute() {
            boolean metaDataInsert;
            if (meta != null) {
                metaDataInsert = DataModel.this.metaDataInsert(path, meta);
            }
            else {
                DataModel.this.metaDataRemove(path, name);
                metaDataInsert = false;
            }
            return metaDataInsert;
        }

        public String toString() {
            return "MetaTransaction";
        }
    }

    /*
     * Transaction to handle queued changes during an ongoing update of subscribers
     */
    protected class SubscriberTransaction extends Transaction {
        protected String path;
        protected SubscriberFields sub;
        protected boolean delete;

        protected SubscriberTransaction(String path, SubscriberFields sub, boolean delete) {
            super(null, null);
            this.path = path;
            this.sub = sub;
            this.delete = delete;
        }

        protected boolean execute() {
            if (delete) {
                if (path == null && sub == null) {
                    log.info("Removing all data subscriptions");
                    subscribers.subscrList = null;
                    subscribers.childNodes = null;
                    clearingSubscr = false;
                }
                else if (path == null) {
                    log.debug("Removing all subscriptions for DataUpdateSubscriber");
                    subscribers.removeSubscriber(sub.subscr);
                }
                else {
		        	log.debug("Removing subscription for path $", path, 0);
                    subscribers.removeSubscriber(new DataPath(path), sub.subscr);
                }
            }
            else {
				log.debug("Adding subscription for path $", path, 0);
                subscribers.addSubscriber(new DataPath(path), sub, metaData);
            }
            // Always false, so subscriber changes never trigger notification, loop counting or
            // persistence.
            return false;
        }

        public String toString() {
            return "SubscriberTransaction";
        }
    }


    /*
     * Utility class for handling compound data update subscribers
     */
    protected class SubscriberFields {
        public final DataHandle.DataUpdateSubscriber subscr;
        public final String subPath;
        public final String predicate;

        public SubscriberFields(DataHandle.DataUpdateSubscriber subscr) {
        	super();
            this.subscr = subscr;
            this.subPath = null;
            this.predicate = null;
        }

        public SubscriberFields(DataHandle.DataUpdateSubscriber subscr, String subPath, String predicate) {
        	super();
            this.subscr = subscr;
            this.subPath = subPath;
            this.predicate = predicate;
        }
    }


    /*
     * Special version of DataSubscriberNode for GroupNodes, with individual predicates/subpaths on each subscriber
     */
    protected class GroupSubscriberNode extends DataSubscriberNode {

        /**
         * subscrList, subPaths and predicates are parallel lists indexed together. Every add and
         * remove must touch all three, with null entries where no subpath or predicate was given.
         */
        public List<DataPath> subPaths = null;
        public List<DataPredicate> predicates = null;

        public GroupSubscriberNode(String n) {
            super(n);
        }

        protected void addSubscrImpl(String path, SubscriberFields sf) {
            if (subscrList == null) {
                this.path = path;
                subscrList = new ArrayList<DataHandle.DataUpdateSubscriber>(3);
                subPaths = new ArrayList<DataPath>(3);
                predicates = new ArrayList<DataPredicate>(3);
            }
            subscrList.add(sf.subscr);
            if (sf.subPath != null)
                subPaths.add(new DataPath(sf.subPath));
            else
                subPaths.add(null);
            if (sf.predicate != null)
                predicates.add(new DataPredicate(sf.predicate));
            else
                predicates.add(null);

        }

        /**
         * Removes the same index from all three parallel lists, so they stay aligned.
         */
        protected void removeSubscrImpl(int index) {
            super.removeSubscrImpl(index);
            subPaths.remove(index);
            predicates.remove(index);
        }

        /**
         * Only created for multiple MetaGroupNodes, so data is always a group node here. Each
         * subscriber is filtered by its own predicate and subpath.
         */
        public void notify(DataNode data, DataHandle.DataUpdateSubscriber owner, DataNode parentNode, String parentPath) {
            if (subscrList != null) {
                DataHandle handle = new DataHandle(DataModel.this, (DataGroupNode) data, path);
                for (int i = 0; i < subscrList.size(); i++) {
                    DataHandle.DataUpdateSubscriber sub = subscrList.get(i);
                    if (sub == owner)
                        continue;
                    boolean call = true;
                    if (predicates.get(i) != null) {
                        // The predicate is evaluated against the group node. A subscriber whose
                        // predicate does not match is skipped for this node.
                        call = data.contains(predicates.get(i).clonePredicate());
                    }
                    if (call) {
                        // With a subpath, only modified nodes under it are reported, one call per
                        // node. Without one, the subscriber receives the whole group once.
                        if (subPaths.get(i) != null) {
                            List<DataNode> nodes = new ArrayList<DataNode>();
                            data.getNodes(nodes, subPaths.get(i).clonePath());
                            for (DataNode n: nodes) {
                                if (n.isModified()) {
                                    sub.onDataValueUpdate(handle, n);
                                }
                            }
                        }
                        else {
                            sub.onDataValueUpdate(handle, data);
                        }
                    }
                }
            }
            // Descent goes only into modified children, so unchanged branches cost nothing and
            // produce no callbacks.
            if (childNodes != null) {
                for (DataSubscriberNode s: childNodes) {
                    List<DataNode> nodes = data.getChildNodes(s.name, null);
                    if (nodes != null) {
                        for (DataNode n: nodes) {
                            if (n.isModified()) {
                                s.notify(n, owner, data, path);
                            }
                        }
                    }
                }
            }
        }


    }

    /*
     * Inner class for DataSubscriber structure in model
     */
    protected class DataSubscriberNode {
        /**
         * Set from the first subscription added to this node and not changed by later ones. Used
         * as the path of the DataHandle given to subscribers.
         */
        public String path;
        public List<DataHandle.DataUpdateSubscriber> subscrList = null;
        public List<DataSubscriberNode> childNodes = null;
        public final String name;

        public DataSubscriberNode(String n) {
            name = n;
        }

        private DataSubscriberNode getChild(String name) {
            if (childNodes != null) {
                for(DataSubscriberNode node : childNodes) {
                	if (node.name.equals(name)){
                        return node;
                	}
                }
            }
            return null;
        }

        private DataSubscriberNode addChild(String childName, MetaNode meta) {
            if (childNodes == null)
                childNodes = new ArrayList<DataSubscriberNode>();
            DataSubscriberNode child;
            // A GroupSubscriberNode, with per-subscriber subpath and predicate filtering, is used
            // only where the meta says a multiple group. Unknown or non-group meta yields a plain
            // node, which ignores subpath and predicate.
            if (meta == null || !meta.isMultiple() || !(meta instanceof MetaGroupNode)) {
                child = new DataSubscriberNode(childName);
            }
            else {
                child = new GroupSubscriberNode(childName);
            }
            childNodes.add(child);
            return child;
        }

        /**
         * Walks the path one name at a time, creating subscriber nodes as needed. The meta tree is
         * followed in parallel only to pick the node type. Once the meta runs out, deeper nodes
         * get no meta. A null path subscribes on this node with an empty path.
         */
        public void addSubscriber(DataPath path, SubscriberFields sf, MetaGroupNode meta) {
            if (path == null) {
                addSubscrImpl("", sf);
            }
            else if (!path.moreLeft()) {
                addSubscrImpl(path.toString(), sf);
            }
            else {
                String nam = path.getFrontName();
                DataSubscriberNode child = getChild(nam);
                MetaNode m;
                if (meta == null)
                    m = null;
                else
                    m = meta.getNode(nam);
                if (child == null)
                    child = addChild(nam, m);
                if (m != null && m instanceof MetaGroupNode)
                    child.addSubscriber(path, sf, (MetaGroupNode) m);
                else
                    child.addSubscriber(path, sf, null);
            }
        }

        protected void addSubscrImpl(String path, SubscriberFields sf) {
            if (subscrList == null) {
                this.path = path;
                subscrList = new ArrayList<DataHandle.DataUpdateSubscriber>(3);
            }
            subscrList.add(sf.subscr);
        }

        private int findSubscriber(DataHandle.DataUpdateSubscriber sb) {
            if (subscrList != null) {
                for (int i = 0; i < subscrList.size(); i++) {
                    if (subscrList.get(i).equals(sb))
                        return i;
                }
            }
            return -1;
        }

        public void removeSubscriber(DataPath path, DataHandle.DataUpdateSubscriber sb) {
            if (path == null || !path.moreLeft()) {
                // Repeats the lookup until none is left, so a subscriber added several times on
                // the same node is removed completely.
                for (int i = findSubscriber(sb); i > -1; i = findSubscriber(sb)) {
                    removeSubscrImpl(i);
                }
            }
            else if (path != null) {
                String nam = path.getFrontName();
                DataSubscriberNode child = getChild(nam);
                if (child != null) {
                    child.removeSubscriber(path, sb);
                }
            }
        }

        public void removeSubscriber(DataHandle.DataUpdateSubscriber sb) {
            for (int i = findSubscriber(sb); i > -1; i = findSubscriber(sb)) {
                removeSubscrImpl(i);
            }
            if (childNodes != null) {
                for (DataSubscriberNode n: childNodes) {
                    n.removeSubscriber(sb);
                }
            }
        }

        protected void removeSubscrImpl(int index) {
            subscrList.remove(index);
        }

        /**
         * For a value node the handle is built on the parent group and the parent's path, since a
         * DataHandle needs a group node.
         */
        public void notify(DataNode data, DataHandle.DataUpdateSubscriber owner, DataNode parentNode, String parentPath) {
            DataHandle handle;
            if (subscrList != null && subscrList.size() > 0) {
                if (data instanceof DataGroupNode)
                    handle = new DataHandle(DataModel.this, (DataGroupNode) data, path);
                else
                    handle = new DataHandle(DataModel.this, (DataGroupNode) parentNode, parentPath);
                for (DataHandle.DataUpdateSubscriber sub: subscrList) {
                    if (sub != owner) {
                        sub.onDataValueUpdate(handle, data);
                    }
                }
            }
            if (childNodes != null) {
                for (DataSubscriberNode s: childNodes) {
                    List<DataNode> nodes = data.getChildNodes(s.name, null);
                    if (nodes != null) {
                        for (DataNode n: nodes) {
                            // Only modified children are followed. This relies on the modified
                            // flags that executeNextTransaction clears after notification.
                            if (n.isModified()) {
                                s.notify(n, owner, data, path);
                            }
                        }
                    }
                }
            }
        }
    }

}
