/*
 * Builds WBXML requests for a Wireless Village / OMA IMPS CSP client and parses the server's
 * replies. The writers are mostly static helpers that append tokens to the shared stream
 * logStream, copying fragments from the static tables and closing open elements with END tokens.
 * Framing follows a fixed order: writeHeaderFor or writeDataBlock writes the header and string
 * table and leaves two elements open, then one transaction writer runs, then writeEnd closes those
 * two. The string table comes from itemNames, which the constructor fills, and indexOfItem turns a
 * name into its offset for LITERAL tokens, so the names must be registered before the header is
 * written. The reply handlers take a ByteReader, find tags by their position in the tag path, copy
 * what they find into inherited fields and usually finish with decrementStep.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

// Writes the login packet fields and parses the server's replies.
public final class LoginPacketWriter extends ServiceRequest {
	/**
	 * Writers copy these fragments verbatim in a fixed order, and most fragments open elements
	 * whose END tokens come later from endField or writePadding; if a fragment gains or loses an
	 * END, every element written after it nests one level off.
	 */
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
   private static final byte[][] timeoutTags;
   private static final byte[][] loginTags;
   private static final byte[][] logoutTags;
   private static final byte[][] settingTags;
   private static final byte[][] messageTags;
   private static final byte[][] groupTags;
   private static final byte[][] requestTags;
   private static final byte[][] searchTags;
   private static final byte[][] resourceTags;
   private static final byte[][] inviteTags;
   private static final byte[][] targetTags;
   private static final byte[][] byeTags;
   private static final byte[][] presenceTags;
   private static final byte[][] blockTags;
   private static final byte[][] profileTags;
   private static final byte[][] statusTags;
   private static final byte[][] historyTags;
   private static final byte[][] clientInfoTags;
   private static final byte[][] ackTags;
    private static final byte[][] versionHeaders;
    private static final byte[][] optionTemplates;
    private static final byte[][] authTemplates;
    private static final byte[][] msnTemplates;
    private static final byte[][] userInfoTemplates;
    private static final byte[][] addressTemplates;
    private static final byte[][] contactTemplates;
    private static final byte[][] listTemplates;
    private static final byte[][] namespaceTemplates;
    private static final byte[][] loginTemplates;
    private static final byte[][] spareTemplates;
    private static final byte[][] extensionTemplates;
	// Request templates: WBXML of OMA IMPS / Wireless Village CSP, a tag byte being the element's token on its
	// code page (0x40 = has content, 0x80 = has attributes); 0x00 p = SWITCH_PAGE p, 0x01 = END,
	// 0x03 .. 0x00 = STR_I, 0x80 n = EXT_T_0 value n (0x0B F, 0x2C T, 0x20 Request, 0x0A DisplayName),
	// 0x04 / 0x44 = LITERAL tag without / with content and 0x83 = STR_T, both followed by a string-table offset.
	// Pages: 0 common, 1 access, 2 service, 3 client capability, 4 presence, 5 presence attributes, 6 messaging,
	// 9 common (ExtBlock). A null entry is an index no writer reads.
	static {
		// Entry [0] must be the first bytes of every document and must be followed directly by the
		// string table that writeItemList writes, because WBXML places the table right after the
		// charset.
		statusSeqs = new byte[][] {
			{0x03, 0x01, 0x6A},  // WBXML 1.3, unknown public id, UTF-8; the string table follows
			// WV-CSP-Message xmlns=".../CSP1.1" { Session { SessionDescriptor {
			{(byte) 0xC9, 0x05, 0x03, '1', '.', '1', 0x00, 0x01, 0x6D, 0x6E},
			{(byte) 0xC9, 0x08, 0x03, '1', '.', '2', 0x00, 0x01, 0x6D, 0x6E},  // the same for CSP 1.2
			{(byte) 0xC9, 0x08, 0x03, '1', '.', '3', 0x00, 0x01, 0x6D, 0x6E}   // and 1.3
		};
		dataSeqs = new byte[][] {
			{0x70, (byte) 0x80, 0x11, 0x01, 0x6F},  // SessionType Inband, SessionID {
			{0x01, 0x01}                            // } } (SessionID, SessionDescriptor)
		};
		// Entry [0] finishes the header for writeHeaderFor, and entries [1] to [8] build the
		// UpdatePresence-Request that sendQuery writes, where [3], [7] and [8] are the same opener
		// for CSP 1.1, 1.3 and 1.2.
		endSeqs = new byte[][] {
			{0x70, (byte) 0x80, 0x19, 0x01, 0x01},  // SessionType Outband } (no session yet)
			{0x00, 0x00, 0x66, (byte) 0x80},        // Qualifier { EXT (T/F follows)
			{0x01, 0x64},                           // } PresenceValue {
			// UpdatePresence-Request { PresenceSubList xmlns=".../PA1.1" {
			{0x00, 0x04, 0x5C, 0x00, 0x00, (byte) 0xE3, 0x06, 0x03, '1', '.', '1', 0x00, 0x01},
			{0x00, 0x05, 0x61},                     // OnlineStatus {
			// Qualifier T, PresenceValue T } (online)
			{0x00, 0x00, 0x66, (byte) 0x80, 0x2C, 0x01, 0x64, (byte) 0x80, 0x2C, 0x01, 0x01},
			// Qualifier T, PresenceValue F } (invisible)
			{0x00, 0x00, 0x66, (byte) 0x80, 0x2C, 0x01, 0x64, (byte) 0x80, 0x0B, 0x01, 0x01},
			{0x00, 0x04, 0x5C, 0x00, 0x00, (byte) 0xE3, 0x09, 0x03, '1', '.', '3', 0x00, 0x01},  // as [3], 1.3
			{0x00, 0x04, 0x5C, 0x00, 0x00, (byte) 0xE3, 0x09, 0x03, '1', '.', '2', 0x00, 0x01}   // as [3], 1.2
		};
		closeSeqs = new byte[][] {
			{0x00, 0x00, 0x71, 0x6A, 0x4B}  // Status { Result { Code {
		};
		// Transaction { TransactionDescriptor { TransactionMode EXT (0x20 Request / 0x21 Response follows)
		keyValueSeqs = new byte[][] {
			{0x00, 0x00, 0x72, 0x74, 0x76, (byte) 0x80},
			{0x01, 0x75},  // } TransactionID {
			// } } TransactionContent xmlns=".../TRC1.1" {
			{0x01, 0x01, (byte) 0xF3, 0x07, 0x03, '1', '.', '1', 0x00, 0x01},
			{0x01, 0x01, (byte) 0xF3, 0x0A, 0x03, '1', '.', '2', 0x00, 0x01},
			{0x01, 0x01, (byte) 0xF3, 0x0A, 0x03, '1', '.', '3', 0x00, 0x01}
		};
		// Transaction { TransactionDescriptor { TransactionMode Request } TransactionContent xmlns=TRC {
		typeSeqs = new byte[][] {
			{0x00, 0x00, 0x72, 0x74, 0x76, (byte) 0x80, 0x20, 0x01, 0x01, (byte) 0xF3, 0x07, 0x03, '1', '.', '1', 0x00, 0x01},
			{0x00, 0x00, 0x72, 0x74, 0x76, (byte) 0x80, 0x20, 0x01, 0x01, (byte) 0xF3, 0x0A, 0x03, '1', '.', '2', 0x00, 0x01},
			{0x00, 0x00, 0x72, 0x74, 0x76, (byte) 0x80, 0x20, 0x01, 0x01, (byte) 0xF3, 0x0A, 0x03, '1', '.', '3', 0x00, 0x01}
		};
		requestSeqs = new byte[][] {
			{0x00, 0x01, 0x22}  // Polling-Request (empty)
		};
		flagSeqs = new byte[][] {
			{0x00, 0x06, 0x52, 0x00, 0x00, 0x5B}  // MessageDelivered { MessageID {
		};
		handshakeSeqs = new byte[][] {
			{0x00, 0x09, 0x47, 0x00, 0x00, 0x5E}  // ExtBlock { Name {
		};
		headerSeqs = new byte[][] {
			{0x04},             // LITERAL tag (empty)
			{0x44},             // LITERAL tag {
			{(byte) 0x83}       // STR_T attribute value
		};
		// Only index 1 is read: sendUpgradeNotice, sendContactListLimit and the extension blocks
		// all open a LITERAL element with it.
		settingTags = new byte[][] {
			null,
			{0x44}              // LITERAL tag {
		};
		namespaceTemplates = new byte[][] {
			{0x00, 0x00, (byte) 0xE3, 0x04}  // PresenceSubList LITERAL attribute (name, value, END follow) {
		};
		msnTemplates = new byte[][] {
			{0x01, 0x00, 0x00, (byte) 0xE3, 0x04}  // } and the same as namespaceTemplates[0]
		};
		// Each filled index equals the code page that its bytes switch to, so requestTags[1], [4]
		// and [6] select pages 1, 4 and 6 for readHeader, sendStatus and onUpdate.
		requestTags = new byte[][] {
			null,
			{0x00, 0x01},       // page 1: Logout-Request follows
			null, null,
			{0x00, 0x04},       // page 4: GetList-Request follows
			null,
			{0x00, 0x06}        // page 6: GetBlockedList-Request follows
		};
		listTemplates = new byte[][] {
			{0x00, 0x04, 0x52, 0x00, 0x00},  // GetPresence-Request {
			{0x79, 0x7A},                    // User { UserID {
			// PresenceSubList xmlns=".../PA1.1" { OnlineStatus UserAvailability ClientInfo StatusText Alias CommCap }
			{0x00, 0x00, (byte) 0xE3, 0x06, 0x03, '1', '.', '1', 0x00, 0x01, 0x00, 0x05, 0x21, 0x2E, 0x0D, 0x2B, 0x08, 0x12, 0x01},
			{0x00, 0x04, 0x52},              // GetPresence-Request {
			{0x00, 0x00, 0x4C},              // ContactList {
			// as [2] for 1.2 and 1.3, left open (ContactInfo, StatusContent may follow)
			{0x00, 0x00, (byte) 0xE3, 0x09, 0x03, '1', '.', '2', 0x00, 0x01, 0x00, 0x05, 0x21, 0x2E, 0x0D, 0x2B, 0x08, 0x12},
			{0x00, 0x00, (byte) 0xE3, 0x09, 0x03, '1', '.', '3', 0x00, 0x01, 0x00, 0x05, 0x21, 0x2E, 0x0D, 0x2B, 0x08, 0x12},
			{0x00, 0x00, 0x79, 0x7A}         // User { UserID {
		};
		// Index 5 switches to page 5 and index 11 switches to page 10, so here an index is not the
		// page number.
		mailSeqs = new byte[][] {
			{},
			null, null, null, null,
			{0x00, 0x05},       // page 5: UserAvailability / StatusText follows
			null, null, null, null, null,
			{0x00, 0x0A}        // page 10: the 1.3 contact list group (token 0x07) follows
		};
		errorSeqs = new byte[][] {
			{0x00, 0x05, 0x48, 0x00, 0x00, 0x66, (byte) 0x80, 0x2C, 0x01, 0x64}  // Alias { Qualifier T, PresenceValue {
		};
		groupSeqs = new byte[][] {
			{0x00, 0x05, 0x6A, 0x00, 0x00, 0x66, (byte) 0x80, 0x2C, 0x01, 0x64}  // StatusMood { Qualifier T, PresenceValue {
		};
		ackSeqs = new byte[][] {
			{0x00, 0x06, 0x57, 0x48},        // SendMessage-Request { DeliveryReport { (EXT T/F follows)
			{0x01, 0x4E, (byte) 0x80},       // } ContentEncoding { EXT
			{0x01, 0x4F},                    // } ContentSize {
			null, null, null,
			{},                              // between the user and the group recipient
			{0x01, 0x01, 0x4D},              // } (Validity) } (MessageInfo) ContentData {
			{0x01, 0x51},                    // } DateTime {
			{0x01, 0x53, 0x00, 0x00, 0x50}   // } MessageInfo { ContentType {
		};
		footerTemplates = new byte[][] {
			{0x00, 0x00, 0x79, 0x7A}         // User { UserID {
		};
		// sendClientInfo reads these entries in the order 7, 8, 1, 14, 15, 2, 16, 17, 9, 3, 4, 5,
		// 6 and not in index order; entries 0 and 1 are also used directly by onSessionStart.
		clientInfoTags = new byte[][] {
			{0x00, 0x01, 0x4C},              // ClientCapability-Request {
			// CapabilityList { ClientType "MOBILE_PHONE", InitialDeliveryMethod P
			{0x00, 0x01, 0x4A, 0x00, 0x05, 0x4F, 0x03, 'M', 'O', 'B', 'I', 'L', 'E', '_', 'P', 'H', 'O', 'N', 'E', 0x00, 0x01,
				0x00, 0x03, 0x4B, (byte) 0x80, 0x1F, 0x01},
			{0x00, 0x03, 0x47},              // AcceptedContentType {
			{0x00, 0x03, 0x4F, 0x03, 'H', 'T', 'T', 'P', 0x00, 0x01},  // SupportedBearer HTTP
			{0x4C},                          // MultiTrans {
			{0x4D},                          // ParserSize {
			// SupportedCIRMethod STCP, SupportedCIRMethod SSMS } (CapabilityList)
			{0x50, 0x03, 'S', 'T', 'C', 'P', 0x00, 0x01, 0x50, 0x03, 'S', 'S', 'M', 'S', 0x00, 0x01, 0x01},
			{0x00, 0x00, 0x4A, 0x77},        // ClientID { URL {
			{0x01, 0x01},                    // } }
			{0x00, 0x03, 0x46},              // AcceptedContentLength {
			null, null, null, null,
			{0x01, 0x45},                    // } AcceptedCharset {
			{0x01, 0x45},                    // } AcceptedCharset {
			{0x01, 0x57},                    // } 1.3 content limit (token 0x17) {
			{0x01, 0x58}                     // } 1.3 content limit (token 0x18) {
		};
		// onSendTimeout writes [0], then [1] and [3] around the URL for CSP 1.1 only, then [4] and
		// [8].
		timeoutTags = new byte[][] {
			{0x00, 0x01, 0x6E},              // Service-Request {
			{0x00, 0x00, 0x4A, 0x77},        // ClientID { URL {
			null,
			{0x01, 0x01},                    // } }
			// Functions { WVCSPFeat { FundamentalFeat PresenceFeat IMFeat } }
			{0x00, 0x01, 0x51, 0x00, 0x02, 0x7C, 0x11, 0x2F, 0x23, 0x01, 0x01},
			null, null, null,
			{0x00, 0x01, 0x46, (byte) 0x80, 0x0B, 0x01, 0x01}  // AllFunctionsRequest F } (Service-Request)
		};
		ackTags = new byte[][] {
			{0x00, 0x07, 0x62, 0x63}         // 1.3 request 0x722 { list 0x723 { (entries 0x16 EXT follow)
		};
		targetTags = new byte[][] {
			{0x00, 0x04, 0x56, 0x00, 0x00, 0x4C},    // ListManage-Request { ContactList {
			{0x00, 0x01, 0x76, (byte) 0x80, 0x0B, 0x01},  // ReceiveList F
			{0x00, 0x01, 0x76, (byte) 0x80, 0x2C, 0x01},  // ReceiveList T
			{}                                       // CSP 1.1: no ReceiveList
		};
		byeTags = new byte[][] {
			{0x00, 0x00, 0x47},              // AddNickList {
			{0x60, 0x5E},                    // NickName { Name {
			{0x01, 0x7A}                     // } UserID {
		};
		presenceTags = new byte[][] {
			{0x00, 0x00, 0x69}               // RemoveNickList {
		};
		resourceTags = new byte[][] {
			{0x00, 0x00, 0x47, 0x60, 0x5E}   // AddNickList { NickName { Name {
		};
		listStartSeqs = new byte[][] {
			{0x00, 0x04, 0x48, 0x00, 0x00, 0x4C},  // CreateList-Request { ContactList {
			// ContactListProperties { Property { Name DisplayName, Value {
			{0x00, 0x04, 0x46, 0x00, 0x00, 0x65, 0x5E, (byte) 0x80, 0x0A, 0x01, 0x7D}
		};
		addressTemplates = new byte[][] {
			{0x00, 0x04, 0x4D, 0x00, 0x00, 0x4C}   // DeleteList-Request { ContactList {
		};
		joinSeqs = new byte[][] {
			{0x00, 0x04, 0x56, 0x00, 0x00, 0x4C},  // ListManage-Request { ContactList {
			{0x00, 0x01, 0x76, (byte) 0x80, 0x0B}  // ReceiveList F
		};
		// Entry [0] switches back to page 0 so that the Name and Value tokens in [1] and [2] come
		// from the common page.
		attributeTemplates = new byte[][] {
			{0x00, 0x00},
			{0x5E},                          // Name { (the old list)
			{0x01, 0x7D}                     // } Value { (the new list)
		};
		spareTemplates = new byte[][] {
			{0x00, 0x04, 0x5A, 0x00, 0x00, 0x7A},  // PresenceAuth-User { UserID {
			{0x01, 0x45}                           // } Acceptance { (EXT T/F follows)
		};
		flagTemplates = new byte[][] {
			{0x00, 0x04, 0x47},                    // 1.3 PresenceAuth-User (token 0x07) {
			{0x00, 0x04, 0x5E, (byte) 0x80, 0x2C, 0x01},  // Auto-Subscribe T
			{0x00, 0x00, 0x7A},                    // UserID {
			{0x01, 0x45}                           // } Acceptance { (EXT T/F follows)
		};
		// BlockEntity-Request { BlockList { InUse T (AddList / RemoveList follows)
		versionHeaders = new byte[][] {
			{0x00, 0x06, 0x46, 0x45, 0x00, 0x00, 0x58, (byte) 0x80, 0x2C, 0x01}
		};
		resetSeqs = new byte[][] {
			{0x00, 0x06, 0x46, 0x45, 0x00, 0x00},  // BlockEntity-Request { BlockList {
			{0x00, 0x06, 0x51, 0x00, 0x00, 0x58, (byte) 0x80, 0x0B, 0x01, 0x01}  // GrantList { InUse F }
		};
		loginTemplates = new byte[][] {
			{0x00, 0x01, 0x5D, 0x00, 0x00, 0x7A},  // Login-Request { UserID {
			{0x01, 0x4A},                          // } ClientID {
			{0x01},                                // }
			{0x00, 0x01, 0x61},                    // Password {
			{0x01, 0x00, 0x01, 0x72},              // } TimeToLive {
			{0x01, 0x70},                          // } SessionCookie {
			null,
			{0x01, 0x00, 0x01, 0x4F, 0x03, 'M', 'D', '5', 0x00},  // } DigestSchema { "MD5"
			{0x01, 0x00, 0x01, 0x4E}               // } DigestBytes {
		};
		optionTemplates = new byte[][] {
			null, null, null, null, null,
			{0x00, 0x01, 0x4B, 0x00, 0x00, 0x66, (byte) 0x80, 0x2C}  // CapabilityRequest { Qualifier T
		};
		// tables that no writer reads
		loginTags = new byte[0][];
		logoutTags = new byte[0][];
		messageTags = new byte[0][];
		groupTags = new byte[0][];
		searchTags = new byte[0][];
		inviteTags = new byte[0][];
		blockTags = new byte[0][];
		profileTags = new byte[0][];
		statusTags = new byte[0][];
		historyTags = new byte[0][];
		authTemplates = new byte[0][];
		userInfoTemplates = new byte[0][];
		contactTemplates = new byte[0][];
		extensionTemplates = new byte[0][];
	}
	/**
	 * Scratch space for writeLength, which uses at most its first 4 bytes; the field is static, so
	 * every new instance replaces the one array that all instances share.
	 */
	private static byte[] lengthBuffer;
	/**
	 * String-table names in insertion order; writeItemList writes them in this order and
	 * indexOfItem adds up their lengths in the same order, so both must read the same list.
	 */
	private Vector itemNames;
	/**
	 * Flat list of triples (payload bytes, Integer count, subject String) appended by absorb and
	 * read back three at a time by onRetry.
	 */
	public Vector pendingRecords;
	/**
	 * The reply currently being parsed; each handler overwrites it before it searches.
	 */
	public ByteReader parser = null;

	/**
	 * Reads a length from the char at index result and then that many chars after it, mapping each
	 * char above 127 to 127 minus the char before narrowing it to a byte; for example a char of
	 * 200 becomes 127 - 200 = -73.
	 */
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

	/**
	 * Writes the WBXML END token 0x01, which closes the element opened most recently.
	 */
	private static void endField() throws IOException {
		logStream.write(1);
	}

	/**
	 * The first two bytes of output hold a big-endian length and the content starts at index 2;
	 * for {0x00, 0x05, ...} the value is 0 * 256 + 5 = 5, so five bytes are written as STR_I
	 * between 0x03 and the 0x00 terminator.
	 */
	private static void writeStringField(byte[] output) throws IOException {
		int i = ((output[0] & 255) * 256) + (output[1] & 255);
		logStream.write(3);
		logStream.write(output, 2, i);
		logStream.write(0);
	}

	/**
	 * Writes the first a bytes of output as an inline string with no length prefix; a must not
	 * exceed the array length.
	 */
	private static void writeSizedField(byte[] output, int a) throws IOException {
		logStream.write(3);
		logStream.write(output, 0, a);
		logStream.write(0);
	}

	private static void writeBytes(byte[] data) throws IOException {
		logStream.write(data, 0, data.length);
	}

	/**
	 * The only way to get an instance, since the constructor is private.
	 */
	public static final LoginPacketWriter create(int binding, Contact account) {
		return new LoginPacketWriter(binding, account);
	}

	/**
	 * Mode 2 is passed to ServiceRequest; the binding value alone decides which string-table names
	 * are registered below.
	 */
	private LoginPacketWriter(int binding, Contact account) {
		super(binding, 2, account);
		pendingRecords = null;
		itemNames = null;
		// Replaced on each construction, so all instances share whichever array the last
		// constructor made.
		lengthBuffer = new byte[16];
		// the header's string table holds the names that this request's extension blocks and attributes use
		if (binding == 1042 || binding == 1052) {
			addItemName("xmlns");
			addItemName("http://www.oz.com/PAExt1.0");
			addItemName("PersonalStatus");
			addItemName("PresenceVersion");
		} else if (binding == 285) {
			// Protocol names are added before the shared names, so the offsets of the shared names
			// depend on the account protocol.
			if (account.isProtocol("msn"))
				addItemName("Login-Presence");
			if (account.isProtocol("yhoo")) {
				addItemName("Invisible-Login");
				addItemName("Login-Token");
				addItemName("Auto-Login");
			}
			if (account.isProtocol("aim"))
				addItemName("Invisible");
			if (account.isProtocol("myspace")) {
				addItemName("Hidden");
				addItemName("SingleList");
				addItemName("AuthFlags");
			}
			// Added for binding 285 whatever the protocol; for an msn account "Login-Presence" has
			// 14 chars, so it takes offset 0 and ContactListMaxSize starts at offset 15.
			addItemName("ContactListMaxSize");
			addItemName("LastNotifiedVersion");
		}
	}

	/**
	 * Writes two END tokens, closing the Session and WV-CSP-Message elements that writeHeaderFor
	 * and writeDataBlock leave open.
	 */
	public static final void writeEnd() throws IOException {
		writePadding(2);
	}

	/**
	 * A name already in the list is not added again, so each name holds exactly one offset in the
	 * table.
	 */
	public final void addItemName(String name) {
		if (itemNames == null)
			itemNames = new Vector();
		if (!itemNames.contains(name))
			itemNames.addElement(name);
	}

	/**
	 * Appends the other request's payload, count and subject as one triple, in the order onRetry
	 * reads them back, and takes over its account, resultCode and status, so after several calls
	 * the last request absorbed sets these fields.
	 */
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

	/**
	 * Writes an AIM extension block holding the contact-list limit, only when the account is AIM
	 * and autoConnect is set; the final END closes the ExtBlock that writeNamedField opened.
	 */
	private void sendAimHandshake(Contact account) throws IOException {
		if (account.isProtocol("aim") && account.autoConnect) {
			writeNamedField("aol.com/V1.2");
			sendContactListLimit();
			endField();
		}
	}

	/**
	 * Opens ExtBlock { Name { and, when name is not empty, writes it and closes Name; with an
	 * empty name only the opening bytes are written.
	 */
	private static void writeNamedField(String name) throws IOException {
		writeBytes(handshakeSeqs[0]);
		if (!StringUtil.isEmpty(name)) {
			writeUtf8String(name);
			endField();
		}
	}

	/**
	 * Nothing happens for a null reply or when accept rejects it; otherwise the contacts are read
	 * and the step advances with true.
	 */
	public final void onReply(Object response) {
		if (response != null && accept(response)) {
			readContacts(response);
			decrementStep(true);
		}
	}

	/**
	 * Writes count END tokens, closing that many open elements.
	 */
	private static void writePadding(int count) throws IOException {
		int i = 0;
		for (; i < count; i++)
			logStream.write(1);
	}

	/**
	 * Writes EXT_T_0 followed by 0x2C (T) when persistent is true and 0x0B (F) otherwise, the same
	 * boolean encoding the request templates use.
	 */
	private static void writeTerminator(boolean persistent) throws IOException {
		writeByte((byte) -128);
		logStream.write(persistent ? 44 : 11);
	}

	// writes an integer field: 195, byte count, then the value big-endian in 1, 2 or 4 bytes
	private static void writeLength(int n) throws IOException {
		int i = 1;
		// The value picks the width: below 256 takes 1 byte, 256 to 65535 takes 2 and anything
		// larger takes 4; for example 300 becomes 0x01 0x2C and 102400 becomes 0x00 0x01 0x90
		// 0x00.
		if (n >= 256) {
			if (n >= 65536)
				i = 4;
			else
				i = 2;
		}
		// 0xC3 is the WBXML OPAQUE token, followed by the byte count and then the bytes.
		logStream.write(195);
		logStream.write(i);
		// Fills lengthBuffer from its last used slot backwards, taking the low byte each time, so
		// the most significant byte comes first.
		for (int j = i - 1; j >= 0; j--) {
			lengthBuffer[j] = (byte) (n % 256);
			n /= 256;
		}
		logStream.write(lengthBuffer, 0, i);
	}

	// writes a utf-8 string field: 3, bytes..., 0 terminator
	private static void writeUtf8String(String s) throws IOException {
		logStream.write(3);
		// Encoded as UTF-8 to match the charset 0x6A declared in the document header.
		byte[] b = s.getBytes("UTF-8");
		for (int i = 0; i < b.length; i++)
			logStream.write(b[i]);  // write each array element to output stream
		logStream.write(0);
	}

	// a text value where the callers hand a String: written as a utf-8 string field
	private static void writeLength(String s) throws IOException {
		// Overload chosen by argument type: a String argument is written as an inline string and
		// never as an opaque integer.
		writeUtf8String(s);
	}

	// a number where the callers hand an int: written as an integer field
	private static void writeUtf8String(int n) throws IOException {
		// Overload chosen by argument type: an int argument, or one that widens to int, is written
		// as an opaque integer, so for example TimeToLive values go out as OPAQUE bytes.
		writeLength(n);
	}

	/**
	 * Decodes UTF-8, and if that throws, falls back to the platform default charset.
	 */
	private static String decodeString(byte[] buf, int offset, int len) {
		try {
			return new String(buf, offset, len, "UTF-8");
		} catch (Exception e) {
			return new String(buf, offset, len);
		}
	}

	/**
	 * Unlike findTag, checks only one step of the parser: it returns true when the entry at pos +
	 * 1 of the current tag array equals tag, and otherwise calls skipTag and returns false, so
	 * callers can test optional elements one by one in document order.
	 */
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

	/**
	 * Both tags must match at once, at entries posA + 1 and posB + 1 of the current tag array;
	 * with resetIterator false the search resumes where the last one stopped, which is how callers
	 * loop over every match.
	 */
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

	/**
	 * A pos of -1 compares entry 0, which onPayload and readContacts use to find the ExtBlock tag
	 * at the root of the path; with resetIterator false repeated calls walk through every match.
	 */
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

	/**
	 * The offset is the sum of length + 1 of every name before the match, the NUL included; with
	 * 1042 names, "xmlns" is at 0 and the URL after it is at 6. A name that is not in the list
	 * gives the total table length, and an empty list gives 1.
	 */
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

	/**
	 * Writes the table length as a single byte and then each name followed by NUL; for binding
	 * 1042 that is 6 + 27 + 15 + 16 = 64 bytes. The names are ASCII, so their char counts equal
	 * the bytes that getBytes produces.
	 */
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
			// An empty table still needs its zero length byte, so the header keeps its layout.
			writeByte((byte) 0);
		}
	}

	/**
	 * For each absorbed triple, writes a Response transaction carrying the stored payload as
	 * TransactionID, then MessageDelivered with the subject as MessageID; the four END tokens
	 * close MessageID, MessageDelivered, TransactionContent and Transaction. Any exception ends
	 * the loop, and whatever was already written stays in the stream.
	 */
	public final void onRetry() {
		try {
			for (int pos = 0; pos < pendingRecords.size(); ) {
				byte[] data = (byte[]) pendingRecords.elementAt(pos++);
				int length = ((Integer) pendingRecords.elementAt(pos++)).intValue();
				String subj = (String) pendingRecords.elementAt(pos++);
				writeKeyedBlock(data, length, account.order);
				writeBytes(flagSeqs[0]);
				writeUtf8String(subj);
				writePadding(2);
				writePadding(2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes a Response transaction with result code 200; the five END tokens close Code, Result,
	 * Status, TransactionContent and Transaction in that order.
	 */
	public final void sendPacket() throws IOException {
		writeKeyedBlock(payload, count, account.order);
		writeBytes(closeSeqs[0]);
		writeLength(200);
		writePadding(5);
	}

	/**
	 * Opens a Request transaction with no TransactionID and sends an empty Polling-Request; the
	 * two ENDs close TransactionContent and Transaction. An order outside 11 to 13 writes no
	 * transaction opener.
	 */
	public final void onBegin() throws IOException {
		switch (account.order) {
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

	/**
	 * Writes the header, string table and WV-CSP-Message / Session / SessionDescriptor for CSP
	 * 1.1, 1.2 or 1.3, then an Outband session type that also closes the descriptor, leaving two
	 * elements open for writeEnd.
	 */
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

	/**
	 * Writes the same framing as writeHeaderFor but with an Inband session whose SessionID comes
	 * from keyValuePairs, which must start with a two-byte length; dataSeqs[1] closes SessionID
	 * and SessionDescriptor.
	 */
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

	/**
	 * Opens a transaction with mode 0x21 (Response), writes the first count bytes as TransactionID
	 * and opens TransactionContent with the namespace for serviceType; Transaction and
	 * TransactionContent stay open.
	 */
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

	/**
	 * The request counterpart of writeKeyedBlock: mode 0x20 and the namespace taken from
	 * account.order; each request writer calls it first and later closes both elements it leaves
	 * open.
	 */
	private void writeDescriptor(byte[] buf, int count) throws IOException {
		writeBytes(keyValueSeqs[0]);
		writeByte((byte) 32);
		writeBytes(keyValueSeqs[1]);
		writeSizedField(buf, count);
		switch (account.order) {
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

	/**
	 * Stores the reply in parser and searches it twice from the start: a value for tag 11 under
	 * tag 42 goes through checkStatus, and data for tag 18 under tag 42 becomes label. It returns
	 * true when no status value is present, so a reply without a status counts as accepted.
	 */
	public final boolean accept(Object response) {
		boolean simpleResponse = true;
		parser = (ByteReader) response;
		if (findTagPair(parser, 42, 1, 11, 2, true))  // check if simple response
			simpleResponse = checkStatus(parser.readValue());
		if (findTagPair(parser, 42, 1, 18, 2, true)) {
			byte[] data = parser.getData();
			int pos = 0;
			int length = parser.getLength();
			label = decodeString(data, pos, length);
		}
		return simpleResponse;
	}

	/**
	 * Reads the first data byte of tag 2326 into mode only after accept passes; the value 90 hands
	 * the same reply on to onAck.
	 */
	public final void onFrame(Object response) {
		parser = (ByteReader) response;
		if (parser != null && accept(parser) && findTag(parser, 2326, 1, true)) {
			mode = parser.getData()[0];
			if (mode == 90)
				onAck(parser);
		}
	}

	/**
	 * Takes the first tag 53 at depth 0, or else at depth 2, as the new payload, then reads
	 * contacts; decrementStep(false) runs even when the reply is null.
	 */
	public final void onEvent(Object o1) {
		parser = (ByteReader) o1;
		if (parser != null) {
			if (findTag(parser, 53, 0, true) || findTag(parser, 53, 2, true)) {
				int length = parser.getLength();
				byte[] data = parser.getData();
				// Copies only when the length fits both the payload array and the data array, so a
				// larger value leaves the previous payload and count untouched.
				if (length >= 0 && length <= payload.length && length <= data.length) {
					count = length;
					System.arraycopy(data, 0, payload, 0, count);
				}
			}
			readContacts(parser);
		}
		decrementStep(false);
	}

	/**
	 * Collects every non-empty tag 58 value found under tag 1541 into items, decoding with the
	 * platform default charset, and advances the step whether or not accept passed.
	 */
	public final void readBlockedList(Object response) {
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

	/**
	 * Handles the same reply in several passes, each starting with a rewind, since findTag with
	 * false continues from the last match.
	 */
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
			// The tag 782 value is kept in counter and passed to ByteReader.setLimit.
			if (findTag(parser, 782, 2, true)) {
				counter = parser.readValue();
				ByteReader.setLimit(counter);
			}
			// For CSP 1.3, onPayload calls this method during login step 1 and then advances the
			// step itself, so the step is not advanced here as well.
			if (account.order != 13)
				decrementStep(false);
		}
	}

	/**
	 * Four separate passes, each after a rewind: tag-30 values under tag 32 become subscriptions,
	 * tag-58 values under tag 32 and bare tag-58 values become alerts, and the last pass can set
	 * query; an empty string goes to subscriptions with each bare alert.
	 */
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
		// Only a tag 30 value whose first byte is 10 and that is followed by tag 61 at depth 3 is
		// kept; if several match, the last one sets encoded and query.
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

	/**
	 * Handles the login replies; the status code decides whether accept must pass before the
	 * step-specific part runs.
	 */
	public final void onPayload(Object response) {
		parser = (ByteReader) response;
		if (findTagPair(parser, 42, 1, 11, 2, true)) {
			int code = parser.readValue();
			// When the code is not 401 and accept fails, only code 490 goes on, into the branch
			// that stores upgrade details from the ExtBlock and saves the settings.
			if (code != 401) {
				if (!accept(parser))
					if (code != 490)
						return;
					else {
						ChatController app = ChatController.getInstance();
						// Without an ExtBlock tag the upgrade URL is cleared, so no stale link
						// stays after a 490 that brings no details.
						if (!findTag(parser, 2311, -1, true)) {
							ChatController.upgradeUrl = null;
							return;
						}
						if (findTag(parser, parser.getNameIndex("Version"), 0, true) &&
								parser.getLength() > 0) {
							String s = new String(parser.getData(), 0, parser.getLength());
							app.activeClientId = s;
						}
						if (findTag(parser, 18, 0, true) && parser.getLength() > 0)
							ChatController.upgradeText = decodeString(parser.getData(), 0, parser.getLength());
						if (findTag(parser, 55, 0, true) && parser.getLength() > 0)
							ChatController.upgradeUrl = new String(parser.getData(), 0, parser.getLength());
						if (findTag(parser, parser.getNameIndex("UpgradeType"), 0, true) && parser.getLength() > 0)
							ChatController.upgradeType = new String(parser.getData(), 0, parser.getLength());
						app.chatStore.saveSettings();
						return;
					}
			} else if (subType != 1) {
				// With code 401, subType 0 still needs accept to pass, while subType 1 and 2 need
				// it only at step 1; for example subType 2 at step 2 goes on to the digest step
				// even though the status is 401.
				if (subType != 2) {
					if (subType == 0 && !accept(parser))
						return;
				} else if (step == 1 && !accept(parser))
					return;
			} else if (step == 1 && !accept(parser))
				return;
		}
		// autoSave resets activeClientId to clientId before each step; the 490 branch returns
		// before this point and keeps the value it read.
		if (ChatController.getInstance().autoSave)
			ChatController.getInstance().activeClientId = ChatController.clientId;
		// Step 1 takes the session data, and step 2 checks the digest challenge.
		switch (step) {
			case 1:
				parser = (ByteReader) parser;
				// A reply without tag 47 at depth 1 sets resultCode -4 and completes the request.
				if (!findTag(parser, 47, 1, true)) {
					resultCode = -4;
					complete();
					return;
				}
				// Tags 284 and 267 are read past and their values are not kept.
				account.setPayload(parser.getData(), parser.getLength());
				if (findTag(parser, 284, 1, true)) {
					parser.readValue();
				}
				if (findTag(parser, 267, 1, true)) {
					parser.skipValue();
				}
				// The session key is read from the ExtBlock only when the account uses sessions;
				// otherwise it is cleared so that sendStart sends the password.
				if (account.useSession) {
					if (findTag(parser, 2311, -1, true) && parser.getLength() > 0) {
						String s = new String(parser.getData(), 0, parser.getLength());
						account.sessionKey = s;
					}
				} else {
					account.sessionKey = null;
				}
				if (account.order == 13)
					onMessage(parser);
				decrementStep(true);
				return;
			// Step 2 needs non-empty tag 288 data and a tag 271 value equal to the three bytes
			// "MD5", the schema that onEnd asks for; if either is missing, resultCode -4 completes
			// the request.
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
					// Only subType 2 computes hashBytes from the tag 288 data; onConnected later
					// writes these bytes as DigestBytes.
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

   /**
    * Kinds 1556 and 1551 skip the accept check, and kind 1551 at step 1 only advances the step.
    * Otherwise the handler reads subject, title, payload, encoding, checksum and content type,
    * splits a charset parameter off the type, and builds uri and bodyBytes from every tag 13 body.
    */
   public final void onData(Object data) {
      this.parser = (ByteReader)data;
      if (this.parser == null) {
         this.decrementStep(false);
      } else if (super.kind == 1556 || super.kind == 1551 || this.accept(this.parser)) {
         if (super.kind == 1551 && super.step == 1) {
            this.decrementStep(true);
         } else {
            this.parser.mark();

            // Repeated matches overwrite subject, so the last tag 27 value is kept.
            while(findTag(this.parser, 27, 2, false)) {
               this.subject = new String(this.parser.getData(), 0, this.parser.getLength());
            }

            if (findTagPair(this.parser, 44, 2, 58, 4, true)) {
               this.title = new String(this.parser.getData(), 0, this.parser.getLength());
            }

            if (findTag(this.parser, 53, 0, true) || findTag(this.parser, 53, 2, true)) {
               super.count = Math.min(this.parser.getLength(), super.payload.length);
               System.arraycopy(this.parser.getData(), 0, super.payload, 0, super.count);
            }

            if (findTag(this.parser, 14, 2, true)) {
               super.encoding = this.parser.getData()[0];
            }

            if (findTag(this.parser, 15, 2, true)) {
               super.checksum = this.parser.readByte();
            }

            // A single-byte type goes through ByteReader.mimeTypeFor, and a second tag 16 right
            // after it is lowercased and appended to the result.
            if (findTag(this.parser, 16, 2, true)) {
               if (this.parser.getLength() > 1) {
                  super.mimeType = (new String(this.parser.getData(), 0, this.parser.getLength())).toLowerCase();
               } else if (this.parser.getLength() == 1) {
                  super.mimeType = ByteReader.mimeTypeFor(this.parser.getData()[0]);
                  if (this.expectTag(this.parser, 16, 2)) {
                     super.mimeType = super.mimeType.concat((new String(this.parser.getData(), 0, this.parser.getLength())).toLowerCase());
                  }
               }
            }

            // Split a charset parameter off the content type
            int separator = super.mimeType.indexOf(59);
            // For "text/plain; charset=utf-8", separator is 10, the '=' sits at 19, message
            // becomes "utf-8" and mimeType becomes "text/plain"; a further ';' after the charset
            // value is cut off.
            if (separator >= 0) {
               int charsetStart = super.mimeType.indexOf("charset", separator);
               if (charsetStart >= 0) {
                  int equalsSign = super.mimeType.indexOf(61, charsetStart);
                  if (equalsSign >= 0 && super.mimeType.length() > equalsSign + 1) {
                     super.message = super.mimeType.substring(equalsSign + 1);
                     int end = super.message.indexOf(59);
                     if (end >= 0) {
                        super.message = super.message.substring(0, end);
                     }

                     super.message = super.message.trim();
                  }
               }

               super.mimeType = super.mimeType.substring(0, separator);
            }

            // uri is rebuilt from the tag 13 bodies; the first search rewinds, and later ones
            // continue from the last match.
            this.uri = "";
            boolean first = true;

            while(findTag(this.parser, 13, 1, first)) {
               first = false;
               // A charset other than utf-8 or us-ascii sets status and resultCode to 415, and
               // that body is not decoded.
               if (super.message.length() > 0 && !StringUtil.equalsIgnoreCase(super.message, "utf-8") && !StringUtil.equalsIgnoreCase(super.message, "us-ascii")) {
                  super.status = 415;
                  super.resultCode = super.status;
               } else {
                  byte[] body = this.parser.getData();
                  int length = this.parser.getLength();
                  // For icq and myspace a one-byte body is looked up in Constants.categoryIds, and
                  // the matching statusNames entry is copied into a 10-byte buffer and decoded;
                  // with no match the body byte itself is decoded.
                  if (body.length == 1 && this.account != null && (this.account.isProtocol("icq") || this.account.isProtocol("myspace"))) {
                     byte[] text = new byte[10];
                     int code = 0;

                     while(code < Constants.categoryIds.length) {
                        if (Constants.categoryIds[code] == body[0]) {
                           int k;
                           for(k = 0; k < Constants.statusNames[code].length(); ++k) {
                              text[k] = (byte)Constants.statusNames[code].charAt(k);
                           }

                           this.uri = this.uri + readPrefixedUtf(text, k);
                           break;
                        }

                        ++code;
                     }

                     if (StringUtil.isEmpty(this.uri)) {
                        this.uri = this.uri + readPrefixedUtf(body, 1);
                     }
                  } else {
                     this.uri = this.uri + readPrefixedUtf(body, length);
                  }

                  // bodyBytes is recomputed after each body so that it always matches the full
                  // uri.
                  this.bodyBytes = writeUtf(this.uri);
                  // A body that arrives with no title sets status 410.
                  if (this.title == null) {
                     super.status = 410;
                     super.resultCode = super.status;
                  }
               }
            }

            // Only kind 1551 advances with true.
            this.decrementStep(super.kind == 1551);
         }
      }
   }

   /**
    * Copies the first tag 53 payload, trimmed to the payload array, and when there was one, reads
    * the title from tag 58 at depth 1, or at depth 2 for CSP 1.3.
    */
   public final void onAck(Object data) {
      this.parser = (ByteReader)data;
      boolean found = false;
      if (this.parser != null && this.accept(this.parser)) {
         if (findTag(this.parser, 53, 0, true) || findTag(this.parser, 53, 2, true)) {
            super.count = Math.min(this.parser.getLength(), super.payload.length);
            System.arraycopy(this.parser.getData(), 0, super.payload, 0, super.count);
            found = true;
         }

         if (found) {
            int depth = 1;
            if (this.account.order == 13) {
               depth = 2;
            }

            if (findTag(this.parser, 58, depth, true)) {
               this.title = new String(this.parser.getData(), 0, this.parser.getLength());
            }
         }
      }

      // The result is tested on count, which may still hold a payload stored before this call when
      // the reply had none.
      this.decrementStep(super.count > 0);
   }

   /**
    * Adds every non-empty tag 12 value to items, then treats tag 1034 as the account's own id: it
    * is added to items if no entry matches it ignoring case, and a short alias is derived from it;
    * the step advances only when accept passed.
    */
   public final void onControl(Object data) {
      this.parser = (ByteReader)data;
      if (this.accept(this.parser)) {
         this.parser.mark();
         int d = 1;
         if (this.account.order == 13) {
            d = 2;
         }

         while(findTag(this.parser, 12, d, false)) {
            if (this.parser.getLength() > 0) {
               String string = decodeString(this.parser.getData(), 0, this.parser.getLength());
               this.items.addElement(string);
            }
         }

         if (findTag(this.parser, 1034, 1, true)) {
            int k = 0;
            String n = decodeString(this.parser.getData(), 0, this.parser.getLength());

            while(k < this.items.size() && !StringUtil.equalsIgnoreCase(n, (String)this.items.elementAt(k))) {
               ++k;
            }

            if (k == this.items.size()) {
               this.items.addElement(n);
            }

            // If stripWvPrefix yields "abc/def@ghi", the text after the first '/' gives "def@ghi"
            // and the text before '@' gives "def"; a '/' or '@' at index 0 is left in place.
            if (!StringUtil.isEmpty(n)) {
               String alias = stripWvPrefix(n);
               int slash = alias.indexOf('/');
               if (slash > 0) {
                  alias = alias.substring(slash + 1);
               }

               int at = alias.indexOf('@');
               if (at > 0) {
                  alias = alias.substring(0, at);
               }

               this.account.setAlias(alias);
            }
         }

         this.decrementStep(false);
      }
   }

   /**
    * Builds one MenuEntry per tag 58 at depth 2 and reads that contact's optional sub-elements
    * with expectTag in document order, so each test consumes or skips exactly one element; adding
    * a check changes what the later checks see.
    */
   private void readContacts(final Object batchData) {
      this.parser = (ByteReader)batchData;
      String contactUri = null;
      this.parser.mark();
      while (findTag(this.parser, 58, 2, false)) {
         byte sendFlag = 99;
         contactUri = stripWvPrefix(new String(this.parser.getData(), 0, this.parser.getLength()));
         this.lastOp = -1;
         // A contact different from the request's own address, ignoring case, is stored as footer;
         // with several such contacts the last one is kept.
         if (this.address != null && this.address.length() > 0 && !StringUtil.equalsIgnoreCase(contactUri, this.address)) {
            super.footer = contactUri;
         }
         // The presence flag of tag 1313 goes into the sendFlag field, and its tag 36 byte into
         // lastOp; the local sendFlag below is a separate variable.
         if (this.expectTag(this.parser, 1313, 3)) {
            this.sendFlag = this.parser.isPresent();
            if (this.sendFlag && this.findTagPair(this.parser, 1313, 3, 36, 4, false)) {
               this.lastOp = this.parser.getData()[0];
            }
         }
         this.scope = -1;
         // Up to three attempts let tags 1326, 1293 and 1298 arrive in any order; 1326 sets scope,
         // 1293 sets the local sendFlag and 1298 is only consumed.
         for (int n = 0; n < 3; ++n) {
            if (this.expectTag(this.parser, 1326, 3)) {
               this.dirty = this.parser.isPresent();
               if (this.dirty && this.findTagPair(this.parser, 1326, 3, 36, 4, false)) {
                  this.scope = this.parser.getData()[0];
               }
            }
            else if (this.expectTag(this.parser, 1293, 3)) {
               if (this.parser.isPresent() && this.expectTag(this.parser, 1295, 4)) {
                  sendFlag = this.parser.getData()[0];
               }
            }
            else if (this.expectTag(this.parser, 1298, 3)) {
               this.parser.isPresent();
               this.expectTag(this.parser, 1297, 4);
               this.expectTag(this.parser, 49, 5);
            }
         }
         int n2;
         // Maps lastOp and scope to the entry's initial state: 44 with scope 95 gives 1, with 100
         // gives 2 for aim, icq or myspace and 9 otherwise, with 112 gives 6; a missing scope
         // gives -1 and anything else 0.
         if (this.lastOp == 44 && this.scope == 95) {
            n2 = 1;
         }
         else if (this.lastOp == 44 && this.scope == 100) {
            if (this.account.protocol.equals("aim") || this.account.protocol.equals("icq") || this.account.protocol.equals("myspace")) {
               n2 = 2;
            }
            else {
               n2 = 9;
            }
         }
         else if (this.lastOp == 44 && this.scope == 112) {
            n2 = 6;
         }
         else if (this.scope == -1) {
            n2 = -1;
         }
         else {
            n2 = 0;
         }
         String description = null;
         String displayName = null;
         String info = null;
         // info comes from tag 1323 and displayName from tag 1288, each taken from the tag 36
         // child at depth 4.
         if (this.expectTag(this.parser, 1323, 3) && this.expectTag(this.parser, 36, 4)) {
            info = decodeString(this.parser.getData(), 0, this.parser.getLength());
         }
         if (this.expectTag(this.parser, 1288, 3)) {
            this.parser.isPresent();
            if (this.expectTag(this.parser, 36, 4)) {
               displayName = decodeString(this.parser.getData(), 0, this.parser.getLength());
            }
         }
         // A tag 1305 value under tag 1321 is Base64-decoded into cipher.
         if (this.expectTag(this.parser, 1321, 3)) {
            if (this.expectTag(this.parser, 1305, 4)) {
               final byte[] encoded = this.parser.getData();
               super.cipher = MessengerClient.base64Decode(encoded, encoded.length);
            }
            this.expectTag(this.parser, 16, 4);
         }
         String[] nicknames = null;
         // Pull the formatted and structured names out of the vCard
         if (this.expectTag(this.parser, 1299, 3) && this.expectTag(this.parser, 1300, 4)) {
            // For "FN:Given Family N:Family;Given END:VCARD", the text after "N:" up to "END:" is
            // "Family;Given ", so nicknames[0] is "Family" and nicknames[1] is "Given"; without an
            // END marker a space separates them.
            final byte[] encoded2 = this.parser.getData();
            String vcard = new String(encoded2).trim();
            int n3 = vcard.indexOf("fn:");
            if (n3 == -1) {
               n3 = vcard.indexOf("FN:");
            }
            if (n3 != -1) {
               vcard = vcard.substring(n3 + 3);
               nicknames = new String[2];
               int n4 = vcard.indexOf("n:");
               if (n4 == -1) {
                  n4 = vcard.indexOf("N:");
               }
               if (n4 != -1) {
                  String substring = vcard.substring(0, n4);
                  final String s = (vcard.indexOf("END:") != -1) ? "END:" : "end:";
                  n3 = vcard.indexOf(s);
                  int n5;
                  if (n3 != -1) {
                    n5 = (char)';';
                    substring = vcard.substring(n4 + 2, n3);
                    n3 = substring.indexOf(';');
                    nicknames[0] = substring.substring(0, n3).trim();
                    vcard = substring;
                  }
                  else {
                    n5 = (char)' ';
                    n3 = vcard.indexOf(' ');
                    nicknames[0] = substring.substring(0, n3).trim();
                  }
                  n3 = vcard.indexOf(n5);
                  nicknames[1] = substring.substring(n3 + 1).trim();
               }
            }
         }
         // For msn, a PersonalStatus element, whose tag index the reader gets from the string
         // table, must sit at entry 4 of the index path; otherwise the token is skipped and no
         // description is set.
         if (this.account.protocol.equals("msn")) {
            final ByteReader reader = this.parser;
            final int indexOfTag = reader.indexOfTag("PersonalStatus");
            boolean hasStatus = false;
            if (indexOfTag != -1) {
               hasStatus = reader.hasIndexes();
               if (hasStatus) {
                  final int[] indexes = reader.getIndexes();
                  final int depth = 3 + 1;
                  if (depth >= indexes.length || indexes[depth] != indexOfTag) {
                    hasStatus = false;
                    reader.skipToken();
                  }
               }
               else {
                  hasStatus = false;
                  reader.skipToken();
               }
            }
            if (hasStatus && this.parser.isPresent()) {
               if (this.expectTag(this.parser, 36, 4)) {
                  description = decodeString(this.parser.getData(), 0, this.parser.getLength());
               }
               else {
                  description = "";
               }
               // When the contact is the account's own user, the status text also becomes the
               // account mood.
               if (this.account.userName.equals(contactUri)) {
                  this.account.mood = description;
               }
            }
         }
         final MenuEntry entry = new MenuEntry(null, contactUri, displayName, n2);
         if (nicknames != null) {
            entry.setTags(nicknames);
         }
         if (info == null) {
            info = "";
         }
         entry.statusText = info;
         if (description != null) {
            entry.summary = description;
         }
         // The local sendFlag starts at 'c', which leaves the state from the mapping above; 'o'
         // sets state 4 and any other value 7.
         if (sendFlag != 'c') {
            n2 = 7;
            if (sendFlag == 'o') {
               n2 = 4;
            }
            entry.state = n2;
         }
         this.contacts.addElement(entry);
      }
      // After the contacts, the PresenceVersion text from the ExtBlock is kept as customText,
      // which sendList writes back to the server.
      if (this.account.supportsPresence && this.findTag(this.parser, 2311, -1, true) && this.findTag(this.parser, this.parser.indexOfTag("PresenceVersion"), 0, true) && this.parser.getLength() > 0) {
         this.account.customText = new String(this.parser.getData(), 0, this.parser.getLength());
      }
   }

   /**
    * Writes the client capability list shared by onSessionStart and sendStart: a ClientID URL for
    * CSP 1.1, the client type, CSP 1.3 charset and size limits, two content types, content length
    * 102400, HTTP bearer, MultiTrans 10, parser size 102900 and the CIR methods; the last fragment
    * closes CapabilityList.
    */
   private void sendClientInfo() throws IOException {
      if (this.account.order == 11) {
         this.writeBytes(clientInfoTags[7]);
         this.writeLength(template);
         this.writeBytes(clientInfoTags[8]);
      }
      this.writeBytes(clientInfoTags[1]);
      // For CSP 1.3, a 0x4C element with value 10 is followed by four AcceptedCharset values, 5,
      // 4, 62 and 106, all as opaque integers; the final END closes the last one.
      if (this.account.order == 13) {
         this.writeByte((byte)76);
         this.writeLength(10);
         this.writeBytes(clientInfoTags[14]);
         this.writeLength(5);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(4);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(62);
         this.writeBytes(clientInfoTags[15]);
         this.writeLength(106);
         this.endField();
      }
      this.writeBytes(clientInfoTags[2]);
      this.writeUtf8String("text/plain");
      this.endField();
      this.writeBytes(clientInfoTags[2]);
      this.writeUtf8String("text/x-vCard");
      this.endField();
      // The CSP 1.3 limits all take Constants.flagMasks[4], written under tokens 0x16, 0x17 and
      // 0x18.
      if (this.account.order == 13) {
         this.writeByte((byte)86);
         this.writeLength(Constants.flagMasks[4]);
         this.writeBytes(clientInfoTags[16]);
         this.writeLength(Constants.flagMasks[4]);
         this.writeBytes(clientInfoTags[17]);
         this.writeLength(Constants.flagMasks[4]);
         this.endField();
      }
      this.writeBytes(clientInfoTags[9]);
      this.writeLength(102400);
      this.endField();
      this.writeBytes(clientInfoTags[3]);
      this.writeBytes(clientInfoTags[4]);
      this.writeLength(10);
      this.endField();
      this.writeBytes(clientInfoTags[5]);
      this.writeLength(102400 + 500);
      this.endField();
      this.writeBytes(clientInfoTags[6]);
   }

   /**
    * Writes ExtBlock "oz/Upgrade/V1.0" with a LITERAL whose name is the LastNotifiedVersion offset
    * and whose value is activeClientId as a string; the caller must write one more END to close
    * the ExtBlock.
    */
   private void sendUpgradeNotice() throws IOException {
      this.writeNamedField("oz/Upgrade/V1.0");
      this.writeBytes(settingTags[1]);
      this.writeByte(this.indexOfItem("LastNotifiedVersion"));
      this.writeLength(ChatController.getInstance().activeClientId);
      this.endField();
   }

   /**
    * A LITERAL named ContactListMaxSize holding the account history value; the overload of
    * writeLength picks string or opaque integer from that value's type.
    */
   private void sendContactListLimit() throws IOException {
      this.writeBytes(settingTags[1]);
      this.writeByte(this.indexOfItem("ContactListMaxSize"));
      this.writeLength(this.account.getHistory());
      this.endField();
   }

   /**
    * A ClientCapability-Request transaction; the two ENDs close the request and
    * TransactionContent, and the last END closes Transaction.
    */
   public final void onSessionStart() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(clientInfoTags[0]);
      this.sendClientInfo();
      this.writePadding(2);
      this.account.isProtocol("aim");
      this.endField();
   }

   /**
    * A Logout-Request (token 0x1F on page 1, no content) followed by two ENDs for
    * TransactionContent and Transaction.
    */
   public final void readHeader() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[1]);
      this.writeByte((byte)31);
      this.writePadding(2);
   }

   /**
    * A GetList-Request (token 0x10 on page 4, no content) followed by the two closing ENDs.
    */
   public final void sendStatus() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[4]);
      this.writeByte((byte)16);
      this.writePadding(2);
   }

   /**
    * A GetBlockedList-Request (token 0x0B on page 6, no content) followed by the two closing ENDs.
    */
   public final void onUpdate() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(requestTags[6]);
      this.writeByte((byte)11);
      this.writePadding(2);
   }

   /**
    * A Service-Request asking for the listed feature groups with AllFunctionsRequest F; CSP 1.1
    * also sends the ClientID URL.
    */
   public final void onSendTimeout() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(timeoutTags[0]);
      if (this.account.order == 11) {
         this.writeBytes(timeoutTags[1]);
         this.writeLength(template);
         this.writeBytes(timeoutTags[3]);
      }
      this.writeBytes(timeoutTags[4]);
      this.writeBytes(timeoutTags[8]);
      this.writePadding(2);
   }

   /**
    * A CSP 1.3 request listing each byte of Constants.separatorBytes as an EXT_T_0 entry under
    * token 0x16; the four ENDs close the list, the request, TransactionContent and Transaction.
    */
   public final void readAck() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(ackTags[0]);
      int count = Constants.separatorBytes.length;

      for(int i = 0; i < count; ++i) {
         this.writeByte((byte)86);
         this.writeByte((byte)-128);
         this.writeByte(Constants.separatorBytes[i]);
         this.endField();
      }

      this.writePadding(2);
      this.writePadding(2);
   }

   /**
    * A ListManage-Request on the target list that adds a nickname made from resource, with address
    * as the UserID; writePadding(3) closes UserID, NickName and AddNickList, and CSP 1.2 and 1.3
    * add ReceiveList F.
    */
   public final void onIdle() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      this.writeBytes(resourceTags[0]);
      this.writeUtf8String(super.resource);
      this.endField();
      this.writeByte((byte)122);
      this.writeUtf8String(this.address);
      this.writePadding(3);
      if (this.account.order != 11) {
         this.writeBytes(targetTags[1]);
      } else {
         this.endField();
      }

      this.endField();
      this.writePadding(2);
   }

   /**
    * A ListManage-Request on the target list with no changes, which for CSP 1.2 and 1.3 sets
    * ReceiveList T.
    */
   public final void sendHello() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      if (this.account.order != 11) {
         this.writeBytes(targetTags[2]);
      } else {
         this.endField();
      }

      this.endField();
      this.writePadding(2);
   }

   /**
    * A ListManage-Request adding address to the target list, with a NickName built from encodedUri
    * when resource is set, or a bare UserID when it is null; CSP 1.1 writes the empty entry
    * targetTags[3] where later versions write ReceiveList F.
    */
   public final void sendBye() throws IOException {
      this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
      this.writeBytes(targetTags[0]);
      this.writeUtf8String(buildUri(this.target));
      this.endField();
      this.writeBytes(byeTags[0]);
      if (super.resource != null) {
         this.writeBytes(byeTags[1]);
         this.writeStringField(super.encodedUri);
         this.writeBytes(byeTags[2]);
         this.writeUtf8String(toWvUri(this.address));
         this.writePadding(2);
      } else {
         this.writeByte((byte)122);
         this.writeUtf8String(toWvUri(this.address));
         this.endField();
      }

      this.endField();
      int index;
      byte[][] tags;
      if (this.account.order == 11) {
         index = 3;
         tags = targetTags;
      } else {
         tags = targetTags;
         index = 1;
      }

      this.writeBytes(tags[index]);
      this.endField();
      this.writePadding(2);
   }

   /**
    * Sends one ListManage-Request transaction per entry, calling advanceId before each one after
    * the first so that every transaction has its own id, and records each id in knownNames in the
    * same order as entries.
    */
   public final void sendPresence() throws IOException {
      if (this.knownNames == null) {
         this.knownNames = new Vector<>();
      }

      this.knownNames.removeAllElements();

      for(int i = 0; i < this.entries.size(); ++i) {
         if (i != 0) {
            this.advanceId();
         }

         this.knownNames.addElement(new String(super.idBytes, 0, ServiceRequest.idLength));
         this.writeDescriptor(super.idBytes, ServiceRequest.idLength);
         this.writeBytes(targetTags[0]);
         this.writeUtf8String(buildUri((String)this.entries.elementAt(i)));
         this.endField();
         this.writeBytes(presenceTags[0]);
         // Removes address and then every group string as UserIDs from that list.
         if (this.address != null && this.address.length() > 0) {
            this.writeByte((byte)122);
            this.writeUtf8String(toWvUri(this.address));
            this.endField();
         }

         if (super.groups != null) {
            for(int j = 0; j < super.groups.size(); ++j) {
               this.writeByte((byte)122);
               this.writeUtf8String((String)super.groups.elementAt(j));
               this.endField();
            }
         }

         this.endField();
         int index;
         byte[][] tags;
         if (this.account.order == 11) {
            tags = targetTags;
            index = 3;
         } else {
            index = 1;
            tags = targetTags;
         }

         this.writeBytes(tags[index]);
         this.endField();
         this.writePadding(2);
      }

   }

    /**
     * A BlockEntity-Request; CSP 1.1 and 1.2 start with InUse T, and notifyFlag chooses which list
     * element opens ('F' or 'h'), holding address and every contact as UserIDs.
     */
    public final void readList()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] vb = account.order != 13 ? versionHeaders[0] : resetSeqs[0];
        writeBytes(vb);
        int flag = super.notifyFlag ? 'F' : 'h';
        writeByte((byte) flag);
        if (address != null && address.length() > 0) {
            writeByte((byte) 122);
            writeUtf8String(ServiceRequest.toWvUri(address));
            endField();
        }
        if (contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                writeByte((byte) 122);
                writeUtf8String((ServiceRequest.toWvUri(
                        (String) contacts.elementAt(i))));
                endField();
            }
        }
        // CSP 1.3 closes the list and BlockList and then adds GrantList with InUse F before
        // closing the request; earlier versions close list, BlockList and request with three ENDs.
        if (account.order == 13) {
            writePadding(2);
            writeBytes(resetSeqs[1]);
            endField();
        } else {
            writePadding(3);
        }
        writePadding(2);
    }

    /**
     * A GetPresence-Request, either for contact lists when members is non-empty or for single
     * users from extras or address, followed by the presence attributes and, for msn, a
     * PresenceSubList with the LITERAL PersonalStatus attribute.
     */
    public final void sendList()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        boolean solo = false;
        if (super.members != null && super.members.size() > 0) {
            solo = true;
            writeBytes(listTemplates[3]);
            // CSP 1.3 wraps the lists in the page-10 group element, which the END after the loop
            // closes.
            if (account.order == 13) {
                writeBytes(mailSeqs[11]);
                writeByte((byte) 'G');
            }
        /* members */
            for (Enumeration enumeration = super.members.elements();
                 enumeration.hasMoreElements(); ) {
                String member = (String) enumeration.nextElement();
                writeBytes(listTemplates[4]);
                writeUtf8String(buildUri(member));
                endField();
            }

        /* end */
            if (account.order == 13) {
                endField();
            }
            // CSP 1.1 uses the self-closing attribute list; 1.2 and 1.3 leave it open so that the
            // extra element can be added before the END.
            if (account.order != 11) {
                if (account.order != 12) {
                    if (account.order == 13) {
                        writeBytes(listTemplates[6]);
                    }
                } else {
                    writeBytes(listTemplates[5]);
                }
                endField();
            } else {
                writeBytes(listTemplates[2]);
            }
        } else if ((address != null && address.length() > 0) || (
                extras != null && extras.size() > 0)) {
            // With no extras, a one-element list holding address is created and stored in extras,
            // so later calls reuse it.
            if (extras == null) {
                extras = new Vector<String>(1);
                extras.addElement(address);
            }
            writeBytes(listTemplates[0]);
            for (int i = 0; i < extras.size(); i++) {
                writeBytes(
                        account.order != 13 ? listTemplates[1] :
                                listTemplates[7]);
                writeUtf8String(
                        ServiceRequest.toWvUri((String) extras.elementAt(i)));
                writePadding(2);
            }
            if (account.order != 11) {
                if (account.order != 12) {
                    if (account.order == 13) {
                        writeBytes(listTemplates[6]);
                    }
                } else {
                    writeBytes(listTemplates[5]);
                }
                if (hasImage) {
                    writeByte((byte) 19);
                    writeByte((byte) 41);
                }
                endField();
            } else {
                writeBytes(listTemplates[2]);
            }
        }

        if (account.protocol.equals("msn")) {
            writeBytes(namespaceTemplates[0]);
            writeByte(indexOfItem("xmlns"));
            writeBytes(headerSeqs[2]);
            writeByte(indexOfItem("http://www.oz.com/PAExt1.0"));
            endField();
            writeBytes(headerSeqs[0]);
            writeByte(indexOfItem("PersonalStatus"));
            endField();
        }
        writePadding(2);
        // Only the members form adds the PresenceVersion ExtBlock; an empty customText is sent as
        // an empty LITERAL, and either form's END closes the ExtBlock, while the final END closes
        // Transaction.
        if (solo && account.supportsPresence) {
            String s = !account.isProtocol("myspace") ? "oz/PresenceVersion/V1.0" :
                    "myspace/V1.0";
            writeNamedField(s);
            if (account.customText.length() > 0) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("PresenceVersion"));
                writeUtf8String(account.customText);
                endField();
            } else {
                writeBytes(headerSeqs[0]);
                writeByte(indexOfItem("PresenceVersion"));
            }
            endField();
        }
        endField();
    }

    /**
     * A Login-Request with a password: the name bytes are sent as Password only when there is no
     * session key, then TimeToLive and SessionCookie; CSP 1.3 adds a CapabilityRequest and the
     * capability list. The extension blocks that follow sit inside Transaction after
     * TransactionContent has been closed.
     */
    public final void sendStart()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        // Before CSP 1.3 the client id goes inside a URL element (0x77); 1.3 writes the string
        // directly in ClientID.
        if (account.order != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[2]);
        writeBytes(loginTemplates[3]);
        if (StringUtil.isEmpty(account.sessionKey)) {
            writeUtf8String(new String(super.nameBytes));
        }
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        endField();
        if (account.order == 13) {
            writeBytes(optionTemplates[5]);
            writePadding(2);
            sendClientInfo();
        }
        writePadding(2);
        // msn sends "Offline" as Login-Presence when statusText equals extra, and initialStatus
        // otherwise.
        if (account.isProtocol("msn") && !super.ended) {
            writeNamedField("oz/LoginPresence/V1.0");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Login-Presence"));
            writeUtf8String(account.statusText.equals(super.extra) ? "Offline" :
                    super.initialStatus);
            writePadding(2);
        }
        boolean vv = false;
        if (!account.protocol.equals("aim")) {
            // Yahoo puts Invisible-Login, when hidden, and then Login-Token or Auto-Login into one
            // ExtBlock; vv records that the block is already open so that it is not opened twice.
            // Auto-Login is T when autoLogin or rememberPassword is set.
            if (account.protocol.equals("yhoo")) {
                if (account.hidden) {
                    writeNamedField("yahoo/V1.0");
                    writeBytes(headerSeqs[1]);
                    writeByte(indexOfItem("Invisible-Login"));
                    writeTerminator(true);
                    vv = true;
                    endField();
                }
                if (!vv) {
                    writeNamedField("yahoo/V1.0");
                }
                writeBytes(headerSeqs[1]);
                if (!StringUtil.isEmpty(account.sessionKey)) {
                    writeByte(indexOfItem("Login-Token"));
                    writeUtf8String(account.sessionKey);
                } else {
                    writeByte(indexOfItem("Auto-Login"));
                    boolean bb = false;
                    if (account.autoLogin) {
                        bb = true;
                    } else if (account.rememberPassword) {
                        bb = true;
                    }
                    writeTerminator(bb);
                }
                writePadding(2);
            }
        } else if (account.hidden) {
            writeNamedField("aol.com/V1.2");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Invisible"));
            vv = true;
            writeTerminator(vv);
            writePadding(2);
        }

        // The AIM autoConnect block and, except for gtlk, the upgrade notice follow; the final END
        // closes Transaction.
        sendAimHandshake(account);
        if (!account.isProtocol("gtlk")) {
            sendUpgradeNotice();
            endField();
        }
        endField();
    }

    /**
     * The Login-Request that answers a digest challenge: it sends hashBytes, computed in onPayload
     * step 2, as DigestBytes instead of a password, and writePadding(3) closes SessionCookie,
     * Login-Request and TransactionContent.
     */
    public final void onConnected()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        if (account.order != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[8]);
        writeSizedField(hashBytes, hashBytes.length);
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        writePadding(3);
        if (account.isProtocol("msn") && !super.ended) {
            writeNamedField("oz/LoginPresence/V1.0");
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("Login-Presence"));
            writeUtf8String(!account.statusText.equals(super.extra) ? super.initialStatus :
                    "Offline");
            writePadding(2);
        }
        boolean flag = true;
        String item = null;

        // A hidden aim or yhoo account gets an Invisible or Invisible-Login T block; other
        // protocols write no block here.
        if (account.hidden) {
            if (!account.protocol.equals("aim")) {
                if (account.protocol.equals("yhoo")) {
                    writeNamedField("yahoo/V1.0");
                    item = "Invisible-Login";
                } else {
                    item = null;
                }
            } else {
                item = "Invisible";
                writeNamedField("aol.com/V1.2");
            }
            if (item != null) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem(item));
                writeTerminator(flag);
                writePadding(2);
            }
        }
        // MySpace gets one ExtBlock holding Hidden, ContactListMaxSize, SingleList as the account
        // flags allow, and AuthFlags "3"; the two ENDs close the last LITERAL and the block.
        if (account.protocol.equals("myspace")) {
            writeNamedField("myspace/V1.0");
            if (account.hidden) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("Hidden"));
                writeTerminator(true);
                endField();
            }
            if (account.limitContacts) {
                sendContactListLimit();
            }
            if (account.isConnected()) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("SingleList"));
                writeTerminator(true);
                endField();
            }
            writeBytes(headerSeqs[1]);
            writeByte(indexOfItem("AuthFlags"));
            writeUtf8String("3");
            writePadding(2);
        }
        sendAimHandshake(account);
        endField();
    }

    /**
     * The first Login-Request of the digest exchange: it sends DigestSchema "MD5" and no password,
     * and onPayload step 2 then checks that the reply names the same schema before onConnected
     * sends the digest.
     */
    public final void onEnd()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(loginTemplates[0]);
        writeUtf8String(ServiceRequest.toWvUri(address));
        writeBytes(loginTemplates[1]);
        if (account.order != 13) {
            writeByte((byte) 119);
            writeUtf8String(template);
            endField();
        } else {
            writeUtf8String(template);
        }
        writeBytes(loginTemplates[7]);
        writeBytes(loginTemplates[4]);
        writeUtf8String(super.length);
        writeBytes(loginTemplates[5]);
        writeUtf8String(cookie);
        writePadding(3);
        boolean flag = true;
        if (account.hidden) {
            String item = null;
            if (!account.protocol.equals("aim")) {
                if (account.protocol.equals("yhoo")) {
                    writeNamedField("yahoo/V1.0");
                    item = "Invisible-Login";
                }
            } else {
                item = "Invisible";
                writeNamedField("aol.com/V1.2");
            }
            if (item != null) {
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem(item));
                writeTerminator(flag);
                writePadding(2);
            }
        }
        sendAimHandshake(account);
        if (!account.isProtocol("gtlk")) {
            sendUpgradeNotice();
            endField();
        }
        endField();
    }

    /**
     * A SendMessage-Request: DeliveryReport is T only for gtlk, then MessageInfo with content
     * type, encoding and size, recipients, Validity "600" and ContentData; writePadding(3) closes
     * ContentData, the request and TransactionContent, and the last END closes Transaction.
     */
    public final void writeSendMessageRequest()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] ackHeader = ackSeqs[0];
        writeBytes(ackHeader);
        boolean flag = account.isProtocol("gtlk");
        writeTerminator(flag);
        byte[] typeSeq = ackSeqs[9];
        writeBytes(typeSeq);
        String ct = mimeType;
        // text/plain is sent as an EXT_T_0 value followed by the string "; charset=utf-8", and any
        // other type is sent as its full string.
        if (StringUtil.equalsIgnoreCase(mimeType, "text/plain")) {
            writeByte((byte) 128);
            ct = "; charset=utf-8";
            writeByte((byte) 40);
        }
        writeUtf8String(ct);
        writeBytes(ackSeqs[1]);
        writeByte(encoding);
        writeBytes(ackSeqs[2]);
        writeUtf8String(checksum);
        if (account.order == 13) {
            if (!StringUtil.isEmpty(null)) {
                writeBytes(ackSeqs[8]);
                writeUtf8String(null);
                endField();
                writeBytes(mailSeqs[0]);
            } else {
                endField();
            }
        } else {
            endField();
        }
        // Token 0x67 opens the recipient element; body and title each become a User with a UserID
        // when they are non-empty.
        writeByte((byte) 103);
        if (body != null && body.length() > 0) {
            writeBytes(footerTemplates[0]);
            writeUtf8String(ServiceRequest.toWvUri(body));
            endField();
            endField();
        }
        writeBytes(ackSeqs[6]);
        if (title != null && title.length() > 0) {
            writeBytes(footerTemplates[0]);
            writeUtf8String(ServiceRequest.toWvUri(title));
            writePadding(2);
        }
        endField();
        writeByte((byte) 124);
        writeUtf8String("600");
        byte[] array2 = ackSeqs[7];
        writeBytes(array2);
        // With encoding 22 bodyBytes must start with a two-byte length, since writeStringField
        // reads one; any other encoding sends the whole array.
        if (encoding != 22) {
            array2 = bodyBytes;
            writeSizedField(array2, array2.length);
        } else {
            array2 = bodyBytes;
            writeStringField(array2);
        }
        writePadding(3);
        endField();
    }

    /**
     * An UpdatePresence-Request that sets OnlineStatus, with PresenceValue F when secure is set
     * and T otherwise, then optional UserAvailability from serviceCode, Alias from nick,
     * StatusMood from groupName and a status text; the four ENDs close PresenceSubList, the
     * request, TransactionContent and Transaction.
     */
    public final void sendQuery()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        switch (account.order) {
            case 11:
                writeBytes(endSeqs[3]);

                break;
            case 12:
                writeBytes(endSeqs[8]);
                break;
            case 13:
                writeBytes(endSeqs[7]);
                break;
        }
        writeBytes(endSeqs[4]);
        writeBytes(!secure ? endSeqs[5] : endSeqs[6]);
        if (serviceCode != 0) {
            writeBytes(mailSeqs[5]);
            writeByte((byte) 110);
            writeBytes(endSeqs[1]);
            writeByte((byte) 44);
            writeBytes(endSeqs[2]);
            writeByte((byte) 128);
            writeByte(serviceCode);
            writePadding(2);
        }
        if (busy && super.nick != null) {
            byte[] flag = errorSeqs[0];
            writeBytes(flag);
            writeUtf8String(super.nick);
            writePadding(2);
        }
        if (groupName != null && !StringUtil.isEmpty(groupName)) {
            writeBytes(groupSeqs[0]);
            writeUtf8String(groupName);
            writePadding(2);
        }
        // The Qualifier is F when enabled is set and T otherwise; msn closes the first
        // PresenceSubList and opens a namespaced one with a PersonalStatus LITERAL, and an empty
        // user sends the empty token 0x24 in place of a PresenceValue.
        if (requested && super.user != null) {
            if (account.protocol.equals("msn")) {
                writeBytes(msnTemplates[0]);
                writeByte(indexOfItem("xmlns"));
                writeBytes(headerSeqs[2]);
                writeByte(indexOfItem("http://www.oz.com/PAExt1.0"));
                endField();
                writeBytes(headerSeqs[1]);
                writeByte(indexOfItem("PersonalStatus"));
                writeBytes(endSeqs[1]);
                writeByte((byte) (!enabled ? 44 : 11));
                if (super.user.length() <= 0) {
                    endField();
                    writeByte((byte) 36);
                    endField();
                } else {
                    writeBytes(endSeqs[2]);
                    writeUtf8String(super.user);
                    writePadding(2);
                }
            } else {
                writeBytes(mailSeqs[5]);
                writeByte((byte) 107);
                writeBytes(endSeqs[1]);
                writeByte((byte) (!enabled ? 44 : 11));
                writeBytes(endSeqs[2]);
                writeUtf8String(super.user);
                writePadding(2);
            }
        }
        writePadding(2);
        writePadding(2);
    }

    /**
     * A CSP 1.3 authorization reply for the user in note; notify both adds Auto-Subscribe T and
     * sets Acceptance.
     */
    public final void sendEcho()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        writeBytes(flagTemplates[0]);
        if (super.notify) {
            writeBytes(flagTemplates[1]);
        }
        writeBytes(flagTemplates[2]);
        writeUtf8String(ServiceRequest.toWvUri(super.note));
        writeBytes(flagTemplates[3]);
        writeTerminator(!super.notify ? false : true);
        writePadding(2);
        writePadding(2);
    }

    /**
     * The same reply in the earlier form, with no Auto-Subscribe; Acceptance follows notify.
     */
    public final void sendSync()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = spareTemplates[0];
        writeBytes(array);
        writeUtf8String(ServiceRequest.toWvUri(super.note));
        array = spareTemplates[1];
        writeBytes(array);
        boolean flag = super.notify;
        writeTerminator(flag);
        writePadding(2);
        writePadding(2);
    }

    /**
     * A CreateList-Request for the target list; when encoded is set it adds a DisplayName
     * property, where encoded must start with a two-byte length, and writePadding(3) closes Value,
     * Property and ContactListProperties.
     */
    public final void onFlush()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = listStartSeqs[0];
        writeBytes(array);
        String buddy = buildUri(target);
        writeUtf8String(buddy);
        endField();
        if (encoded != null) {
            array = listStartSeqs[1];
            writeBytes(array);
            writeStringField(encoded);
            writePadding(3);
        }
        endField();
        writePadding(2);
    }

    /**
     * A DeleteList-Request for the target list; the four ENDs close ContactList, the request,
     * TransactionContent and Transaction.
     */
    public final void onRead()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = addressTemplates[0];
        writeBytes(array);
        String buddy = buildUri(target);
        writeUtf8String(buddy);
        writePadding(2);
        writePadding(2);
    }

    /**
     * A ListManage-Request on the list named by prefix with ReceiveList F, whose END is written
     * separately because joinSeqs[1] leaves it open, then Name prefix and Value suffix.
     */
    public final void onCommit()
            throws IOException {
        writeDescriptor(super.idBytes, ServiceRequest.idLength);
        byte[] array = joinSeqs[0];
        writeBytes(array);
        String buddy = buildUri(super.prefix);
        writeUtf8String(buddy);
        endField();
        array = joinSeqs[1];
        writeBytes(array);
        endField();
        array = attributeTemplates[0];
        writeBytes(array);
        array = attributeTemplates[1];
        writeBytes(array);
        buddy = buildUri(super.prefix);
        writeUtf8String(buddy);
        array = attributeTemplates[2];
        writeBytes(array);
        buddy = buildUri(super.suffix);
        writeUtf8String(buddy);
        writePadding(2);
        writePadding(2);
    }

}
