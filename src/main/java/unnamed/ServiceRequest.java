/*
 * Holds one protocol request whose integer kind decides how the constructor sets it up, what
 * process sends and how dispatch handles the answer. Subclasses do the actual sending and parsing
 * through the abstract methods and the empty hooks. The state field runs 0 (ready to send), 1
 * (sent, awaiting a status), 2 (status accepted, awaiting a reply until the deadline) and 3
 * (complete), and step counts the exchanges still to do. process sends and sets state 1, then
 * onStatus either waits, finishes or resends. dispatch handles a reply, often through
 * decrementStep, which returns the request to state 0 for its next step or completes it. Static
 * helpers share one set of buffers and streams for modified-UTF-8 conversion and build or parse
 * wv: addresses.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public abstract class ServiceRequest {
    public static OutputStream logStream;
    /**
     * Shared id counter: bytes 0 to 3 are ASCII digits that advanceId increments, and resetCounter
     * appends a base-36 clock string after them. idLength counts the bytes in use, and every
     * instance copies that many bytes into its own idBytes.
     */
    public static byte[] idDigits = new byte[100];
    public static int idLength;
    /**
     * outBuffer and outStream serve only writeUtf, and ioBuffer with its two input streams serves
     * only the read helpers. All instances share them, so one conversion must finish before the
     * next starts.
     */
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream outStream;
    /**
     * Its 2502 bytes hold a 2-byte length prefix plus at most 2500 bytes of encoded text for
     * readPrefixedUtf, or a whole prefixed string of at most 2502 bytes for readUtf.
     */
    private static byte[] ioBuffer;
    private static ByteArrayInputStream inBuffer;
    private static DataInputStream inStream;
    /**
     * Scratch space for computeSignature. Constructing a kind 285 request makes sure it exists
     * with at least 256 bytes, and each signature input must fit in it.
     */
    public static byte[] sendBuffer;
    public String address;
    public Vector alerts;
    public int counter;
    public byte[] encoded;
    public String body;
    public String title;
    public String mimeType;
    public int checksum;
    public byte[] bodyBytes;
    public byte serviceCode;
    public String subject;
    public String message;
    /**
     * Preset to 200 for several kinds. For kind 1554, process calls onRetry when it is 200 and
     * sendPacket otherwise.
     */
    public int status;
    public boolean sendFlag;
    public Vector subscriptions;
    public Vector groups;
    public Vector contacts;
    public int subType;
    public boolean requested;
    public int sessionId;
    public byte lastOp;
    public boolean expectsReply;
    public boolean notify;
    public String note;
    public boolean busy;
    public String nick;
    public byte scope;
    public boolean secure;
    public String query;
    public boolean enabled;
    public String user;
    public Vector members;
    public boolean notifyFlag;
    public byte encoding;
    public String target;
    public byte[] payload;
    /**
     * Absolute time in milliseconds. onStatus and extendDeadline set it 90 seconds ahead, and
     * isTimedOut reads it only in state 2.
     */
    public long deadline;
    public Vector entries;
    /**
     * Fixed at construction. It selects the branch taken in the constructor, in process and in
     * dispatch, and kinds missing from a switch simply fall to its no-op default.
     */
    public int kind;
    public boolean hasImage;
    /**
     * 0 means ready to send, 1 means sent, 2 means waiting for a reply with a deadline, and 3
     * means finished. process acts only in state 0, onStatus only in states 1 and 2, and
     * decrementStep only in state 2.
     */
    public byte state;
    public String uri;
    public byte[] encodedUri;
    /**
     * This request's own copy of the shared id, refreshed by advanceId. It is compared by
     * matchesTransactionId whenever knownNames is empty.
     */
    public byte[] idBytes = new byte[100];
    public String groupName;
    public byte mode;
    public String label;
    public Vector extras;
    public String delimiter;
    public String resource;
    public String initialStatus;
    public int count;
    public String cookie;
    public Vector items;
    public String prefix;
    public String suffix;
    public String extra;
    public boolean ready;
    /**
     * Write offset into sendBuffer, reset to 0 before each of the three passes in
     * computeSignature.
     */
    public int position;
    /**
     * Allocated at 16 bytes only for kind 285. computeSignature reuses it as the digest output for
     * all three passes, so each pass overwrites the previous result.
     */
    public byte[] key;
    public boolean dirty;
    /**
     * Sub-operation for kinds 1032, 1037 and 1046. setTarget sets 1 (sendHello), setLists 3
     * (sendPresence), setQuery 4 (onFlush), setAltTarget 5 (onRead) and setPrefixSuffix 6
     * (onCommit). setResource takes any value.
     */
    public byte op;
    public String template;
    public String footer;
    /**
     * Exchanges still to perform. process sends nothing while it is 0 or below, except for kind
     * 285, and decrementStep lowers it by one per handled reply.
     */
    public byte step;
    public String trailer;
    /**
     * When non-empty, matchesTransactionId accepts any of these strings as the id instead of
     * idBytes.
     */
    public Vector knownNames;
    public boolean retryable;
    /**
     * 200 after construction or resetState. checkStatus stores codes above 200, and onStatus
     * stores -4 for codes below 200 or 1000 plus the code otherwise.
     */
    public int resultCode;
    public byte[] nameBytes;
    public byte[] cipher;
    public Contact account;
    public int index;
    public byte[] hashBytes;
    public boolean paused;
    public int length;
    public boolean pending;
    // set by the request's creator: suppress error alerts, session drop after the answer, login texts
    public boolean silent;
    public int disconnectLevel;
    public boolean ended;
    public String clientInfo;
    public String platformInfo;
    public String clientVersion;
    public String clientName;

    static {
        // Built once for the class. inBuffer wraps ioBuffer directly, so bytes copied into
        // ioBuffer become readable after a reset.
        ServiceRequest.outBuffer = new ByteArrayOutputStream();
        ServiceRequest.outStream = new DataOutputStream(ServiceRequest.outBuffer);
        ServiceRequest.ioBuffer = new byte[2502];
        ServiceRequest.inBuffer = new ByteArrayInputStream(ServiceRequest.ioBuffer);
        ServiceRequest.inStream = new DataInputStream(ServiceRequest.inBuffer);
    }

    /**
     * This hook and the other empty ones below do nothing unless a subclass overrides them.
     * process or dispatch calls them for the kinds that use them.
     */
    public void onConnected() throws IOException {
    }

    public void onUpdate() throws IOException {
    }

    public void onSessionStart() throws IOException {
    }

    public void onRead() throws IOException {
    }

    public void onCommit() throws IOException {
    }

    public void onSendTimeout() throws IOException {
    }

    public void onFlush() throws IOException {
    }

    public void onEnd() throws IOException {
    }

    /**
     * Called by dispatch for kind 268.
     */
    public void onMessage(final Object o) {
    }

    public void onEvent(final Object o) {
    }

    /**
     * Called by dispatch for kind 1547.
     */
    public void readBlockedList(final Object o) {
    }

    public void onIdle() throws IOException {
    }

    public void onBegin() throws IOException {
    }

    public final void dispatch(final Object o) {
        // o is whatever the caller received, and onStatus passes null here when expectsReply is
        // set. decrementStep(true) also renews the id, so the next step's reply must carry the new
        // id.
        switch (this.kind) {
            case 268: {
                this.onMessage(o);
                break;
            }
            case 1031: {
                this.decrementStep(true);
                break;
            }
            case 1050: {
                this.decrementStep(true);
                break;
            }
            case 33:
            case 302: {
                this.decrementStep(false);
                break;
            }
            case 272:
            // The result of accept is ignored, and these kinds are marked complete on any reply.
            case 49: {
                this.accept(o);
                this.state = 3;
                break;
            }
            case 1052:
            case 1542:
            case 1559: {
                // The step is only consumed when the subclass accepts the reply, and otherwise the
                // request keeps waiting in state 2.
                if (this.accept(o)) {
                    this.decrementStep(false);
                }
                break;
            }
            case 1547: {
                this.readBlockedList(o);
                break;
            }
            case 287: {
                if (this.accept(o)) {
                    this.decrementStep(true);
                }
                break;
            }
            case 1557:
            case 1551:
            case 1558: {
                this.onData(o);
                break;
            }
            case 1051: {
                this.onEvent(o);
                break;
            }
            case 285: {
                this.onPayload(o);
                break;
            }
            case 1040: {
                this.onControl(o);
                break;
            }
            case 2570: {
                this.onFrame(o);
                break;
            }
            case 1042: {
                this.onReply(o);
                break;
            }
            case 1032:
            case 1037:
            case 1046: {
                // For op 1 or 7, state becomes 3 before the decrementStep below runs. Because
                // decrementStep only acts in state 2, that call then leaves step unchanged.
                if (this.accept(o)) {
                    switch (this.op) {
                        case 1:
                        case 7: {
                            this.onRecv(o);
                            this.state = 3;
                            break;
                        }
                        default: {
                            // op above 7 ends the request with resultCode -4 and skips
                            // decrementStep. op 2 to 6, or a rejected reply, falls through to
                            // consume one step.
                            if (this.op > 7) {
                                this.resultCode = -4;
                                this.complete();
                                return;
                            }
                            break;
                        }
                    }
                }
                this.decrementStep(false);
                break;
            }
            case 1049: {
                this.onAck(o);
                break;
            }
            default: {}
        }
    }

    public final void process() throws IOException {
        // Kind 285 bypasses the step check, so it can send even with step 0. A step other than 1
        // or 2 sends nothing but still moves the request to state 1.
        if (this.kind == 285) {
            if (this.state != 0) {
                return;
            }
            switch (this.step) {
                case 1: {
                    // setHeader gives subType 0 step 1, which sends through sendStart. Subtypes 1
                    // and 2 get step 2, which calls onEnd.
                    switch (this.subType) {
                        case 0: {
                            this.sendStart();
                            break;
                        }
                        case 1:
                        case 2: {
                            this.onConnected();
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    this.onEnd();
                    break;
                }
            }
            this.state = 1;
            return;
        }
        // The same two conditions as isReady. If a send below throws, state stays 0 and the
        // request is still ready for another try.
        if (this.state != 0) {
            return;
        }
        if (this.step <= 0) {
            return;
        }
        switch (this.kind) {
            case 33: {
                this.onBegin();
                break;
            }
            case 268: {
                this.onSessionStart();
                break;
            }
            case 1032:
            case 1037:
            case 1046: {
                switch (this.op) {
                    case 1: {
                        this.sendHello();
                        break;
                    }
                    case 2: {
                        this.sendBye();
                        break;
                    }
                    case 3: {
                        this.sendPresence();
                        break;
                    }
                    case 4: {
                        this.onFlush();
                        break;
                    }
                    case 5: {
                        this.onRead();
                        break;
                    }
                    case 6: {
                        this.onCommit();
                        break;
                    }
                    case 7: {
                        this.onIdle();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 302: {
                this.onSendTimeout();
                break;
            }
            case 1031: {
                this.sendEcho();
                break;
            }
            case 1050: {
                this.sendSync();
                break;
            }
            case 1042: {
                this.sendList();
                break;
            }
            case 1040: {
                this.sendStatus();
                break;
            }
            case 1049:
            case 1051:
            case 2570: {
                this.sendPacket();
                break;
            }
            case 1554: {
                if (this.status == 200) {
                    this.onRetry();
                    break;
                }
                this.sendPacket();
                break;
            }
            case 1052: {
                // For "yhoo" and "future" accounts whose serviceCode is 112, secure is forced on
                // before sending. Other accounts keep the value already set.
                if ((this.account.protocol.equals("yhoo") || this.account.protocol.equals("future")) && this.serviceCode == 112) {
                    this.secure = true;
                }
                this.sendQuery();
                break;
            }
            case 1547: {
                this.onUpdate();
                break;
            }
            case 287: {
                this.readHeader();
                break;
            }
            case 1542: {
                this.readList();
                break;
            }
            case 1559: {
                this.writeSendMessageRequest();
                break;
            }
            case 1826: {
                this.readAck();
                break;
            }
        }
        // Reached also for kinds missing from the switch above, such as 49, 272, 1048 or 1551,
        // which send nothing yet still move to state 1.
        this.state = 1;
    }

    public final boolean matchesTransactionId(final byte[] array, final int n) {
        // Only the first n bytes of array are compared, so array must hold at least n bytes.
        if (array == null || n == 0) {
            return false;
        }
        // Without alternative names, the id must match idBytes exactly in both length and content,
        // using the current shared idLength.
        if (this.knownNames == null || this.knownNames.size() <= 0) {
            if (n != ServiceRequest.idLength) {
                return false;
            }
            for (int i = 0; i < ServiceRequest.idLength; ++i) {
                if (array[i] != this.idBytes[i]) {
                    return false;
                }
            }
            return true;
        }
        for (int j = 0; j < this.knownNames.size(); ++j) {
            boolean b = true;
            // Each name is converted with the platform default charset and must match array byte
            // for byte over exactly n bytes. For example, with names "ab" and "xyz" and n 3, only
            // "xyz" is compared.
            final byte[] bytes = ((String)this.knownNames.elementAt(j)).getBytes();
            final int length = bytes.length;
            if (length == n) {
                for (int n2 = 0; n2 < length; ++n2) {
                    if (array[n2] != bytes[n2]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Common defaults come first, and the new id comes from advanceId. step ends at 1 unless the
     * kind switch below overrides it.
     */
    public ServiceRequest(final int kind, final int sessionId, final Contact account) {
        this.sessionId = sessionId;
        this.account = account;
        this.label = "";
        this.kind = kind;
        this.resultCode = 200;
        this.step = 0;
        this.state = 0;
        this.deadline = 0L;
        this.advanceId();
        this.index = 0;
        this.expectsReply = false;
        this.ready = true;
        this.step = 1;
        this.paused = false;
        this.index = 0;
        switch (this.kind) {
            // Kind 33 waits for a reply after sending, and dispatch consumes its step without
            // renewing the id.
            case 33: {
                this.ready = false;
                this.expectsReply = true;
                break;
            }
            case 268: {
                this.counter = 0;
                break;
            }
            case 49: {
                // Kinds 49 and 272 start with no step, so process never sends them. A reply passed
                // to dispatch completes them.
                this.step = 0;
                this.ready = false;
                break;
            }
            case 272: {
                this.step = 0;
                break;
            }
            case 285: {
                // Starts with step 0. setHeader later chooses step 1 or 2 from the subtype.
                this.step = 0;
                if (ServiceRequest.sendBuffer == null || ServiceRequest.sendBuffer.length < 256) {
                    ServiceRequest.sendBuffer = new byte[256];
                }
                if (this.key == null) {
                    this.key = new byte[16];
                    break;
                }
                break;
            }
            case 1032:
            case 1037:
            case 1046: {
                // The vectors are reused when present and cleared, so no earlier subscription or
                // alert survives into this request.
                if (this.subscriptions == null) {
                    this.subscriptions = new Vector();
                }
                if (this.alerts == null) {
                    this.alerts = new Vector();
                }
                this.address = null;
                this.subscriptions.removeAllElements();
                this.alerts.removeAllElements();
                this.query = null;
                this.encoded = null;
                this.groups = null;
                break;
            }
            case 1040:
            case 1547: {
                if (this.items == null) {
                    this.items = new Vector();
                }
                this.items.removeAllElements();
                break;
            }
            case 1049: {
                if (this.payload == null) {
                    this.payload = new byte[100];
                }
                this.count = 0;
                this.status = 200;
                this.note = "";
                this.notify = false;
                this.expectsReply = true;
                break;
            }
            case 1051: {
                if (this.payload == null) {
                    this.payload = new byte[100];
                }
                // Starts already in state 2 with two steps to go, so it waits for replies without
                // sending first.
                this.step = 2;
                this.state = 2;
                this.expectsReply = true;
                this.count = 0;
                this.status = 200;
                // falls through to the list reset below
            }
            case 1042: {
                this.lastOp = -1;
                this.sendFlag = false;
                this.scope = -1;
                this.dirty = false;
                this.address = null;
                this.members = null;
                // Reached directly for 1042 and through the fall-through from 1051. In both cases
                // it leaves an empty contacts vector.
                if (this.contacts == null) {
                    this.contacts = new Vector();
                    break;
                }
                this.contacts.removeAllElements();
                break;
            }
            case 1048:
            case 1053: {
                this.address = null;
                this.members = null;
                break;
            }
            case 1052: {
                this.requested = false;
                this.user = "";
                this.enabled = true;
                this.nick = "";
                this.busy = false;
                this.serviceCode = 0;
                this.secure = true;
                break;
            }
            case 1542: {
                this.address = null;
                this.contacts = null;
                this.notifyFlag = false;
                break;
            }
            case 1551:
            case 1557:
            case 1558: {
                if (this.payload == null) {
                    this.payload = new byte[100];
                }
                switch (this.kind) {
                    case 1558: {
                        this.step = 1;
                        break;
                    }
                    case 1557: {
                        this.step = 0;
                        // Kind 1557 starts finished, with step 0 and state 3. Kind 1558 gets one
                        // step and kind 1551 gets two.
                        this.state = 3;
                        this.expectsReply = true;
                        break;
                    }
                    case 1551: {
                        this.step = 2;
                        break;
                    }
                }
                this.status = 200;
                this.subject = null;
                this.uri = null;
                this.bodyBytes = null;
                this.title = null;
                this.count = 0;
                this.checksum = 0;
                // Common defaults for the message-like kinds: encoding 22, plain-text MIME type
                // and an empty message.
                this.encoding = 22;
                this.mimeType = "text/plain";
                this.message = "";
                break;
            }
            case 1554: {
                // Repeats the common defaults explicitly. process then chooses between onRetry and
                // sendPacket by status.
                this.step = 1;
                this.state = 0;
                this.expectsReply = true;
                break;
            }
            case 1559: {
                this.body = null;
                this.title = null;
                this.mimeType = null;
                this.checksum = 0;
                this.encoding = 0;
                break;
            }
            case 2570: {
                if (this.payload == null) {
                    this.payload = new byte[100];
                }
                this.status = 200;
                this.expectsReply = true;
                break;
            }
        }
    }

    public static int encodeHex(final byte[] array, final byte[] array2, final int n) {
        // Needs two output bytes per input byte starting at n. If they don't fit, it returns 0 and
        // writes nothing.
        if (n + array.length * 2 > array2.length) {
            return 0;
        }
        int n2 = n;
        for (int i = 0; i < array.length; ++i) {
            // The mask keeps the high nibble of a negative byte positive. For example, byte -89 is
            // 0xA7: the high nibble 10 becomes 'a' and the low nibble 7 becomes '7'.
            final int n3 = array[i] >> 4 & 0xF;
            if (n3 < 10) {
                array2[n2++] = (byte)(48 + n3);
            }
            else {
                array2[n2++] = (byte)(97 + (n3 - 10));
            }
            final int n4 = array[i] & 0xF;
            if (n4 < 10) {
                array2[n2++] = (byte)(48 + n4);
            }
            else {
                array2[n2++] = (byte)(97 + (n4 - 10));
            }
        }
        // Returns the number of characters written, which is twice array.length on success. For
        // example, 16 input bytes give 32.
        return n2 - n;
    }

    // Builds three hex-encoded digests of the given prefix combined with the name, a normalized name and the template.
    public final byte[] computeSignature(final byte[] array, final int n) {
        // Three 16-byte digests, each hex-encoded to 32 characters, fill the 96 bytes at offsets
        // 0, 32 and 64. Each pass starts with the first n bytes of array.
        final byte[] array2 = new byte[96];
        this.position = 0;
        // First pass: prefix, then nameBytes as given, then the delimiter. ByteReader.digest
        // receives key, the buffer and the length written.
        System.arraycopy(array, 0, ServiceRequest.sendBuffer, this.position, n);
        this.position += n;
        final int length = this.nameBytes.length;
        System.arraycopy(this.nameBytes, 0, ServiceRequest.sendBuffer, this.position, length);
        this.position += length;
        System.arraycopy(this.delimiter.getBytes(), 0, ServiceRequest.sendBuffer, this.position, this.delimiter.length());
        this.position += this.delimiter.length();
        new ByteReader().digest(this.key, ServiceRequest.sendBuffer, this.position);
        int n2 = 0 + encodeHex(this.key, array2, 0);
        this.position = 0;
        System.arraycopy(array, 0, ServiceRequest.sendBuffer, this.position, n);
        this.position += n;
        final StringBuffer sb = new StringBuffer(new String(this.nameBytes));
        // Lowercases ASCII letters and deletes every character outside 0-9 and a-z. The index
        // steps back after a deletion so the shifted character is checked too. For example,
        // "John.Doe_1" becomes "johndoe1".
        for (int i = 0; i < sb.length(); ++i) {
            char char1 = sb.charAt(i);
            if (char1 >= 'A' && char1 <= 'Z') {
                char1 = Character.toLowerCase(char1);
                sb.setCharAt(i, char1);
            }
            if ((char1 < '0' || char1 > '9') && (char1 < 'a' || char1 > 'z')) {
                sb.deleteCharAt(i);
                --i;
            }
        }
        final String string = sb.toString();
        final int length2 = string.length();
        System.arraycopy(string.getBytes(), 0, ServiceRequest.sendBuffer, this.position, length2);
        this.position += length2;
        System.arraycopy(this.delimiter.getBytes(), 0, ServiceRequest.sendBuffer, this.position, this.delimiter.length());
        this.position += this.delimiter.length();
        new ByteReader().digest(this.key, ServiceRequest.sendBuffer, this.position);
        int n3 = n2 + encodeHex(this.key, array2, n2);
        this.position = 0;
        System.arraycopy(array, 0, ServiceRequest.sendBuffer, this.position, n);
        this.position += n;
        // Third pass: prefix, then template, then trailer, with no name. template, trailer,
        // delimiter and nameBytes must all be non-null.
        System.arraycopy(this.template.getBytes(), 0, ServiceRequest.sendBuffer, this.position, this.template.length());
        this.position += this.template.length();
        System.arraycopy(this.trailer.getBytes(), 0, ServiceRequest.sendBuffer, this.position, this.trailer.length());
        this.position += this.trailer.length();
        new ByteReader().digest(this.key, ServiceRequest.sendBuffer, this.position);
        encodeHex(this.key, array2, n3);
        return array2;
    }

    public final String buildUri(final String s) {
        final StringBuffer sb = new StringBuffer();
        // A non-null s that doesn't already start with "wv:/" in any case is wrapped as "wv:" +
        // user part + "/" + s + "@domain" of the account user name. For example, user "u@d" and s
        // "bob" give "wv:u/bob@d".
        if (s != null && !s.regionMatches(true, 0, "wv:/", 0, 4)) {
            String userName = this.account.userName;
            if (this.account.isProtocol("msn")) {
                userName = ChatController.appendDomain(userName);
            }
            else if (this.account.isProtocol("yhoo") && userName.indexOf(64) > 0) {
                userName = userName.substring(0, userName.indexOf(64));
            }
            sb.append("wv:");
            // Only an '@' after the first character counts as the domain separator.
            if (userName.indexOf(64) > 0) {
                sb.append(userName.substring(0, userName.indexOf(64)));
                sb.append('/').append(s);
                sb.append(userName.substring(userName.indexOf(64)));
            }
            else {
                sb.append(userName);
                sb.append('/').append(s);
            }
        }
        else if (s != null) {
            sb.append(s);
        }
        // Percent-encoding applies only when encodeSpaces is nonzero and the account is "yhoo" or
        // "myspace". Spaces become "%20", or "%2520" for "myspace". For example, "wv:a b/c"
        // becomes "wv:a%20b/c".
        if (this.account.encodeSpaces != 0 && (this.account.isProtocol("yhoo") || this.account.isProtocol("myspace"))) {
            final String string = sb.toString();
            final StringBuffer sb2 = new StringBuffer(string);
            if (string.indexOf(32) != -1) {
                int n = 0;
                String s2;
                if (!this.account.isProtocol("myspace")) {
                    s2 = "%20";
                    n = "%20".length();
                }
                else {
                    s2 = "%2520";
                    n = "%2520".length();
                }
                int n3 = 0;
                while ((n3 = sb2.toString().indexOf(32, n3)) != -1) {
                    sb2.deleteCharAt(n3);
                    sb2.insert(n3, s2);
                    // Searching resumes after the inserted text, so the inserted characters are
                    // never examined again.
                    n3 += n;
                }
            }
            if (!this.account.isProtocol("myspace") && string.indexOf(64) != -1) {
                // Every '@' becomes "%40", except on "myspace" accounts. The search then skips the
                // three inserted characters.
                for (int n4 = 0; (n4 = sb2.toString().indexOf(64, n4)) != -1; n4 += 3) {
                    sb2.deleteCharAt(n4);
                    sb2.insert(n4, "%40");
                }
            }
            return sb2.toString();
        }
        return sb.toString();
    }

    /**
     * Input must not be null. Strings without a case-insensitive "wv:" prefix come back unchanged.
     */
    public static final String decodeAddress(String substring) {
        if (substring.regionMatches(true, 0, "wv:", 0, 3)) {
            substring = substring.substring("wv:".length());
            // Keeps what follows the first '/' and cuts at the first literal '@'. A "%40" is
            // decoded afterwards, so an encoded '@' survives. For example, "wv:u/j%20d%40x"
            // becomes "j d@x".
            if (substring.indexOf(47) != -1) {
                substring = substring.substring(substring.indexOf(47) + 1);
            }
            if (substring.indexOf(64) != -1) {
                substring = substring.substring(0, substring.indexOf(64));
            }
            String substring2 = null;
            int n = 0;
            // Only one space encoding is decoded: "%20" when present, otherwise "%2520".
            if (substring.indexOf("%20") != -1) {
                substring2 = "%20";
                n = "%20".length();
            }
            else if (substring.indexOf("%2520") != -1) {
                substring2 = "%2520";
                n = "%2520".length();
            }
            if (n > 0) {
                final StringBuffer sb = new StringBuffer();
                int start = 0;
                int found;
                while ((found = substring.indexOf(substring2, start)) != -1) {
                    sb.append(substring.substring(start, found)).append(" ");
                    start = found + n;
                }
                sb.append(substring.substring(start));
                if (sb.length() > 0) {
                    substring = sb.toString();
                }
            }
            if (substring.indexOf("%40") != -1) {
                final StringBuffer sb2 = new StringBuffer();
                int start = 0;
                int found;
                while ((found = substring.indexOf("%40", start)) != -1) {
                    sb2.append(substring.substring(start, found)).append("@");
                    start = found + 3;
                }
                sb2.append(substring.substring(start));
                if (sb2.length() > 0) {
                    substring = sb2.toString();
                }
            }
        }
        return substring;
    }

    public static String toWvUri(final String s) {
        // Null and strings already prefixed with "wv:" in any case are returned as they are.
        if (s == null || s.regionMatches(true, 0, "wv:", 0, 3)) {
            return s;
        }
        return "wv:" + s;
    }

    public static final String stripWvPrefix(final String s) {
        if (s == null || !s.regionMatches(true, 0, "wv:", 0, 3)) {
            return s;
        }
        return s.substring("wv:".length());
    }

    public static final void stripWvPrefixes(final Vector vector) {
        // Rewrites the vector in place. Every element must be a non-null String.
        for (int i = 0; i < vector.size(); ++i) {
            final String s = (String)vector.elementAt(i);
            if (s.regionMatches(true, 0, "wv:", 0, 3)) {
                vector.setElementAt(s.substring("wv:".length()), i);
            }
        }
    }

    /**
     * Prepares the same request to be sent again from its first step. The id is not renewed,
     * unlike complete.
     */
    public final void resetState() {
        this.resultCode = 200;
        this.step = 1;
        this.state = 0;
        this.deadline = 0L;
    }

    public final void advanceStep() {
        ++this.step;
    }

    public final void complete() {
        // Renewing the id means matchesTransactionId no longer accepts the finished request's old
        // id, unless knownNames is set.
        this.step = 0;
        this.advanceId();
        this.state = 3;
    }

    public final void setLists(final Vector entries, final Vector groups) {
        this.entries = entries;
        this.groups = groups;
        this.op = 3;
    }

    public final void setContacts(final Vector members, final String address, final Vector extras) {
        this.members = members;
        this.address = address;
        this.extras = extras;
    }

    public final void setMood(final String user, final boolean enabled) {
        this.requested = true;
        this.user = user;
        this.enabled = enabled;
    }

    public final void setAddress(final String address, final boolean notifyFlag) {
        this.address = address;
        this.notifyFlag = notifyFlag;
    }

    public final void setNick(final String nick) {
        this.nick = nick;
        this.busy = true;
    }

    public final void setTarget(final String target) {
        this.target = target;
        this.op = 1;
    }

    public final void setAltTarget(final String target) {
        this.target = target;
        this.op = 5;
    }

    public final void setAuthorization(final boolean notify, final String note) {
        this.note = note;
        this.notify = notify;
    }

    public final void setPrefixSuffix(final String prefix, final String suffix) {
        this.op = 6;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public final void setQuery(final String target, final String s) {
        this.target = target;
        String query = s;
        if (s != null && s.length() == 0) {
            query = null;
        }
        this.query = query;
        // An empty query is treated as absent, which also leaves encoded null.
        this.encoded = writeUtf(this.query);
        this.op = 4;
    }

    public final void setResource(final String target, final String resource, final String address, final byte op) {
        this.target = target;
        this.resource = resource;
        // Stores the resource both as text and as length-prefixed modified UTF-8.
        this.encodedUri = writeUtf(resource);
        this.address = address;
        this.op = op;
    }

    public final void setBody(final String uri, final String body, final String s, final String s2, final String title, final String s3, final String message) {
        this.uri = uri;
        // checksum is read from the first two bytes of bodyBytes, which are the length prefix that
        // writeUTF puts in front of the encoded uri. uri therefore must not be null.
        this.bodyBytes = writeUtf(uri);
        this.body = body;
        writeUtf(s2);
        this.title = title;
        writeUtf(message);
        this.encoding = 22;
        this.checksum = ByteReader.readUnsignedShort(this.bodyBytes, 0);
        this.mimeType = "text/plain";
    }

    public final void setMembers(final Vector vector, final String s) {
        this.setContacts(vector, s, null);
    }

    public final Vector decodeItems() {
        // Returns a new vector of decoded addresses and leaves items untouched. items must exist,
        // as it does for kinds 1040 and 1547.
        final Vector<String> vector = new Vector<String>();
        for (int i = 0; i < this.items.size(); ++i) {
            vector.addElement(decodeAddress((String)this.items.elementAt(i)));
        }
        return vector;
    }

    public final void onStatus(final int n, final int n2) {
        // n is the status code and n2 is a count that decides between waiting, finishing and
        // resending. Calls outside states 1 and 2 are ignored.
        if (this.state == 1 || this.state == 2) {
            boolean b;
            if (n == 200) {
                b = true;
            }
            else {
                b = false;
            }
            // With expectsReply set, a 200 moves straight to state 2 and runs dispatch(null), so
            // handlers must accept a null object.
            if (b && this.expectsReply) {
                this.state = 2;
                this.dispatch(null);
            }
            else if (b && n2 > 0) {
                this.state = 2;
                this.deadline = System.currentTimeMillis() + 90000L;
            }
            else if (n2 == 0) {
                if (n < 200) {
                    this.resultCode = -4;
                }
                else {
                    this.resultCode = 1000 + n;
                }
                this.complete();
            }
            else {
                // Any other case returns to state 0 so process sends again. For example, status
                // 404 with n2 3, or any status with a negative n2.
                this.state = 0;
            }
        }
    }

    public final void extendDeadline() {
        // Has no effect unless the request is already waiting for a reply.
        if (this.state == 2) {
            this.deadline = System.currentTimeMillis() + 90000L;
        }
    }

    public final boolean isTimedOut() {
        return this.state == 2 && this.deadline < System.currentTimeMillis();
    }

    public final boolean isReady() {
        // Matches the gate process uses for every kind except 285.
        return this.step > 0 && this.state == 0;
    }

    public final boolean isComplete() {
        return this.state == 3;
    }

    public final byte statusFromPresence() {
        // Maps serviceCode to a status number from 9 to 13, and setPresenceFromStatus maps back.
        // For example, 12 maps to code 112 with secure set, which maps back to 12. On an account
        // other than aim, icq or myspace, 10 maps to 112 with secure cleared, which reads back as
        // 13.
        switch (this.serviceCode) {
            case 100: {
                if (this.account.isProtocol("aim") || this.account.isProtocol("icq") || this.account.isProtocol("myspace")) {
                    return 10;
                }
                return 11;
            }
            case 112: {
                if (this.secure) {
                    return 12;
                }
                return 13;
            }
            default: {
                return 9;
            }
        }
    }

    public final void setPresenceFromStatus(final int n) {
        switch (n) {
            case 9: {
                this.serviceCode = 95;
                break;
            }
            case 10: {
                if (this.account.isProtocol("aim") || this.account.protocol.equals("icq") || this.account.protocol.equals("myspace")) {
                    this.serviceCode = 100;
                    break;
                }
                this.serviceCode = 112;
                break;
            }
            case 11: {
                this.serviceCode = 100;
                break;
            }
            default: {
                this.serviceCode = 112;
                break;
            }
        }
        // Only status 12 sets secure, and every other status clears it.
        this.secure = (n == 12);
    }

    // Increments the four ASCII digits of the request id; when all of them wrap, the id is re-seeded from the clock.
    public final void advanceId() {
        // n is the carry. Index 3 is always incremented, and lower digits only when a carry
        // arrives. For example, "0199" becomes "0200", while "9999" wraps to "0000" with a carry
        // out.
        int n = 0;
        for (int i = 3; i >= 0; --i) {
            if (i == 3 || n != 0) {
                final byte[] idDigits = ServiceRequest.idDigits;
                final int n2 = i;
                ++idDigits[n2];
                n = 0;
            }
            if (ServiceRequest.idDigits[i] > 57) {
                ServiceRequest.idDigits[i] = 48;
                n = 1;
            }
        }
        if (n != 0) {
            resetCounter();
        }
        // Copies only the idLength bytes in use.
        System.arraycopy(ServiceRequest.idDigits, 0, this.idBytes, 0, ServiceRequest.idLength);
    }

    public static final void resetCounter() {
        // Clears all 100 bytes to ASCII '0', then places the base-36 clock string after the four
        // counter digits. An 8-character clock string, for instance, makes idLength 12.
        for (int i = 0; i < ServiceRequest.idDigits.length; ++i) {
            ServiceRequest.idDigits[i] = 48;
        }
        ServiceRequest.idLength = 4;
        final byte[] bytes = Long.toString(System.currentTimeMillis(), 36).getBytes();
        System.arraycopy(bytes, 0, ServiceRequest.idDigits, ServiceRequest.idLength, bytes.length);
        ServiceRequest.idLength += bytes.length;
    }

    public static final String readPrefixedUtf(final byte[] array, final int n) {
        try {
            // Writes n as a big-endian 2-byte length in front of the data, which is the layout
            // readUTF expects. n must not exceed 2500.
            ServiceRequest.ioBuffer[0] = (byte)(n >> 8 & 0xFF);
            ServiceRequest.ioBuffer[1] = (byte)(n & 0xFF);
            System.arraycopy(array, 0, ServiceRequest.ioBuffer, 2, n);
            // Both resets rewind to offset 0, because no mark has been set on inBuffer.
            ServiceRequest.inBuffer.reset();
            ServiceRequest.inStream.reset();
            return ServiceRequest.inStream.readUTF();
        }
        catch (IOException ex) {
            // Malformed modified UTF-8 surfaces here as an IOException and yields null.
            return null;
        }
    }

    public static final String readUtf(final byte[] array) {
        if (array != null) {
            try {
                // array must already start with its own 2-byte length prefix, as writeUtf
                // produces.
                System.arraycopy(array, 0, ServiceRequest.ioBuffer, 0, array.length);
                ServiceRequest.inBuffer.reset();
                ServiceRequest.inStream.reset();
                return ServiceRequest.inStream.readUTF();
            }
            catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    public static final byte[] writeUtf(final String s) {
        if (s != null) {
            try {
                // Clearing first makes each result contain only this string. toByteArray returns a
                // new array, so later calls don't change it.
                ServiceRequest.outBuffer.reset();
                ServiceRequest.outStream.writeUTF(s);
                return ServiceRequest.outBuffer.toByteArray();
            }
            catch (IOException ex) {
                // writeUTF fails, giving null, when the encoded text exceeds 65535 bytes.
                return null;
            }
        }
        return null;
    }

    public final void setHeader(final int subType, final String address, final byte[] nameBytes, final int length, final String cookie) {
        this.subType = subType;
        // A subType outside 0 to 2 leaves step unchanged, which is 0 for a freshly built kind 285
        // request.
        switch (this.subType) {
            case 0: {
                this.step = 1;
                break;
            }
            case 1: {
                this.step = 2;
                break;
            }
            case 2: {
                this.step = 2;
                break;
            }
        }
        this.address = address;
        this.nameBytes = nameBytes;
        this.length = length;
        this.cookie = cookie;
    }

    public final void decrementStep(final boolean b) {
        // Acts only while waiting for a reply with steps left. The flag renews the id before the
        // next step.
        if (this.state == 2 && this.step > 0) {
            if (b) {
                this.advanceId();
            }
            --this.step;
            // With steps remaining the request becomes ready to send again. Otherwise it is
            // complete, but without the id renewal that complete performs.
            this.state = (byte)((this.step > 0) ? 0 : 3);
        }
    }

    public final byte[] getAccountKey() {
        // Returns the account's own array, not a copy.
        return this.account.payload;
    }

    public static final void setLogStream(final OutputStream logStream) {
        ServiceRequest.logStream = logStream;
    }

    public final boolean checkStatus(final int n) {
        // Below 200 returns false and changes nothing, and 200 returns true. 201 is recorded but
        // still returns true. Any code above 201 is recorded, completes the request and returns
        // false.
        if (n >= 200) {
            if (n != 200 && n > 200) {
                this.resultCode = n;
                if (n != 201) {
                    this.complete();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * For kinds 287, 1052, 1542, 1559, 1032, 1037 and 1046, dispatch uses the result to decide
     * whether the step is consumed. Kinds 49 and 272 ignore it.
     */
    public abstract boolean accept(final Object p0);

    /**
     * Called by process for kinds 1049, 1051 and 2570, and for 1554 when status is not 200.
     */
    public abstract void sendPacket() throws IOException;

    public abstract void sendHello() throws IOException;

    public abstract void sendPresence() throws IOException;

    public abstract void writeSendMessageRequest() throws IOException;

    public abstract void sendBye() throws IOException;

    /**
     * Called by process for kind 1554 when status is 200.
     */
    public abstract void onRetry();

    public abstract void sendQuery() throws IOException;

    public abstract void sendList() throws IOException;

    public abstract void readHeader() throws IOException;

    public abstract void readAck() throws IOException;

    public abstract void readList() throws IOException;

    /**
     * Called by process for kind 285 at step 1 with subType 0.
     */
    public abstract void sendStart() throws IOException;

    /**
     * Called by dispatch for op 1 or 7 after accept succeeds, just before the request is marked
     * complete.
     */
    public abstract void onRecv(final Object p0);

    public abstract void onAck(final Object p0);

    public abstract void onData(final Object p0);

    /**
     * Called by dispatch for kind 285, which has no other reply handling in this class.
     */
    public abstract void onPayload(final Object p0);

    public abstract void onControl(final Object p0);

    public abstract void sendStatus() throws IOException;

    public abstract void sendEcho() throws IOException;

    public abstract void sendSync() throws IOException;

    public abstract void onReply(final Object p0);

    /**
     * Called by dispatch for kind 2570.
     */
    public abstract void onFrame(final Object p0);
}
