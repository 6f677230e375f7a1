/*
 * Coordinates background data subscriptions over a set of registered data definitions, and sends
 * each item change both to peer subscriptions and to an optional on-device SQLite store. Each
 * database operation is an AsyncTask that implements DatabaseTask: addDatabaseTask starts it at
 * once when no task is current and otherwise queues it, and each task's completion pulls the next
 * one, so database work proceeds one task after another. Per-table sync timestamps for the current
 * account are cached from the SYNCTS table, and the cache is dropped whenever the account changes
 * or the tables are dropped. All data definitions must be added before initialize creates the
 * database helper. External status and transaction values are recomputed after subscription and
 * task events and pushed to the listener only when they change.
 */
package no.fenreza.android.data.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import no.fenreza.android.util.FileUtils;
import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dl.DataLayer;
import no.fenreza.lib.dl.DataQuery;
import no.fenreza.lib.dl.DataSubscription;
import no.fenreza.lib.dl.LoggedError;
import no.fenreza.lib.dl.LoggedEvent;
import no.fenreza.lib.dm.DataHandle;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.log.Flog;
import no.fenreza.lib.log.Logger;
import no.fenreza.lib.util.ServiceStatus;

/**
 * Class DataManager
 * 
 * Manages data subscriptions for a set of data definitions (DataDefs), with an
 * optional local SQLite database. Subscriptions are submitted as
 * BackgroundSubscription objects, and database work is run as a queue of
 * background tasks.
 */
public class DataManager implements DataLayer, DataHandle.DataUpdateSubscriber {

  // The list of active DataQueries (subscriptions)
  private List<BackgroundSubscription<?>> subscriptions;

  // The list of separate data types (tables), identified with an id
  private Map<String, DataDef<?>> dataDefs;
  /**
   * Cache of SYNCTS rows for the current account, keyed by table name; null means not loaded or
   * invalidated, and getSyncTimestamp then returns a zero timestamp.
   */
  private Map<String, SyncTimestamp> syncTimestamps;
  /**
   * Index of the subscription being reset by refreshAllSubscriptions, or -1 outside that loop;
   * cancelSubscription adjusts it so removals during the loop do not shift the next entry past it.
   */
  private int refreshIterator = -1;
  /**
   * The database task now running; null means the queue is idle, so the next addDatabaseTask call
   * executes its task immediately instead of queueing it.
   */
  DatabaseTask currentDBTask = null;
  /**
   * True only while cancelAllSubscriptions stops and clears the list; any cancelSubscription call
   * arriving meanwhile returns at once and does not touch the list being iterated.
   */
  private boolean cancelingAll = false;

  // Local persistance database (SQLite)
  private final String id;
  /**
   * Handed to SQLiteOpenHelper; raising it triggers onUpgrade, which drops and recreates every
   * table.
   */
  private final int dbVersion;

  /**
   * Logger named after id; every message is guarded by the matching level check.
   */
  protected Logger log;

  // Status reporting interface
  protected Account dlAccount;
  /**
   * Optional; every callback on it is null-checked.
   */
  protected DataLayerListener listener;

  // For persisting information to file
  protected File storagePath;

  /**
   * Last status category sent to the listener; starts at 0 and is compared against STATUS_CAT_OFF
   * when a subscription starts.
   */
  private int extStatus = 0;
  /**
   * Last transaction value sent to the listener; when recomputed it is the largest hasExternalTask
   * value across subscriptions.
   */
  private int extTransaction = 0;

  /**
   * Becomes true once any added definition names a database table; it decides whether initialize
   * creates dbHelper and whether clear, dump, timestamp and modify tasks are queued.
   */
  protected boolean useDatabase = false;
  protected DatabaseHelper dbHelper;
  /**
   * Holds tasks waiting behind currentDBTask, in arrival order.
   */
  Queue<DatabaseTask> databaseQueue;

  /**
   * Latest "current" value reported by the external source status node; -1 until the first update
   * arrives.
   */
  int connection = -1;
  
  /**
   * Constructor for DataManager
   * 
   * @param id
   *          Unique name for the DataManager. Used as logger name and as
   *          database file name
   * @param dbVersion
   *          Version of the local database
   */
  public DataManager(String id, int dbVersion) {
    this.id = id;
    this.dbVersion = dbVersion;
    dataDefs = new HashMap<String, DataDef<?>>();
    subscriptions = new ArrayList<BackgroundSubscription<?>>();
    // Capacity 20; when full, add throws IllegalStateException, which addDatabaseTask catches and
    // logs, so the task is dropped.
    databaseQueue = new ArrayBlockingQueue<DatabaseTask>(20);
    log = Flog.getLogger(id);
  }

  /**
   * Writes a SYNCTS heading and then every row, tab-separated, one row per line; a column that
   * cannot be read as a string is written as ERR. The caller keeps the database open and owns the
   * writer.
   */
  private void dumpSyncTable(SQLiteDatabase db, Writer out) throws Exception {
    out.write("SYNCTS\n");
    Cursor c = db.query("SYNCTS", null, null, null, null, null, null);
    try {
      // Needed because the do-while reads a row before checking isAfterLast; on an empty table
      // only the heading and a blank line are written.
      if (c.getCount() > 0) {
        c.moveToFirst();
        do {
          for (int j = 0; j < c.getColumnCount(); j++) {
            String str = "ERR";
            try {
              str = c.getString(j);
            } catch (Exception e) {
            }
            out.write(str + "\t");
          }
          out.write('\n');
          c.moveToNext();
        } while (!c.isAfterLast());
      }
      out.append('\n');
    } finally {
      // The cursor is closed even when a write throws, and the exception still goes on to the dump
      // task.
      c.close();
    }
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * Timestamps are cached per account, so changing the account discards them; they are reloaded by
   * the next InitTimestampsTask, queued from startSubscription or refreshSyncTimestamps.
   */
  public void setAccount(Account account) {
    dlAccount = account;
    syncTimestamps = null;
    onAccountUpdate(dlAccount);
  }

  public long getAccountId() {
    // 0 stands for no account, the same value the database tasks compare against when checking for
    // an account change.
    return dlAccount != null ? dlAccount.getAccountId() : 0;
  }

  /**
   * Empty hook, called from setAccount after the account and the timestamp cache have been
   * replaced.
   */
  protected void onAccountUpdate(Account account) {
  }

  protected void onAccountLogout(Account account) {
    // Clearing the account first means getAccountId returns 0 while the subscriptions are being
    // stopped.
    setAccount(null);
    cancelAllSubscriptions();
    if (listener != null) {
      listener.onLogout();
    }
  }

  /**
   * Same teardown as a logout: the account is cleared, every subscription stopped and the listener
   * told onLogout; the new id is not passed on.
   */
  protected void onAccountChange(Account account, long newId) {
    setAccount(null);
    cancelAllSubscriptions();
    if (listener != null) {
      listener.onLogout();
    }
  }

  @Override
  public void setDataLayerListener(DataLayerListener listener) {
    this.listener = listener;
  }

  /**
   * Returns null here; subclasses can override it to supply a source per definition id and read or
   * write mode.
   */
  protected synchronized ExternalSource getExternalSource(String dataDefId, boolean write) {
    return null;
  }

  /*
   * Part of the implementation of DataUpdateSubscriber (external source status)
   */
  @Override
  public void onDataValueUpdate(DataHandle data, DataNode node) {
    // The node's "current" value, or 0 when the node has none.
    connection = node.getInt("current", 0);
  }

  /**
   * Add a definition to DataManager. Different "types" can be defined
   * 
   * @param dataDef
   *          Definition of a data type (table) that this DataManager can
   *          handle.
   */
  public void addDataDef(DataDef<?> dataDef) {
    // dbHelper exists only after initialize ran with useDatabase set, so definitions with tables
    // cannot be added once the helper has been built with its onCreate list of tables.
    if (dbHelper != null) {
      throw new IllegalStateException("Attempt to add new data definitions after initializing DataManager");
    }
    dataDef.setDataManager(this);
    // Once any definition has a database name this stays true.
    useDatabase = useDatabase || dataDef.getDatabaseName() != null;
    // A definition with an id already present replaces the earlier one.
    dataDefs.put(dataDef.getId(), dataDef);
  }

  public DataDef<?> getDataDef(String defId) {
    return dataDefs.get(defId);
  }

  /**
   * Initialize DataManager. Must be called after adding all DataDefs to the
   * list, and before any subscription is created.
   */
  public void initialize(Context context) {
    if (useDatabase) {
      dbHelper = new DatabaseHelper(context);
    }
    // storagePath is used by getFileOutput and the dump task, so both need initialize to have run
    // first.
    storagePath = new File(FileUtils.getExternalFilePath(context));
  }

  /**
   * Never returns null: a table without a cached entry gets a timestamp of 0 and query hash 0 for
   * the current account. For example, before InitTimestampsTask finishes, every table looks as if
   * it was never synced.
   */
  SyncTimestamp getSyncTimestamp(String tableName) {
    SyncTimestamp result = null;
    if (syncTimestamps != null) {
      result = syncTimestamps.get(tableName);
    }
    if (result == null) {
      result = new SyncTimestamp(tableName, getAccountId(), 0, 0);
    }
    return result;
  }

  public void refreshSyncTimestamps() {
    syncTimestamps = null;
    if (useDatabase) {
      addDatabaseTask(new InitTimestampsTask(getAccountId()));
    }
  }

  /**
   * Upserts the SYNCTS row keyed on table name and account inside one transaction: a query checks
   * for an existing row, then update or insert. Called on the modify task's background thread;
   * returns false on SQLiteException so the caller leaves result.timestamp unset.
   */
  boolean updateTimestamp(SyncTimestamp st) {
    try {
      ContentValues cv = new ContentValues();
      cv.put("name", st.name);
      cv.put("accid", st.accountId);
      cv.put("time", st.timestamp);
      cv.put("query", st.queryHash);
      String[] columns = { "name" };
      String where = "name='" + st.name + "' AND accid=" + st.accountId;
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      db.beginTransaction();
      try {
        Cursor c = db.query("SYNCTS", columns, where, null, null, null, null);
        boolean update = false;
        if (c.getCount() > 0) {
          update = true;
        }
        c.close();
        if (update) {
          db.update("SYNCTS", cv, where, null);
        } else {
          db.insert("SYNCTS", null, cv);
        }
        // Without this mark endTransaction rolls the write back, for example when the update or
        // insert throws.
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
        dbHelper.close();
      }
    } catch (SQLiteException e) {
      return false;
    }
    return true;
  }

  /**
   * Registers a BackgroundSubscription that manages data retrieval and
   * call-outs related to its query.
   * 
   * @param subscr
   *          Subscription to start; must be a BackgroundSubscription
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T extends DataItem<T>> void startSubscription(DataSubscription<T> subscr) {
    // Only BackgroundSubscription carries the manager hooks and task methods this class calls.
    if(!(subscr instanceof BackgroundSubscription)){
      throw new IllegalArgumentException("Unsupported DataSubscription type");
    }
    BackgroundSubscription<T> sub = (BackgroundSubscription<T>) subscr;
    DataDef<T> def = (DataDef<T>) dataDefs.get(sub.getDataType());
    if (def == null) {
      if (log.isError()) {
        log.error("No DataDef found for id " + sub.getDataType());
      }
      return;
    }

    // An aggregate definition cannot back a subscription; the request is logged and ignored.
    if (def.isAggregate()) {
      if (log.isError()) {
        log.error("Can't make subscription to aggregate DataDef " + sub.getDataType());
      }
      return;
    }

    // A subscription equal to an existing one replaces it: the old one is stopped and removed
    // first.
    if (subscriptionIndex(sub.getQuery()) > -1) {
      if (log.isWarn()) {
        log.warn("Subscription already exists for DataQuery " + sub.getQuery());
      }
      cancelSubscription(sub.getQuery());
    }
    sub.setManager(this, def);
    if (log.isInfo()) {
      log.info("START: " + sub.toString());
    }
    subscriptions.add(sub);

    // Starting a subscription while the status is OFF marks the external side fully functional
    // before any data arrives.
    if (extStatus == ServiceStatus.STATUS_CAT_OFF) {
      updateExtStatus(ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL, 0);
    }

    // Because tasks run in queue order, this load finishes and fills the cache before the init
    // task below calls getSyncTimestamp in its execute.
    if (syncTimestamps == null && useDatabase) {
      addDatabaseTask(new InitTimestampsTask(getAccountId()));
    }

    // The task holds the subscription id rather than the object, so a subscription cancelled
    // before the task runs is skipped.
    addDatabaseTask(new SubscriptionInitTask<T>(sub.getId(), def, getAccountId()));
  }

  <T extends DataItem<T>> void startInitTask(BackgroundSubscription<T> sub, DataDef<T> def) {
    // Queues the same init task as startSubscription, but without reloading timestamps; an absent
    // account becomes id 0.
    long l = dlAccount == null ? 0 : dlAccount.getAccountId();
    addDatabaseTask(new SubscriptionInitTask<T>(sub.getId(), def, l));
  }

  /**
   * Resets a known subscription and queues a new database read for it; a query with no matching
   * subscription is ignored.
   */
  public <T extends DataItem<T>> void refreshSubscription(DataQuery<T> query) {
    int i = subscriptionIndex(query);
    if (i > -1) {
      @SuppressWarnings("unchecked")
      BackgroundSubscription<T> sub = (BackgroundSubscription<T>) subscriptions.get(i);
      @SuppressWarnings("unchecked")
      DataDef<T> def = (DataDef<T>) dataDefs.get(sub.getDataType());
      sub.reset();
      long l = dlAccount == null ? 0 : dlAccount.getAccountId();
      addDatabaseTask(new SubscriptionInitTask<T>(sub.getId(), def, l));
    }
  }

  /**
   * Runs in two passes: every subscription is reset before any init task is queued. The reset pass
   * walks by the refreshIterator field so that cancellations made meanwhile can adjust the index.
   */
  public void refreshAllSubscriptions() {
    if (subscriptions.size() > 0) {
      if (log.isInfo()) {
        log.info("Refreshing all subscriptions in DataManager " + id);
      }
      refreshIterator = 0;
      while (refreshIterator < subscriptions.size()) {
        BackgroundSubscription<?> s = subscriptions.get(refreshIterator);
        s.reset();
        refreshIterator++;
      }
      refreshIterator = -1;
      for (BackgroundSubscription<?> s : subscriptions) {
        // Each subscription queues its own init task; these run one after another through the
        // database queue.
        s.startInitTask();
      }
    }
  }

  @Override
  public void cancelSubscription(DataQuery<?> query) {
    // Ignored while cancelAllSubscriptions is running, which clears the whole list itself.
    if (!cancelingAll) {
      int i = subscriptionIndex(query);
      if (i > -1) {
        if (log.isInfo()) {
          log.info("Removing subscription for DataQuery " + query);
        }
        BackgroundSubscription<?> s = subscriptions.get(i);
        s.stop();
        subscriptions.remove(i);
        // Example: resetting index 3 while index 1 is removed moves the iterator to 2; the loop
        // then increments it to 3, which now holds the entry formerly at 4, so nothing is skipped.
        if (i < refreshIterator) {
          refreshIterator--;
        }
      }
      // With both values -1 the status becomes OFF when no subscription is left, and the
      // transaction value is recomputed from the rest.
      updateExtStatus(-1, -1);
    }
  }

  @Override
  public void cancelAllSubscriptions() {
    // The flag stays set until the list is cleared, so a stop that leads back into
    // cancelSubscription cannot change the list during the loop.
    cancelingAll = true;
    if (log.isInfo()) {
      log.info("Removing all subscriptions from DataManager " + id);
    }
    for (BackgroundSubscription<?> s : subscriptions) {
      s.stop();
    }
    subscriptions.clear();
    cancelingAll = false;
    updateExtStatus(-1, -1);
  }

  @Override
  public <T extends DataItem<T>> void insertData(String dataDef, List<T> items, DataQuery<T> subscr) {
    // Items are wrapped as the insert part of an ObjectChange for the current account and passed
    // through dataChange, which spreads them to peers and the database.
    if (dataDefs.containsKey(dataDef)) {
      if (log.isInfo()) {
        log.info("Inserting " + items.size() + " items of type " + dataDef);
      }
      DataDef.ObjectChange<T> change = new DataDef.ObjectChange<T>(getAccountId(), false);
      change.insert = items;
      // The unchecked cast assumes the caller passes items of the definition's own type.
      dataChange((DataDef<T>) dataDefs.get(dataDef), change, subscr);
    } else {
      if (log.isError()) {
        log.error("Can't insert data - DataDef not found for " + dataDef);
      }
    }
  }

  @Override
  public <T extends DataItem<T>> void updateData(String dataDef, List<T> items, DataQuery<T> subscr) {
    // Same path as insertData, with the items set as the update part of the change.
    if (dataDefs.containsKey(dataDef)) {
      if (log.isInfo()) {
        log.info("Updating " + items.size() + " items of type " + dataDef);
      }
      DataDef.ObjectChange<T> change = new DataDef.ObjectChange<T>(getAccountId(), false);
      change.update = items;
      dataChange((DataDef<T>) dataDefs.get(dataDef), change, subscr);
    } else {
      if (log.isError()) {
        log.error("Can't update data - DataDef not found for " + dataDef);
      }
    }

  }

  @Override
  public <T extends DataItem<T>> void deleteData(String dataDef, List<T> items, DataQuery<T> subscr) {
    // Same path as insertData, with the items set as the delete part of the change.
    if (dataDefs.containsKey(dataDef)) {
      if (log.isInfo()) {
        log.info("Deleting " + items.size() + " items of type " + dataDef);
      }
      DataDef.ObjectChange<T> change = new DataDef.ObjectChange<T>(getAccountId(), false);
      change.delete = items;
      dataChange((DataDef<T>) dataDefs.get(dataDef), change, subscr);
    } else {
      if (log.isError()) {
        log.error("Can't delete data - DataDef not found for " + dataDef);
      }
    }
  }

  @Override
  public void clearDatabase() {
    if (log.isInfo()) {
      log.info("DataManager " + id + " deleting all local data!");
    }
    // In-memory data is cleared at once, while the tables are dropped later when the clear task
    // reaches the front of the queue.
    for (BackgroundSubscription<?> s : subscriptions) {
      s.clearData();
    }
    if (useDatabase) {
      addDatabaseTask(new DatabaseClearTask());
    }
  }

  public void databaseFileDump() {
    // The dump is queued like any other task, so it reflects every change queued before it.
    if (useDatabase) {
      addDatabaseTask(new DatabaseDumpTask());
    }
  }

  /**
   * Opens a buffered writer on a file under storagePath, creating the folder if needed; returns
   * null when the file cannot be opened, and the caller must close the writer.
   */
  public synchronized Writer getFileOutput(String fileName, boolean append) {
    BufferedWriter writer = null;
    storagePath.mkdirs();
    try {
      FileWriter output = new FileWriter(storagePath.getPath() + "/" + fileName, append);
      writer = new BufferedWriter(output);
    } catch (IOException e) {
    }
    return writer;
  }

  // Methods for use by subscriptions
  void onSubscriberTaskStart(int transType) {
    // A given transaction type can only raise the reported value: with extTransaction at 2,
    // starting a type-1 task keeps 2.
    updateExtStatus(-1, transType);
  }

  void onSubscriberTaskCancel() {
    // Recomputes both the status and the transaction from the remaining subscriptions.
    updateExtStatus(-1, -1);
  }

  /**
   * Process result of task performed by a subscriber.
   * 
   * @param accountId
   * @param err
   * @return Returns true when task can be considered successful. Should not
   *         perform work if error is detected (possibly invalid).
   */
  protected boolean onSubscriberTaskEnd(long accountId, LoggedError err) {
    // Every error is passed to the listener, before any logout or account-change handling.
    if (err != null && listener != null) {
      listener.onError(err);
    }
    // Codes 401 to 403 end the session: the account is cleared, all subscriptions are cancelled
    // and false is returned.
    if (err != null && err.getCode() >= 401 && err.getCode() <= 403) {
      // Error codes 401-403 are treated as a logout
      if (log.isWarn()) {
        log.warn(id + " detected account logout");
      }
      onAccountLogout(dlAccount);
    } else if (accountId != 0 && dlAccount != null && accountId != dlAccount.getAccountId()) {
      if (log.isWarn()) {
        log.warn(id + " detected change in account");
      }
      onAccountChange(dlAccount, accountId);
    } else {

      if (err != null) {
        // Code -3 sets the ERROR status; any other error sets PARTIALLY_FUNCTIONAL. A missing
        // error sets FULLY_FUNCTIONAL.
        if (err.getCode() == -3) {
          updateExtStatus(ServiceStatus.STATUS_CAT_ERROR, -1);
        } else {
          updateExtStatus(ServiceStatus.STATUS_CAT_PARTIALLY_FUNCTIONAL, -1);
        }
      } else {
        updateExtStatus(ServiceStatus.STATUS_CAT_FULLY_FUNCTIONAL, -1);
      }
      return true;
    }
    return false;
  }

  /**
   * A -1 argument means recompute: the status keeps its current value, or becomes OFF when no
   * subscriptions are left, and the transaction becomes the largest hasExternalTask value. An
   * explicit transaction below the current one is raised to it. The listener is called only when
   * either value changes.
   */
  protected void updateExtStatus(int newStatus, int newTrans) {
    if (newStatus == -1) {
      if (subscriptions.size() == 0) {
        newStatus = ServiceStatus.STATUS_CAT_OFF;
      } else {
        newStatus = extStatus;
      }
    }
    if (newTrans == -1) {
      newTrans = 0;
      for (BackgroundSubscription<?> s : subscriptions) {
        if (s.hasExternalTask() > newTrans) {
          newTrans = s.hasExternalTask();
        }
      }
    } else if (newTrans < extTransaction) {
      newTrans = extTransaction;
    }
    if (newStatus != extStatus || newTrans != extTransaction) {
      extStatus = newStatus;
      extTransaction = newTrans;
      if (listener != null) {
        listener.onExternalStatus(extStatus, extTransaction);
      }
    }
  }

  /**
   * Delivers the change to every other subscription on the same definition when the definition
   * syncs between subscriptions. Then, for a writable definition, it turns the change into a
   * DatabaseChange and queues a modify task tagged with the originating subscription's id.
   */
  protected <T extends DataItem<T>> void dataChange(DataDef<T> dataDef, DataDef.ObjectChange<T> objects, DataQuery<T> subscr) {
    int id = -1;
    for (BackgroundSubscription<?> s : subscriptions) {
      if (s.dataDef == dataDef && dataDef.syncBetweenSubscriptions()) {
        @SuppressWarnings("unchecked")
        BackgroundSubscription<T> sub = (BackgroundSubscription<T>) s;
        // The originating subscription is skipped because it already holds the change.
        if (!sub.equalsSub(subscr)) {
          sub.updateData(objects);
        }
      }
    }
    if (!dataDef.readOnly && useDatabase) {
      try {
        DataDef.DatabaseChange change = dataDef.createChangeSet(objects);
        if (subscr != null) {
          // The query's hash is stored with any sync timestamp this change produces.
          change.queryHash = subscr.hashCode();
        }
        if (change.updateEntries != null) {
          // Update entries and ids must pair one to one; on a mismatch nothing is written to the
          // database, although peer subscriptions have already been updated.
          if (change.updateIds == null || change.updateIds.length != change.updateEntries.size()) {
            if(log.isError()){
              log.error("DataDef.DatabaseChange update object/id mismatch");
            }
            return;
          }
        }
        if (log.isDebug()) {
          // sb is a shared scratch buffer, emptied before each use.
          sb.setLength(0);
          sb.append("Created DatabaseChange ");
          change.toString(sb, true);
          log.debug(sb.toString());
        }

        int subscriptionIndex = -1;
        if (subscr != null) {
          subscriptionIndex = subscriptionIndex(subscr);
        }
        // id stays -1 when there is no originating query or it no longer matches an active
        // subscription.
        if (subscriptionIndex > -1) {
          id = subscriptions.get(subscriptionIndex).getId();
        }

        addDatabaseTask(new DatabaseModifyTask(id, dataDef, change));
      } catch (Exception e) {
        if (log.isError()) {
          log.error("DataDef " + dataDef.getId() + " failed to map object change to db change", e);
        }
      }
    }
  }

  /**
   * Linear search by equalsSub; returns the first match, or -1.
   */
  private int subscriptionIndex(DataQuery<?> dq) {
    for (int i = 0; i < subscriptions.size(); i++) {
      if (subscriptions.get(i).equalsSub(dq)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns null once the subscription has been cancelled, which the tasks check before delivering
   * results.
   */
  private BackgroundSubscription<?> getSubscription(int id) {
    for (BackgroundSubscription<?> s : subscriptions) {
      if (s.getId() == id) {
        return s;
      }
    }
    return null;
  }

  /**
   * Reused for debug and info strings by dataChange and the modify task; each use starts with
   * setLength(0).
   */
  private StringBuilder sb = new StringBuilder();

  /**
   * Starts the task at once when the queue is idle, otherwise appends it. Each task calls
   * nextDatabaseTask when it finishes, which keeps the chain going.
   */
  void addDatabaseTask(DatabaseTask t) {
    if (currentDBTask == null) {
      currentDBTask = t;
      currentDBTask.execute();
    } else {
      try {
        // ArrayBlockingQueue.add throws when the queue is full instead of returning false, so the
        // catch below covers that case.
        boolean ok = databaseQueue.add(t);
        if (ok && log.isDebug()) {
          log.debug("Queued database task. New QueueSize " + databaseQueue.size());
        }
        if (!ok && log.isError()) {
          log.error("Database operation could not be queued");
        }
      } catch (Exception e) {
        // Exception <=> ArrayBlockingQueue is full
        if (log.isError()) {
          log.error("Database queue is full");
        }
      }
    }
  }

  protected void addDatabaseModifyTask(int id, DataDef<?> dd, DataDef.DatabaseChange change) {
    addDatabaseTask(new DatabaseModifyTask(id, dd, change));
  }

  /**
   * Must be called once by each task when it finishes; an empty queue leaves currentDBTask null,
   * so the next addDatabaseTask runs straight away.
   */
  void nextDatabaseTask() {
    currentDBTask = databaseQueue.poll();
    if (currentDBTask != null) {
      if (log.isDebug()) {
        log.debug("DeQueued database task. New QueueSize " + databaseQueue.size());
      }
      currentDBTask.execute();
    }
  }

  /**
   * Starting point for a queued database operation; implementations must end by calling
   * nextDatabaseTask, or the queue stalls.
   */
  interface DatabaseTask {
    public void execute();
  }

  /**
   * Base for tasks whose result is a LoggedEvent: errors are logged with their exception, other
   * events as info, and the queue then advances.
   */
  protected abstract class BasicDbTask<I> extends AsyncTask<I, Void, LoggedEvent> implements DatabaseTask {

    @Override
    protected void onPostExecute(LoggedEvent event) {
      if (event instanceof LoggedError) {
        if (log.isError()) {
          log.error(event.getMessage(), ((LoggedError) event).getException());
        }
      } else {
        if (log.isInfo()) {
          log.info(event.getMessage());
        }
      }
      nextDatabaseTask();
    }
  }

  protected class DatabaseClearTask extends BasicDbTask<Void> {

    @Override
    public void execute() {
      if (log.isDebug()) {
        log.debug("Executing database reset");
      }
      // The cast selects AsyncTask's varargs execute instead of calling this no-argument override
      // again.
      execute((Void) null);
    }

    @Override
    protected LoggedEvent doInBackground(Void... nothing) {
      try {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // clear drops SYNCTS and every definition table, then recreates them.
        dbHelper.clear(db);
        dbHelper.close();
        return new LoggedEvent("Database reset complete");
      } catch (SQLiteException e) {
        return new LoggedError("Failed to reset database", e);
      }
    }

    @Override
    protected void onPostExecute(LoggedEvent event) {
      // The tables were dropped, so cached timestamps no longer apply.
      syncTimestamps = null;
      super.onPostExecute(event);
    }
  }

  protected class DatabaseDumpTask extends BasicDbTask<File> {

    @Override
    public void execute() {
      if (log.isDebug()) {
        log.debug("Executing database dump task");
      }
      // Passes storagePath as the task parameter; the dump is written to dbdump.txt there,
      // replacing any earlier dump.
      execute(storagePath);
    }

    @Override
    protected LoggedEvent doInBackground(File... files) {
      BufferedWriter bw = null;
      try {
        files[0].mkdirs();
        FileWriter output = new FileWriter(files[0].getPath() + "/dbdump.txt", false);
        bw = new BufferedWriter(output);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        dumpSyncTable(db, bw);
        Collection<DataDef<?>> defs = dataDefs.values();
        for(DataDef<?> def:defs){
          // Read-only definitions are skipped, matching dataChange, which never writes them to the
          // database.
          if(!def.readOnly){
            def.databaseDump(db, bw);
            bw.append('\n');
          }
        }
        dbHelper.close();
        bw.close();
        return new LoggedEvent("Database file dump completed");
      } catch (Exception e) {
        return new LoggedError("Database file dump error", e);
      } finally {
        if (bw != null) {
          try {
            bw.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }

  /**
   * Reads a subscription's initial data from the database off the main thread and hands it to the
   * subscription, unless the account has changed or the subscription is gone by completion.
   */
  protected class SubscriptionInitTask<T extends DataItem<T>> extends
      AsyncTask<Object, Void, DataDef.RetrievalResult<T>> implements DatabaseTask {

    final int subscrId;
    final DataDef<T> dataDef;
    final long accountId;

    SubscriptionInitTask(int id, DataDef<T> dd, long accId) {
      subscrId = id;
      dataDef = dd;
      accountId = accId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute() {
      // The subscription is looked up when the task runs; if it was cancelled, the queue moves on
      // without starting the AsyncTask.
      BackgroundSubscription<T> sub = (BackgroundSubscription<T>) getSubscription(subscrId);
      if (sub == null) {
        nextDatabaseTask();
      } else {
        SyncTimestamp ts = getSyncTimestamp(dataDef.getDatabaseName());
        // doDbQuery decides from the table's sync timestamp whether to read the database; if not,
        // an empty result is still sent through initResult.
        if (sub.doDbQuery(ts)) {
          execute(sub.getQuery());
        } else {
          // A one-element array holding null makes params[0] null; passing a bare null would make
          // the parameter array itself null.
          execute(new Object[] { null });
        }
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected DataDef.RetrievalResult<T> doInBackground(Object... params) {
      if (params[0] == null) {
        return new DataDef.RetrievalResult<T>();
      }
      // Without a database helper there is nothing to read, so an empty result is returned.
      if (dbHelper == null) {
        return new DataDef.RetrievalResult<T>();
      }
      DataDef.RetrievalResult<T> result;
      try {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        result = dataDef.databaseQuery(db, (DataQuery<T>) params[0], accountId);
        dbHelper.close();
      } catch (SQLiteException e) {
        // The error is carried in the result rather than thrown, so onPostExecute still delivers
        // it.
        LoggedError le = new LoggedError(id, 0, "Failed opening database", e);
        result = new DataDef.RetrievalResult<T>(null, le);
      }
      return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(DataDef.RetrievalResult<T> result) {
      boolean accountChanged = false;
      // Example: a task created for account 5 that finishes after a switch to account 7 discards
      // its result.
      if (dlAccount != null && accountId != dlAccount.getAccountId()) {
        accountChanged = true;
      }
      // A logout after the task was created also discards the result.
      if (dlAccount == null && accountId != 0) {
        accountChanged = true;
      }

      if (accountChanged) {
        if (log.isDebug()) {
          log.debug("Account changed while performing database query");
        }
        nextDatabaseTask();
      } else {
        BackgroundSubscription<T> sub = (BackgroundSubscription<T>) getSubscription(subscrId);
        if (sub == null) {
          if (log.isDebug()) {
            log.debug("Database query lacks subscriber on completion");
          }
          nextDatabaseTask();
        } else {
          if (result.getError() != null) {
            if (log.isError()) {
              LoggedError le = result.getError();
              log.error(le.getMessage(), le.getException());
            }
          }
          // The result is delivered even when it carries an error; the error has been logged just
          // above.
          sub.initResult(result);
          nextDatabaseTask();
        }
      }
    }

  }

  /**
   * Applies one DatabaseChange in the background and, for a fully applied change from an external
   * source, records a new sync timestamp for the table.
   */
  protected class DatabaseModifyTask extends AsyncTask<Object, Void, DataDef.ChangeResult> implements DatabaseTask {
    final int subscrId;
    final DataDef<?> dataDef;
    DataDef.DatabaseChange change;

    DatabaseModifyTask(int id, DataDef<?> dd, DataDef.DatabaseChange change) {
      subscrId = id;
      dataDef = dd;
      this.change = change;
    }

    @Override
    public void execute() {
      if (log.isDebug()) {
        sb.setLength(0);
        sb.append("Executing database modify task ");
        change.toString(sb, true);
        log.debug(sb.toString());
      }
      execute(change);
    }

    @Override
    protected DataDef.ChangeResult doInBackground(Object... params) {
      // The parameter is the same change held by the field; it was passed through execute.
      DataDef.DatabaseChange change = (DataDef.DatabaseChange) params[0];
      DataDef.ChangeResult result;
      try {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        result = dataDef.databaseModify(db, change);
        dbHelper.close();
      } catch (SQLiteException e) {
        result = new DataDef.ChangeResult(change.dataId);
        result.error = new LoggedError(id, 0, "Failed opening database", e);
      }
      // A fully applied change from an external source updates the sync timestamp
      if (change.fromExternal && result.error == null) {
        boolean ok = true;
        if (change.insertEntries != null && change.insertEntries.size() != result.inserted) {
          ok = false;
        }
        if (change.updateIds != null && change.updateIds.length != result.updated) {
          ok = false;
        }
        if (change.deleteIds != null && change.deleteIds.length != result.deleted) {
          ok = false;
        }
        if (ok) {
          // Uses the change's own account and query hash, not the account current when the task
          // runs.
          SyncTimestamp ts = new SyncTimestamp(dataDef.getDatabaseName(), change.accountId, System.currentTimeMillis(),
              change.queryHash);
          if (updateTimestamp(ts)) {
            result.timestamp = ts;
          }
        }
      }
      return result;
    }

    @Override
    protected void onPostExecute(DataDef.ChangeResult result) {
      if (result.error != null) {
        if (log.isError()) {
          log.error("Database transaction failed - " + result.error.getMessage(), result.error.getException());
        }
      } else {
        if (result.timestamp != null) {
          if (log.isInfo()) {
            log.info("Updated sync timestamp for table " + result.timestamp.name);
          }
          // The cache is updated only for the current account and only when loaded; otherwise the
          // next timestamp load reads the new row from SYNCTS.
          if (getAccountId() == result.timestamp.accountId && syncTimestamps != null) {
            syncTimestamps.put(result.timestamp.name, result.timestamp);
          }
        }
        if (log.isInfo()) {
          sb.setLength(0);
          sb.append("Database transaction complete - ");
          result.toString(sb, true);
          log.info(sb.toString());
        }
        if (log.isWarn()) {
          if (change.insertEntries != null && change.insertEntries.size() != result.inserted) {
            log.warn("Number of items inserted doesn't match specification");
          }
          if (change.updateIds != null && change.updateIds.length != result.updated) {
            log.warn("Number of items updated doesn't match specification");
          }
          if (change.deleteIds != null && change.deleteIds.length != result.deleted) {
            log.warn("Number of items deleted doesn't match specification");
          }
        }
      }
      // Called on both paths so that a failed change does not stall the queue.
      nextDatabaseTask();
    }
  }

  /**
   * Loads every SYNCTS row for one account into a new map and installs it as the cache, provided
   * that account is still current when loading ends.
   */
  protected class InitTimestampsTask extends AsyncTask<Long, Void, Map<String, SyncTimestamp>> implements DatabaseTask {
    long accountId;

    InitTimestampsTask(long accountId) {
      this.accountId = accountId;
    }

    @Override
    public void execute() {
      if (log.isDebug()) {
        log.debug("Executing timestamp retrieval task");
      }
      execute(accountId);
    }

    @Override
    protected Map<String, SyncTimestamp> doInBackground(Long... accountId) {
      Map<String, SyncTimestamp> loaded = new HashMap<String, SyncTimestamp>();
      String[] columns = { "name", "accid", "time", "query" };
      try {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Restricts the rows to the task's account, so only that account's timestamps are loaded.
        String where = "accid=" + accountId[0];
        Cursor c = db.query("SYNCTS", columns, where, null, null, null, null);
        while (c.moveToNext()) {
          // Keyed by table name; if two rows share a name, the later one read replaces the
          // earlier.
          loaded.put(c.getString(0),
              new SyncTimestamp(c.getString(0), c.getLong(1), c.getLong(2), c.getInt(3)));
        }
        c.close();
        dbHelper.close();
      } catch (SQLiteException e) {
        // On failure the timestamp map is left empty
      }
      return loaded;
    }

    @Override
    protected void onPostExecute(Map<String, SyncTimestamp> result) {
      // A result for an account that is no longer current is discarded, leaving syncTimestamps as
      // it was.
      if (accountId == getAccountId()) {
        syncTimestamps = result;
      }
      if (log.isInfo()) {
        log.debug(id + " retrieved timestamps for account " + accountId);
      }
      nextDatabaseTask();
    }
  }

  // Implementation of the DatabaseHelper class.
  // When database is first created, onCreate is triggered
  private class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The database file is named after the manager id with a .db suffix.
     */
    public DatabaseHelper(Context context) {
      super(context, id + ".db", null, dbVersion);
    }

    /**
     * Creates SYNCTS and then each definition's table from its createTableSQL, so the tables
     * always match the definitions registered before initialize.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      // Table SYNCTS holding latest synchronization timestamps
      db.execSQL("CREATE TABLE SYNCTS (name TEXT , accid INTEGER, time INTEGER, query INTEGER)");

      // Create DataDef-specific database tables where applicable;
      Collection<DataDef<?>> defs = dataDefs.values();
      for (DataDef<?> def : defs) {
        final String sql = def.createTableSQL();
        // Definitions that return null or empty SQL get no table.
        if (sql != null && !sql.equals("")) {
          db.execSQL(sql);
        }
      }
    }

    /**
     * Drops SYNCTS and every table named by a definition, then rebuilds them through onCreate, so
     * all stored rows and timestamps are lost.
     */
    public void clear(SQLiteDatabase db) {
      // Delete existing SYNCTS table
      db.execSQL("DROP TABLE IF EXISTS SYNCTS");

      // Delete all DataDef-specific tables that might exist
      Collection<DataDef<?>> defs = dataDefs.values();
      for (DataDef<?> def : defs) {
        final String table = def.getDatabaseName();
        if (table != null && !table.equals("")) {
          db.execSQL("DROP TABLE IF EXISTS " + table);
        }
      }

      // Repopulate tables
      onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Any version change discards all local data and recreates the tables from the current
      // definitions.
      clear(db);
    }
  }

}
