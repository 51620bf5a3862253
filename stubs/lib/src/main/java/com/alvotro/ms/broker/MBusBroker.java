// Stand-in for the MBus broker server: forwards each message to every connection subscribed to its devID,
// stamped with the userID of the sender's PHP session (0 = system, no session).
package com.alvotro.ms.broker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MBusBroker {

	private static final String SESSION_DIRECTORY = "/var/lib/php/session/";
	private static final Pattern USERID = Pattern.compile("userid\\|s:\\d+:\"(\\d+)\";");

	private final ServerSocket server;
	private final Map<String, Set<DataOutputStream>> subscribers = new ConcurrentHashMap<String, Set<DataOutputStream>>();

	public MBusBroker(int port) throws IOException {
		server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		daemon(this::accept);
	}

	public void close() throws IOException {
		server.close();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "MBusBroker");
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				daemon(() -> serve(s));
			}
		} catch (IOException x) {
		}
	}

	/** userID of a logged-in PHP session, 0 without session */
	private static int userOf(String session) throws IOException {
		if (session.isEmpty())
			return 0;
		if (!session.matches("\\w+"))
			throw new IOException("Invalid session ID");
		String text = new String(Files.readAllBytes(Paths.get(SESSION_DIRECTORY + "sess_" + session)));
		Matcher m = USERID.matcher(text);
		if (!text.contains("status|s:8:\"LoggedIn\";") || !m.find())
			throw new IOException("Session closed");
		return Integer.parseInt(m.group(1));
	}

	private void serve(Socket s) {
		DataOutputStream out = null;
		try (Socket socket = s) {
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			int userID = userOf(in.readUTF());
			while (true) {
				byte op = in.readByte();
				String devID = in.readUTF();
				if (op == 'S') {
					subscribers.computeIfAbsent(devID, k -> new CopyOnWriteArraySet<DataOutputStream>()).add(out);
					synchronized (out) {
						out.writeByte('A');
						out.writeUTF(devID);
						out.flush();
					}
					continue;
				}
				byte[] rest = new byte[in.readInt()];
				in.readFully(rest);
				for (DataOutputStream o : subscribers.getOrDefault(devID, Collections.emptySet())) {
					synchronized (o) {
						try {
							o.writeByte('M');
							o.writeUTF(devID);
							o.writeInt(userID);
							o.writeInt(rest.length);
							o.write(rest);
							o.flush();
						} catch (IOException x) {
						}
					}
				}
			}
		} catch (IOException x) {
		} finally {
			for (Set<DataOutputStream> set : subscribers.values())
				set.remove(out);
		}
	}

	public static void main(String[] args) throws IOException {
		MBusBroker broker = new MBusBroker(Integer.getInteger("skm.mbus.port", 10000));
		System.out.println("MBus broker listening on port " + broker.getPort());
		broker.accept();
	}
}
