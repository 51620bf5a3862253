/*
 * Receives Thrift RPC calls carried in JMS messages from a fixed queue and answers them with its
 * own getNodeRequests and setRequestStatus, which delegate to the AOD service. onMessage decodes
 * each message with the binary protocol, hands it to a processor wrapping this instance, and
 * writes the reply through a transport built from connectionFactory. The two RPC methods share one
 * numbering of request states, 1 to 6, from QUEUED through FAILED. start() needs the consumer
 * factory to be set first. stop() releases the connection, session and consumer that start()
 * created, and it runs on a failed start and on finalize.
 */
package com.alvotro.skm.aod.impl;

import com.facebook.thrift.TException;
import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.alvotro.skm.aod.iface.AODException;
import com.alvotro.skm.aod.iface.AODRequestManager;
import com.alvotro.skm.aod.iface.Request;
import com.alvotro.skm.aod.iface.StatusData;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * One instance is both the queue listener and the Thrift handler, so onMessage can pass this to
 * the processor.
 */
public class JMSThriftReceiver implements MessageListener, AODRequestManager.Iface {
    private static final Logger logger = Logger.getLogger(JMSThriftReceiver.class);

    private static final String jmsClientId = "AODServiceJMSReceiver";

    /**
     * Set by the constructor and replaceable through setAodService; both RPC methods call into it.
     */
    private AODServiceInternal aodService;
    /**
     * Used only to build reply transports in onMessage, not to consume.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Used only by start() to open the listening connection.
     */
    private ConnectionFactory consumerConnectionFactory;

    /**
     * Created in start() and released in stop(); null until start() and after stop().
     */
    private Connection connection;
    private Session session;
    private MessageConsumer consumer;

    JMSThriftReceiver(AODServiceInternal aodService) {
        this.aodService = aodService;
    }

    /**
     * Implementation of AODRequestManager.getNodeRequests thrift RPC method.
     *
     * @param nodeid
     * @return List<Request>
     * @throws AODException
     */
    public List<Request> getNodeRequests(int nodeid) throws AODException {
        // Any failure of the service lookup becomes an AODException that carries only the message
        // text, not the cause.
        List<com.alvotro.skm.aod.Request> requests = null;
        try {
            requests = aodService.getCurrentRequests(nodeid);
        } catch (Exception e) {
            throw new AODException(e.getMessage());
        }
        List<Request> irequests = new ArrayList<Request>(requests.size());
        for (com.alvotro.skm.aod.Request request : requests) {
                // Stays 0 for any state not listed below, so the caller gets a code outside 1..6.
                int status = 0;
                // Encodes the internal state as the wire code that setRequestStatus decodes, e.g.
                // PAUSED becomes 5 and FAILED becomes 6.
                switch (request.getStatus()) {
                case QUEUED:
                    status = 1;
                    break;
                case PROCESSING:
                    status = 2;
                    break;
                case COMPLETED:
                    status = 3;
                    break;
                case CANCELED:
                    status = 4;
                    break;
                case PAUSED:
                    status = 5;
                    break;
                case FAILED:
                    status = 6;
                    break;
                default:
                    break;
            }
            // Copies the fields into the Thrift Request type with the numeric status.
            final Request irequest =
                new Request(request.getRequestid(),
                            request.getAvatarid(),
                            request.getObjid(),
                            request.getStartTs(),
                            request.getEndTs(),
                            request.getStreamNum(),
                            status);

            irequests.add(irequest);
        }
        return irequests;
    }

    /**
     * Implementation of AODRequestManager.setRequestStatus thrift RPC method.
     *
     * @param statusData
     */
    public void setRequestStatus(StatusData statusData) throws TException {
        try {
            com.alvotro.skm.aod.Request.Status status = null;

            // Decodes the wire code back to the internal state; a code such as 0 or 7 throws, and
            // the catch below turns it into a TException.
            switch (statusData.getStatus()) {
                case 1:
                    status = com.alvotro.skm.aod.Request.Status.QUEUED;
                    break;
                case 2:
                    status = com.alvotro.skm.aod.Request.Status.PROCESSING;
                    break;
                case 3:
                    status = com.alvotro.skm.aod.Request.Status.COMPLETED;
                    break;
                case 4:
                    status = com.alvotro.skm.aod.Request.Status.CANCELED;
                    break;
                case 5:
                    status = com.alvotro.skm.aod.Request.Status.PAUSED;
                    break;
                case 6:
                    status = com.alvotro.skm.aod.Request.Status.FAILED;
                    break;
                default:
                    throw new Exception("Invalid request status - " + statusData.getStatus());
            }

            // Example: code 2 with bytesTotal 1000 and bytesDownloaded 1000 is stored as
            // COMPLETED, while bytesTotal 0 keeps PROCESSING, so an unknown size never counts as
            // finished.
            if ((status == com.alvotro.skm.aod.Request.Status.PROCESSING) &&
                statusData.getBytesTotal() > 0 &&
                statusData.getBytesTotal() == statusData.getBytesDownloaded()) {
                // Report COMPLETED status since
                // all bytes received already if the request is still in PROCESSING state
                status = com.alvotro.skm.aod.Request.Status.COMPLETED;
            }
            // The message and both byte counters go to the service together with the possibly
            // promoted state.
            aodService.updateRequestStatus(statusData.getRequestid(),
                    status,
                    statusData.getMessage(),
                    statusData.getBytesTotal(),
                    statusData.getBytesDownloaded());
        } catch (Exception e) {
            // Logged here with the request id, because the TException thrown next keeps only the
            // message text.
            logger.error("Failed to set status of request " + statusData.getRequestid(), e);
            throw new TException(e.getMessage());
        }
    }

    /**
     * MessageListener.onMessage implementation.
     * Handles request messages from Thrift/JMS queue and passes
     * it to internal thrift processor (delegator).
     *
     * @param message JMS message
     */
    public void onMessage(Message message) {
        // Both start as null so that finally closes only the transports that were actually
        // created.
        TTransport inTransport = null;
        TTransport outTransport = null;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Received message: ID=%s", message.getJMSMessageID()));
            }

            // Reads the Thrift call out of the received message.
            inTransport = JMSTransportFactory.getInTransport(message);
            inTransport.open();

            // The reply goes through the sending factory, not the consumer's, and is tied to the
            // received message.
            outTransport = JMSTransportFactory.getReplyTransport(connectionFactory, message);
            outTransport.open();

            // A new processor is made for every message and routes the call by name to
            // getNodeRequests or setRequestStatus on this object.
            TProcessor processor = new AODRequestManager.Processor(this);
            processor.process(new TBinaryProtocol(inTransport), new TBinaryProtocol(outTransport));
        } catch (TException e) {
            logger.error("Failed to process message: " + message.toString(), e);
        } catch (JMSException je) {
            logger.error("JMSError", je);
        } finally {
            if (inTransport != null) {
                inTransport.close();
            }
            if (outTransport != null) {
                outTransport.close();
            }
        }
    }

    /**
     * Subscribes to user AOD queue messages.
     *
     * @throws javax.jms.JMSException
     */
    public void start() throws JMSException {
        try {
            // consumerConnectionFactory must be set before start(), or this line fails with a
            // NullPointerException.
            connection = consumerConnectionFactory.createConnection();
            connection.start();
            // Non-transacted and auto-acknowledged: each message is acknowledged once onMessage
            // returns.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final Destination destination = session.createQueue("stratus.master.aod");
            consumer = session.createConsumer(destination);
            // From here on, messages arrive at onMessage on the JMS provider's threads.
            consumer.setMessageListener(this);
            logger.info("Subscribed to queue: stratus.master.aod");
        } catch (JMSException ex) {
            logger.error("Failed to initialize " + JMSThriftReceiver.class.getName(), ex);
            // Releases whatever was created before the failure, then rethrows the original
            // exception.
            stop();
            throw ex;
        }
    }

    /**
     * Unsubscribes from AOD queue.
     */
    public void stop() {
        // Closes the consumer, then the session, then the connection, and ignores errors from each
        // close. Only connection is reset to null, so any later call does nothing.
        if (connection != null) {
            if (consumer != null) {
                try { consumer.close(); } catch(JMSException e) {}
            }
            if (session != null) {
                try { session.close(); } catch(JMSException e) {}
            }
            try { connection.close(); } catch(JMSException e) {}
            connection = null;
        }
    }

    /**
     * Overrides Object.finalize().
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Runs stop() so the JMS resources are released if the object is collected while still
            // subscribed.
            stop();
        } finally {
            super.finalize();
        }
    }

    // Spring setters
    public void setAodService(AODServiceInternal aodService) {
        // Replaces the service given to the constructor.
        this.aodService = aodService;
    }
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }
    public void setConsumerConnectionFactory(ConnectionFactory connectionFactory) {
        this.consumerConnectionFactory = connectionFactory;
    }

}
