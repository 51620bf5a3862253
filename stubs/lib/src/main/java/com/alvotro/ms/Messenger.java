// Stand-in for the MBus messaging client library (com.alvotro.ms): a TCP connection to the MBus broker
// stand-in (com.alvotro.ms.broker.MBusBroker), which forwards each message to the connections subscribed to its devID.
package com.alvotro.ms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Messenger {

	public interface MessageSink {
		public void on_new_message(Message msg);
		public void on_send_error(Message msg);
		public void on_connect();
		public void on_disconnect(String errorText);
		public default void onMessageLoss() {
		}
	}

	public class Message {
		public Integer ctxType;
		public Integer evtType;
		public Integer procLvl;
		public Integer messageID;
		public Integer userID = 0;
		public String body;
		protected String devID;
		protected List<String> names = new ArrayList<String>();
		protected List<byte[]> attachments = new ArrayList<byte[]>();

		public Message(int ctxType, int evtType, int procLvl, String devID) {
			this(ctxType, evtType, procLvl, 0, devID, "");
		}

		public Message(int ctxType, int evtType, int procLvl, int messageID, String devID, String body) {
			this.ctxType = ctxType;
			this.evtType = evtType;
			this.procLvl = procLvl;
			this.messageID = messageID;
			this.devID = devID;
			this.body = body;
		}

		public String getDevID() {
			return devID;
		}

		public int getAttachmentCount() {
			return attachments.size();
		}

		public byte[] getAttachment(int index) {
			return attachments.get(index);
		}

		public void addAttachment(String name, byte[] data) {
			names.add(name);
			attachments.add(data);
		}

		@Override
		public String toString() {
			return "Message(" + ctxType + "/" + evtType + "/" + procLvl + " id=" + messageID + " user=" + userID
					+ " dev=" + devID + " body=" + body + " attachments=" + attachments.size() + ")";
		}
	}

	protected String host;
	protected int port;
	protected MessageSink sink;
	protected String session;
	protected String name;
	protected int retries = 0;
	protected int retryDelay = 3000;
	protected volatile boolean closed;
	protected Socket socket;
	protected DataOutputStream out;
	protected List<String> subscriptions = new ArrayList<String>();
	/** received messages, or the reason (String) the connection was lost */
	protected LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	protected LinkedBlockingQueue<String> acks = new LinkedBlockingQueue<String>();

	public Messenger(String host, int port, MessageSink sink) {
		this(host, port, sink, null, null);
	}

	public Messenger(String host, int port, MessageSink sink, String session) {
		this(host, port, sink, session, null);
	}

	public Messenger(String host, int port, MessageSink sink, String session, String name) {
		this.host = host;
		this.port = port;
		this.sink = sink;
		this.session = session == null ? "" : session;
		this.name = name == null ? "" : name;
	}

	public void setRetryOptions(int retries, int retryDelay) {
		this.retries = retries;
		this.retryDelay = retryDelay;
	}

	public boolean isConnected() {
		Socket s = socket;
		return !closed && s != null && !s.isClosed();
	}

	protected synchronized void connect() throws IOException {
		for (int i = 0; !isConnected(); i++) {
			if (closed)
				throw new IOException("Messenger is closed");
			try {
				Socket s = new Socket(host, port);
				DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				o.writeUTF(session);
				for (String devID : subscriptions) {
					o.writeByte('S');
					o.writeUTF(devID);
				}
				o.flush();
				queue.removeIf(x -> x instanceof String);
				socket = s;
				out = o;
				Thread t = new Thread(() -> read(s), "Messenger " + name);
				t.setDaemon(true);
				t.start();
			} catch (IOException x) {
				if (i >= retries)
					throw x;
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	private void read(Socket s) {
		String reason = "connection closed";
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				byte op = in.readByte();
				String devID = in.readUTF();
				if (op == 'A') {
					acks.add(devID);
					continue;
				}
				int userID = in.readInt();
				byte[] rest = new byte[in.readInt()];
				in.readFully(rest);
				DataInputStream r = new DataInputStream(new ByteArrayInputStream(rest));
				Message msg = new Message(r.readInt(), r.readInt(), r.readInt(), r.readInt(), devID, r.readUTF());
				msg.userID = userID;
				for (int n = r.readInt(); n > 0; n--) {
					String aname = r.readUTF();
					byte[] data = new byte[r.readInt()];
					r.readFully(data);
					msg.addAttachment(aname, data);
				}
				queue.add(msg);
			}
		} catch (IOException x) {
			if (x.getMessage() != null)
				reason = x.getMessage();
		}
		try {
			s.close();
		} catch (IOException x) {
		}
		synchronized (this) {
			if (socket == s) {
				socket = null;
				queue.add(reason);
			}
		}
		acks.add("");
	}

	public boolean subscribe(Message selector) throws IOException, InterruptedException {
		String devID = selector.getDevID();
		synchronized (this) {
			if (!subscriptions.contains(devID))
				subscriptions.add(devID);
			if (isConnected()) {
				out.writeByte('S');
				out.writeUTF(devID);
				out.flush();
			} else {
				connect();
			}
		}
		for (String ack; (ack = acks.poll(5, TimeUnit.SECONDS)) != null && isConnected();) {
			if (ack.equals(devID))
				return true;
		}
		return false;
	}

	public void send(Message msg) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream w = new DataOutputStream(bytes);
			w.writeInt(msg.ctxType);
			w.writeInt(msg.evtType);
			w.writeInt(msg.procLvl);
			w.writeInt(msg.messageID);
			w.writeUTF(msg.body);
			w.writeInt(msg.attachments.size());
			for (int i = 0; i < msg.attachments.size(); i++) {
				w.writeUTF(msg.names.get(i));
				w.writeInt(msg.attachments.get(i).length);
				w.write(msg.attachments.get(i));
			}
			synchronized (this) {
				connect();
				out.writeByte('M');
				out.writeUTF(msg.devID);
				out.writeInt(bytes.size());
				bytes.writeTo(out);
				out.flush();
			}
		} catch (IOException x) {
			Socket s = socket;
			if (s != null)
				s.close();
			if (sink != null)
				sink.on_send_error(msg);
			throw x;
		}
	}

	/**
	 * @param timeout milliseconds, 0 waits until a message arrives
	 * @return the next message, or null on timeout
	 */
	public Message recv(int timeout) throws IOException, InterruptedException {
		Object o = timeout == 0 ? queue.take() : queue.poll(timeout, TimeUnit.MILLISECONDS);
		if (o instanceof String)
			throw new IOException((String) o);
		return (Message) o;
	}

	/**
	 * Delivers the received messages to the sink on a thread of its own, reconnecting when the connection is lost.
	 */
	public void start() {
		Thread t = new Thread(() -> {
			while (!closed) {
				try {
					connect();
					sink.on_connect();
					Object o;
					while ((o = queue.take()) instanceof Message)
						sink.on_new_message((Message) o);
					if (!closed)
						sink.on_disconnect((String) o);
				} catch (IOException x) {
					try {
						Thread.sleep(retryDelay);
					} catch (InterruptedException ie) {
						return;
					}
				} catch (InterruptedException x) {
					return;
				}
			}
		}, "Messenger sink " + name);
		t.setDaemon(true);
		t.start();
	}

	public void close() {
		closed = true;
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException x) {
			}
		}
		queue.add("closed");
	}
}
