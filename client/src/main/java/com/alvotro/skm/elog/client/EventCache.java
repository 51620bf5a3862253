/*
 * Keeps an ordered, size-bounded list of events plus an index by event id, and reports to a
 * visitor which events are new or changed since the last read. load replaces the whole set,
 * addEvent updates or appends one event, and getEvents walks the list and marks what it hands out
 * as STORED. The cacheStatus field links these calls: after a full read it is NO_UPDATES, the next
 * addEvent turns it into INCREMENTAL_UPDATES, and the read after that passes only items not yet
 * STORED. Every public method of the cache itself is synchronized on the instance.
 */
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventCache 
{
    final static Logger log = Logger.getLogger("com.alvotro.skm.elog.client"); 
    
    /**
     * Items are kept in insertion order with the oldest at the head, which addEvent evicts first;
     * eventIdx points to the same CacheItem objects, so every change must touch both collections.
     */
    final LinkedList<CacheItem> events = new LinkedList<CacheItem>();
    final Map<Integer, CacheItem> eventIdx = new HashMap<Integer, CacheItem>();
    
    public interface Visitor
    {
        /**
         * state is one of the CacheItem chars NEW, UPDATED or STORED.
         */
        void visit(Event event, char state) throws Exception;
    }
    
    enum CacheStatus
    {
        EMPTY,
        COMPLETE_SET,
        NO_UPDATES,
        INCREMENTAL_UPDATES
    }

    CacheStatus cacheStatus = CacheStatus.EMPTY;
    EventFilter filter;
    
    public static class CacheItem
    {
        public final static char NEW = 'A';
        public final static char UPDATED = 'U';
        public final static char STORED = 'S';
        
        public char state = NEW;
        public Event event;

        CacheItem(Event event, char state) 
        {
            this.event = event;
            this.state = state;
        }
        
        /**
         * An item that was already STORED becomes UPDATED again, so the next incremental read
         * delivers it once more.
         */
        public void update(Event event)
        {
            this.event = event;
            state = UPDATED;
        }
    }

    
    public synchronized void clear()
    {
        log.fine("");
        events.clear();
        eventIdx.clear();
        
        cacheStatus = CacheStatus.EMPTY;
    }

    /**
     * The filter is saved before clear, which leaves it untouched, so later addEvent calls can use
     * it for filtering and page size.
     */
    public synchronized void load(Event[] loaded, EventFilter filter)
    {
        this.filter = filter;
        
        clear();

        if (loaded != null && loaded.length != 0)
        {
            // The array is walked backwards, so for loaded [a, b, c] the list becomes c, b, a and
            // c is the first to be evicted.
            for (int idx=(loaded.length-1); idx >= 0; idx--) 
            {
                CacheItem item = new CacheItem(loaded[idx], CacheItem.NEW);
                events.add(item);
                eventIdx.put(item.event.id, item);
                
                if (log.isLoggable(Level.FINEST)) log.finest(loaded[idx].toString());
            }

            log.fine("" + loaded.length + " events loaded");
        }
        else
        {
            log.fine("No events found");
        }

        // Null or empty input still ends in COMPLETE_SET, so the next read takes the full pass
        // over zero items and returns true.
        cacheStatus = CacheStatus.COMPLETE_SET;
    }
    
    public synchronized void addEvent(Event event)
    {
        // A known id is replaced in place, keeping its position, whether or not it still fits the
        // filter.
        CacheItem item = eventIdx.get(event.id);
        
        if (item != null) 
        {
            item.update(event);
            
            if (log.isLoggable(Level.FINEST)) log.finest("updated eventid=" + event.id);
        }
        else 
        {
            // Unknown ids are added only when a filter has been loaded and the event fits;
            // otherwise they are dropped.
            if (filter != null && filter.fit(event))
            {
                // With pageSize 100 and 100 items cached, the head is removed before the append,
                // so the size stays at 100.
                if (eventIdx.size() >= filter.pageSize) 
                {
                    CacheItem toDiscard = events.removeFirst();
                    eventIdx.remove(toDiscard.event.id);
                    
                    if (log.isLoggable(Level.FINEST)) log.finest("displaced eventid=" + toDiscard.event.id);
                }
                
                item = new CacheItem(event, CacheItem.NEW); 
                events.add(item);
                eventIdx.put(item.event.id, item);

                if (log.isLoggable(Level.FINEST)) log.finest("add eventid=" + event.id + " : " + event.toString());
            }
        }
        
        // COMPLETE_SET is kept so the next read is still a full pass; EMPTY is kept too, so items
        // added after clear are not visited until a load.
        if (cacheStatus == CacheStatus.NO_UPDATES) cacheStatus = CacheStatus.INCREMENTAL_UPDATES;
    }

    /**
     * Returns false after a NO_UPDATES or INCREMENTAL_UPDATES read without forceVisit, and true
     * otherwise, including EMPTY, where the visitor is not called. An exception from the visitor
     * propagates with the status unchanged, and items visited before it are already STORED.
     */
    public synchronized boolean getEvents(boolean forceVisit, Visitor visitor) throws Exception
    {
        boolean hasCalledVisitor = true;

        log.finest(String.format("all=%b, cacheStatus=%s", forceVisit, cacheStatus.toString()));
        
        if (cacheStatus == CacheStatus.NO_UPDATES && !forceVisit) 
        {
            hasCalledVisitor = false;
        }
        else if (cacheStatus == CacheStatus.INCREMENTAL_UPDATES && !forceVisit)
        {
            for (CacheItem item : events)
            {
                if (item.state != CacheItem.STORED) 
                {
                    visitor.visit(item.event, item.state);
                    item.state = CacheItem.STORED;
                }
            }

            hasCalledVisitor = false;
            cacheStatus = CacheStatus.NO_UPDATES;
        }
        else if (cacheStatus != CacheStatus.EMPTY) 
        {
            // Each item goes to the visitor with its current state, so even a full pass shows what
            // is NEW or UPDATED, then all are marked STORED.
            for (CacheItem item : events)
            {
                visitor.visit(item.event, item.state);
                if (item.state != CacheItem.STORED) item.state = CacheItem.STORED;
            }

            cacheStatus = CacheStatus.NO_UPDATES;
        }

        return hasCalledVisitor;
    }
}
