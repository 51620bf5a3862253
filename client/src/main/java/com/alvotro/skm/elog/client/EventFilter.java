/*
 * Holds event selection criteria and tests single events against them; createEventFilter builds
 * one from raw inputs, and fit is the test EventCache applies to live events. A criterion left at
 * its neutral value (0, -1 or null) is skipped both in fit and in toString. pageSize also caps how
 * many events the cache holds, and toString gives a one-line summary of the active criteria.
 */
package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.iface.ObjectInfo;

import java.util.HashSet;
import java.util.Set;

public class EventFilter 
{
    public final static int DEFAULT_PAGE_SIZE = 100; 
    public final static int FIRST_PAGE = 0;
    
    public int tag = 0;                            // Incl/Excl tag
    public boolean tagOnFlag = true;               // If set - filter by tag ON otherwise tag OFF
    /**
     * Only 0 and 1 act as a type filter; -1 or any other value matches every type.
     */
    public int eventType = -1;                     // Event Type
    public Set<Integer> objids = null;             // Objects Ids which should present in the event
    
    /**
     * Stored upper-cased so fit can compare case-insensitively against upper-cased msg and note.
     */
    private String messageText = null;              // Filter by text presence in the messages and notes

    public int priority = 0;                       // Event priority filter

    /**
     * The time range applies only when both bounds are nonzero.
     */
    public int startTs = 0;
    public int endTs = 0;

    public int pageNum = FIRST_PAGE;
    public int pageSize = DEFAULT_PAGE_SIZE;
    
    public static EventFilter createEventFilter(
            int tag,
            boolean tagOnFlag,
            int eventType,
            int priority,
            String objIds,
            String messageText,
            int startTs,
            int endTs,
            int pageNum,
            int pageSize
        ) throws Exception
    {
        EventFilter filter = new EventFilter();
        
        filter.tag = tag;
        filter.tagOnFlag = tagOnFlag;
        
        // Any other value leaves the default -1, meaning no type filter.
        if (eventType == 0 || eventType == 1) filter.eventType = eventType;
        if (messageText != null && !messageText.isEmpty()) filter.setMessageText(messageText);
        
        filter.priority = (priority > 0) ? priority : 0;
        
        // A single bound is dropped: startTs 500 with endTs 0 gives no time filter at all.
        if (startTs != 0 && endTs != 0)
        {
            filter.startTs = startTs;
            filter.endTs = endTs;
        }
        
        if (pageNum > 0) filter.pageNum = pageNum;
        // Zero or negative sizes keep the default of 100.
        if (pageSize > 0 && pageSize != DEFAULT_PAGE_SIZE) filter.pageSize = pageSize;

        if (objIds != null && !objIds.isEmpty())
        {
           // Splits on runs of commas and whitespace; " 12, 7 9" yields "", "12", "7", "9", and
           // the leading empty token is skipped. A non-numeric token throws NumberFormatException
           // out of this method.
           String[] objs = objIds.split("[,\\s]+");
           if (objs.length > 0)
           {
               for (int idx=0; idx < objs.length; idx++) if (!objs[idx].isEmpty()) filter.addObjid(Integer.parseInt(objs[idx]));
           }
        }
        
        return filter;
    }

    public void setMessageText(String value)
    {
        messageText = (value != null && !value.equals("")) ? value.toUpperCase() : null;
    }
    
    public String getMessageText()
    {
        return messageText;
    }

    public void addObjid(int objId)
    {
        if (objids == null) objids = new HashSet<Integer>();
        objids.add(objId);
    }

    /**
     * Checks the criteria in turn and returns false at the first one the event fails.
     */
    public boolean fit(Event event)
    {
        if (event.priority < priority) return false;
        
        if (tag != 0)
        {
            if (tagOnFlag)
            {
                // In include mode an event with no tags fails; in exclude mode it passes.
                if (event.tags == null || !event.tags.contains(tag)) return false;
            }
            else
            {
                if (event.tags != null && event.tags.contains(tag)) return false;
            }
        }
        
        if ((eventType == 0 || eventType == 1) && event.eventtype != eventType) return false;
        
        if (objids != null)
        {
            // An event also matches through a witness other than its main object: with objids {7},
            // objId 3 and witnesses 3 and 7, it fits.
            if (!objids.contains(event.objId))
            {
                boolean witnessesFit = false;
               
                if (event.witnesses != null) 
                {
                   for (ObjectInfo wnsObj : event.witnesses)
                   {
                       if (wnsObj.objid != event.objId && objids.contains(wnsObj.objid))
                       {
                           witnessesFit = true;
                           break;
                       }
                   }
                }
                
                if (!witnessesFit) return false;
            }
        }
        
        if (startTs != 0 && endTs != 0)
        {
            // The range is inclusive on utc.from, and events without utc are rejected.
            if (event.utc == null || event.utc.from < startTs || event.utc.from > endTs) return false;
        }
        
        if (messageText != null)
        {
            // Passes when the text occurs in either msg or note.
            if (!(event.msg != null && event.msg.toUpperCase().contains(messageText)) && 
                    !(event.note != null && event.note.toUpperCase().contains(messageText))) return false;
        }
        
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        
        if (tag != 0) builder.append(" Tag:").append(tag).append(tagOnFlag ? "(include)" : "(exclude)");
        if (eventType == 0 || eventType == 1) builder.append(" EventType:").append(eventType);
        if (messageText != null)  builder.append(" Message:").append(messageText);
        if (priority > 0) builder.append(" priority>=").append(priority);
        // Each bound is printed on its own, even though fit applies them only as a pair.
        if (startTs != 0) builder.append(" StartTs#:").append(startTs);
        if (endTs != 0)  builder.append(" EndTs#:").append(endTs);
        if (objids != null && !objids.isEmpty())
        {
            builder.append(" Objids:");
            for (Integer objid : objids) 
            {
                builder.append(objid).append(",");
            }
        }

        builder.append(" Page#:").append(pageNum);
        builder.append(" PageSize:").append(pageSize);
        
        return builder.toString();
    }
}
