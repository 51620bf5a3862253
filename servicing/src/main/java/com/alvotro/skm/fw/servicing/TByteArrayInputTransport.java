/*
 * Read-only Thrift transport over one byte array at a time: setBytes() loads a message, read()
 * serves it, and writes are discarded.
 */
package com.alvotro.skm.fw.servicing;

import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;

import java.io.ByteArrayInputStream;

public class TByteArrayInputTransport
    extends TTransport
{
    private ByteArrayInputStream messageStream;

    public void setBytes(byte[] bytes) {
        messageStream = new ByteArrayInputStream(bytes);
    }
    @Override
    public void close()
    {
    }

    @Override
    public boolean isOpen()
    {
        return messageStream != null;
    }

    @Override
    public void open()
    {
    }

    @Override
    public int read(byte[] buf, int off, int len)
        throws TTransportException
    {
        if (messageStream != null) {
            int nbytes = messageStream.read(buf, off, len);
            // A short read ends the message; after that, read() returns -1 and isOpen() is false
            // until the next setBytes().
            if (nbytes < len) {
                messageStream = null;
            }
            return nbytes;
        }
        return -1;
    }

    @Override
    public void write(byte[] buf, int off, int len)
    {
    }
}
