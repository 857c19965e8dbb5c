// Stand-in for the HTTP proxy that the MIDlet reaches its Jabber server through. It relays each
// session to the Jabber server over TCP. Run: java stubs/JabberProxy.java PORT [HOST:PORT]
// A POST "0,HOST,DATA" opens a session, "KEY,DATA" continues it; the answer is "[KEY]" and what the
// server sent since the last answer. Errors: <proxy:error type='N'>text</proxy:error>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JabberProxy {
	static String serverHost = "127.0.0.1";
	static int serverPort = 5222;
	static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();

	static class Session {
		final Socket socket;
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		boolean closed;

		Session(Socket socket) {
			this.socket = socket;
			Thread reader = new Thread(this::read);
			reader.setDaemon(true);
			reader.start();
		}

		void read() {
			byte[] chunk = new byte[4096];
			try {
				InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(chunk)) > 0) {
					synchronized (this) {
						received.write(chunk, 0, n);
						notifyAll();
					}
				}
			} catch (IOException e) {
			}
			synchronized (this) {
				closed = true;
				notifyAll();
			}
		}

		// Waits for the server's answer (longer when data was sent), then until no more bytes come
		// for a moment, so that a stanza is not cut between two answers.
		synchronized byte[] take(boolean sent) throws InterruptedException {
			long end = System.currentTimeMillis() + (sent ? 500 : 0);
			while (received.size() == 0 && !closed && System.currentTimeMillis() < end) {
				wait(50);
			}
			int size = -1;
			while (received.size() != size && !closed) {
				size = received.size();
				wait(100);
			}
			byte[] data = received.toByteArray();
			received.reset();
			return data;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		if (args.length > 1) {
			serverHost = args[1].substring(0, args[1].indexOf(':'));
			serverPort = Integer.parseInt(args[1].substring(args[1].indexOf(':') + 1));
		}
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", JabberProxy::handle);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
		System.out.println("listening on " + port + ", relaying to " + serverHost + ":" + serverPort);
	}

	static void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] answer;
		try {
			answer = answer(body);
		} catch (InterruptedException e) {
			answer = error(6, "interrupted");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	static byte[] answer(byte[] body) throws InterruptedException {
		int comma = indexOf(body, 0);
		if (comma < 0) {
			return error(6, "bad request");
		}
		String key = new String(body, 0, comma);
		int start = comma + 1;
		Session session;
		if (key.equals("0")) {
			int hostEnd = indexOf(body, start);
			if (hostEnd < 0) {
				return error(6, "bad request");
			}
			start = hostEnd + 1;
			try {
				session = new Session(new Socket(serverHost, serverPort));
			} catch (IOException e) {
				return error(4, "Can't connect to " + serverHost + ":" + serverPort);
			}
			key = newKey();
			sessions.put(key, session);
		} else {
			session = sessions.get(key);
			if (session == null) {
				return error(7, "Unknown session " + key);
			}
		}
		byte[] data = Arrays.copyOfRange(body, start, body.length);
		try {
			session.socket.getOutputStream().write(data);
		} catch (IOException e) {
			sessions.remove(key);
			return error(5, "Can't write to " + serverHost + ":" + serverPort);
		}
		byte[] received = session.take(!new String(data).trim().isEmpty());
		if (session.closed) {
			sessions.remove(key);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("[" + key + "]").getBytes());
		out.writeBytes(received);
		return out.toByteArray();
	}

	static int indexOf(byte[] body, int from) {
		for (int i = from; i < body.length; i++) {
			if (body[i] == ',') {
				return i;
			}
		}
		return -1;
	}

	static String newKey() {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			key.append(letters.charAt(random.nextInt(letters.length())));
		}
		return key.toString();
	}

	static byte[] error(int type, String text) {
		return ("<proxy:error type='" + type + "'>" + text + "</proxy:error>").getBytes();
	}
}
