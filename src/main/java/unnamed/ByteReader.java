package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

/**
 * One class with several roles, told apart by the constructor's shape:
 * - ByteReader(boolean, boolean, boolean, boolean): an RMS record buffer (strings, numbers, bytes);
 * - ByteReader(boolean): the request queue and network worker. It sends each queued ServiceRequest
 *   by HTTP POST to its account's server URL and hands every transaction of the WBXML reply to
 *   the request it answers, or to a new request for what the server sends on its own;
 * - the parsers it makes of a reply, one per transaction: values with the path of their tags
 *   ((code page << 8) | token, or LITERAL | string-table offset) below the Transaction element;
 * - ByteReader(boolean, boolean, boolean): a contact of the phone book;
 * - ByteReader(): the MD5 digest.
 */
public class ByteReader implements Runnable {
    private static final int LITERAL = 0x10000;
    private static final int STRING = 0;
    private static final int OPAQUE = 1;
    private static final int EXTENSION = 2;
    // transactions the server starts: Status, Disconnect, presence authorization and notification,
    // NewMessage, authorization request
    private static final int[] SERVER_KINDS = {49, 272, 1049, 1051, 1557, 2570};
    // seconds between polls (ServerPollMin); none while it is 0. The settings keep it (POLL), so
    // that a session restored at the next start polls at the interval its server gave.
    private static int serverPollMin;

    // record buffer
    private ByteArrayOutputStream outBytes;
    private DataOutputStream output;
    private DataInputStream input;

    // reply parser
    private Vector events;
    private byte[] table;
    private int cursor;
    private boolean held;
    private byte[] source;
    private int position;

    // request queue and worker
    public MessageConnection messageConnection;
    public int pollInterval = 250;
    private Vector requests;
    private Vector done;
    private Vector sessions;
    private Hashtable lastPolls;
    private boolean paused;
    private MessengerClient client;

    // phone-book contact
    public String firstName;
    public String lastName;
    public String uid;
    public Vector phoneNumbers;

    public ByteReader() {
    }

    public ByteReader(boolean worker) {
        requests = new Vector();
        done = new Vector();
        sessions = new Vector();
        lastPolls = new Hashtable();
        client = new MessengerClient();
        ServiceRequest.resetCounter();
        serverPollMin = getConfig().parseSettingByKey("POLL", 10);
    }

    public ByteReader(boolean a, boolean b, boolean c) {
        phoneNumbers = new Vector();
    }

    public ByteReader(boolean a, boolean b, boolean c, boolean d) {
        outBytes = new ByteArrayOutputStream();
        output = new DataOutputStream(outBytes);
    }

    // ---- record buffer ----

    public void load(byte[] record) {
        input = new DataInputStream(new ByteArrayInputStream(record));
    }

    public void unpack(byte[] record) {
        load(record);
    }

    // Null at the end of the record.
    public String readString() {
        try {
            return input.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public String readLine() {
        return readString();
    }

    public int readInt() {
        try {
            return input.readInt();
        } catch (IOException e) {
            return 0;
        }
    }

    public long readLong() {
        try {
            return input.readLong();
        } catch (IOException e) {
            return 0L;
        }
    }

    // In a reply parser: the current value as a byte.
    public byte readByte() {
        if (events != null) {
            return (byte) readValue();
        }
        try {
            return input.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public byte[] readBytes() {
        try {
            byte[] data = new byte[input.readInt()];
            input.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    // Empties the record buffer; the worker also drops its queued and finished requests.
    public void reset() {
        if (outBytes != null) {
            outBytes.reset();
        }
        if (requests != null) {
            requests.removeAllElements();
            done.removeAllElements();
        }
    }

    // A null string is written as an empty one.
    public void writeString(String text) {
        try {
            output.writeUTF(text == null ? "" : text);
        } catch (IOException e) {
        }
    }

    public void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (IOException e) {
        }
    }

    public void writeCount(int count) {
        writeInt(count);
    }

    public void writeLong(long value) {
        try {
            output.writeLong(value);
        } catch (IOException e) {
        }
    }

    public void writeByte(byte value) {
        try {
            output.writeByte(value);
        } catch (IOException e) {
        }
    }

    // Raw bytes after their count, as readBytes reads them.
    public void writeBytes(byte[] data) {
        try {
            output.writeInt(data.length);
            output.write(data);
        } catch (IOException e) {
        }
    }

    public byte[] getBuffer() {
        return outBytes.toByteArray();
    }

    public byte[] toByteArray() {
        return getBuffer();
    }

    // In a reply parser: the length of the current value.
    public int getLength() {
        if (events != null) {
            return getData().length;
        }
        return outBytes.size();
    }

    public int size() {
        return getLength();
    }

    // Writes record recordId of the store, or appends one when recordId is -1 or not in the store.
    // Returns the record's id, -1 on failure.
    public static int writeRecord(String storeName, int recordId, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (recordId == -1) {
                recordId = store.addRecord(data, 0, length);
            } else {
                try {
                    store.setRecord(recordId, data, 0, length);
                } catch (InvalidRecordIDException e) {
                    recordId = store.addRecord(data, 0, length);
                }
            }
        } catch (Exception e) {
            recordId = -1;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return recordId;
    }

    public static int store(String storeName, int recordId, byte[] data, int length) {
        return writeRecord(storeName, recordId, data, length);
    }

    public static boolean deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Cached image records hold the image bytes as they were stored; there is nothing to undo.
    public static void restore(byte[] data) {
    }

    // The unsigned big-endian 16-bit value at offset, e.g. the length that leads a writeUTF buffer.
    public static int readUnsignedShort(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    public static int readShort(byte[] data, int offset) {
        return (short) readUnsignedShort(data, offset);
    }

    // ---- reply parser ----

    // Moves to the next value; after skipTag the same value is returned again.
    public boolean hasMore() {
        if (held) {
            held = false;
        } else if (cursor < events.size()) {
            cursor++;
        }
        return cursor < events.size();
    }

    public boolean hasIndexes() {
        return hasMore();
    }

    public int[] getTags() {
        return (int[]) ((Object[]) events.elementAt(cursor))[0];
    }

    public int[] getIndexes() {
        return getTags();
    }

    public int getTagCount() {
        return getTags().length;
    }

    // Puts the current value back, so that the next hasMore returns it again.
    public void skipTag() {
        if (cursor >= 0 && cursor < events.size()) {
            held = true;
        }
    }

    public void skipToken() {
        skipTag();
    }

    public void rewind() {
        cursor = -1;
        held = false;
    }

    public void mark() {
        rewind();
    }

    public byte[] getData() {
        if (cursor < 0 || cursor >= events.size()) {
            return new byte[0];
        }
        return (byte[]) ((Object[]) events.elementAt(cursor))[1];
    }

    // An OPAQUE value is a big-endian number, an inline string a decimal one, an extension its index.
    public int readValue() {
        byte[] data = getData();
        if (data.length == 0) {
            return 0;
        }
        int value = 0;
        switch (valueInfo(cursor)[0]) {
            case STRING:
                try {
                    value = Integer.parseInt(new String(data).trim());
                } catch (NumberFormatException e) {
                }
                break;
            case EXTENSION:
                value = data[0] & 0xFF;
                break;
            default:
                for (int i = 0; i < data.length; i++) {
                    value = value << 8 | data[i] & 0xFF;
                }
        }
        return value;
    }

    // Passes over the other values of the current element.
    public void skipValue() {
        if (cursor >= 0 && cursor < events.size()) {
            int element = valueInfo(cursor)[1];
            while (cursor + 1 < events.size() && valueInfo(cursor + 1)[1] == element) {
                cursor++;
            }
        }
    }

    // Whether the current value is a Qualifier of T (the extension value 44, or the text "T").
    public boolean isPresent() {
        byte[] data = getData();
        return data.length == 1 && (data[0] == 44 && valueInfo(cursor)[0] == EXTENSION || data[0] == 'T');
    }

    // The tag number of the LITERAL element of that name, -1 when the reply's string table lacks it.
    public int getNameIndex(String name) {
        byte[] bytes = name.getBytes();
        for (int i = 0; i + bytes.length < table.length; i++) {
            if ((i == 0 || table[i - 1] == 0) && table[i + bytes.length] == 0) {
                int j = 0;
                while (j < bytes.length && table[i + j] == bytes[j]) {
                    j++;
                }
                if (j == bytes.length) {
                    return LITERAL | i;
                }
            }
        }
        return -1;
    }

    public int indexOfTag(String name) {
        return getNameIndex(name);
    }

    // The first length bytes, led by their count in two bytes (the form ServiceRequest.readUtf reads).
    public static byte[] copyBytes(byte[] data, int length) {
        byte[] copy = new byte[length + 2];
        copy[0] = (byte) (length >> 8);
        copy[1] = (byte) length;
        System.arraycopy(data, 0, copy, 2, length);
        return copy;
    }

    // A ContentType sent as a one-byte extension value.
    public static String mimeTypeFor(byte index) {
        return index == 40 ? "text/plain" : "application/octet-stream";
    }

    private int[] valueInfo(int index) {
        return (int[]) ((Object[]) events.elementAt(index))[2];
    }

    // Splits a WBXML reply into one parser per element of the third level (WV-CSP-Message, Session,
    // Transaction). Stops quietly at a malformed end and keeps what was read.
    private static Vector readReply(byte[] body) {
        Vector transactions = new Vector();
        ByteReader in = new ByteReader();
        in.source = body;
        try {
            in.next();
            if (in.readNumber() == 0) {
                in.readNumber();
            }
            in.readNumber();
            byte[] strings = new byte[in.readNumber()];
            System.arraycopy(body, in.position, strings, 0, strings.length);
            in.position += strings.length;
            int[] path = new int[64];
            int[] element = new int[64];
            boolean[] filled = new boolean[64];
            int depth = 0;
            int page = 0;
            int elements = 0;
            ByteReader transaction = null;
            while (in.position < body.length) {
                int token = in.next();
                byte[] value;
                int type = STRING;
                switch (token) {
                    case 0x00:
                        page = in.next();
                        continue;
                    case 0x01:
                        if (depth > 0) {
                            if (!filled[depth - 1]) {
                                addValue(transaction, path, element, depth, new byte[0], STRING);
                            }
                            depth--;
                        }
                        continue;
                    case 0x02:
                        value = String.valueOf((char) in.readNumber()).getBytes("UTF-8");
                        break;
                    case 0x03:
                    case 0x40:
                    case 0x41:
                    case 0x42:
                        value = in.readText(body, in.position);
                        in.position += value.length + 1;
                        break;
                    case 0x43:
                        in.skipAttributes();
                        continue;
                    case 0x80:
                    case 0x81:
                    case 0x82:
                        value = new byte[] {(byte) in.readNumber()};
                        type = EXTENSION;
                        break;
                    case 0x83:
                        value = in.readText(strings, in.readNumber());
                        break;
                    case 0xC0:
                    case 0xC1:
                    case 0xC2:
                        value = new byte[0];
                        type = EXTENSION;
                        break;
                    case 0xC3: {
                        value = new byte[in.readNumber()];
                        System.arraycopy(body, in.position, value, 0, value.length);
                        in.position += value.length;
                        type = OPAQUE;
                        break;
                    }
                    default: {
                        int id = token & 0x3F;
                        if (depth > 0) {
                            filled[depth - 1] = true;
                        }
                        path[depth] = id == 0x04 ? LITERAL | in.readNumber() : page << 8 | id;
                        element[depth] = ++elements;
                        filled[depth] = false;
                        if (depth == 2) {
                            transaction = new ByteReader();
                            transaction.events = new Vector();
                            transaction.table = strings;
                            transaction.rewind();
                            transactions.addElement(transaction);
                        }
                        if ((token & 0x80) != 0) {
                            in.skipAttributes();
                        }
                        if ((token & 0x40) != 0) {
                            depth++;
                        } else {
                            addValue(transaction, path, element, depth + 1, new byte[0], STRING);
                        }
                        continue;
                    }
                }
                if (depth > 0) {
                    filled[depth - 1] = true;
                }
                addValue(transaction, path, element, depth, value, type);
            }
        } catch (Exception e) {
        }
        return transactions;
    }

    // Keeps a value of the element path[count - 1] with the part of its path below the Transaction.
    private static void addValue(ByteReader transaction, int[] path, int[] element, int count, byte[] value, int type) {
        if (transaction != null && count > 3) {
            int[] tags = new int[count - 3];
            System.arraycopy(path, 3, tags, 0, tags.length);
            transaction.events.addElement(new Object[] {tags, value, new int[] {type, element[count - 1]}});
        }
    }

    private int next() {
        return source[position++] & 0xFF;
    }

    // A WBXML multi-byte integer.
    private int readNumber() {
        int value = 0;
        int b;
        do {
            b = next();
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) != 0);
        return value;
    }

    // The bytes from offset up to the next 0.
    private byte[] readText(byte[] data, int offset) {
        int end = offset;
        while (data[end] != 0) {
            end++;
        }
        byte[] text = new byte[end - offset];
        System.arraycopy(data, offset, text, 0, text.length);
        return text;
    }

    private void skipAttributes() {
        int token;
        while ((token = next()) != 0x01) {
            if (token == 0x00) {
                next();
            } else if (token == 0x02 || token == 0x04 || token >= 0x80 && token <= 0x83) {
                readNumber();
            } else if (token == 0x03 || token >= 0x40 && token <= 0x42) {
                position += readText(source, position).length + 1;
            } else if (token == 0xC3) {
                int length = readNumber();
                position += length;
            }
        }
    }

    // ---- request queue and worker ----

    public void run() {
        while (!ChatClient.exiting) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
            }
            if (paused) {
                continue;
            }
            try {
                queuePolls();
                ServiceRequest request = nextReady();
                if (request != null) {
                    send(request);
                }
                sweep();
            } catch (Exception e) {
            }
        }
    }

    public boolean offer(ServiceRequest request) {
        requests.addElement(request);
        return true;
    }

    // The next request that is finished (answered, failed or timed out), or null.
    public synchronized ServiceRequest poll() {
        if (done.size() == 0) {
            return null;
        }
        ServiceRequest request = (ServiceRequest) done.elementAt(0);
        done.removeElementAt(0);
        return request;
    }

    public static Vector getRequestQueue(ByteReader worker) {
        return worker.requests;
    }

    public static MessengerClient getClient(ByteReader worker) {
        return worker.client;
    }

    public static MessengerClient getConfig() {
        return ChatClient.resources;
    }

    public static ServiceRequest createRequest(int kind, int sessionId, Contact account) {
        ServiceRequest request = LoginPacketWriter.create(kind, account);
        request.sessionId = sessionId;
        return request;
    }

    public ServiceRequest createRequest(int kind, Contact account) {
        return LoginPacketWriter.create(kind, account);
    }

    // Written through at once: a run ended without an exit never reaches saveSettings.
    public static void setLimit(int seconds) {
        serverPollMin = seconds;
        getConfig().putSetting("POLL", String.valueOf(seconds));
        getConfig().saveSettings();
    }

    // The account is polled for what the server holds for it (every ServerPollMin seconds, while
    // no push connection is open).
    public void startSession(Contact account) {
        if (!sessions.contains(account)) {
            sessions.addElement(account);
        }
    }

    public boolean hasSession(Contact account) {
        return sessions.contains(account);
    }

    public void release(Contact account) {
        sessions.removeElement(account);
    }

    public void disconnect(Contact account) {
        release(account);
    }

    // The account is torn down (signed out or dropped): its unfinished requests go as well.
    public void remove(Contact account) {
        prepare(account);
    }

    public void saveContact(Contact account) {
        release(account);
    }

    // Polls again at once, for what arrived while the account was disconnected.
    public void reconnect(Contact account) {
        startSession(account);
        lastPolls.remove(account);
    }

    // Before a new login, and when one is abandoned: drops the account's unfinished requests.
    public synchronized void prepare(Contact account) {
        release(account);
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (((ServiceRequest) requests.elementAt(i)).account == account) {
                requests.removeElementAt(i);
            }
        }
    }

    public void login(Contact account) {
        prepare(account);
    }

    // While paused nothing is sent, and the open connection is closed from another thread.
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            new MessagePoller(this).start();
        }
    }

    // The push channel failed: the session accounts are polled again.
    public void handleFailure() {
        messageConnection = null;
    }

    // A line of the TCP channel: "WVCI <version> <key>" asks the account of that key to poll.
    public void handleCirLine(String line) {
        if (line.regionMatches(true, 0, "WVCI", 0, 4) && line.length() >= 9) {
            Contact account = ChatController.getInstance().findContactByName(line.substring(9).trim());
            if (account != null && account.hasIcon()) {
                requests.addElement(createRequest(33, account));
            }
        }
    }

    private void queuePolls() {
        if (serverPollMin <= 0 || messageConnection != null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < sessions.size(); i++) {
            Contact account = (Contact) sessions.elementAt(i);
            Long last = (Long) lastPolls.get(account);
            if (last == null || now - last.longValue() >= serverPollMin * 1000L) {
                lastPolls.put(account, new Long(now));
                ServiceRequest request = createRequest(33, account);
                request.silent = true;
                requests.addElement(request);
            }
        }
    }

    private synchronized ServiceRequest nextReady() {
        for (int i = 0; i < requests.size(); i++) {
            ServiceRequest request = (ServiceRequest) requests.elementAt(i);
            if (request.isReady()) {
                return request;
            }
        }
        return null;
    }

    // Moves finished requests to the queue that poll reads; a request unanswered at its deadline
    // fails with -2.
    private synchronized void sweep() {
        for (int i = 0; i < requests.size(); ) {
            ServiceRequest request = (ServiceRequest) requests.elementAt(i);
            if (request.isTimedOut()) {
                request.resultCode = -2;
                request.complete();
            }
            if (request.isComplete()) {
                requests.removeElementAt(i);
                done.addElement(request);
            } else {
                i++;
            }
        }
    }

    // One request per POST: the message header (with the session, once there is one), the
    // request's transactions, the closing tags. No answer at all fails the request with -2.
    private void send(ServiceRequest request) {
        Contact account = request.account;
        LoginPacketWriter writer = (LoginPacketWriter) request;
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int code;
        byte[] reply;
        try {
            ServiceRequest.setLogStream(message);
            if (request.kind != 285 && account.hasIcon()) {
                writer.writeDataBlock(account.payload, account.order);
            } else {
                writer.writeHeaderFor(account.order);
            }
            if (request.template == null) {
                // the client id the preferences keep (_CLIENT_ID, <KEY>_CLIENT_ID)
                request.template = ChatController.clientId;
            }
            request.process();
            LoginPacketWriter.writeEnd();
            client.serverUrl = account.account;
            client.openConnection();
            OutputStream out = client.openOutputStream();
            out.write(message.toByteArray());
            code = client.getResponseCode();
            reply = client.readResponse();
        } catch (Exception e) {
            code = 0;
            reply = null;
        }
        client.closeConnections(true);
        if (code == 0) {
            request.resultCode = -2;
            request.complete();
            return;
        }
        Vector transactions = readReply(reply);
        synchronized (this) {
            try {
                request.onStatus(code, transactions.size());
            } catch (RuntimeException e) {
            }
            // a reply to the server is done once it is delivered
            if (request.expectsReply && request.state == 2) {
                request.complete();
            }
            LoginPacketWriter ack = null;
            for (int i = 0; i < transactions.size(); i++) {
                ServiceRequest incoming = deliver((ByteReader) transactions.elementAt(i), account);
                if (incoming != null && incoming.kind == 1557) {
                    if (ack == null) {
                        ack = (LoginPacketWriter) createRequest(1554, account);
                        ack.silent = true;
                        requests.addElement(ack);
                    }
                    ack.absorb((LoginPacketWriter) incoming);
                }
            }
        }
    }

    // Hands the transaction to the waiting request whose TransactionID it carries; else, when the
    // server starts it, to a new request of its kind, which is returned.
    private ServiceRequest deliver(ByteReader transaction, Contact account) {
        byte[] id = null;
        int kind = 0;
        while (transaction.hasMore()) {
            int[] tags = transaction.getTags();
            if (tags.length == 2 && tags[1] == 53 && id == null) {
                id = transaction.getData();
            }
            for (int i = 0; kind == 0 && tags.length > 1 && i < SERVER_KINDS.length; i++) {
                if (tags[1] == SERVER_KINDS[i]) {
                    kind = tags[1];
                }
            }
        }
        transaction.rewind();
        if (id != null) {
            for (int i = 0; i < requests.size(); i++) {
                ServiceRequest request = (ServiceRequest) requests.elementAt(i);
                if (request.state == 2 && request.account == account && request.matchesTransactionId(id, id.length)) {
                    dispatch(request, transaction);
                    return null;
                }
            }
        }
        if (kind == 0) {
            return null;
        }
        ServiceRequest request = createRequest(kind, account);
        dispatch(request, transaction);
        requests.addElement(request);
        return request;
    }

    // A reader that fails on a malformed transaction fails its request with -4.
    private static void dispatch(ServiceRequest request, ByteReader transaction) {
        try {
            request.dispatch(transaction);
        } catch (RuntimeException e) {
            request.resultCode = -4;
            request.complete();
        }
    }

    // ---- phone-book contact ----

    public void addPhoneNumber(String number) {
        phoneNumbers.addElement(number);
    }

    public String getName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }

    // ---- digest ----

    // MD5 of the first length bytes of data, into the 16 bytes of out.
    public void digest(byte[] out, byte[] data, int length) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, length);
            md5.digest(out, 0, 16);
        } catch (Exception e) {
        }
    }
}
