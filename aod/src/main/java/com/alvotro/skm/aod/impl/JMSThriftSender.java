/*
 * Sends Thrift RPC calls to one node's AOD queue over a JMS request-response transport, and
 * publishes JSON notifications of request changes to a topic. Each call opens its own transport or
 * connection and closes it in finally. The only shared state is the injected connectionFactory and
 * the topic name. A node's queue name is built from its node id. Request states travel as the same
 * numeric codes that the receiver decodes.
 */
package com.alvotro.skm.aod.impl;

import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.alvotro.skm.aod.Notification;
import com.alvotro.skm.aod.Request;
import com.alvotro.skm.aod.iface.AODException;
import com.alvotro.skm.aod.iface.AODRequestProcessor;
import com.alvotro.skm.fw.thrift.jms.DestinationType;
import com.alvotro.skm.fw.thrift.jms.JMSTransportFactory;
import com.alvotro.skm.fw.thrift.jms.RequestTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.ws.rs.core.MediaType;

import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.log4j.Logger;

class JMSThriftSender {
    private static final Logger logger = Logger.getLogger(JMSThriftSender.class);

    /**
     * The JAX-RS JSON provider is called directly to turn a Notification into JSON text, outside
     * any JAX-RS request.
     */
    private final JacksonJsonProvider jsonTransformer = new JacksonJsonProvider();

    private ConnectionFactory connectionFactory;
    /**
     * The constructor sets a default topic, and setNotificationTopicName replaces it.
     */
    private String n10nTopicName;

    JMSThriftSender() {
        this.n10nTopicName = "stratus.user.aod.notification";
    }

    /**
     * Sends AOD request to the node via Thrift/JMS.
     *
     * @param request AOD request to be sent
     * @throws AODException is thrown if the node reported an error
     * @throws RequestTimeoutException is thrown if the node did not respond in time
     * @throws Exception is thrown if the request status is invalid or any other Thrift error occurred
     */
    void sendAODRequest(Request request) throws AODException, RequestTimeoutException, Exception {
        // The braces are escaped because replaceAll takes a regex; node id 42 gives
        // "stratus.node.42.aod".
        final String queueName = "stratus.node.{nodeid}.aod".replaceAll("\\{nodeid\\}", request.getNodeid() + "");
        // Built once so the same text serves the debug trace and the error logs below.
        String traceStr = String.format("Sending processRequest(requestid=%d,objid=%d,avatarid=%d,nodeid=%d) thrift message to queue %s",
                request.getRequestid(),
                request.getObjid(),
                request.getAvatarid(),
                request.getNodeid(),
                queueName);
        logger.debug(traceStr);

        // Only QUEUED (1) and PROCESSING (2) may be sent. Any other state, such as COMPLETED,
        // throws before a transport is opened.
        int status = 0;
        switch (request.getStatus()) {
            case QUEUED:
                status = 1;
                break;
            case PROCESSING:
                status = 2;
                break;
            default:
                throw new Exception(String.format("Invalid AOD request status (requestid=%d status=%s)",
                    request.getRequestid(),
                    request.getStatus().name()));
        }

        // Request-response transport: the client call below waits for the node's reply on it.
        TTransport transport = JMSTransportFactory.getReqRespTransport(
                connectionFactory,
                DestinationType.QUEUE,
                queueName);
        try {
            transport.open();

            // processRequest sends the call and blocks until the node replies or the transport
            // reports a timeout.
            AODRequestProcessor.Client client = new AODRequestProcessor.Client(new TBinaryProtocol(transport));
            client.processRequest(new com.alvotro.skm.aod.iface.Request(
                    request.getRequestid(),
                    request.getAvatarid(),
                    request.getObjid(),
                    request.getStartTs(),
                    request.getEndTs(),
                    request.getStreamNum(),
                    status));
        } catch (AODException e) {
            // The trace was logged at debug level before sending, so it is logged as an error only
            // when debug is off and it has not already been logged.
            if (!logger.isDebugEnabled()) {
                logger.error(traceStr + " failed");
            }
            throw e;
        } catch (RequestTimeoutException re) {
            if (!logger.isDebugEnabled()) {
                logger.error(traceStr + " failed");
            }
            throw re;
        } catch (TException te) {
            if (!logger.isDebugEnabled()) {
                logger.error(traceStr + " failed");
            }
            // Other Thrift errors are wrapped in a plain Exception that keeps the cause.
            throw new Exception("Failed to send AOD request to node", te);
        } finally {
            // Closed on every path, including the error paths that rethrow.
            transport.close();
        }
    }

    /**
     * Sends AOD requests cancellation for a particular user to the node via Thrift/JMS.
     *
     * @param nodeid node identifier
     * @param avatarid user identifier
     * @throws Exception is thrown if any error occurred
     */
    void cancelAODRequests(int nodeid, int avatarid) throws Exception {
        // Same queue naming as sendAODRequest, so a cancel reaches the same node queue.
        final String queueName = "stratus.node.{nodeid}.aod".replaceAll("\\{nodeid\\}", nodeid + "");
        String traceStr = String.format("Sending cancelRequests(%d) thrift message to queue %s",
                avatarid,
                queueName);
        logger.debug(traceStr);

        TTransport transport = JMSTransportFactory.getReqRespTransport(
                connectionFactory,
                DestinationType.QUEUE,
                queueName);
        try {
            transport.open();

            AODRequestProcessor.Client client = new AODRequestProcessor.Client(new TBinaryProtocol(transport));
            // Cancels every request of this user on the node; any Thrift failure, timeout or not,
            // is wrapped below.
            client.cancelRequests(avatarid);
        } catch (TException e) {
            if (!logger.isDebugEnabled()) {
                logger.error(traceStr + " failed");
            }
            throw new Exception("Failed to send AOD request to node" , e);
        } finally {
            transport.close();
        }
    }

    /**
     * Sends update notifications to the notification topic.
     *
     * @param request AOD request updates which are needed to be sent
     */
    void sendRequestUpdateN10n(Request request) {
        // The notification is built from the request's current state.
        Notification n10n = new Notification(request);
        Connection connection = null;
        try {
            String jsonNotification = "";
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Serializes into an in-memory buffer, using the Notification class annotations, the
            // JSON media type and an empty header map.
            jsonTransformer.writeTo(n10n,
                    Notification.class,
                    Notification.class,
                    Notification.class.getAnnotations(),
                    MediaType.APPLICATION_JSON_TYPE,
                    new MetadataMap<String, Object>(),
                    os);
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            jsonNotification = os.toString();

            if (logger.isDebugEnabled()) {
                logger.debug("Send AOD notification to '" + n10nTopicName + "': " + jsonNotification);
            }

            // A new connection is opened for each notification, and closing it in finally also
            // closes the session and producer made from it.
            connection = connectionFactory.createConnection();
            connection.start();

            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination destination = session.createTopic(n10nTopicName);
            // A producer with no fixed destination, so the topic is named on each send.
            MessageProducer producer = session.createProducer(null);
            // Non-persistent delivery: the broker does not store the notification, and it can be
            // lost if the broker restarts.
            producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            TextMessage message = session.createTextMessage();
            message.setText(jsonNotification);

            producer.send(destination, message);
        } catch (IOException ioe) {
            // Failures are logged and never thrown, so the caller goes on whether or not the
            // notification was sent.
            logger.error("Failed to write AOD request into json", ioe);
        } catch (JMSException e) {
            logger.error("Failed to send AOD request notification", e);
        } finally {
            if (connection != null) {
                try { connection.close();} catch(JMSException e) {}
                connection = null;
            }
        }
    }

    // Spring setters
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        // Used both for the request-response transports and for notification connections.
        this.connectionFactory = connectionFactory;
    }
    public void setNotificationTopicName(String topicName) {
        this.n10nTopicName = topicName;
    }

}
