/*
 * Stand-ins for the servers the messenger talks to, in one process on 127.0.0.1: the IMPS server
 * (POST to any path but /subscription, see Imps), the subscription / advice-of-charge
 * billing service (GET /subscription?action=..., which always answers as for an unpaid user and
 * refuses every subscribe), and, when the data file asks for it, the TCP CIR line service.
 * Start: java standin.StandIns [port [data file]]; then lines on standard input
 * "send FROM TO TEXT" or "presence USER available|busy|away|invisible|offline [TEXT]" act as another user.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public final class StandIns {
	private final Imps imps = new Imps();
	/** Subscription records {bundle, code, value}; bundle "-" is the plan list, "INQ" the inquiry. */
	private final List<String[]> aoc = new ArrayList<>();
	private final int port;
	private HttpServer http;
	private ServerSocket cir;
	private Integer cirWanted;
	/** The lines the TCP CIR channels received, in order. */
	public final List<String> cirHeard = new Vector<>();

	public StandIns(int port) throws IOException {
		this(port, null);
	}

	/** @param data the data file, or null for standin/users.txt on the classpath or stubs/standin/users.txt */
	public StandIns(int port, String data) throws IOException {
		this.port = port;
		InputStream in = data != null ? new FileInputStream(data) : StandIns.class.getResourceAsStream("users.txt");
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in != null ? in
				: new FileInputStream("stubs/standin/users.txt"), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; )
				load(line.trim());
		}
	}

	/** One data line: user, presence, contact, block, picture, cir or aoc (see users.txt). */
	private void load(String line) throws IOException {
		String[] w = line.split("\\s+", 5);
		if (line.isEmpty() || line.startsWith("#"))
			return;
		switch (w[0]) {
			case "user": {
				Imps.User u = imps.make(w[1]);
				u.password = w[2];
				if (w.length > 3) {
					u.version = w[3];
					u.url = w[4].split(" ")[0];
					u.upgradeType = w[4].indexOf(' ') > 0 ? w[4].substring(w[4].indexOf(' ') + 1) : null;
				}
				break;
			}
			case "presence":
				Imps.presence(imps.make(w[1]), w[2], line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "");
				break;
			case "contact": {
				Imps.User owner = imps.make(w[1]);
				imps.make(w[3]).watchers.add(owner.id);
				imps.addContact(owner, w[2], w[3], w.length > 4 ? w[4] : null);
				break;
			}
			case "picture":
				imps.make(w[1]).picture = Files.readAllBytes(Paths.get(w[2]));
				break;
			case "block":
				imps.make(w[1]).blocked.add(w[2].toLowerCase());
				break;
			case "cir":
				cirWanted = Integer.parseInt(w[1]);
				break;
			case "aoc":
				aoc.add(line.split("\\s+", 4));
				break;
			default:
				throw new IllegalArgumentException("data line: " + line);
		}
	}

	public synchronized void start() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, port), 0);
		http.createContext("/", this::exchange);
		http.start();
		if (cirWanted != null) {
			cir = new ServerSocket(cirWanted, 5, lo);
			imps.cirPort = cir.getLocalPort();
			daemon(this::acceptCir);
		}
	}

	public synchronized void stop() {
		http.stop(0);
		try {
			if (cir != null)
				cir.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The TCP CIR port, or 0 when the data file asks for none. */
	public int getCirPort() {
		return cir == null ? 0 : cir.getLocalPort();
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void exchange(HttpExchange x) throws IOException {
		byte[] body;
		int code = 200;
		String type = "application/vnd.wv.csp.wbxml";
		if (x.getRequestURI().getPath().startsWith("/subscription")) {
			body = subscription(x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		} else {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try (InputStream s = x.getRequestBody()) {
				for (int n; (n = s.read(buf)) > 0; )
					in.write(buf, 0, n);
			}
			try {
				body = imps.handle(in.toByteArray());
			} catch (RuntimeException e) {
				body = ("not a WV-CSP message: " + e).getBytes(StandardCharsets.UTF_8);
				code = 400;
			}
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(body);
		}
	}

	/** The text reply of the billing service: 4-digit status, CRLF, then CODE + 7-digit length + value records. */
	String subscription(String query) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String kv : (query == null ? "" : query).split("&"))
			q.put(kv.substring(0, Math.max(kv.indexOf('='), 0)), kv.substring(kv.indexOf('=') + 1));
		String action = q.getOrDefault("action", ""), bundle = q.getOrDefault("bundle", "-");
		if (action.equals("subscribe"))
			return "4020"; // unpaid: no subscription is ever bought here
		if (action.equals("inquiry"))
			bundle = "INQ";
		else if (!action.equals("getaoc"))
			return "4040";
		StringBuilder r = new StringBuilder();
		for (String[] a : aoc)
			if (a[1].equals(bundle) && a[2].equals("STATUS"))
				return a[3]; // the service's error status for this bundle
			else if (a[1].equals(bundle))
				r.append(a[2]).append(String.format("%07d", a[3].getBytes(StandardCharsets.UTF_8).length)).append(a[3]);
		return r.length() == 0 ? "4040" : "2000\r\n" + r;
	}

	private void acceptCir() {
		try {
			while (true) {
				Socket s = cir.accept();
				daemon(() -> cirLines(s));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void cirLines(Socket s) {
		try (Socket sock = s; BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
			OutputStream out = sock.getOutputStream();
			for (String line; (line = r.readLine()) != null; ) {
				cirHeard.add(line.trim());
				String answer = imps.cirLine(line.trim(), out);
				synchronized (imps) {
					out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	// ---- acting as another user, and reading the state (for tests and the console) ----

	/** Sends a message from one user to another, as that user's client would (false: unknown user). */
	public boolean send(String from, String to, String text) {
		synchronized (imps) {
			Imps.User f = imps.user(from), t = imps.user(to);
			if (f == null || t == null)
				return false;
			imps.deliver(f.id, t, text);
			return true;
		}
	}

	/** Sets a user's presence: available, busy, away, invisible or offline, with a status text. */
	public void setPresence(String user, String presence, String text) {
		synchronized (imps) {
			Imps.presence(imps.user(user), presence, text);
		}
	}

	/** A user's presence word, status text and status message. */
	public String[] presence(String user) {
		synchronized (imps) {
			Imps.User u = imps.user(user);
			return new String[] {Imps.word(u), u.text, u.mood};
		}
	}

	/** Adds a contact to owner's group as owner's client would; asks the contact for authorization. */
	public void addContact(String owner, String group, String id) {
		synchronized (imps) {
			imps.addContact(imps.user(owner), group, id, null);
		}
	}

	/** Deletes one of owner's groups as owner's client elsewhere would (false: no such group). */
	public boolean removeGroup(String owner, String group) {
		synchronized (imps) {
			return imps.user(owner).groups.remove(group) != null;
		}
	}

	/** Messages waiting for a user: {from, text} each. */
	public List<String[]> queued(String user) {
		List<String[]> r = new ArrayList<>();
		synchronized (imps) {
			for (String[] m : imps.user(user).inbox)
				if (m.length > 1)
					r.add(new String[] {m[0], m[1]});
		}
		return r;
	}

	/** A user's groups, each a map of contact id to nickname, in order. */
	public Map<String, Map<String, String>> contacts(String user) {
		Map<String, Map<String, String>> r = new LinkedHashMap<>();
		synchronized (imps) {
			imps.user(user).groups.forEach((g, l) -> r.put(g, new LinkedHashMap<>(l)));
		}
		return r;
	}

	public Set<String> blocked(String user) {
		synchronized (imps) {
			return new LinkedHashSet<>(imps.user(user).blocked);
		}
	}

	/** The users who may see this user's presence. */
	public Set<String> watchers(String user) {
		synchronized (imps) {
			return new LinkedHashSet<>(imps.user(user).watchers);
		}
	}

	/** Ends the user's sessions as the server does when they time out: their next request gets 604. */
	public void endSessions(String user) {
		synchronized (imps) {
			Imps.User u = imps.user(user);
			imps.sessions.values().removeIf(s -> s.user == u);
			u.online = false;
		}
	}

	/** Whether the user holds a session. */
	public boolean signedIn(String user) {
		synchronized (imps) {
			Imps.User u = imps.user(user);
			return imps.sessions.values().stream().anyMatch(s -> s.user == u);
		}
	}

	public static void main(String[] args) throws IOException {
		StandIns s = new StandIns(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		s.start();
		System.out.println("IMPS stand-in: http://127.0.0.1:" + s.getPort() + "/imps, subscription: http://127.0.0.1:"
				+ s.getPort() + (s.getCirPort() > 0 ? ", TCP CIR: " + s.getCirPort() : ""));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+", 4);
			if (w[0].equals("send") && w.length == 4)
				System.out.println(s.send(w[1], w[2], w[3]) ? "queued" : "unknown user");
			else if (w[0].equals("presence") && w.length >= 3 && s.imps.user(w[1]) != null)
				s.setPresence(w[1], w[2], w.length > 3 ? w[3] : "");
			else
				System.out.println("send FROM TO TEXT | presence USER available|busy|away|invisible|offline [TEXT]");
		}
	}
}
