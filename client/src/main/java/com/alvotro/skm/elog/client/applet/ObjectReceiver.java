/*
 * Keeps a per-object cache of changed properties and methods for monitored objects, fed by
 * notifications from a message bus and drained in batches by a caller. addMonitoredObject fetches
 * an object through the object-management client, records its notification topic and subscribes
 * once to the shared notification topic. Incoming messages are decoded into per-object diffs and
 * merged into the cache, and scrapeChanges hands the collected changes to a handler and empties
 * them. A state value moves between off, recovery, standby and updated, and notifying changes are
 * reported to the page through a named callback, while a background thread re-reads every cached
 * object after a reconnect or message loss. start must run first, since it creates the clients the
 * other calls use.
 */
package com.alvotro.skm.elog.client.applet;

import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.fw.iface.Action;
import com.alvotro.skm.fw.servicing.Client;
import com.alvotro.skm.fw.servicing.TByteArrayInputTransport;
import com.alvotro.skm.om.iface.Filter;
import com.alvotro.skm.om.iface.MethodInfo;
import com.alvotro.skm.om.iface.ObjectManagementService;
import com.alvotro.skm.om.iface.ObjectNotification;
import com.alvotro.skm.om.iface.ObjectRef;
import com.alvotro.skm.om.iface.OutputOptions;
import com.alvotro.skm.om.iface.SKMObject;
import com.alvotro.skm.om.iface.SKMObjectDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectReceiver 
{
    private static final String OM_TOPIC = "skm.om";
    private static final String OM_N10N_TOPIC = "skm.om.notifications";
    /**
     * Derived once at class load from the notification topic name; subscribe passes it as the
     * selector's topic argument.
     */
    private static final String OM_N10N_TOPIC_IPId = MBusServiceHelper.getServiceDeviceIPId(OM_N10N_TOPIC);
    /**
     * Milliseconds the restore thread sleeps after a failed restore before it retries.
     */
    private static final long CACHE_RECOVERY_TIMEOUT = 5000;

    private static final Logger log = Logger.getLogger("com.alvotro.skm.elog.client");
    private eLogAppletContext appContext;

    /**
     * Per-object buffer holding the notification topic plus changes received since the last
     * scrape; onMessage fills it, scrapeChanges drains it and restoreCache overwrites it.
     */
    protected class CacheItem
    {
        public CacheItem(int notificationTopicId)
        {
            this.notificationTopicId = notificationTopicId;
        }

        public int notificationTopicId;
        /**
         * Holds only changed values keyed by property name, so a later notification for the same
         * key overwrites the earlier value until scraped.
         */
        public Map<String, String> properties = new HashMap<String, String>();
        /**
         * Replaced as a whole, not merged, whenever a diff carries methods.
         */
        public List<MethodInfo> methods = new ArrayList<MethodInfo>();
    }

    /**
     * Keyed by object id; the methods that modify it do so inside blocks synchronized on this
     * receiver.
     */
    private Map<Integer, CacheItem> cache = new HashMap<Integer, CacheItem>();
    /**
     * When null, setState changes state without calling the page.
     */
    private String onObjectChangeMethod;

    private Messenger messenger;
    private MessageReceiver messageReceiver;
    /**
     * Set only after a successful subscribe, so the bus subscription and messenger start happen
     * once; a failed subscribe leaves it false and the next call retries.
     */
    private boolean isMesengerStarted = false;
    private Client client;
    private ObjectManagementService.Client omClient;
    private ObjectNotificationParser notificationParser = new ObjectNotificationParser();
    private CacheRestoreThread cacheRestoreThread = new CacheRestoreThread();

    /**
     * These numbers are the argument passed to the page callback, so the page sees these exact
     * values.
     */
    public static int STATE_OFF = 0;
    public static int STATE_RECOVERY = 1;
    public static int STATE_STANDBY = 2;
    public static int STATE_UPDATED = 3;

    private int state = STATE_OFF;

    public ObjectReceiver(eLogAppletContext appContext, Client client)
    {
        this.appContext = appContext;
        this.client = client;
        onObjectChangeMethod = appContext.getParameter("OnObjectChange");
    }

    /**
     * The two connections are attempted independently and failures are only logged, leaving the
     * matching field null so later calls that use it fail.
     */
    public void start()
    {
        try
        {
            omClient = new ObjectManagementService.Client(client.getProtocol(OM_TOPIC));
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, "Error connecting to MBus broker", e);
        }

        try
        {
            messageReceiver = new MessageReceiver();
            messenger = new Messenger(appContext.getServerURL().getHost(), 10000, messageReceiver, appContext.getSession());
        }
        catch(Exception e)
        {
            log.log(Level.SEVERE, "Error connecting to MBus broker", e);
        }
    }

    public void close()
    {
        // Moves to OFF with a callback before the messenger and restore thread are shut down.
        setState(STATE_OFF, true);

        if(messenger != null)
            messenger.close();
        cacheRestoreThread.done();
    }

    /**
     * Fetches the object with properties, methods and notification info, throwing if the server
     * returns nothing. Re-adding an id already in the cache keeps its pending changes and only
     * refreshes its topic id. The fetched object is returned so the caller can show its full
     * current state.
     */
    public SKMObject addMonitoredObject(int objectId) throws Exception
    {
        log.fine("objid=" + objectId);

        Filter filter = new Filter();
        filter.addToObjectListFilter(new ObjectRef(objectId));
        OutputOptions options = new OutputOptions();
        options.setIncludeMethods(true);
        options.setIncludeProperties(true);
        options.setIncludeNotificationsInfo(true);

        List<SKMObject> objects;
        objects = getObjects(filter, options);

        if(objects == null || objects.isEmpty())
            throw new Exception("Object with id=" + objectId + " not found");

        synchronized (this)
        {
            CacheItem cacheItem = cache.get(objectId);

            if(cacheItem == null)
                cache.put(objectId, new CacheItem(objects.get(0).getNotificationTopicId()));
            else
                cacheItem.notificationTopicId = objects.get(0).getNotificationTopicId();
        }

        // subscribe ignores the topic id, so only the first successful call in the receiver's
        // lifetime subscribes and starts the messenger.
        subscribe(objects.get(0).getNotificationTopicId());
        // Only the first object added after OFF moves to RECOVERY; on_connect or a finished
        // restore later moves it on.
        setStateIf(STATE_OFF, STATE_RECOVERY, true);
        return objects.get(0);
    }

    public void removeMonitoredObject(int objectId)
    {
        // MIN_VALUE is the marker for nothing to unsubscribe. Example: objects 5 and 7 both use
        // topic 3; removing 5 finds 7 still on topic 3, so the marker is restored and nothing is
        // unsubscribed.
        int topicToRemove = Integer.MIN_VALUE;

        synchronized (this)
        {
            CacheItem cacheItem = cache.remove(objectId);
            if(cacheItem != null)
            {
                topicToRemove = cacheItem.notificationTopicId;
                for(CacheItem cacheItemE : cache.values())
                    if(cacheItemE.notificationTopicId == cacheItem.notificationTopicId)
                    {
                        topicToRemove = Integer.MIN_VALUE;
                        break;
                    }
            }
        }

        // Called outside the lock so the bus call does not block notification handling.
        if(topicToRemove != Integer.MIN_VALUE)
            unsubscribe(topicToRemove);

    }

    public void removeAllMonitoredObjects()
    {
        // The cache is about to be emptied, so pending updates are dropped silently back to
        // STANDBY.
        setStateIf(STATE_UPDATED, STATE_STANDBY, false);
        synchronized (this)
        {
            if(cache.size() > 0)
                cache.clear();
        }

        unsubscribe(0);
    }

    /**
     * Runs under the receiver lock, so no notification can merge into an entry while it is
     * handled. Entries without pending changes are skipped. If the handler throws, iteration
     * stops, that entry keeps its changes and the state stays UPDATED.
     */
    public synchronized void scrapeChanges(CacheItemHandler cacheItemHandler) throws Exception
    {
        CacheItem cacheItem;
        log.fine("");
        for(Map.Entry<Integer, CacheItem> cacheItemE : cache.entrySet())
        {
            cacheItem = cacheItemE.getValue();
            if(cacheItem.properties.size() > 0 || cacheItem.methods.size() > 0)
            {
                log.fine("Handling objid=" + cacheItemE.getKey() + " propCount=" + cacheItem.properties.size() + " methodCount=" + cacheItem.methods.size());
                cacheItemHandler.handle(cacheItemE.getKey(), cacheItem);
                cacheItem.properties.clear();
                cacheItem.methods.clear();
            }
        }

        // Every pending change has been handed over, so UPDATED falls back to STANDBY without a
        // callback; any other state is left unchanged.
        setStateIf(STATE_UPDATED, STATE_STANDBY, false);
    }

    public List<SKMObject> getObjects(Filter filter, OutputOptions options) throws Exception
    {
        List<SKMObject> objects;

        // Locking on omClient keeps requests from caller threads and the restore thread from
        // interleaving on the one client.
        synchronized (omClient)
        {
            objects = omClient.getObjects(filter, options);
        }

        return objects;
    }

    public void invokeMethod(Action action) throws Exception
    {
        // Uses the same omClient lock as getObjects.
        synchronized (omClient)
        {
            omClient.submitActionA(action);
        }
    }

    public synchronized int getStatus()
    {
        return state;
    }

    private void subscribe(int topicId) throws Exception
    {
        if(!isMesengerStarted)
        {
            // The three 16384 values here are the same ones on_new_message requires before
            // accepting a message.
            Messenger.Message selector = messenger.new Message(16384, 16384, 16384, OM_N10N_TOPIC_IPId);
            if (!messenger.subscribe(selector))
                throw new Exception("subscribe() failed");
            messenger.start();
            isMesengerStarted = true;
            log.fine("subscribed");
        }
    }

    private void unsubscribe(int topicId)
    {
    }

    /**
     * Changes state only when the current state equals fromState; otherwise it just logs.
     */
    private synchronized void setStateIf(int fromState, int toState, boolean notify)
    {
        if(state == fromState)
            setState(toState, notify);
        else if(log.isLoggable(Level.FINE))
            log.fine("state.current=" + state + " state.expected=" + fromState + " state.new=" + state);
    }

    /**
     * Example: with callback name onChange and toState 3, the page is called with type 2 and the
     * command onChange(3). Setting the current state again does nothing and sends no callback.
     */
    private synchronized void setState(int toState, boolean notify)
    {
        if(state != toState)
        {
            if(log.isLoggable(Level.FINE))
                log.fine("state.current=" + state + " state.new=" + toState);
            state = toState;
            if(notify && onObjectChangeMethod != null)
                appContext.invokeCallback(2, onObjectChangeMethod + "(" + state + ")");
        }
    }

    /**
     * Only ids present in the cache are updated; others are ignored. Only STANDBY moves to UPDATED
     * with a callback, so while the state stays UPDATED later notifications add silently and the
     * page is told once per batch until a scrape. Decode errors are logged and the message is
     * dropped.
     */
    private void onMessage(byte [] message)
    {
        try
        {
            log.fine("");
            Map<Integer, SKMObjectDiff> changedObjects = notificationParser.getObjectDiff(message);
            synchronized (this)
            {
                boolean objectChanged = false;

                for(Map.Entry<Integer, SKMObjectDiff> objectDiffEntry : changedObjects.entrySet())
                {
                    CacheItem cacheItem = cache.get(objectDiffEntry.getKey());

                    if(cacheItem != null)
                    {
                        SKMObjectDiff objectDiff = objectDiffEntry.getValue();

                        // The isset flag separates a diff that has no properties field from one
                        // that has an empty map.
                        if (objectDiff.__isset.properties && objectDiff.getPropertiesSize() > 0)
                        {
                            cacheItem.properties.putAll(objectDiff.getProperties());
                            objectChanged = true;
                            log.fine("Notification: objid=" + objectDiffEntry.getKey() + " propCount=" + objectDiff.getPropertiesSize());
                        }

                        if (objectDiff.__isset.methods && objectDiff.getMethodsSize() > 0)
                        {
                            cacheItem.methods.clear();
                            cacheItem.methods.addAll(objectDiff.getMethods());
                            objectChanged = true;
                            log.fine("Notification: objid=" + objectDiffEntry.getKey() + " methodCount=" + objectDiff.getMethodsSize());
                        }
                    }
                }

                if(objectChanged)
                    setStateIf(STATE_STANDBY, STATE_UPDATED, true);
            }
        }
        catch(TException te)
        {
            log.log(Level.SEVERE, "Error handling message", te);
        }
    }

    /**
     * Builds one filter from all cached ids under the lock, but does the remote fetch outside it
     * so notifications are not blocked meanwhile. Each entry then gets the full current properties
     * and methods, so the next scrape delivers the whole object; entries removed during the fetch
     * are skipped by the null check.
     */
    private void restoreCache() throws Exception
    {
        log.fine("");
        Filter filter = new Filter();

        synchronized (this)
        {
            for(Integer objId : cache.keySet())
                filter.addToObjectListFilter(new ObjectRef(objId));
        }

        OutputOptions options = new OutputOptions();
        options.setIncludeMethods(true);
        options.setIncludeProperties(true);
        options.setIncludeNotificationsInfo(true);

        List<SKMObject> objects = getObjects(filter, options);
        synchronized (this)
        {
            for(SKMObject object : objects)
            {
                CacheItem cacheItem = cache.get(object.getObjId());
                if(cacheItem != null)
                {
                    log.fine("Add to cache objid=" + object.getObjId());
                    if(object.getPropertiesSize() > 0)
                        cacheItem.properties = object.getProperties();
                    else
                        cacheItem.properties.clear();
                    if(object.getMethodsSize() > 0)
                        cacheItem.methods = object.getMethods();
                    else
                        cacheItem.methods.clear();

                    cacheItem.notificationTopicId = object.getNotificationTopicId();
                }
            }

            // If the connection dropped during the fetch, the state stays RECOVERY and the next
            // on_connect triggers another restore.
            if(messenger.isConnected())
            {
                setStateIf(STATE_RECOVERY, STATE_UPDATED, true);
                log.info("cache restored");
            }
        }
    }

    private class MessageReceiver implements Messenger.MessageSink
    {
        @Override
        public void on_new_message(Messenger.Message message)
        {
            // Notifications are dropped during recovery because the restore brings in the full
            // state anyway.
            if(state == STATE_RECOVERY)
                return;

            if(message.evtType.intValue() != 16384
                    || message.ctxType.intValue() != 16384
                    || message.procLvl.intValue() != 16384)
                return;

            // The first attachment carries the serialized notification that the parser decodes.
            onMessage(message.getAttachment(0));
        }

        @Override
        public void on_send_error(Messenger.Message message)
        {
        }

        @Override
        public void on_connect()
        {
            log.info("ObjectReceiver connected");
            // With nothing cached there is nothing to restore, so the state goes straight to
            // STANDBY; otherwise the restore thread is started or resumed and moves RECOVERY to
            // UPDATED.
            if(cache.size() == 0)
            {
                //empty cache no need to restore it
                setState(STATE_STANDBY, true);
            }
            else
                cacheRestoreThread.start();
        }

        @Override
        public void on_disconnect(String message)
        {
            log.severe("ObjectReceiver disconnected: " + message);
            setState(STATE_RECOVERY, true);
            // Stops further restore passes until the next connect resumes the thread.
            cacheRestoreThread.pause();
        }

        @Override
        public void onMessageLoss()
        {
            log.warning("ObjectReceiver lost message(s)");
            setState(STATE_RECOVERY, true);
            // A lost message means diffs may be missing, so a full re-read replaces the cache
            // contents.
            cacheRestoreThread.start();
        }
    }

    /**
     * One transport, protocol and processor are reused for all messages: the processor dispatches
     * the decoded objectUpdated call, which stores its map in transitObjectDiff for getObjectDiff
     * to return. Calls must not overlap, since they share that field.
     */
    private class ObjectNotificationParser
    {
        TByteArrayInputTransport transport;
        TProtocol protocol;
        ObjectNotification.Processor processor;
        Map<Integer, SKMObjectDiff> transitObjectDiff;

        public ObjectNotificationParser()
        {
            transport = new TByteArrayInputTransport();
            protocol = new TBinaryProtocol(transport);
            processor = new ObjectNotification.Processor(new ObjectNotification.Iface()
            {
                public void objectUpdated(Map<Integer, SKMObjectDiff> objectDiff)
                {
                    transitObjectDiff = objectDiff;
                }
            });
        }

        public Map<Integer, SKMObjectDiff> getObjectDiff(byte[] message) throws TException
        {
            // Reset so a message that never triggers objectUpdated returns null rather than the
            // previous result.
            transitObjectDiff = null;

            transport.setBytes(message);
            processor.process(protocol, null);

            return transitObjectDiff;
        }
    }

    /**
     * One thread serves every recovery: the first start() launches it, later calls wake it when
     * paused. Each pass waits while paused, restores the cache and pauses itself; a failed restore
     * is logged and retried after CACHE_RECOVERY_TIMEOUT.
     */
    private class CacheRestoreThread extends Thread
    {
        private volatile boolean isStarted = false;
        private volatile boolean isPaused = false;
        private Object syncObject = new Object();

        public CacheRestoreThread()
        {
            super("CacheRestoreThread");
        }

        @Override
        public void start()
        {
            // A Thread may be started only once, so after the first launch start() only clears the
            // pause.
            if(!isStarted)
            {
                isStarted = true;
                super.start();
            }
            else
            synchronized (syncObject)
            {
                if(isPaused)
                {
                    isPaused = false;
                    syncObject.notify();
                }
            }
        }

        public void pause()
        {
            if(isStarted)
                synchronized (syncObject)
                {
                    if(!isPaused)
                    {
                        isPaused = true;
                        syncObject.notify();
                    }
                }
        }

        public void done()
        {
            if(isStarted)
            {
                isStarted = false;
                // The interrupt breaks a wait or sleep, and the loop ends because isStarted is now
                // false.
                interrupt();
            }
        }

        @Override
        public void run()
        {
            while(isStarted)
            {
                try
                {
                    synchronized (syncObject)
                    {
                        while(isPaused)
                            syncObject.wait();
                    }

                    try
                    {
                        restoreCache();
                        // Pausing after a successful restore makes the thread wait until the next
                        // start() call.
                        isPaused = true;
                    }
                    catch(InterruptedException ie)
                    {
                        interrupt();
                    }
                    catch(Exception e)
                    {
                        log.severe(e.getMessage());
                        try
                        {
                            sleep(CACHE_RECOVERY_TIMEOUT);
                        }
                        catch(InterruptedException ie)
                        {
                            interrupt();
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                    interrupt();
                }
            }
        }
    }

    /**
     * Called by scrapeChanges for each entry with pending changes while the receiver lock is held.
     */
    protected interface CacheItemHandler
    {
        void handle(int objectId, CacheItem cacheItem) throws Exception;
    }
}
