/*
 * Acts as a second Jabber account on a plain socket to port 5222, logging in with jabber:iq:auth
 * digest authentication. A daemon reader thread appends everything the server sends to one shared
 * buffer. waitFor consumes that buffer through a cursor, while count scans all of it. The
 * constructor blocks until the auth reply arrives, so a Peer is ready to send stanzas once built.
 */
package com.selnovo.apps.jabber;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;

/**
 * Test helper: the second party, a Jabber account on a plain socket to ejabberd, logged in with
 * jabber:iq:auth.
 */
public class Peer extends Thread {
	private Socket socket;
	private OutputStream out;
	/**
	 * Filled by the reader thread and read by test threads; all access synchronizes on this
	 * buffer, whose notifyAll wakes waitFor.
	 */
	private StringBuffer received = new StringBuffer();
	/**
	 * Index just past the last waitFor match; the next search starts there.
	 */
	private int seen = 0;

	public Peer(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", 5222);
		out = socket.getOutputStream();
		setDaemon(true);
		// The reader starts before the stream header is sent, so no byte of the answer is missed.
		start();
		send("<stream:stream to='chat.example' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
		// The two waits yield the server's stream header up to its closing >.
		String header = waitFor("<stream:stream") + waitFor(">");
		// Takes the id attribute's value; for example, " id='abc'" gives abc.
		String id = header.substring(header.indexOf(" id='") + 5);
		id = id.substring(0, id.indexOf('\''));
		// The digest is the SHA-1 of the stream id followed by the password.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest((id + password).getBytes("UTF-8"));
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < digest.length; i++) {
			// OR-ing 0x100 forces three hex digits, and dropping the first keeps two; byte 0x0a
			// gives "10a", then "0a".
			hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
		}
		send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><digest>"
				+ hex + "</digest><resource>peer</resource></query></iq>");
		// Any reply carrying that id ends the wait, whether it is a result or an error.
		waitFor("id='auth'");
	}

	public void run() {
		byte[] chunk = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			int n;
			// Ends at end of stream, or through the catch when close() shuts the socket.
			while ((n = in.read(chunk)) > 0) {
				synchronized (received) {
					received.append(new String(chunk, 0, n, "UTF-8"));
					received.notifyAll();
				}
			}
		}
		catch (Exception e) {
		}
	}

	public void send(String xml) throws Exception {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	/** Waits for text in what the server sent since the last match, and returns all up to it. */
	public String waitFor(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (received) {
			int i;
			// Searches only from seen. Each pass waits at most 100 ms, so the 20 s deadline is
			// rechecked.
			while ((i = received.toString().indexOf(text, seen)) < 0) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no " + text + " in " + received.substring(seen));
				}
				received.wait(100);
			}
			// Example: buffer "abcXYZ", seen 0, text "XYZ" gives i 3, returns "abcXYZ" and moves
			// seen to 6.
			String upTo = received.substring(seen, i + text.length());
			seen = i + text.length();
			return upTo;
		}
	}

	/** How often text stands in all that the server sent. */
	public int count(String text) {
		synchronized (received) {
			int n = 0;
			// Restarts at i + 1, so overlapping matches count: "aa" occurs twice in "aaa".
			for (int i = received.toString().indexOf(text); i >= 0; i = received.toString().indexOf(text, i + 1)) {
				n++;
			}
			return n;
		}
	}

	public void close() throws Exception {
		// Closes the XML stream before dropping the socket.
		send("</stream:stream>");
		socket.close();
	}
}
