/*
 * Receives pushed service notifications and runs them through a Thrift processor.
 * processNotifications replaces any earlier Messenger with one whose sink is a TMessageListener,
 * subscribes it to the service's device id at the servicing levels, and starts it. The first
 * attachment of each incoming message is then decoded through a shared TByteArrayInputTransport
 * and passed to the processor. Connect and disconnect events go to the optional state listener.
 */
package com.alvotro.skm.fw.servicing;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;

public class NotificationListener
{
    /**
     * Optional callbacks relayed from the Messenger's connect and disconnect events.
     */
    public interface TransportStateListener
    {
        public void onConnect();
        public void onDisconnect(String errorText);
    }

    protected String  serverHost;
    protected int     serverPort;

    protected Messenger messenger;

    public NotificationListener(String serverHost,
                                int    serverPort)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
    }

    public NotificationListener(String serverHost)
    {
        this(serverHost, 10000);
    }

    public void processNotifications(String                serviceName,
                                     TProcessor            processor,
                                     TransportStateListener listener,
                                     String                clientName)
        throws Exception
    {
        // Closing first means a repeated call does not leave the previous Messenger open.
        close();
        messenger = new Messenger(serverHost, serverPort,
                                  new TMessageListener(processor, listener),
                                  clientName);
        try {
            /* servicing context, event and process level */
            messenger.subscribe(messenger.new Message(16384,
                                                      16384,
                                                      16384,
                                                      MBusServiceHelper.getServiceDeviceIPId(serviceName)));
        } catch (Exception x) {
            // On a failed subscribe the new Messenger is closed before the exception is rethrown,
            // so start() is never reached and no half-built connection remains.
            close();
            throw x;
        }
        messenger.start();
    }

    public void processNotifications(String                serviceName,
                                     TProcessor            processor,
                                     TransportStateListener listener)
        throws Exception
    {
        processNotifications(serviceName, processor, listener, null);
    }

    public void processNotifications(String     serviceName,
                                     TProcessor processor)
        throws Exception
    {
        processNotifications(serviceName, processor, null, null);
    }

    public void close()
    {
        if (messenger != null) {
            messenger.close();
            messenger = null;
        }
    }

    protected class TMessageListener
        implements Messenger.MessageSink
    {
        /**
         * One transport and one protocol are reused for every message; each message replaces the
         * transport's bytes before processing.
         */
        protected TByteArrayInputTransport transport;
        protected TBinaryProtocol protocol;
        protected TProcessor processor;
        protected TransportStateListener tstateListener;

        public TMessageListener(TProcessor            processor,
                                TransportStateListener tstateListener)
        {
            this.processor = processor;
            this.tstateListener = tstateListener;
            this.transport = new TByteArrayInputTransport();
            this.protocol = new TBinaryProtocol(transport);
        }

        @Override
        public void on_send_error(Messenger.Message msg)
        {
        }

        @Override
        public void on_connect()
        {
            if (tstateListener != null) {
                tstateListener.onConnect();
            }
        }

        @Override
        public void on_disconnect(String errorText)
        {
            if (tstateListener != null) {
                tstateListener.onDisconnect(errorText);
            }
        }

        @Override
        public void on_new_message(Messenger.Message msg)
        {
            try {
                if (msg.getAttachmentCount() < 1) {
                    throw new TException("Received message is invalid (attachment is missing)");
                }
                transport.setBytes(msg.getAttachment(0));
                // The same protocol serves as input and output, and any output is dropped because
                // TByteArrayInputTransport.write does nothing.
                processor.process(protocol, protocol);
            } catch (TException x) {
                System.err.println("Received exception while processing message " + msg);
                x.printStackTrace(System.err);
            }
        }
    }
}
