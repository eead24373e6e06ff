/*
 * Models one IM account or community entry: its protocol, user names, many capability and session
 * flags, and a 128-byte payload prefixed by a two-byte length. The constructor sets defaults,
 * fills the smiley alias list from a protocol-specific table, loads the protocol's smiley sheet
 * image and turns off icons and notes for msn and icq. updateDetails stores the login fields and
 * passes the names array to StringUtil.encryptCredentials for non-yhoo protocols, and updateNames
 * refills the array and decrypts the note. Conversation stores are created lazily, and setAlias
 * and setState push changes back to the ChatController and the recovery screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Represents an entry of one IM service (aim, icq, msn, yhoo, myspace)
 * with its names, state flags and smiley set
 */
public final class Contact {
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	public boolean flagD;
	public boolean flagE;
	public boolean flagF;
	public String account;
	public String displayName;
	public String alias;
	public String serviceName;
	public String mood;
	// Per-account switches of the settings block (base COMM_INDEX + offset).
	public boolean enabled;
	public boolean supportsBlocking = true;
	public boolean blockListEnabled = true;
	public boolean extrasAllowed = true;
	public boolean profileEnabled;
	public boolean canAddGroups;
	public boolean configFlag2;
	public boolean configFlag3;
	public boolean configFlag15;
	public boolean configFlag32;
	// MSN_INVISIBLE_LOGIN_ENABLE: the login form offers the sign-in-invisible box (hidden).
	public boolean showStatusOption;
	public boolean configFlag36;
	public int lineSpacing;
	// Options of the account record in settings<protocol>: bytes 1-3 are rememberPassword,
	// autoLogin and hidden (sign in invisible), see updateDetails; then
	// bytes 4 and 5 and the fourth string.
	public boolean fourthOption;
	public boolean fifthOption;
	public String lastNote;
	// Session state kept by the request worker.
	public int inFlight;
	public int statusCode;
	public byte savedStatus;
	public long nextPoll;
	public boolean wantsAlert;
	public int failures;
	public boolean started;
	public boolean pendingSync = true;
	public boolean resetPending;
	public boolean legacyMode;
	public boolean pendingTransfer;
	public String buddyGroupName;
	public int loadedCount;
	public int encodeSpaces;
	public boolean supportsFileTransfer;
	public boolean canAddContacts;
	public boolean supportsStatusMessage;
	public boolean needsAuth;
	public boolean supportsAlerts;
	public int alertLevel;
	public boolean autoConnect;
	public boolean useSession;
	// Login and presence options the request writers read: send the contact list limit (myspace),
	// send and read the presence version (MSN_ENABLE_OPTIMIZED_GETPRESENCE).
	public boolean limitContacts;
	public boolean supportsPresence;
	// Login form and session flags: auto-login is allowed, and allowed at the next selection of
	// the account (cleared by sign-out); a one-shot request to clear auto-login; msn is ready for
	// auto-login (byte 2 as loaded, cleared by No on prompt 1018); the conversations are not
	// saved at sign-in; the session was suspended on pause; the sender of the message that the
	// new-message prompt (1067) opens.
	public boolean autoLoginAllowed = true;
	public boolean chatOpen = true;
	public boolean resetAutoLogin;
	public boolean ready;
	public boolean temporary;
	public boolean suspended;
	public String pendingBuddy;
	/**
	 * protocol must be non-null, since it is compared with equals below.
	 */
	public Contact(String protocol, String account, String displayName,
			int groupId, int order, int status, String label) {
		payload = new byte[128];
		visible = true;
		supportsIcons = true;
		supportsNotes = true;
		// the own status message (form 1005) goes out with the status request (1052)
		supportsStatusMessage = true;
		autoReply = true;
		canRetry = true;
		prefix = "";
		suffix = "";
		flagC = true;
		messages = new Vector();
		customText = "";
		flagE = false;
		flagF = false;
		names = new String[3];
		this.label = label;
		// the community's name (%CommunityName%, the <name>_CUSTOM_MSG store)
		this.serviceName = label;
		this.protocol = protocol;
		this.account = account;
		this.displayName = displayName;
		this.groupId = groupId;
		this.order = order;
		rank = status;
		ownStore = null;
		state = (byte) 1;
		priority = 1;
		this.status = (byte) 0;
		removed = false;
		muted = true;
		blocked = true;
		sound = true;
		this.alias = "";
		rowIndex = -1;
		autoLogin = false;
		rememberPassword = true;
		hidden = false;
		note = "";
		userName = "";
		sessionKey = null;
		// Writes length 2 plus the two default bytes into payload[2..3], which hasIcon compares
		// against, so a new contact reports no icon.
		setPayload(Constants.defaultBytes, 2);
		smileyAliases = new Vector(20);
		smileyAliases.removeAllElements();
		// Protocols outside the five listed get emoticonsAll, the same table as msn.
		if (this.protocol.equals("aim")) {
			smileyTable = Constants.emoticonsWink;
		} else if (this.protocol.equals("icq")) {
			smileyTable = Constants.emoticonsExtended;
		} else if (this.protocol.equals("msn")) {
			smileyTable = Constants.emoticonsAll;
		} else if (this.protocol.equals("yhoo")) {
			smileyTable = Constants.emoticonsLong;
		} else if (this.protocol.equals("myspace")) {
			smileyTable = Constants.emoticonsAscii;
		} else {
			smileyTable = Constants.emoticonsAll;
		}
		for (int i = 0; i < smileyTable.length; i++) {
			smileyAliases.addElement(smileyTable[i]);
		}
		// The sheet path is built from the protocol, e.g. "/aim/smilies".
		icon = ChatController.getState().getImage(
				"/" + this.protocol + "/smilies");

		// This runs after the defaults above, so msn and icq always end with icons and notes off.
		if (this.protocol.equals("msn") || this.protocol.equals("icq")) {
			supportsIcons = false;
			supportsNotes = false;
		}

		stateMatrix = new String[Constants.presetCount][2];
	}

	/**
	 * Updates the names and display flags of this entry
	 */
	public final void updateDetails(String userName, String note,
			boolean autoLogin, boolean rememberPassword, boolean hidden) {
		// For yhoo the names array is left untouched; for the others, the user name and note are
		// stored in it and passed to encryptCredentials with the note.
		if (!protocol.equals("yhoo")) {
			names[0] = userName;
			names[1] = note;

			StringUtil.encryptCredentials(names, note);
		}
		this.autoLogin = autoLogin;
		this.rememberPassword = rememberPassword;
		this.hidden = hidden;
		this.note = note;
		this.userName = userName;
		// prefix changes only when the trimmed user name is longer than one character, and suffix
		// only when the note is non-empty; otherwise earlier values, initially "", stay.
		if (this.userName != null && this.userName.trim().length() > 1) {
			prefix = this.userName;
		}
		if (!StringUtil.isEmpty(this.note)) {
			suffix = this.note;
		}
		// Snapshots the remember-password and hidden choices just applied.
		savedRememberPassword = this.rememberPassword;
		hiddenShown = this.hidden;
	}

	public boolean dirty;
	public String group;
	public String note;
	public String extra;
	public String prefix;
	public String suffix;
	public byte state;
	public long timestamp;
	public long lastSeen;
	public boolean rememberPassword;
	public long lastSync;
	public boolean removed;
	public boolean savedRememberPassword;
	public String realName;
	public String userName;
	/**
	 * Three slots: user name, note and extra; slot 2 is filled only by updateNames.
	 */
	public String[] names;
	/**
	 * Fixed at 128 bytes: a two-byte big-endian length, then up to 126 data bytes.
	 */
	public byte[] payload;
	public boolean blocked;
	public int flags;
	public Hashtable attributes;
	public String customText;
	public String[][] stateMatrix;
	public String label;

	private MessengerClient historyStore;
	private MessengerClient ownStore;
	private Vector smileyAliases;

	public int pendingCount;

	public boolean hiddenShown;

	/**
	 * Starts at -1; isConnected treats only values above 0 as connected.
	 */
	public int rowIndex;

	/**
	 * Column and row counts of the smiley sheet; both must be non-zero before getCellWidth or
	 * getCellHeight is called.
	 */
	public int columnCount;

	public byte status;

	public byte priority;

	public int counter;

	public String statusText = "Online";

	public boolean supportsIcons;

	public int rowCount;

	public int rank;

	public int groupId;

	public int order;

	public String hostName;

	// the account's TCP CIR channel while it is signed in
	public ConnectionThread channel;

	public boolean supportsNotes;

	public String sessionKey;

	public String protocol;

	public boolean readOnly;

	public boolean visible;

	public boolean muted;

	public boolean sound;

	public String nickname = "";

	public String[] smileyTable;

	public Image icon;

	public boolean autoLogin;

	public boolean online;

	public boolean flagU;

	public boolean flagV;

	public boolean flagW;

	public boolean flagX;

	public boolean flagY;

	public boolean flagZ;

	public boolean autoReply;

	public int foreignStatus;

	public boolean canRetry;

	public int retryCount;

	public boolean queued;

	public boolean hidden;

	public Vector messages;

	public final String getDisplayName()
	{
		// A non-blank nickname wins, trimmed; otherwise the user name is returned, which may be
		// null or empty.
		if ((this.nickname != null) && (this.nickname.trim().length() > 0)) {
			return this.nickname.trim();
		}
		return this.userName;
	}

	public final String getShortName() {
		return names[1];
	}

	public final String getServiceName() {
		return names[2];
	}

	public final void resetCounter() {
		counter = 0;
	}

	public final void incrementCounter() {
		counter += 1;
	}

	public final String getHistory() {
		return ChatController.getInstance().getIndexedLabel(33, this);
	}

	public final MessengerClient getOwnStore() {
		// Built on first use from the history store without a forced rebuild and loaded for
		// userName; clearStore drops it so the next call rebuilds.
		if (ownStore == null) {
			ownStore = new MessengerClient(getHistoryStore(false), this);
			ownStore.loadConversations(userName);
		}
		return ownStore;
	}

	public final MessengerClient getHistoryStore(boolean bln) {
		// The first call loads and rebuilds the lists; later calls rebuild only when the store is
		// dirty and bln is true.
		if (historyStore == null) {
			historyStore = new MessengerClient(false);
			historyStore.loadLists(this);
			historyStore.rebuildVisibleItems();
		} else if (historyStore.dirty && bln) {
			historyStore.rebuildVisibleItems();
		}

		return historyStore;
	}

	public final void clearStore() {
		ownStore = null;
	}

	public final boolean isProtocol(String protocolType) {
		return StringUtil.equalsIgnoreCase(protocolType, protocol);
	}

	public final void setAlias(String alias) {
		this.alias = alias;

		ChatController controller = ChatController.getInstance();

		// The contact's position in the controller selects localized string index+1, which must be
		// a decimal number; adding 29 gives the chat store string id, e.g. index 0 with string
		// "100" writes the alias at id 129.
		int index = controller.indexOfContact(this);
		int resourceId = index + 1;

		// A contact the controller doesn't know keeps the new alias field only.
		if (index != -1) {
			String localeKey = ChatClient.resources
					.getLocalString(resourceId);
			int localeValue = Integer.parseInt(localeKey, 10);
			localeValue += 29;
			controller.chatStore.setLocalString(localeValue, this.alias);
		}
	}

	public final void setState(byte state) {
		this.state = state;

		// States of 9 and above refresh the account recovery screen when it is current, first
		// resetting the list popup if one is shown.
		if (this.state >= 9) {
			ChatCanvas2 controller = ChatController.getInstance().accountRecovery;
			if (controller != null
					&& ChatController.getInstance().navigator.current == controller) {
				if (FormScreen.popupShown) {
					MessageList.getListInstance().reset();
				}

				controller.requestRepaint();
				AppController.repaintCanvas();
				controller.updateCommands();
			}
		}
	}

	public final boolean isConnected() {
		return rowIndex > 0;
	}

	/**
	 * Stores the length as two bytes, followed by the data itself
	 */
	public final void setPayload(byte[] raw, int count) {
		// Big-endian length, e.g. count 300 stores 1 and 44; count must be at most 126, and a null
		// raw writes only the length.
		payload[0] = (byte) (count / 256);
		payload[1] = (byte) (count % 256);

		if (raw != null) {
			System.arraycopy(raw, 0, payload, 2, count);
		}
	}

	public final void setRawPayload(byte[] raw) {
		// Copies raw including its own length prefix, so raw.length must be at most 128.
		System.arraycopy(raw, 0, payload, 0, raw.length);
	}

	public final void updateNames() {
		names[0] = userName;
		names[1] = note;
		names[2] = extra;

		// The note is decrypted only when it is non-empty; an empty note is left as-is.
		if (!StringUtil.isEmpty(note)) {
			note = StringUtil.decryptCredentials(names);
		}
	}

	public final boolean hasIcon() {
		// Because && binds tighter than ||, this is false when the payload is missing, shorter
		// than 4 bytes, or holds exactly the two default bytes at [2] and [3].
		if (payload == null || payload.length < 4
				|| payload[2] == Constants.defaultBytes[0]
				&& payload[3] == Constants.defaultBytes[1]) {
			return false;
		}
		return true;
	}

	public final int getCellWidth() {
		// Throws when no icon is loaded or columnCount is 0.
		return icon.getWidth() / columnCount;
	}

	public final int getCellHeight() {
		return icon.getHeight() / rowCount;
	}

	public final boolean matchesPayload(byte[] raw) {
		short length = (short) ByteReader.readShort(raw, 0);
		short payloadLength = (short) ByteReader.readShort(this.payload, 0);

		// Equal lengths lead to a byte-by-byte comparison that includes the two prefix bytes, e.g.
		// length 2 compares 4 bytes; raw must be at least that long.
		if (length == payloadLength) {
			for (short i = 0; i < payloadLength + 2; i++) {
				if (raw[i] != this.payload[i]) {
					return false;
				}
			}
			return true;
		}

		return false;
	}

	public final int decrementPending() {
		return --pendingCount;
	}

	public final int indexOfSmiley(String text) {
		// Checks the controller's current contact, not this entry; for msn and yhoo the list holds
		// two alias sets, so the index is folded onto the first half, e.g. size 40 and match 25
		// give 5, and no match stays -1.
		if (ChatController.getInstance().currentContact.isProtocol("msn")
				|| ChatController.getInstance().currentContact
						.isProtocol("yhoo")) {
			return smileyAliases.indexOf(text.toUpperCase())
					% (smileyAliases.size() / 2);
		}

		return smileyAliases.indexOf(text.toUpperCase());
	}
}
