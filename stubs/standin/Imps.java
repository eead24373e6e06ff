/*
 * Stand-in for the IMPS / Wireless Village server (CSP over WBXML, HTTP binding) that the messenger
 * signs in to. It decodes each request and computes the reply from it and from its state: users and
 * passwords, contact lists with groups, block lists, presence, authorizations and queued messages.
 * Server-initiated transactions (NewMessage, PresenceAuth-Request) ride on the user's next reply.
 */
package standin;

import static standin.Wbxml.el;
import static standin.Wbxml.ext;
import static standin.Wbxml.lit;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Imps {
	// element tags: code page << 8 | token
	static final int ACCEPTANCE = 0x05, ADD_LIST = 0x06, ADD_NICK = 0x07, CSP = 0x09, CODE = 0x0B,
			CONTACT_LIST = 0x0C, CONTENT_DATA = 0x0D, CONTENT_SIZE = 0x0F, CONTENT_TYPE = 0x10,
			DESCRIPTION = 0x12, ENTITY_LIST = 0x14, MESSAGE_ID = 0x1B, NAME = 0x1E, NICK_LIST = 0x1F,
			NICK_NAME = 0x20, PRESENCE = 0x22, SUB_LIST = 0x23, PVALUE = 0x24, PROPERTY = 0x25,
			QUALIFIER = 0x26, RECIPIENT = 0x27, REMOVE_LIST = 0x28, REMOVE_NICK = 0x29, RESULT = 0x2A,
			SENDER = 0x2C, SESSION = 0x2D, SESSION_DESC = 0x2E, SESSION_ID = 0x2F, STATUS = 0x31,
			TRANSACTION = 0x32, CONTENT = 0x33, TX_DESC = 0x34, TX_ID = 0x35, TX_MODE = 0x36, URL = 0x37,
			USER = 0x39, USER_ID = 0x3A, VALUE = 0x3D,
			ALL_FUNCTIONS = 0x105, CAP_LIST = 0x10A, CAPS = 0x10C, CAPS_RESP = 0x10D, FUNCTIONS = 0x111,
			KEEP_ALIVE = 0x11C, LOGIN = 0x11D, LOGIN_RESP = 0x11E, LOGOUT = 0x11F, PASSWORD = 0x121,
			POLLING = 0x122, SERVICE = 0x12E, SERVICE_RESP = 0x12F, COOKIE = 0x130,
			POLL_MIN = 0x30E, CIR_METHOD = 0x310, TCP_ADDRESS = 0x311, TCP_PORT = 0x312,
			LIST_PROPS = 0x406, CREATE_LIST = 0x408, DEFAULT_LIST = 0x40A, DELETE_LIST = 0x40D,
			GET_LIST = 0x410, GET_LIST_RESP = 0x411, GET_PRESENCE = 0x412, GET_PRESENCE_RESP = 0x413,
			LIST_MANAGE = 0x416, LIST_MANAGE_RESP = 0x417, AUTH_REQUEST = 0x419, AUTH_USER = 0x41A,
			AUTH_USER_13 = 0x407, UPDATE_PRESENCE = 0x41C,
			ALIAS = 0x508, DIRECT_CONTENT = 0x519, STATUS_CONTENT = 0x529, ONLINE = 0x521, STATUS_TEXT = 0x52B,
			AVAILABILITY = 0x52E,
			BLOCK_LIST = 0x605, BLOCK = 0x606, GET_BLOCKED = 0x60B, GET_BLOCKED_RESP = 0x60C,
			MESSAGE_INFO = 0x613, NEW_MESSAGE = 0x615, SEND = 0x617, SEND_RESP = 0x618, EXT_BLOCK = 0x907;
	// EXT_T_0 values
	static final int F = 11, T = 44, DISPLAY_NAME = 10, REQUEST = 32, RESPONSE = 33,
			AVAILABLE = 95, DISCREET = 100, NOT_AVAILABLE = 112;

	static final class User {
		final String id;
		String password, version, url, upgradeType, text = "", alias = "", mood = "";
		boolean online;
		/** The user's picture (PNG), sent to whoever asks for StatusContent; null: none. */
		byte[] picture;
		int availability = NOT_AVAILABLE;
		final Map<String, Map<String, String>> groups = new LinkedHashMap<>();
		final Set<String> blocked = new LinkedHashSet<>(), watchers = new HashSet<>();
		/** Waiting server transactions: {from, text, messageId}, or {from} for an authorization request. */
		final List<String[]> inbox = new ArrayList<>();

		User(String id) {
			this.id = id;
		}
	}

	static final class Session {
		final String id, login, cookie;
		final User user;
		boolean ready;
		OutputStream cir;

		Session(String id, User user, String login, String cookie) {
			this.id = id;
			this.user = user;
			this.login = login;
			this.cookie = cookie;
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int serial;
	private Wbxml extra;
	private Session opened;
	int cirPort;

	// ---- state ----

	/** The user with this id ("wv:" and case ignored; "name@domain" also finds "name"), or null. */
	User user(String id) {
		if (id == null)
			return null;
		id = strip(id).toLowerCase();
		User u = users.get(id);
		return u != null || id.indexOf('@') < 0 ? u : users.get(id.substring(0, id.indexOf('@')));
	}

	User make(String id) {
		return users.computeIfAbsent(id.toLowerCase(), User::new);
	}

	/** The id as the state keeps it: a known user's id, else the id without "wv:". */
	String canon(String id) {
		User u = user(id);
		return u != null ? u.id : strip(id);
	}

	/** Whether id is someone the server reaches: one of its users, or an address name@domain elsewhere. */
	boolean known(String id) {
		String a = id == null ? "" : strip(id);
		return user(a) != null || a.indexOf('@') > 0 && a.indexOf('@') < a.length() - 1;
	}

	static String strip(String id) {
		return id.regionMatches(true, 0, "wv:", 0, 3) ? id.substring(3) : id;
	}

	static Map<String, String> list(User u, String group) {
		for (Map.Entry<String, Map<String, String>> e : u.groups.entrySet())
			if (e.getKey().equalsIgnoreCase(group))
				return e.getValue();
		return null;
	}

	/** Sets presence by word: available, busy, away, invisible or offline. */
	static void presence(User u, String word, String text) {
		u.online = !word.equals("offline") && !word.equals("invisible");
		u.availability = word.equals("available") ? AVAILABLE : word.equals("busy") ? DISCREET : NOT_AVAILABLE;
		u.text = text == null ? "" : text;
	}

	static String word(User u) {
		return !u.online ? "offline" : u.availability == AVAILABLE ? "available" : u.availability == DISCREET ? "busy" : "away";
	}

	/** Adds id to owner's group (creating it) and asks id for an authorization the owner lacks. */
	void addContact(User owner, String group, String id, String nick) {
		Map<String, String> l = list(owner, group);
		if (l == null)
			owner.groups.put(group, l = new LinkedHashMap<>());
		id = canon(id);
		l.put(id, nick != null && nick.length() > 0 ? nick : l.getOrDefault(id, id));
		User o = user(id);
		if (o != null && o != owner && !o.watchers.contains(owner.id)) {
			for (String[] m : o.inbox)
				if (m.length == 1 && m[0].equals(owner.id))
					return;
			o.inbox.add(new String[] {owner.id});
			wake(o);
		}
	}

	/** Queues a message unless the recipient blocks the sender; returns its MessageID. */
	String deliver(String from, User to, String text) {
		String id = "m" + ++serial;
		if (!to.blocked.contains(from)) {
			to.inbox.add(new String[] {from, text, id});
			wake(to);
		}
		return id;
	}

	/** Sends the CIR wake-up line to every session of u that holds a TCP CIR channel. */
	private void wake(User u) {
		for (Session s : sessions.values())
			if (s.user == u && s.cir != null) {
				try {
					s.cir.write(("WVCI 1.2 " + s.cookie + "\r\n").getBytes(StandardCharsets.UTF_8));
					s.cir.flush();
				} catch (IOException e) {
					s.cir = null;
				}
			}
	}

	/** Handles one line of the TCP CIR channel; returns the answer line. */
	synchronized String cirLine(String line, OutputStream out) {
		if (line.startsWith("HELO ")) {
			Session s = sessions.get(line.substring(5).trim());
			if (s == null)
				return "ERR";
			s.cir = out;
		}
		return "OK";
	}

	// ---- protocol ----

	/** Decodes one WV-CSP-Message and returns the reply document. */
	synchronized byte[] handle(byte[] request) {
		Wbxml doc = Wbxml.parse(request);
		Wbxml desc = doc.find(SESSION_DESC);
		String sid = desc == null ? null : desc.text(SESSION_ID);
		Session s = sid == null ? null : sessions.get(sid);
		boolean poll = doc.find(POLLING) != null || doc.all(TRANSACTION).isEmpty();
		List<Wbxml> out = new ArrayList<>();
		for (Wbxml tx : doc.all(TRANSACTION)) {
			Wbxml content = tx.find(CONTENT), mode = tx.find(TX_MODE);
			Wbxml p = content == null || content.kids.isEmpty() ? null : content.kids.get(0);
			if (p == null || p.is(POLLING) || mode != null && (mode.ext() == RESPONSE || mode.text().equals("Response")))
				continue; // the client's answers to server transactions (MessageDelivered, Status) need none
			extra = null;
			Wbxml reply;
			if (p.is(LOGIN)) {
				opened = null;
				reply = login(p);
				if (opened != null)
					s = opened;
			} else {
				reply = s == null ? status(604, "Unknown session") : request(s, p);
			}
			out.add(el(TRANSACTION, el(TX_DESC, el(TX_MODE, ext(RESPONSE)), el(TX_ID, tx.text(TX_ID))), el(CONTENT, reply), extra));
		}
		if (s != null && (s.ready || poll) && sessions.containsKey(s.id))
			out.addAll(drain(s));
		return el(CSP, el(SESSION, desc != null ? desc : el(SESSION_DESC), out)).document(doc.type);
	}

	private static Wbxml result(int code, String description) {
		return el(RESULT, el(CODE, code), description == null ? null : el(DESCRIPTION, description));
	}

	private static Wbxml status(int code, String description) {
		return el(STATUS, result(code, description));
	}

	private static Wbxml ok() {
		return result(200, null);
	}

	private static Wbxml pv(Wbxml attribute) {
		return attribute == null ? null : attribute.find(PVALUE);
	}

	/** The group named by a list URI such as wv:alice/My%20Friends@domain (or a plain name). */
	static String group(String uri) {
		if (uri == null)
			return "";
		String g = strip(uri);
		if (g.length() < uri.length()) {
			g = g.substring(g.indexOf('/') + 1);
			if (g.indexOf('@') >= 0)
				g = g.substring(0, g.indexOf('@'));
		}
		return g.replace("%2520", " ").replace("%20", " ").replace("%40", "@");
	}

	/** The list URI of a group for the user signed in as login (wv:name/group[@domain]). */
	static String uri(Session s, String group) {
		String g = group.replace(" ", "%20");
		int at = s.login.indexOf('@');
		return "wv:" + (at < 0 ? s.login + "/" + g : s.login.substring(0, at) + "/" + g + s.login.substring(at));
	}

	private Wbxml login(Wbxml p) {
		String login = p.text(USER_ID);
		User u = user(login);
		if (u == null || u.password == null)
			return el(LOGIN_RESP, result(531, "Unknown user"));
		if (!u.password.equals(p.text(PASSWORD)))
			return el(LOGIN_RESP, result(409, "Invalid password"));
		if (u.version != null) {
			extra = el(EXT_BLOCK, el(NAME, "oz/Upgrade/V1.0"), lit("Version", u.version), el(DESCRIPTION, "Version " + u.version + " is available"),
					el(URL, u.url), u.upgradeType == null ? null : lit("UpgradeType", u.upgradeType));
			return el(LOGIN_RESP, result(490, "Upgrade required"));
		}
		String sid = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + ++serial;
		String cookie = p.text(COOKIE);
		sessions.put(sid, opened = new Session(sid, u, strip(login), cookie == null ? "" : cookie));
		if (!u.online)
			presence(u, "available", u.text);
		return el(LOGIN_RESP, ok(), el(SESSION_ID, sid), el(KEEP_ALIVE, 600));
	}

	private Wbxml request(Session s, Wbxml p) {
		User u = s.user;
		if (!p.is(CAPS) && !p.is(SERVICE) && !p.is(GET_LIST) && !p.is(LIST_MANAGE))
			s.ready = true; // past the sign-in chain: waiting transactions may ride on replies
		switch (p.tag) {
			case CAPS: {
				Wbxml caps = el(CAP_LIST), asked = p.find(CAP_LIST);
				if (asked != null) // agreed: what the client offers, but CIR methods only as this server has them
					asked.kids.stream().filter(k -> !k.is(CIR_METHOD)).forEach(caps.kids::add);
				if (cirPort > 0)
					caps.add(el(CIR_METHOD, "STCP")).add(el(TCP_ADDRESS, "127.0.0.1")).add(el(TCP_PORT, cirPort));
				return el(CAPS_RESP, ok(), caps.add(el(POLL_MIN, 10)));
			}
			case SERVICE:
				// The reply grants back every function the client asked for, unchanged, because
				// the stub checks none of them; a real Wireless Village server answers with only
				// the functions it agrees to support.
				return el(SERVICE_RESP, ok(), el(ALL_FUNCTIONS, p.find(FUNCTIONS)));
			case GET_LIST: {
				Wbxml r = el(GET_LIST_RESP, ok());
				for (String g : u.groups.keySet())
					r.add(el(CONTACT_LIST, uri(s, g)));
				if (!u.groups.isEmpty())
					r.add(el(DEFAULT_LIST, uri(s, u.groups.keySet().iterator().next())));
				return r;
			}
			case LIST_MANAGE:
				return listManage(s, p);
			case CREATE_LIST: {
				String g = group(p.text(CONTACT_LIST));
				if (g.isEmpty() || list(u, g) != null)
					return status(701, "Contact list already exists");
				u.groups.put(g, new LinkedHashMap<>());
				for (Wbxml n : p.all(NICK_NAME))
					addContact(u, g, n.text(USER_ID), n.text(NAME));
				return status(200, null);
			}
			case DELETE_LIST: {
				Map<String, String> l = list(u, group(p.text(CONTACT_LIST)));
				if (l == null)
					return status(700, "Contact list does not exist");
				u.groups.values().removeIf(v -> v == l);
				return status(200, null);
			}
			case GET_PRESENCE: {
				Set<String> ids = new LinkedHashSet<>();
				for (Wbxml c : p.all(CONTACT_LIST)) {
					Map<String, String> l = list(u, group(c.text()));
					if (l != null)
						ids.addAll(l.keySet());
				}
				for (Wbxml i : p.all(USER_ID))
					ids.add(strip(i.text()));
				Wbxml r = el(GET_PRESENCE_RESP, ok());
				for (String id : ids)
					r.add(presenceOf(u, id, p.find(STATUS_CONTENT) != null));
				return r;
			}
			case UPDATE_PRESENCE: {
				Wbxml on = pv(p.find(ONLINE)), av = pv(p.find(AVAILABILITY)), mood = p.find("PersonalStatus");
				if (on != null)
					u.online = on.ext() == T;
				if (av != null)
					u.availability = av.ext();
				if (p.find(STATUS_TEXT) != null)
					u.text = pv(p.find(STATUS_TEXT)) == null ? "" : pv(p.find(STATUS_TEXT)).text();
				if (pv(p.find(ALIAS)) != null)
					u.alias = pv(p.find(ALIAS)).text();
				if (mood != null)
					u.mood = pv(mood) == null ? "" : pv(mood).text();
				return status(200, null);
			}
			case GET_BLOCKED: {
				Wbxml ids = el(ENTITY_LIST);
				for (String b : u.blocked)
					ids.add(el(USER_ID, "wv:" + b));
				return el(GET_BLOCKED_RESP, ok(), el(BLOCK_LIST, ids));
			}
			case BLOCK:
				for (Wbxml l : p.all(ADD_LIST))
					for (Wbxml i : l.all(USER_ID))
						u.blocked.add(canon(i.text()));
				for (Wbxml l : p.all(REMOVE_LIST))
					for (Wbxml i : l.all(USER_ID))
						u.blocked.remove(canon(i.text()));
				return status(200, null);
			case SEND: {
				Wbxml to = p.find(RECIPIENT);
				User r = to == null ? null : user(to.text(USER_ID));
				if (r == null)
					return el(SEND_RESP, result(531, "Unknown recipient"));
				Wbxml data = p.find(CONTENT_DATA);
				return el(SEND_RESP, ok(), el(MESSAGE_ID, deliver(u.id, r, data == null ? "" : data.text())));
			}
			case AUTH_USER:
			case AUTH_USER_13: {
				Wbxml yes = p.find(ACCEPTANCE);
				String w = canon(p.text(USER_ID));
				if (yes != null && yes.ext() == T)
					u.watchers.add(w);
				else
					u.watchers.remove(w);
				return status(200, null);
			}
			case LOGOUT:
				sessions.remove(s.id);
				if (!sessions.values().stream().anyMatch(o -> o.user == u))
					u.online = false;
				return status(200, null);
			default:
				// Any primitive not matched above gets status 501 and leaves the state unchanged,
				// except tag 0x722, which gets 200 but does nothing either. A real server carries
				// out many more of the protocol's requests than this stub does.
				return status(p.tag == 0x722 ? 200 : 501, null);
		}
	}

	private Wbxml listManage(Session s, Wbxml p) {
		User u = s.user;
		String g = group(p.text(CONTACT_LIST));
		Map<String, String> l = list(u, g);
		if (l == null)
			return el(LIST_MANAGE_RESP, result(700, "Contact list does not exist"));
		for (Wbxml add : p.all(ADD_NICK))
			for (Wbxml k : add.kids)
				if ((k.is(NICK_NAME) || k.is(USER_ID)) && !known(k.text(USER_ID)))
					return el(LIST_MANAGE_RESP, result(531, "Unknown user ID"));
		for (Wbxml add : p.all(ADD_NICK))
			for (Wbxml k : add.kids)
				if (k.is(NICK_NAME) || k.is(USER_ID))
					addContact(u, g, k.text(USER_ID), k.text(NAME));
		for (Wbxml rem : p.all(REMOVE_NICK))
			for (Wbxml i : rem.all(USER_ID))
				l.remove(canon(i.text()));
		Wbxml rename = null; // op 6: Name <old list URI>, Value <new list URI> right in the request
		for (Wbxml k : p.kids)
			rename = k.is(VALUE) ? k : rename;
		if (rename != null && !group(rename.text()).isEmpty()) {
			Map<String, Map<String, String>> groups = new LinkedHashMap<>();
			for (Map.Entry<String, Map<String, String>> e : u.groups.entrySet())
				groups.put(e.getValue() == l ? group(rename.text()) : e.getKey(), e.getValue());
			u.groups.clear();
			u.groups.putAll(groups);
		}
		Wbxml nicks = el(NICK_LIST);
		for (Map.Entry<String, String> e : l.entrySet())
			nicks.add(el(NICK_NAME, el(NAME, e.getValue()), el(USER_ID, "wv:" + e.getKey())));
		for (Map.Entry<String, Map<String, String>> e : u.groups.entrySet())
			if (e.getValue() == l)
				g = e.getKey();
		return el(LIST_MANAGE_RESP, ok(), nicks, el(LIST_PROPS, el(PROPERTY, el(NAME, ext(DISPLAY_NAME)), el(VALUE, g))));
	}

	/** The Presence element of id as viewer may see it (offline unless authorized and not blocked). */
	private Wbxml presenceOf(User viewer, String id, boolean picture) {
		User o = user(id);
		boolean seen = o != null && (o == viewer || !o.blocked.contains(viewer.id) && o.watchers.contains(viewer.id));
		boolean on = seen && o.online;
		Wbxml sub = el(SUB_LIST, el(ONLINE, el(QUALIFIER, ext(T)), el(PVALUE, ext(on ? T : F))),
				el(AVAILABILITY, el(QUALIFIER, ext(T)), el(PVALUE, ext(on ? o.availability : NOT_AVAILABLE))));
		if (on && !o.text.isEmpty())
			sub.add(el(STATUS_TEXT, el(QUALIFIER, ext(T)), el(PVALUE, o.text)));
		if (seen && !o.alias.isEmpty())
			sub.add(el(ALIAS, el(QUALIFIER, ext(T)), el(PVALUE, o.alias)));
		if (on && !o.mood.isEmpty())
			sub.add(lit("PersonalStatus", el(QUALIFIER, ext(T)), el(PVALUE, o.mood)));
		if (seen && picture && o.picture != null)
			sub.add(el(STATUS_CONTENT, el(QUALIFIER, ext(T)), el(DIRECT_CONTENT, Base64.getEncoder().encodeToString(o.picture)),
					el(CONTENT_TYPE, "image/png")));
		return el(PRESENCE, el(USER_ID, "wv:" + id), sub);
	}

	/** Turns the user's waiting messages and authorization requests into server transactions. */
	private List<Wbxml> drain(Session s) {
		List<Wbxml> out = new ArrayList<>();
		for (Iterator<String[]> it = s.user.inbox.iterator(); it.hasNext(); ) {
			String[] m = it.next();
			it.remove();
			Wbxml p = m.length == 1 ? el(AUTH_REQUEST, el(USER_ID, "wv:" + m[0]))
					: el(NEW_MESSAGE, el(MESSAGE_INFO, el(MESSAGE_ID, m[2]), el(CONTENT_TYPE, "text/plain"),
							el(CONTENT_SIZE, m[1].getBytes(StandardCharsets.UTF_8).length),
							el(RECIPIENT, el(USER, el(USER_ID, "wv:" + s.login))),
							el(SENDER, el(USER, el(USER_ID, "wv:" + m[0])))), el(CONTENT_DATA, m[1]));
			out.add(el(TRANSACTION, el(TX_DESC, el(TX_MODE, ext(REQUEST)), el(TX_ID, "s" + ++serial)), el(CONTENT, p)));
		}
		return out;
	}
}
