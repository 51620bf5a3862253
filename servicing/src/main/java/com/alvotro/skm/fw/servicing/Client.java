/*
 * Holds the settings for a message-bus connection. Once open() has created the shared Messenger,
 * getProtocol() hands out Thrift binary protocols for named services, each over its own
 * MBusTransport that reuses that Messenger. Callers must call open() before getProtocol() and call
 * close() when done.
 */
package com.alvotro.skm.fw.servicing;

import com.facebook.thrift.TException;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.protocol.TProtocol;
import com.facebook.thrift.transport.TTransport;
import com.alvotro.ms.Messenger;

public class Client
{
    protected String  serverHost;
    protected int     serverPort;
    protected int     timeout;

    protected Messenger messenger;

    public Client(String serverHost,
                  int    serverPort,
                  int    timeout)
    {
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.timeout    = timeout;
    }

    public Client(String serverHost)
    {
        // Defaults to port 10000 and a timeout of 5000, which MBusTransport.read treats as
        // milliseconds to wait for a reply.
        this(serverHost, 10000, 5000);
    }

    public void open()
        throws Exception
    {
        messenger = new Messenger(serverHost, serverPort, null);
    }

    public void open(String clientName)
        throws Exception
     {
         messenger = new Messenger(serverHost, serverPort, null, clientName);
     }

    public TProtocol getProtocol(String serviceName)
        throws TException
    {
        if (messenger == null) {
          throw new TException("Method open() must be invoked prior to getProtocol()");
        }

        /* servicing context, event and process level */
        TTransport transport = new MBusTransport(messenger, timeout,
                                                 16384,
                                                 16384,
                                                 16384,
                                                 serviceName);
        // Opening subscribes the shared Messenger through this transport, and any failure comes
        // back as a TTransportException.
        transport.open();
        return new TBinaryProtocol(transport);
    }

    public void close()
    {
        messenger.close();
        messenger = null;
    }
}
