// Part of the stand-ins: serves a Thrift processor on the MBus device of a service, as the outside servers do
// (a request per message, the answer sent to the message's "ReplyTo:" address under the request's messageID).
package com.alvotro.standins;

import com.facebook.thrift.TProcessor;
import com.facebook.thrift.protocol.TBinaryProtocol;
import com.facebook.thrift.transport.TTransport;
import com.facebook.thrift.transport.TTransportException;
import com.alvotro.ms.MBusServiceHelper;
import com.alvotro.ms.Messenger;
import com.alvotro.skm.fw.servicing.TByteArrayInputTransport;

import java.io.ByteArrayOutputStream;

class MBusServer implements Runnable {
	private final Messenger messenger = new Messenger(StandIns.MBUS_HOST, StandIns.MBUS_PORT, null);
	private final String devID;
	private final TProcessor processor;

	MBusServer(String service, TProcessor processor) {
		this.devID = MBusServiceHelper.getServiceDeviceIPId(service);
		this.processor = processor;
		new Thread(this, service).start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				if (!messenger.isConnected() && !messenger.subscribe(messenger.new Message(16384, 16384, 16384, devID)))
					throw new Exception("subscription refused");
				Messenger.Message message = messenger.recv(0);
				if (devID.equals(message.getDevID()) && message.getAttachmentCount() > 0) {
					TByteArrayInputTransport in = new TByteArrayInputTransport();
					in.setBytes(message.getAttachment(0));
					processor.process(new TBinaryProtocol(in), new TBinaryProtocol(new Reply(message)));
				}
			} catch (Exception e) {
				StandIns.log.warning(devID + ": " + e);
				try {
					if (!messenger.isConnected())
						Thread.sleep(3000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private class Reply extends TTransport {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final Messenger.Message request;

		Reply(Messenger.Message request) {
			this.request = request;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public void open() {
		}

		@Override
		public void close() {
		}

		@Override
		public int read(byte[] buf, int off, int len) throws TTransportException {
			throw new TTransportException("read is not supported");
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			out.write(buf, off, len);
		}

		@Override
		public void flush() throws TTransportException {
			int at = request.body.indexOf("ReplyTo: ");
			if (at < 0)
				return;
			String to = request.body.substring(at + 9).split("\n")[0].trim().replace(' ', '_');
			Messenger.Message reply = messenger.new Message(16384, 16384, 16384, request.messageID, to, "");
			reply.addAttachment("", out.toByteArray());
			out.reset();
			try {
				messenger.send(reply);
			} catch (Exception e) {
				throw new TTransportException("Error sending reply", e);
			}
		}
	}
}
