/*
 * Carries Thrift calls over a message bus as request and reply messages. Writes collect in
 * requestStream until flush() sends them as the attachment of one message, tagged with a fresh
 * random requestId and addressed to the service's device id, with the client's id in the reply-to
 * text. read() then waits up to the timeout for a matching reply and serves its first attachment
 * from responceStream across successive reads. open() must run before flush() or read(), since
 * both use the Messenger it subscribes.
 */
package com.alvotro.skm.fw.servicing;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.SocketException;
import java.util.Random;

public class MBusTransport
    extends TTransport
{
    protected int     contextType;
    protected int     eventType;
    protected int     processLevel;

    protected String  serviceName;
    protected String  clientDeviceIPId;
    protected String  serviceDeviceIPId;

    protected String  serverHost;
    protected int     serverPort;
    protected int     timeout;

    protected Messenger          messenger;
    /**
     * When true the Messenger came from the caller, so open() reuses it and close() leaves it
     * alone.
     */
    protected boolean            isMessengerExternal;
    /**
     * Id of the last sent request; while it is zero, before the first flush(), read() accepts any
     * message id.
     */
    protected int                requestId = 0;
    protected Random             random;
    protected ByteArrayInputStream  responceStream;
    protected ByteArrayOutputStream requestStream = new ByteArrayOutputStream();

    public MBusTransport(String serverHost,
                         int    serverPort,
                         int    timeout,
                         int    contextType,
                         int    eventType,
                         int    processLevel,
                         String serviceName)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.timeout    = timeout;

        this.serviceName     = serviceName;
        this.contextType     = contextType;
        this.eventType       = eventType;
        this.processLevel    = processLevel;
        this.isMessengerExternal = false;

        clientDeviceIPId   = MBusServiceHelper.getClientDeviceIPId();
        serviceDeviceIPId = MBusServiceHelper.getServiceDeviceIPId(serviceName);

        // Clock-seeded generator for the request ids set in flush().
        this.random = new Random(System.currentTimeMillis());
    }

    public MBusTransport(String serverHost,
                         int    contextType,
                         int    eventType,
                         int    processLevel,
                         String serviceName)
    {
        // Uses port 10000 and a reply timeout of 100 ms.
        this(serverHost, 10000, 100, contextType, eventType, processLevel, serviceName);
    }

    public MBusTransport(Messenger messenger,
                         int       timeout,
                         int       contextType,
                         int       eventType,
                         int       processLevel,
                         String    serviceName)
    {
        // Host and port stay null and 0; with an external Messenger they appear only in the error
        // text of a failed open().
        this(null, 0, timeout, contextType, eventType, processLevel, serviceName);
        this.messenger = messenger;
        isMessengerExternal = true;
    }

    @Override
    public void close()
    {
        if (!isMessengerExternal) {
            if (messenger != null) {
                messenger.close();
            }
            messenger = null;
        }
    }

    @Override
    public boolean isOpen()
    {
        return (messenger != null);
    }

    @Override
    public void open()
        throws TTransportException
    {
        if (!isMessengerExternal) {
            messenger = new Messenger(serverHost, serverPort, null);
        }
        try {
            // Subscribes with a message built from this transport's context, event and process
            // level and the client device id.
            messenger.subscribe(messenger.new Message(contextType, eventType,
                                                      processLevel, clientDeviceIPId));
        }
        catch (Exception x) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                                          "Unable to open connection to " + serverHost + ":" + serverPort,
                                          x);
        }
    }

    @Override
    public int read(byte[] buf, int off, int len)
        throws TTransportException
    {
        if (responceStream == null)
        {
            Messenger.Message msg = null;
            /* wait for a servicing reply addressed to this client */
            for (long now = System.currentTimeMillis(), delta = timeout;
                 delta > 0;
                 delta = now + timeout - System.currentTimeMillis())
            {
                try {
                    msg = messenger.recv((int) delta);
                } catch (Exception x) {
                    throw new TTransportException(TTransportException.UNKNOWN,
                                                  "Error receiving message",
                                                  x);
                }
                // A null from recv ends the wait and is reported as a timeout below.
                if (msg == null) {
                    break;
                }
                // A reply matches only when all three levels are 16384, its device id equals this
                // client's, and its message id equals requestId or either one is zero; any other
                // message is dropped and the wait goes on.
                if ((msg.ctxType.intValue() == 16384) &&
                    (msg.evtType.intValue() == 16384) &&
                    (msg.procLvl.intValue() == 16384) &&
                    (requestId == 0 || msg.messageID.intValue() == 0 || msg.messageID.intValue() == requestId) &&
                    clientDeviceIPId.equals(msg.getDevID()))
                {
                    break;
                }
                msg = null;
            }
            if (msg == null) {
                throw new TTransportException(TTransportException.TIMED_OUT,
                                              "Timeout on receiving message");
            }
            if (msg.getAttachmentCount() < 1) {
                throw new TTransportException(TTransportException.UNKNOWN,
                                              "Received message is invalid (attachment is missing)");
            }
            responceStream = new ByteArrayInputStream(msg.getAttachment(0));
        }
        // A short read means the attachment is used up, so the next read() waits for a new reply;
        // a read of exactly len bytes keeps the stream even if it just reached the end.
        int nbytes = responceStream.read(buf, off, len);
        if (nbytes < len) {
            responceStream = null;
        }
        return nbytes;
    }

    @Override
    public void write(byte[] buf, int off, int len)
        throws TTransportException
    {
        requestStream.write(buf, off, len);
    }

    @Override
    public void flush()
        throws TTransportException
    {
        // Dropping any leftover reply keeps read() from serving bytes of an earlier response after
        // a new request.
        responceStream = null;
        assert requestStream.size() > 0;

        if (!isOpen()) {
            throw new TTransportException(TTransportException.NOT_OPEN,
                                          "Error sending message: connection closed");
        }
        try {
            // A new random id per request lets read() skip replies that carry another request's
            // id.
            requestId = random.nextInt();
            Messenger.Message msg =
                messenger.new Message(contextType, eventType,
                                      processLevel, requestId,
                                      serviceDeviceIPId,
                                      "ReplyTo: " + clientDeviceIPId.replace('_', ' '));

            msg.addAttachment("", requestStream.toByteArray());
            try {
                messenger.send(msg);
            } catch (SocketException x) {
                // A SocketException on the first send gets one retry with the same message; a
                // second failure goes to the outer handler.
                messenger.send(msg);
            }
        }
        catch (Exception x) {
            throw new TTransportException(TTransportException.UNKNOWN,
                                          "Error sending message",
                                          x);
        }
        finally {
            // The buffer is cleared whether or not sending worked, so a failed request's bytes
            // never join the next one.
            requestStream.reset();
        }
    }
}
