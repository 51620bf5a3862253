/*
 * Runs a background loop that loads events matching the current filter from EventService into the
 * EventCache, then sleeps until a change or a timeout calls for another load, and publishes a
 * state other threads can poll. setEventFilter, reload, stop and offlineNotification each write a
 * field under syncObject and call notifyAll to wake the loop. The notification receiver feeds live
 * events into the cache through eventReceived, while isProcessingEnabled reports true only in
 * STATE_SYNC. start launches both the loop thread and the receiver.
 */
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCacheManager implements Runnable, ReceiverListener
{
    public final static int 
                      STATE_PAUSE = 0,          // No filter or receiver is offline
                      STATE_POOLING = 1,        // Event pooling in progress. Events populated into the cache
                      STATE_SYNC = 2,           // Receiver is online and events should be delivered to all listeners on events passed filter 
                      STATE_ERROR = 3;          // No events could be loaded
    
    public final static long POOLING_INTERVAL = 6*1000;    // Time interval between pooling by the filter

    final static Logger log = Logger.getLogger("com.alvotro.skm.elog.client"); 
    
    NotificationReceiver eventReceiver;
    EventService eventService;

    EventFilter filter;
    /**
     * newFilter is a handoff slot; run moves it into filter under the lock, so filter itself is
     * written only by the loop thread.
     */
    EventFilter newFilter;

    EventCache eventCache;

    final Object syncObject = new Object();
    /**
     * Volatile so getState and isProcessingEnabled can read it without taking syncObject.
     */
    volatile int state = STATE_PAUSE;
    volatile boolean keepRunning = true, isN10nReceiverOnline = false, reloadRequested = false; 

    public EventCacheManager(EventCache eventCache, URL elogProviderUrl, String session)
    {
        this.eventCache = eventCache;
        eventService = new EventService(elogProviderUrl, session);
        eventReceiver = new NotificationReceiver(elogProviderUrl.getHost(), session, this);
    }

    public void start()
    {
        log.fine("");
        
        new Thread(this, "EventCacheManager").start();
        eventReceiver.start();
    }

    public void stop()
    {
        log.fine("");
        
        synchronized (syncObject) 
        {
            keepRunning = false;
            syncObject.notifyAll();
        }

        eventReceiver.close();
    }
    
    /**
     * Setting a filter again before the loop picks it up replaces the pending one, so only the
     * latest is applied.
     */
    public void setEventFilter(EventFilter newFilter)
    {
        log.fine(newFilter.toString());
        
        synchronized (syncObject) 
        {
            this.newFilter = newFilter;
            syncObject.notifyAll();
        }
    }
    
    public void reload()
    {
        log.fine("");

        synchronized (syncObject) 
        {
            reloadRequested = true;
            syncObject.notifyAll();
        }
    }

    public int getState()
    {
        return state;
    }

    @Override
    public void offlineNotification()
    {
        // Since the flag has just been cleared, the check reduces to state == STATE_SYNC; the
        // notify is needed because the SYNC wait has no timeout.
        synchronized (syncObject) 
        {
            isN10nReceiverOnline = false;
            if (state == STATE_SYNC && !isN10nReceiverOnline) syncObject.notifyAll();
        }
    }

    @Override
    public boolean isProcessingEnabled()
    {
        return state == STATE_SYNC;
    }

    /**
     * No syncObject here: the cache synchronizes its own methods.
     */
    @Override
    public void eventReceived(Event event)
    {
        eventCache.addEvent(event);
    }

    @Override
    public void run()
    {
        log.finer("pool thread started");
        
        boolean isPoolRequired=false, loadFailed=false;

        // Each cycle picks the filter and state under the lock, loads outside it so setters are
        // not blocked by the service call, then decides the new state and waits.
        while (keepRunning)
        {
            synchronized (syncObject)
            {
                // A reload asked for while the load is running sets the flag again after this
                // point, so the wait loop exits at once and another load follows.
                reloadRequested = false;
                loadFailed = false;
                
                if (newFilter != null) 
                {
                    filter = newFilter;
                    newFilter = null;
                    isPoolRequired = true;
                    state = STATE_POOLING;
                }
                else
                {
                    // With no new filter, an existing filter is reloaded every cycle, which is how
                    // PAUSE and ERROR retry once per interval.
                    if (filter != null) 
                    {
                        isPoolRequired = true;
                        state = STATE_POOLING;
                    }
                    else
                    {
                        isPoolRequired = false;
                        state = STATE_PAUSE;
                    }
                }

                log.finer("Check if pooling is required. State=" + state);
            }

            if (isPoolRequired)
            {
                log.finer("Pooling started");
                
                try 
                {
                    eventCache.load(eventService.getEvents(filter), filter);
                }
                catch (Exception e) 
                {
                    loadFailed = true;
                    // Emptying the cache on failure leaves it EMPTY, so getEvents delivers nothing
                    // old until a later load succeeds.
                    eventCache.clear();
                    log.log(Level.SEVERE, "Failed to load events", e);
                }
            }

            synchronized (syncObject)
            {
                if (isPoolRequired)
                {
                    if (loadFailed) 
                    {
                        state = STATE_ERROR;
                    }
                    else 
                    {
                        // Setting the flag here keeps the SYNC wait going until
                        // offlineNotification clears it.
                        state = eventReceiver.isOnline() ? STATE_SYNC : STATE_PAUSE;
                        if (state == STATE_SYNC) isN10nReceiverOnline = true;
                    }

                    log.finer("Pooling completed. State=" + state);
                }

                long poolingTime = POOLING_INTERVAL;
                long endTs = System.currentTimeMillis() + poolingTime;

                // PAUSE and ERROR wait at most POOLING_INTERVAL in total: woken 2000 ms in by an
                // unrelated notify, 4000 ms remain and the loop waits again. SYNC waits without a
                // timeout while the receiver is online. State is never POOLING here.
                while (keepRunning && newFilter == null && !reloadRequested && 
                       ((state == STATE_PAUSE && poolingTime > 0) || 
                        (state == STATE_ERROR && poolingTime > 0) ||
                        (state == STATE_SYNC && isN10nReceiverOnline)))
                {
                    try
                    {
                        syncObject.wait(state == STATE_SYNC ? 0 : poolingTime);
                    }
                    catch (InterruptedException e)
                    {
                        // Restores the interrupt flag instead of swallowing it; the loop
                        // conditions are then checked again.
                        Thread.currentThread().interrupt();
                    }
                    
                    // Once in PAUSE the timed condition applies; endTs was fixed before waiting,
                    // so if the interval has already passed the loop ends and the next cycle
                    // reloads.
                    if (state == STATE_SYNC && !isN10nReceiverOnline) 
                    {
                        state = STATE_PAUSE;
                        log.finer("Receiver is offline. State=" + state);
                    }

                    poolingTime = endTs - System.currentTimeMillis();
                }
            }
        }

        log.finer("pool thread stopped");
    }
}
