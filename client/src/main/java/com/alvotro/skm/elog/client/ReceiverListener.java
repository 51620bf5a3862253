package com.alvotro.skm.elog.client;

import com.alvotro.skm.elog.iface.Event;

/** 
 * Interface which accepts notifications from NotificationReceiver.
 * 
 */
public interface ReceiverListener {

    /** 
     * Notifies the listener that he cannot receive notifications anymore.
     */
    public void offlineNotification();
    
    /** 
     * Asks the listener whether he can process notifications at the moment.
     * Processing of received event could can be temporarily turned off for better
     * performance. If this method returns false event processing is skipped.
     * 
     * @return true if method can process event notifications, false otherwice.
     */
    public boolean isProcessingEnabled();

    /** 
     * Passes new received event to the listener.
     * 
     * @param event event to be passed to the listener.
     */
    public void eventReceived(Event event); 
}
