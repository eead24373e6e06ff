/*
 * Stand-in support: a generic WBXML 1.x element tree (reader and writer) for the IMPS/CSP server
 * stand-in. A node is an element with a tag number (code page << 8 | token, or -1 with a name for a
 * LITERAL tag), an optional value (inline / table string, OPAQUE or EXT_T index) and child elements.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Wbxml {
	static final int NONE = 0, STR = 1, OPAQUE = 2, EXT = 3;

	final int tag;
	final String name;
	final List<Wbxml> kids = new ArrayList<>();
	byte[] data;
	int type;

	Wbxml(int tag, String name) {
		this.tag = tag;
		this.name = name;
	}

	/** Builds an element; each extra part is a child element, a String (inline string), an Integer (OPAQUE) or an {@link #ext} marker. */
	static Wbxml el(int tag, Object... parts) {
		return new Wbxml(tag, null).add(parts);
	}

	/** A LITERAL element (its name goes into the string table). */
	static Wbxml lit(String name, Object... parts) {
		return new Wbxml(-1, name).add(parts);
	}

	/** An EXT_T_0 value with the given index, as a part for {@link #el}. */
	static Wbxml ext(int index) {
		Wbxml e = new Wbxml(-2, null);
		e.type = EXT;
		e.data = new byte[] {(byte) index};
		return e;
	}

	Wbxml add(Object p) {
		if (p instanceof String) {
			append(((String) p).getBytes(StandardCharsets.UTF_8), STR);
		} else if (p instanceof byte[]) {
			append((byte[]) p, STR);
		} else if (p instanceof Integer) {
			int n = (Integer) p, len = n >= 65536 || n < 0 ? 4 : n >= 256 ? 2 : 1;
			data = new byte[len];
			for (int i = len - 1; i >= 0; i--, n >>>= 8)
				data[i] = (byte) n;
			type = OPAQUE;
		} else if (p instanceof Wbxml && ((Wbxml) p).tag == -2) {
			data = ((Wbxml) p).data;
			type = EXT;
		} else if (p instanceof Wbxml) {
			kids.add((Wbxml) p);
		} else if (p instanceof List) {
			add(((List<?>) p).toArray());
		} else if (p instanceof Object[]) {
			for (Object o : (Object[]) p)
				add(o);
		}
		return this;
	}

	private void append(byte[] b, int t) {
		if (data == null || type != t) {
			data = b;
		} else {
			byte[] d = new byte[data.length + b.length];
			System.arraycopy(data, 0, d, 0, data.length);
			System.arraycopy(b, 0, d, data.length, b.length);
			data = d;
		}
		type = t;
	}

	boolean is(int t) {
		return tag == t;
	}

	/** The first element with this tag (this one or a descendant, depth first), or null. */
	Wbxml find(int t) {
		if (tag == t)
			return this;
		for (Wbxml k : kids) {
			Wbxml f = k.find(t);
			if (f != null)
				return f;
		}
		return null;
	}

	/** The first LITERAL element with this name, or null. */
	Wbxml find(String n) {
		if (n.equals(name))
			return this;
		for (Wbxml k : kids) {
			Wbxml f = k.find(n);
			if (f != null)
				return f;
		}
		return null;
	}

	/** Every element with this tag below this one (not inside a match). */
	List<Wbxml> all(int t) {
		List<Wbxml> out = new ArrayList<>();
		for (Wbxml k : kids) {
			if (k.tag == t)
				out.add(k);
			else
				out.addAll(k.all(t));
		}
		return out;
	}

	/** The value bytes as UTF-8 text. */
	String text() {
		if (data == null)
			return "";
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The text of the first element with this tag, or null. */
	String text(int t) {
		Wbxml f = find(t);
		return f == null ? null : f.text();
	}

	int num() {
		if (type == STR)
			return Integer.parseInt(text().trim());
		int n = 0;
		for (byte b : data)
			n = n << 8 | b & 255;
		return n;
	}

	/** The EXT_T index (or -1), or for a "T"/"F" string 44/11. */
	int ext() {
		if (type == EXT)
			return data[0] & 255;
		String s = text();
		return s.equals("T") ? 44 : s.equals("F") ? 11 : -1;
	}

	// ---- reader ----

	private static final class In {
		final byte[] b;
		int pos;
		byte[] table = new byte[0];

		In(byte[] b) {
			this.b = b;
		}

		int u8() {
			return b[pos++] & 255;
		}

		int mb() {
			int n = 0, c;
			do {
				c = u8();
				n = n << 7 | c & 127;
			} while ((c & 128) != 0);
			return n;
		}

		byte[] cstr(byte[] src, int from) {
			int end = from;
			while (src[end] != 0)
				end++;
			byte[] r = new byte[end - from];
			System.arraycopy(src, from, r, 0, r.length);
			return r;
		}

		String tableString(int index) {
			return new String(cstr(table, index), StandardCharsets.UTF_8);
		}

		/** Reads a value token into e; returns false when t is not a value token. */
		boolean value(int t, Wbxml e) {
			switch (t) {
				case 0x02: e.append(new String(Character.toChars(mb())).getBytes(StandardCharsets.UTF_8), STR); return true;
				case 0x03: { byte[] s = cstr(b, pos); pos += s.length + 1; e.append(s, STR); return true; }
				case 0x83: e.append(cstr(table, mb()), STR); return true;
				case 0x40: case 0x41: case 0x42: { byte[] s = cstr(b, pos); pos += s.length + 1; e.append(s, STR); return true; }
				case 0x80: case 0x81: case 0x82: e.data = new byte[] {(byte) mb()}; e.type = EXT; return true;
				case 0xC0: case 0xC1: case 0xC2: return true;
				case 0xC3: { int n = mb(); e.data = new byte[n]; System.arraycopy(b, pos, e.data, 0, n); pos += n; e.type = OPAQUE; return true; }
				default: return false;
			}
		}

		/** Skips an attribute list up to its END. */
		void attributes() {
			for (int t; (t = u8()) != 0x01; ) {
				if (t == 0x00 || t == 0x04)
					mb();
				else
					value(t, new Wbxml(0, null));
			}
		}
	}

	/** Parses a WBXML document; returns a node (tag 0) whose only child is the root element. */
	static Wbxml parse(byte[] bytes) {
		In in = new In(bytes);
		in.u8();
		int publicId = in.mb();
		if (publicId == 0)
			in.mb();
		in.mb();
		in.table = new byte[in.mb()];
		System.arraycopy(bytes, in.pos, in.table, 0, in.table.length);
		in.pos += in.table.length;
		Wbxml doc = new Wbxml(0, null);
		doc.type = publicId == 0 ? 1 : publicId; // the document node keeps the public id here
		List<Wbxml> stack = new ArrayList<>();
		stack.add(doc);
		int page = 0;
		while (in.pos < bytes.length) {
			int t = in.u8();
			Wbxml cur = stack.get(stack.size() - 1);
			if (t == 0x00) {
				page = in.u8();
			} else if (t == 0x01) {
				if (stack.size() > 1)
					stack.remove(stack.size() - 1);
			} else if (t == 0x43) {
				in.attributes();
			} else if (!in.value(t, cur)) {
				int id = t & 0x3F;
				Wbxml e = id == 0x04 ? new Wbxml(-1, in.tableString(in.mb())) : new Wbxml(page << 8 | id, null);
				cur.kids.add(e);
				if ((t & 0x80) != 0)
					in.attributes();
				if ((t & 0x40) != 0)
					stack.add(e);
			}
		}
		return doc;
	}

	// ---- writer ----

	/** Encodes this element as a WBXML document (version 1.3, the given public id, UTF-8). */
	byte[] document(int publicId) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		List<String> names = new ArrayList<>();
		write(body, new int[] {0}, names, table);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x03);
		mb(out, publicId);
		out.write(0x6A);
		mb(out, table.size());
		out.write(table.toByteArray(), 0, table.size());
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	private void write(ByteArrayOutputStream o, int[] page, List<String> names, ByteArrayOutputStream table) {
		int content = data != null || !kids.isEmpty() ? 0x40 : 0;
		if (tag < 0) {
			int at = 0, i = names.indexOf(name);
			if (i < 0) {
				names.add(name);
				byte[] b = name.getBytes(StandardCharsets.UTF_8);
				table.write(b, 0, b.length);
				table.write(0);
				i = names.size() - 1;
			}
			for (int j = 0; j < i; j++)
				at += names.get(j).getBytes(StandardCharsets.UTF_8).length + 1;
			o.write(0x04 | content);
			mb(o, at);
		} else {
			if (tag >> 8 != page[0]) {
				o.write(0x00);
				o.write(page[0] = tag >> 8);
			}
			o.write(tag & 0x3F | content);
		}
		if (data != null) {
			if (type == EXT) {
				o.write(0x80);
				mb(o, data[0] & 255);
			} else if (type == OPAQUE) {
				o.write(0xC3);
				mb(o, data.length);
				o.write(data, 0, data.length);
			} else {
				o.write(0x03);
				o.write(data, 0, data.length);
				o.write(0);
			}
		}
		for (Wbxml k : kids)
			k.write(o, page, names, table);
		if (content != 0)
			o.write(0x01);
	}

	private static void mb(ByteArrayOutputStream o, int n) {
		int shift = 28;
		while (shift > 0 && (n >>> shift) == 0)
			shift -= 7;
		for (; shift > 0; shift -= 7)
			o.write(0x80 | (n >>> shift) & 127);
		o.write(n & 127);
	}
}
