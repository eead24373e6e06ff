package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

// Writes the login packet fields and parses the server's replies.
public final class LoginPacketWriter extends ServiceRequest {
	private static final byte[][] statusSeqs;
	private static final byte[][] dataSeqs;
	private static final byte[][] endSeqs;
	private static final byte[][] closeSeqs;
	private static final byte[][] keyValueSeqs;
	private static final byte[][] typeSeqs;
	private static final byte[][] attributeTemplates;
	private static final byte[][] ackSeqs;
	private static final byte[][] listStartSeqs;
	private static final byte[][] errorSeqs;
	private static final byte[][] footerTemplates;
	private static final byte[][] groupSeqs;
	private static final byte[][] headerSeqs;
	private static final byte[][] flagSeqs;
	private static final byte[][] joinSeqs;
	private static final byte[][] mailSeqs;
	private static final byte[][] handshakeSeqs;
	private static final byte[][] flagTemplates;
	private static final byte[][] requestSeqs;
	private static final byte[][] resetSeqs;
	private static byte[] lengthBuffer;
	private Vector itemNames;
	public Vector pendingRecords;
	public ByteReader parser = null;

	public static byte[] decodeBytes(int result, String s) {
		int i = 0;
		char len = s.charAt(result);
		result++;
		byte[] buf = new byte[len];
		while (i < buf.length) {
			int c = s.charAt(result++);
			if (c > 127)
				c = 127 - c;
			buf[i] = (byte)c;
			i++;
		}
		return buf;
	}

	private static void writeByte(byte b) throws IOException {
		logStream.write(b);
	}

	private static void writeOne() throws IOException {
		logStream.write(1);
	}

	private static void writeStringField(byte[] output) throws IOException {
		int i = ((output[0] & 255) * 256) + (output[1] & 255);
		logStream.write(3);
		logStream.write(output, 2, i);
		logStream.write(0);
	}

	private static void writeSizedField(byte[] output, int a) throws IOException {
		logStream.write(3);
		logStream.write(output, 0, a);
		logStream.write(0);
	}

	private static void writeBytes(byte[] data) throws IOException {
		logStream.write(data, 0, data.length);
	}

	public static final LoginPacketWriter create(int binding, Contact account) {
		return new LoginPacketWriter(binding, account);
	}

	private LoginPacketWriter(int binding, Contact account) {
		super(binding, 2, account);
		pendingRecords = null;
		itemNames = null;
		lengthBuffer = new byte[16];
	}

	public static final void writeEnd() throws IOException {
		writePadding(2);
	}

	public final void addItemName(String name) {
		if (itemNames == null)
			itemNames = new Vector();
		if (!itemNames.contains(name))
			itemNames.addElement(name);
	}

	public final void absorb(LoginPacketWriter other) {
		if (pendingRecords == null)
			pendingRecords = new Vector();
		pendingRecords.addElement(other.payload);
		pendingRecords.addElement(new Integer(other.count));
		pendingRecords.addElement(other.subject);
		account = other.account;
		resultCode = other.resultCode;
		status = other.status;
	}

	private void sendAimHandshake(Contact account) throws IOException {
		if (account.isProtocol("aim") && account.autoConnect) {
			writeNamedField("aol.com/V1.2");
			sendContactListLimit();
			writeOne();
		}
	}

	private static void writeNamedField(String name) throws IOException {
		writeBytes(handshakeSeqs[0]);
		if (!StringUtil.isEmpty(name)) {
			writeUtf8String(name);
			writeOne();
		}
	}

	public final void onReply(Object response) {
		if (response != null && accept(response)) {
			readContacts(response);
			decrementStep(true);
		}
	}

	private static void writePadding(int count) throws IOException {
		int i = 0;
		for (; i < count; i++)
			logStream.write(1);
	}

	private static void writeTerminator(boolean persistent) throws IOException {
		writeByte((byte) -128);
		logStream.write(persistent ? 44 : 11);
	}

	// writes an integer field: 195, byte count, then the value big-endian in 1, 2 or 4 bytes
	private static void writeLength(int n) throws IOException {
		int i = 1;
		if (n >= 256) {
			if (n >= 65536)
				i = 4;
			else
				i = 2;
		}
		logStream.write(195);
		logStream.write(i);
		for (int j = i - 1; j >= 0; j--) {
			lengthBuffer[j] = (byte) (n % 256);
			n /= 256;
		}
		logStream.write(lengthBuffer, 0, i);
	}

	// writes a utf-8 string field: 3, bytes..., 0 terminator
	private static void writeUtf8String(String s) throws IOException {
		logStream.write(3);
		byte[] b = s.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++)
			logStream.write(b[i]);  // write each array element to output stream
		logStream.write(0);
	}

	private static String decodeString(byte[] buf, int offset, int len) {
		try {
			return new String(buf, offset, len, "UTF-8");
		} catch (Exception e) {
			return new String(buf, offset, len);
		}
	}

	private static boolean expectTag(ByteReader parser, int tag, int pos) {
		int i = pos + 1;
		if (parser.hasMore()) {
			int[] tags = parser.getTags();
			if (i < parser.getTagCount() && tags[i] == tag)
				return true;
		}
		parser.skipTag();
		return false;
	}

	private static boolean findTagPair(ByteReader parser, int tagA, int posA, int tagB, int posB, boolean resetIterator) {
		int i = posA + 1;
		int j = posB + 1;
		if (resetIterator)  // clear cursor
			parser.rewind();
		for (; parser.hasMore(); ) {
			int[] tags = parser.getTags();
			int count = parser.getTagCount();
			if (i < count && j < count && tags[i] == tagA && tags[j] == tagB)
				return true;
		}
		return false;
	}

	private static boolean findTag(ByteReader parser, int tagId, int i, boolean resetIterator) {
		int j = i + 1;
		if (resetIterator)
			parser.rewind();
		// future calls continue from last time
		for (; parser.hasMore(); ) {
			int[] buf = parser.getTags();
			if (j < parser.getTagCount() && buf[j] == tagId)
				return true;
		}
		return false;
	}

	private byte indexOfItem(String name) {
		if (itemNames != null) {
			int offset = 0;
			for (int pos = 0; pos < itemNames.size(); pos++) {
				String itemName = (String) itemNames.elementAt(pos);
				if (itemName.equals(name))
					break;
				offset += itemName.length() + 1;
			}
			if (offset <= 127) {
				return (byte) offset;
			} else {
				return (byte) (offset ^ 0xffffff80);
			}
		}
		return (byte) 1;
	}

	private void writeItemList() throws IOException {
		if (itemNames != null && itemNames.size() > 0) {
			int totalLength = 0;
			ByteArrayOutputStream nameBuf = new ByteArrayOutputStream();
			for (int i = 0; i < itemNames.size(); i++) {
				String itemName = (String) itemNames.elementAt(i);
				totalLength += (itemName.length() + 1);
				nameBuf.write(itemName.getBytes());
				nameBuf.write(0);
			}
			writeByte((byte) totalLength);
			writeBytes(nameBuf.toByteArray());
		} else {
			writeByte((byte) 0);
		}
	}

	public final void onRetry() {
		try {
			for (int pos = 0; pos < pendingRecords.size(); ) {
				byte[] data = (byte[]) pendingRecords.elementAt(pos++);
				int length = ((Integer) pendingRecords.elementAt(pos++)).intValue();
				String subj = (String) pendingRecords.elementAt(pos++);
				writeKeyedBlock(data, length, account.serviceType);
				writeBytes(flagSeqs[0]);
				writeUtf8String(subj);
				writePadding(2);
				writePadding(2);
			}
		} catch (Exception e) {
		}
	}

	public final void sendPacket() throws IOException {
		writeKeyedBlock(payload, count, account.serviceType);
		writeBytes(closeSeqs[0]);
		writeLength(200);
		writePadding(5);
	}

	public final void onBegin() throws IOException {
		switch (account.serviceType) {
			case 11:
				writeBytes(typeSeqs[0]);
				break;
			case 12:
				writeBytes(typeSeqs[1]);
				break;
			case 13:
				writeBytes(typeSeqs[2]);
				break;
		}
		writeBytes(requestSeqs[0]);
		writePadding(2);
	}

	public final void writeHeaderFor(int serviceType) throws IOException {
		writeBytes(statusSeqs[0]);
		writeItemList();
		switch (serviceType) {
			case 11:
				writeBytes(statusSeqs[1]);
				break;
			case 12:
				writeBytes(statusSeqs[2]);
				break;
			case 13:
				writeBytes(statusSeqs[3]);
				break;
		}
		writeBytes(endSeqs[0]);
	}

	public final void writeDataBlock(byte[] keyValuePairs, int serviceType) throws IOException {
		writeBytes(statusSeqs[0]);
		writeItemList();
		switch (serviceType) {
			case 11:
				writeBytes(statusSeqs[1]);
				break;
			case 12:
				writeBytes(statusSeqs[2]);
				break;
			case 13:
				writeBytes(statusSeqs[3]);
				break;
		}
		writeBytes(dataSeqs[0]);
		writeStringField(keyValuePairs);
		writeBytes(dataSeqs[1]);
	}

	private static void writeKeyedBlock(byte[] keyValuePairs, int count, int serviceType) throws IOException {
		writeBytes(keyValueSeqs[0]);
		writeByte((byte) 33);
		writeBytes(keyValueSeqs[1]);
		writeSizedField(keyValuePairs, count);
		switch (serviceType) {
			case 11:
				writeBytes(keyValueSeqs[2]);
				break;
			case 12:
				writeBytes(keyValueSeqs[3]);
				break;
			case 13:
				writeBytes(keyValueSeqs[4]);
				break;
		}
	}

	private void writeDescriptor(byte[] buf, int count) throws IOException {
		writeBytes(keyValueSeqs[0]);
		writeByte((byte) 32);
		writeBytes(keyValueSeqs[1]);
		writeSizedField(buf, count);
		switch (account.serviceType) {
			case 11:
				writeBytes(keyValueSeqs[2]);
				break;
			case 12:
				writeBytes(keyValueSeqs[3]);
				break;
			case 13:
				writeBytes(keyValueSeqs[4]);
				break;
		}
	}

	public final boolean accept(Object response) {
		boolean simpleResponse = true;
		parser = (ByteReader) response;
		if (findTagPair(parser, 42, 1, 11, 2, true))  // check if simple response
			simpleResponse = accept(parser.readValue());
		if (findTagPair(parser, 42, 1, 18, 2, true)) {
			byte[] data = parser.getData();
			int pos = 0;
			int length = parser.getLength();
			label = decodeString(data, pos, length);
		}
		return simpleResponse;
	}

	public final void onFrame(Object response) {
		parser = (ByteReader) response;
		if (parser != null && accept(parser) && findTag(parser, 2326, 1, true)) {
			mode = parser.getData()[0];
			if (mode == 90)
				onAck(parser);
		}
	}

	public final void onEvent(Object o1) {
		parser = (ByteReader) o1;
		if (parser != null) {
			if (findTag(parser, 53, 0, true) || findTag(parser, 53, 2, true)) {
				int length = parser.getLength();
				byte[] data = parser.getData();
				if (length >= 0 && length <= payload.length && length <= data.length) {
					count = length;
					System.arraycopy(data, 0, payload, 0, count);
				}
			}
			readContacts(parser);
		}
		decrementStep(false);
	}

	public final void onError(Object response) {
		parser = (ByteReader) response;
		if (accept(parser)) {
			parser.rewind();
			for (; findTagPair(parser, 1541, 1, 58, 3, false); )
				if (parser.getLength() > 0) {
					String s = new String(parser.getData(), 0, parser.getLength());
					items.addElement(s);
				}
		}
		decrementStep(false);
	}

	public final void onMessage(Object response) {
		parser = (ByteReader) response;
		if (accept(parser)) {
			parser.rewind();
			for (; findTag(parser, 784, 2, false) && (parser.getLength() != 1 || parser.getData()[0] != 77); ) ;
			// next session address
			parser.rewind();
			for (; findTag(parser, 785, 2, false); ) {
				String s = new String(parser.getData(), 0, parser.getLength());
				ChatController.getInstance().connectTo("socket://" + s, account);
			}
			parser.rewind();
			// next session port
			for (; findTag(parser, 786, 2, false); ) {
				int port = parser.readValue();
				if (account.realName != null) {
					StringBuffer session = new StringBuffer(account.realName);
					session.append(":").append(port);
					ChatController.getInstance().connectTo(session.toString(), account);
				}
			}
			if (findTag(parser, 782, 2, true)) {
				counter = parser.readValue();
				ByteReader.setLimit(counter);
			}
			if (account.serviceType != 13)
				decrementStep(false);
		}
	}

	public final void onRecv(Object o1) {
		parser = (ByteReader) o1;
		parser.rewind();
		for (; findTagPair(parser, 32, 2, 30, 3, false); )
			if (parser.getLength() > 0) {
				byte[] data = parser.getData();
				byte[] buf = ByteReader.copyBytes(data, parser.getLength());
				subscriptions.addElement(ServiceRequest.readUtf(buf));
			}
		parser.rewind();
		for (; findTagPair(parser, 32, 2, 58, 3, false); )
			if (parser.getLength() > 0) {
				String s = new String(parser.getData(), 0, parser.getLength());
				alerts.addElement(s);
			}
		parser.rewind();
		for (; findTag(parser, 58, 2, false); )
			if (parser.getLength() > 0) {
				String s = new String(parser.getData(), 0, parser.getLength());
				alerts.addElement(s);
				subscriptions.addElement("");
			}
		parser.rewind();
		for (; findTagPair(parser, 1030, 1, 30, 3, false); ) {
			if (parser.getLength() <= 0)
				continue;  // skip to the next tag
			byte[] bytes = parser.getData();
			if (bytes[0] != 10 || !expectTag(parser, 61, 3))
				continue;
			encoded = ByteReader.copyBytes(parser.getData(), parser.getLength());
			super.query = ServiceRequest.readUtf(encoded);
		}
	}

	public final void onPayload(Object response) {
		parser = (ByteReader) response;
		if (findTagPair(parser, 42, 1, 11, 2, true)) {
			int code = parser.readValue();
			if (code != 401) {
				if (!accept(parser))
					if (code != 490)
						return;
					else {
						ChatController app = ChatController.getInstance();
						if (!findTag(parser, 2311, -1, true)) {
							ChatController.language = null;
							return;
						}
						if (findTag(parser, parser.getNameIndex("Version"), 0, true) &&
								parser.getLength() > 0) {
							String s = new String(parser.getData(), 0, parser.getLength());
							app.activeClientId = s;
						}
						if (findTag(parser, 18, 0, true) && parser.getLength() > 0)
							ChatController.pendingText = decodeString(parser.getData(), 0, parser.getLength());
						if (findTag(parser, 55, 0, true) && parser.getLength() > 0)
							ChatController.language = new String(parser.getData(), 0, parser.getLength());
						if (findTag(parser, parser.getNameIndex("UpgradeType"), 0, true) && parser.getLength() > 0)
							ChatController.password = new String(parser.getData(), 0, parser.getLength());
						app.chatStore.flush();
						return;
					}
			} else if (subType != 1) {
				if (subType != 2) {
					if (subType == 0 && !accept(parser))
						return;
				} else if (step == 1 && !accept(parser))
					return;
			} else if (step == 1 && !accept(parser))
				return;
		}
		if (ChatController.getInstance().autoSave)
			ChatController.getInstance().activeClientId = ChatController.clientId;
		switch (step) {
			case 1:
				parser = (ByteReader) parser;
				if (!findTag(parser, 47, 1, true)) {
					resultCode = -4;
					complete();
					return;
				}
				account.setPayload(parser.getData(), parser.getLength());
				if (findTag(parser, 284, 1, true)) {
					parser.readValue();
				}
				if (findTag(parser, 267, 1, true)) {
					parser.skipValue();
				}
				if (account.useSession) {
					if (findTag(parser, 2311, -1, true) && parser.getLength() > 0) {
						String s = new String(parser.getData(), 0, parser.getLength());
						account.sessionKey = s;
					}
				} else {
					account.sessionKey = null;
				}
				if (account.serviceType == 13)
					onMessage(parser);
				decrementStep(true);
				return;
			case 2:
				byte[] payloadData = null;
				parser = (ByteReader) parser;
				int payloadLen = 0;
				if (findTag(parser, 288, 1, true)) {
					payloadData = parser.getData();
					payloadLen = parser.getLength();
				}
				if (payloadLen <= 0) {
					resultCode = -4;
					complete();
					return;
				}
				boolean mdRequestMalformed = true;
				if (findTag(parser, 271, 1, true)) {
					byte[] mdRequest = parser.getData();
					if (parser.getLength() == 3 && mdRequest[0] == 77 && mdRequest[1] == 68 && mdRequest[2] == 53)
						mdRequestMalformed = false;
				}
				if (mdRequestMalformed) {
					resultCode = -4;
					complete();
					return;
				} else {
					if (subType != 1) {
						if (subType == 2)  // compute the MD5-based response
							hashBytes = computeSignature(payloadData, payloadLen);
					}
					if (findTag(parser, 284, 1, true))
						parser.readValue();
					if (findTag(parser, 267, 1, true))
						parser.skipValue();
					decrementStep(false);
					return;
				}
		}
	}
}
