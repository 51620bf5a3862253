/*
 * Listens on a message bus for event-log notifications and passes each decoded Event to a
 * ReceiverListener. start connects a Messenger with this object as its sink, subscribes to the
 * notification topic and starts it; the Messenger then calls the on_* callbacks. Each incoming
 * message is checked against the subscribed type values and topic id, throttled through
 * OverloadingDetector, and decoded from Thrift binary by EventConverter. Connection state and the
 * detector's load state together decide isOnline, and the listener is told whenever a check finds
 * the receiver offline.
 */
package com.alvotro.skm.elog.client;

import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.elog.iface.ELogNotification;
import com.alvotro.skm.elog.iface.Event;
import com.alvotro.skm.fw.servicing.TByteArrayInputTransport;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * EventLog client application class which listens for new event notifications.
 * Received events are passed to specified ReceiverListener.
 *
 */
public class NotificationReceiver implements Messenger.MessageSink {
    private static final Logger log = java.util.logging.Logger.getLogger("com.alvotro.skm.elog.client");
    private static final String ELOG_N10N_TOPIC = "skm.eventlog.notifications";
    /**
     * The topic's device id is computed once and compared with the device id of each incoming
     * message.
     */
    private static final String ELOG_N10N_TOPIC_IPId = MBusServiceHelper.getServiceDeviceIPId(ELOG_N10N_TOPIC);
    
    private EventConverter eventReader = new EventConverter();
    private String session;
    private String serverAddress;
    private Messenger messenger;
    private ReceiverListener listener;

    /**
     * Volatile because it is written from Messenger callbacks and read through isOnline.
     */
    private volatile boolean isConnected = false;
    /**
     * Threshold of 50 events per second, measured over 2000 ms windows.
     */
    private OverloadingDetector overloadingDetector = new OverloadingDetector(50, 2000);

    /**
     * Creates new NotificationReceiver object.
     *
     * @param serverAddress server address to connect to, string in the IP:port format.
     * @param session session string used for MEssenger object creation.
     * @param listener ReceiverListener instance which will acccept notifications.
     */
    public NotificationReceiver(String serverAddress, String session, ReceiverListener listener) {
        this.serverAddress  = serverAddress;
        this.session        = session;
        this.listener       = listener;
    }

    /**
     * Start receiving of event notifications.
     */
    public void start() {
        // If the Messenger cannot be built, the method returns without subscribing and leaves
        // messenger null, which close checks for.
        try {
            messenger = new Messenger(serverAddress, 10000, this, session, "eLogClientApplet-NotificationReceiver");
        }
        catch (Exception ex) {
            log.severe("Error connecting to MBus broker: " + ex.getMessage());
            return;
        }

        try {
            // context, event type and processing level of event notifications
            Messenger.Message message = messenger.new Message(16384,
                                                    16384,
                                                    16384,
                                                    ELOG_N10N_TOPIC_IPId);
            // A failed subscription is only logged; the messenger is still started below.
            if (!messenger.subscribe(message))
                throw new Exception("subscribe() failed");
        }
        catch (Exception ex) {
            log.severe("Could not open subscription for \"" + ELOG_N10N_TOPIC + "\" topic: " + ex.getMessage());
        }

        messenger.start();
    }

    /**
     * Stop receiving of event notifications.
     */
    public void close() {
        if (messenger != null) {
            messenger.close();
        }
    }

    /**
     * Returns true if notification connection is active and not overloaded.
     *
     * @return true if connection is active and not overloaded, false ntherwice.
     */
    public boolean isOnline() {
        return isConnected && !overloadingDetector.isOverloaded();
    }

    /**
     * Notifies the listener only when the receiver is offline; nothing is sent when it comes back
     * online.
     */
    private void updateOnlineState() {
        if (!isOnline()) {
            listener.offlineNotification();
        }
    }

    @Override
    public void on_new_message(Messenger.Message message) {
        // The three 16384 values repeat the ones used for the subscription in start. Because &&
        // stops early, canHandleRequest counts every message that passes the type and topic checks
        // even when the listener has processing disabled. The listener is not asked at all when
        // the detector refuses the message.
        if (message.ctxType == 16384 &&
            message.evtType == 16384 &&
            message.procLvl == 16384 &&
            ELOG_N10N_TOPIC_IPId.equals(message.getDevID()) &&
            overloadingDetector.canHandleRequest() &&
            listener.isProcessingEnabled())
        {
            try {
                Event event = eventReader.getEvent(message.getAttachment(0));
                listener.eventReceived(event);
            }
            catch (TException ex) {
                log.log(Level.SEVERE, "Failed to handle event notification", ex);
            }
            catch (java.lang.OutOfMemoryError ex) {
                log.log(Level.SEVERE, "Failed to handle event notification", ex);
            }
        }
    }

    @Override
    public void on_connect() {
        log.info("NotificationReceiver connected");
        isConnected = true;
        // Clearing the detector on connect starts a fresh measuring window, so load from before
        // the reconnect does not count.
        overloadingDetector.reset();
        updateOnlineState();
    }

    @Override
    public void on_disconnect(String reason) {
        log.warning("NotificationReceiver disconnected: " + reason);
        isConnected = false;
        updateOnlineState();
    }

    @Override
    public void on_send_error(Messenger.Message in_msg) {}


    /**
     * Measures the notification rate in fixed windows of measuringSpan ms and marks overload when
     * events per second reach requestThreashold.
     */
    private class OverloadingDetector {
        long measuringSpan = 2000;
        int requestThreashold;
        volatile int count = 0;
        volatile long startTs = 0;
        volatile long endTs = 0;
        volatile boolean isOverloaded = false;

        public OverloadingDetector(int requestThreashold, long measuringSpan) {
            this.requestThreashold = requestThreashold;
            this.measuringSpan = measuringSpan;
        }

        /**
         * While overloaded, this re-evaluates the rate against the current time once the window
         * has ended, so a quiet stream can clear the overload without a new message. For example,
         * a count of 0 gives a rate of 0 and clears it.
         */
        public boolean isOverloaded() {
            if (isOverloaded) {
                long currentTs = System.currentTimeMillis();
                if (endTs != 0 && currentTs >= endTs) {
                    isOverloaded = (count * 1000.0)/(currentTs - startTs) >= requestThreashold;
                }
            }
            return isOverloaded;
        }

        /**
         * The first call opens a window without counting it, and later calls inside the window
         * increment count. The first call at or after endTs includes itself through count+1,
         * decides overload, tells the outer receiver through updateOnlineState, and opens a new
         * window. For example, with threshold 50, 104 counted calls and a closing call 2100 ms
         * after start give 105*1000/2100 = 50, so the receiver is overloaded. Refused messages
         * still count toward the next window.
         */
        public boolean canHandleRequest() {
            long currentTs = System.currentTimeMillis();
            if (endTs == 0) {
                startTs = currentTs;
                endTs = currentTs + measuringSpan;
                count = 0;
            }
            else if (currentTs >= endTs) {
                isOverloaded = ((count+1.0) * 1000.0)/(currentTs - startTs) >= requestThreashold;
                updateOnlineState();
                if (log.isLoggable(Level.FINER)) {
                    log.finer(String.format("load=%.2f event/sec  isOverloaded=%s", ((count+1.0) * 1000.0)/(currentTs - startTs), isOverloaded?"yes":"no"));
                }
                startTs = currentTs;
                endTs = currentTs + measuringSpan;
                count = 0;
            }
            else {
                count++;
            }
            return !isOverloaded;
        }

        public void reset() {
            isOverloaded = false;
            startTs = 0;
            endTs = 0;
            count = 0;
        }
    }

    /**
     * Decodes one Thrift notification. The processor reads a call from the byte transport and
     * dispatches it to the anonymous handler, which stores the event in transitEvent for getEvent
     * to return.
     */
    private class EventConverter {
        ELogNotification.Processor processor;
        Event transitEvent;
        TByteArrayInputTransport transport = new TByteArrayInputTransport();
        TProtocol protocol = new TBinaryProtocol(transport);

        public EventConverter() {
            processor = new ELogNotification.Processor( new ELogNotification.Iface(){
                                                        @Override
                                                        public void eventNotification(Event event) { transitEvent = event; }
                                                    });
        }

        public Event getEvent(byte[] data) throws TException {
            // Cleared first, so a message that never reaches eventNotification returns null rather
            // than the previous event.
            transitEvent = null;
            transport.setBytes(data);
            processor.process(protocol, null);
            return transitEvent;
        }
    }
}
