/*
 * Runs several jobs for a Java ME messaging client, and which job an instance does depends on the
 * constructor that built it. The jobs are: a worker thread that takes finished ServiceRequests off
 * the queue and applies their results; a contact-list store of EntryTable groups; a per-account
 * conversation store keyed by lower-cased contact id; a settings and localized-string store backed
 * by RMS record stores; and a wrapper that sends a request over HTTP or a raw socket. Each
 * constructor sets only the fields its job needs, so any method called on an instance must find
 * its fields already set by that constructor. The worker reaches the list and conversation
 * instances through Contact.getHistoryStore and getOwnStore; those instances mark themselves dirty
 * and save through saveLists and saveConversations. Outgoing requests go through enqueueAndWait,
 * which retries the queue every 250 ms until it accepts them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

public final class MessengerClient implements Runnable {
    /**
     * Base64 digit table built in the static block; the index is the 6-bit value and the element
     * is the ASCII character for it.
     */
    public static final byte[] base64Alphabet;
    /**
     * Reverse lookup indexed by byte value: 0..63 for alphabet characters, -1 for invalid bytes,
     * -2 for whitespace and -3 for the pad; readBase64Value reads on past every negative entry.
     */
    public static final byte[] base64Values;
    /**
     * Sum of the byte values found at columns 0, 15, 30 and 45 of each line of the language
     * resource; loadStrings resets it and adds to it while parsing.
     */
    private static long checksumTotal;
    /**
     * Counts reads from the language resource in loadStrings. It starts at -1 and the final
     * end-of-stream read is counted too, so it ends equal to the number of bytes read.
     */
    private static int charCounter;
    /**
     * Name of the record store that holds the application version seen at the last run;
     * loadStrings compares it with MIDlet-Version to decide whether the cached string stores can
     * be reused.
     */
    private static String versionKey;
    private static String imageKeyPrefix;
    /**
     * Poll delays indexed by Contact.priority, so a priority must stay within 0..2. run() adds the
     * entry to the current time to set nextPoll, and entry 0 also serves as the age limit for a
     * presence refresh. Example: priority 1 schedules the next poll 60000 ms ahead.
     */
    public static int[] RETRY_DELAYS_MS = {90000, 60000, 6000000};
    /**
     * Record store of key/value overrides; saveSettings writes it and loadUpdatedSettings reads it
     * back into settingsCache and the string arrays.
     */
    public static String updatedKey;
    /**
     * Name of the group that holds the conversation records. The first list-store constructor
     * takes it from local string 71, and findGroup maps this exact name to defaultGroup.
     */
    public static String defaultGroupName;
    /**
     * Prefix of the numbered settings record stores (the prefix followed by 1, 2, ...) that
     * readStringStores fills settingValues from and deleteStores removes.
     */
    public static String settingsStoreName;
    /**
     * Prefix of the numbered record stores holding the localized strings, used the same way as
     * settingsStoreName.
     */
    public static String langStoreName;
    /**
     * Name of the group built from root entries. The first list-store constructor takes it from
     * local string 144, and findGroup maps this exact name to blockedGroup.
     */
    public static String blockedGroupName;
    /**
     * Record store holding the chosen language code; loadStrings reads it before picking the
     * language resource.
     */
    public static String languageKey;
    /**
     * Request text for the socket path. openConnection starts it with the request line,
     * setRequestProperty appends header lines, and readResponse ends it with a blank line before
     * sending it.
     */
    private StringBuffer requestHeaders;
    /**
     * Used by two roles. In a list store it holds the EntryTable groups, kept sorted by
     * lower-cased name through insertGroup. In the worker it holds pending ServiceRequests of
     * kinds 1049 and 2570 that wait for the authorization prompt.
     */
    private Vector contactGroups;
    /**
     * Idle limits in ms, indexed by priority. When no key has been pressed within the limit, run()
     * raises the contact's counter and reschedules its poll.
     */
    private long[] pollIntervals;
    /**
     * Group always listed last. clearVisibleItems empties it, and addGroupItems refills it with
     * the root entries found in ordinary groups.
     */
    private EntryTable blockedGroup;
    private SocketConnection socketConnection;
    /**
     * Controller shared by the worker and the conversation stores; all screen, contact-list and
     * popup actions go through it.
     */
    private ChatController sessionController;
    /**
     * Body of a socket request. It is buffered here so that readResponse can send Content-Length
     * before the bytes.
     */
    private ByteArrayOutputStream requestBodyBuffer;
    /**
     * Response stream of the current exchange. While it is non-null, readResponse returns a
     * one-byte array without reading, until openOutputStream or closeConnections clears it.
     */
    private InputStream responseInputStream;
    private HttpConnection httpConnection;
    /**
     * Sound player used for the incoming-message sound in conversation stores; its stopped flag
     * keeps sounds from overlapping.
     */
    private ThemeBitmap alertSound;
    /**
     * Settings by position. Slot 0 holds the colon-separated key list that indexOfKey and
     * setString use to map names to positions.
     */
    private String[] settingValues;
    /**
     * In a conversation store, the account that owns the conversations and the protocol used for
     * its store name. In the worker, the contact handled on the last polling pass.
     */
    private Contact currentAccount;
    private OutputStream requestOutputStream;
    /**
     * Queue shared with the sending side: run() polls finished requests from it, enqueueAndWait
     * offers new ones, and it also tracks sessions per contact.
     */
    private ByteReader messageQueue;
    /**
     * List store whose defaultGroup holds one record per conversation; conversation stores add,
     * look up and remove those records through it.
     */
    private MessengerClient parentClient;
    /**
     * Group of conversation records (one entry per open or saved conversation), shown first in the
     * list.
     */
    private EntryTable defaultGroup;
    /**
     * Key-to-value overrides. setString and storeSetting write here, saveSettings saves it, and
     * getSettingByKey and getLocalStringByKey check it before the positional arrays.
     */
    private Hashtable settingsCache;
    /**
     * Localized strings by position, laid out like settingValues, with the key list in slot 0.
     */
    private String[] localStrings;
    private MessageList notifier;
    /**
     * Maps a resource key to a location of the form store name, underscore, record id;
     * loadImageIndex loads it and readCachedRecord resolves it.
     */
    private Hashtable cachedRecordIndex;
    /**
     * Conversations keyed by lower-cased contact id. Every lookup lower-cases its argument so that
     * ids differing only in case share one conversation.
     */
    private Hashtable conversationsByName;
    /**
     * Raw header text of the last socket response, searched by getHeaderField.
     */
    private String responseHeaderText;
    /**
     * Serves as the request URL in the connection role, and as the lower-cased filter text that
     * list items must start with while ChatController's dirty flag is set in the list role.
     */
    public String serverUrl;
    /**
     * In the connection role it decides whether openConnection sets Content-Type. In the list
     * role, together with the home screen showing, it expands the default group. The worker sets
     * it on each pass before deciding whether to poll the queue.
     */
    public boolean connectionOpen;
    public MessageList lastConversationRef;
    public Hashtable imageCache;
    /**
     * The CR LF CR LF sequence that ends the HTTP header; readResponse matches it one character at
     * a time.
     */
    public char[] headerEndMarker;
    /**
     * Its meaning depends on the role. On the socket path it holds the status code parsed by
     * readResponse and returned by getResponseCode. In a list store it is a counter raised and
     * lowered as recent and marked entries are added and removed.
     */
    public int unreadCount;
    public MessageList alertSink;
    /**
     * Marks state that needs saving or redrawing. In the worker it asks for a 250 ms sleep at the
     * end of the pass. In a conversation store it gates saveConversations and stays set until a
     * save succeeds.
     */
    public boolean dirty;
    public int contentLength;
    /**
     * Flat display list of group headers, MenuEntry items and String items, rebuilt by
     * rebuildVisibleItems; code that reads it elsewhere synchronizes on this vector.
     */
    public Vector visibleItems;
    /**
     * In the settings role, the version string stored at the last login. In the list role, local
     * string 85, inserted as the placeholder item for empty groups. In the connection role, the
     * Content-Type sent when it is not empty.
     */
    public String lastLoginVersion;
    /**
     * Key-press time seen on the last polling pass; a different value on the next pass means the
     * user was active in between.
     */
    public long lastPollTime;
    /**
     * When non-null, requests go over a raw socket to this address instead of through
     * HttpConnection.
     */
    public String proxyAddress;
    /**
     * In the worker it holds the chatVisible value of the last polling pass; in list and
     * conversation stores it tells the UI that the lists changed.
     */
    public boolean listsChanged;

    static {
        // Fills both Base64 tables once per class load, before any decode can run.
        versionKey = "version";
        languageKey = "selectedLanguage";
        updatedKey = "updatedSettings";
        // the first character holds the alphabet length, the rest is the alphabet
        char length = "@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(0);
        // The length comes from the first character, so the copy loop reads characters 1 through
        // length.
        byte[] alphabet = new byte[length];
        int source = 1;
        int index = 0;
        while (index < length) {
            alphabet[index] = (byte) "@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(source);
            index++;
            source++;
        }
        base64Alphabet = alphabet;
        int value = 0;
        // Every byte value starts as invalid (-1); only the alphabet characters and the marked
        // whitespace and pad bytes get other values.
        base64Values = new byte[256];
        for (; value < base64Values.length; value++) {
            base64Values[value] = -1;
        }
        for (byte position = 0; position < base64Alphabet.length; position++) {
            // The alphabet character's own code is the index, which works because every alphabet
            // character is ASCII below 128.
            base64Values[base64Alphabet[position]] = position;
        }
        // whitespace is skipped, '=' marks padding
        base64Values[32] = -2;
        base64Values[10] = -2;
        base64Values[13] = -2;
        base64Values[9] = -2;
        base64Values[12] = -2;
        base64Values[61] = -3;
    }

    /**
     * Worker loop that runs until ChatClient.exiting is set. Each pass takes at most one finished
     * request, turns its result code into alerts and state changes, applies successful results by
     * request kind, then polls the current contact, reactivates failed contacts, offers one
     * pending authorization request and checks the idle timeout. Exceptions are swallowed inside
     * each pass so the thread keeps running.
     */
    public void run() {
        while (!ChatClient.exiting) {
            String upgradeUrl = ChatController.upgradeUrl;
            if (0 != 0) {
                break;
            }
            try {
                MessageConnection connection = messageQueue.messageConnection;
                ServiceRequest request = null;
                boolean paused;
                if (0 != 0 && !ChatController.active) {
                    paused = true;
                } else {
                    paused = false;
                }
                connectionOpen = paused;
                // The queue is polled only while connectionOpen is false; otherwise the pass is
                // marked dirty so that it ends with the short sleep.
                if (!connectionOpen) {
                    request = messageQueue.poll();
                } else {
                    this.dirty = true;
                }
                if (request != null) {
                    Contact account = request.account;
                    MessengerClient strings = ChatController.getState();
                    Contact requestAccount = request.account;
                    byte state = requestAccount.state;
                    MessageList shared = MessageList.getSharedInstance();
                    // The result code decides the path: 200 and 201 are successes, and other codes
                    // are failure or service codes handled below.
                    int code = request.resultCode;
                    int handled;
                    // The labelled block sets handled to 1 when the request must still go through
                    // the success switch below, and to 0 when the failure handling here is all it
                    // gets.
                    result: {
                        if (code != 200 && code != 201) {
                            // Requests flagged silent, which the polling code sends, drop failures
                            // with codes below 600 without any alert.
                            if (request.silent && code < 600) {
                                handled = 0;
                            } else {
                                switch (code) {
                                    // Code -12 is dropped with no alert and no further handling.
                                    case -12:
                                        handled = 0;
                                        break result;
                                    case -10:
                                    case 500:
                                    case 503: {
                                        // The alert type starts at 500 and becomes -11 when the
                                        // account is removed. Example: a 503 on a kind-1042
                                        // request removes the account and shows its alert with
                                        // type -11.
                                        int alertType = 500;
                                        notifier.setTitleFor(null, requestAccount);
                                        // An account that has not reached state 9, or a request of
                                        // kind 1042 or 287, is removed from the controller after a
                                        // -10, 500 or 503.
                                        if (state < 9 || request.kind == 1042 || request.kind == 287) {
                                            alertType = -11;
                                            this.sessionController.removeContact(requestAccount);
                                        }
                                        // Kind 1557 is the one whose success handling appends an
                                        // incoming message, so it goes on to the success switch
                                        // instead of showing an alert.
                                        if (request.kind != 1557) {
                                            // For op 2, the add of request.address to group
                                            // request.target, the entry is removed again so the
                                            // local list matches the server.
                                            if (request.op == 2) {
                                                requestAccount.getHistoryStore(false).removeFromGroup(request.target,
                                                        request.address);
                                            }
                                            handled = 0;
                                            showStatusAlert(code, describeMessage(request), alertType, requestAccount);
                                            break result;
                                        }
                                        handled = 1;
                                        break result;
                                    }
                                    case -4:
                                    case -3:
                                        // Kinds 285 and 287 take the account out of the controller
                                        // after a -4 or -3; the alert shows for every kind.
                                        switch (request.kind) {
                                            case 285:
                                            case 287:
                                                this.sessionController.removeContact(requestAccount);
                                                break;
                                            default:
                                                break;
                                        }
                                        showStatusAlert(code, describeMessage(request), 600, requestAccount);
                                        if (request.kind != 1557) {
                                            handled = 0;
                                            break result;
                                        }
                                        handled = 1;
                                        break result;
                                    case -2:
                                        // The account title changes to local string 38 before the
                                        // state test.
                                        notifier.setTitleFor(strings.getLocalString(38), requestAccount);
                                        // state is a local copy. An account with no recorded
                                        // failures is treated as state 1, which sends it down the
                                        // not-logged-in branch below.
                                        if (requestAccount.failures == 0) {
                                            state = 1;
                                        }
                                        if (state >= 9) {
                                            if (request.kind == 1557) {
                                                handled = 1;
                                                break result;
                                            }
                                            showStatusAlert(code, strings.getLocalString(182), 500, requestAccount);
                                            // A failed kind-1052 status change restores the saved
                                            // status and clears the title.
                                            if (request.kind == 1052) {
                                                requestAccount.setState(requestAccount.savedStatus);
                                                notifier.setTitleFor(null, requestAccount);
                                            }
                                            requestAccount.wantsAlert = false;
                                        } else {
                                            this.sessionController.removeContact(requestAccount);
                                            showStatusAlert(code, strings.getLocalString(119), -11, requestAccount);
                                        }
                                        handled = 0;
                                        break result;
                                    case -1:
                                    // Codes -1, 600, 601 and 604 always remove the account. Only
                                    // 601 also frees its session in the queue.
                                    case 600:
                                    case 601:
                                    case 604:
                                        this.sessionController.removeContact(requestAccount);
                                        if (request.resultCode == 601) {
                                            messageQueue.release(request.account);
                                        }
                                        // Indexed text 15 with %commName% replaced by the
                                        // account's service name, shown as a type-600 alert.
                                        showStatusAlert(code, replaceIgnoreCase(
                                                this.sessionController.getIndexedText(15, requestAccount),
                                                "%commName%", requestAccount.serviceName), 600, requestAccount);
                                        if (request.kind == 1557) {
                                            handled = 1;
                                            break result;
                                        }
                                        handled = 0;
                                        break result;
                                    case 401:
                                        // A 401 counts as handled only for accounts with groupId
                                        // 1; other accounts leave the switch for the generic
                                        // failure handling below.
                                        if (requestAccount.groupId == 1) {
                                            handled = 1;
                                            break result;
                                        }
                                        break;
                                    case 504:
                                        showStatusAlert(code, strings.getLocalString(196), -11, requestAccount);
                                        // After a 504 the account is removed only while its state
                                        // is still 3 or lower.
                                        if (requestAccount.state <= 3) {
                                            this.sessionController.removeContact(requestAccount);
                                        }
                                        handled = 0;
                                        break result;
                                    case 506:
                                        // A 506 on kind 272 clears the current buddy and status
                                        // and removes the account; every 506 then goes on to the
                                        // success switch.
                                        if (request.kind == 272) {
                                            this.sessionController.currentBuddy = null;
                                            this.sessionController.clearStatus(requestAccount);
                                            this.sessionController.removeContact(requestAccount);
                                        }
                                        handled = 1;
                                        break result;
                                    case 754: {
                                        // Removes the contact named in request.address from its
                                        // group, then falls through into the 549 case to show the
                                        // service text.
                                        MenuEntry entry = requestAccount.getHistoryStore(false)
                                                .findContactByName(request.address);
                                        if (entry != null) {
                                            requestAccount.getHistoryStore(false).removeFromGroup(entry.parent.name,
                                                    request.address);
                                        }
                                    }
                                    case 549:
                                        handled = 0;
                                        // The service text for the code is looked up under an
                                        // underscore followed by the code, for example "_549", and
                                        // shown as a type-200 alert.
                                        showStatusAlert(code, ChatController.getServiceText(
                                                new StringBuffer().append("_").append(code).toString(),
                                                requestAccount), 200, requestAccount);
                                        break result;
                                    case 752:
                                        handled = 0;
                                        showStatusAlert(code, ChatController.getServiceText(
                                                new StringBuffer().append("_").append(code).toString(),
                                                requestAccount), 200, requestAccount);
                                        break result;
                                    case 902: {
                                        // Screen id of the current display, compared below against
                                        // three screens where the credential prompt must not
                                        // appear.
                                        int screenId = this.sessionController
                                                .getScreenId(this.sessionController.navigator.current);
                                        // No prompt is shown while a popup is animating with
                                        // rowHeight 4, while screen 1049, 1053 or 1050 is up, or
                                        // while another account already holds currentBuddy.
                                        if (MessageList.isAnimating() && this.sessionController.alertBox.rowHeight == 4
                                                || screenId == 1049 || screenId == 1053 || screenId == 1050
                                                || this.sessionController.currentBuddy != null) {
                                            handled = 0;
                                            break result;
                                        }
                                        // An account past state 3 is dropped and local string 14
                                        // is shown with the largest int duration; an account at
                                        // state 3 or lower becomes currentBuddy and gets the
                                        // password prompt.
                                        if (requestAccount.state > 3) {
                                            if (requestAccount.state >= 4) {
                                                this.sessionController.currentBuddy = null;
                                                this.sessionController.clearStatus(requestAccount);
                                                this.sessionController.removeContact(requestAccount);
                                                MessageList.getSharedInstance().showPopup(strings.getLocalString(14),
                                                        2147483647L, 200, 0);
                                            }
                                        } else {
                                            this.sessionController.currentBuddy = requestAccount;
                                            this.sessionController.showPasswordError(requestAccount);
                                        }
                                        handled = 0;
                                        break result;
                                    }
                                    case 903: {
                                        int screenId = this.sessionController
                                                .getScreenId(this.sessionController.navigator.current);
                                        // Same guards as code 902; only the popup text (local
                                        // string 7) and the prompt (showLoginError) differ.
                                        if (MessageList.isAnimating() && this.sessionController.alertBox.rowHeight == 4
                                                || screenId == 1049 || screenId == 1053 || screenId == 1050
                                                || this.sessionController.currentBuddy != null) {
                                            handled = 0;
                                            break result;
                                        }
                                        if (requestAccount.state > 3) {
                                            if (requestAccount.state >= 4) {
                                                this.sessionController.currentBuddy = null;
                                                this.sessionController.clearStatus(requestAccount);
                                                this.sessionController.removeContact(requestAccount);
                                                MessageList.getSharedInstance().showPopup(strings.getLocalString(7),
                                                        2147483647L, 200, 0);
                                            }
                                        } else {
                                            this.sessionController.currentBuddy = requestAccount;
                                            this.sessionController.showLoginError();
                                        }
                                        handled = 0;
                                        break result;
                                    }
                                    case 920:
                                        // A 920 on kind 272 drops the account without an alert;
                                        // other kinds show the alert. Both go on to the success
                                        // switch.
                                        if (request.kind == 272) {
                                            this.sessionController.currentBuddy = null;
                                            this.sessionController.clearStatus(requestAccount);
                                            this.sessionController.removeContact(requestAccount);
                                        } else {
                                            showStatusAlert(code, describeMessage(request), 200, requestAccount);
                                        }
                                        handled = 1;
                                        break result;
                                    default:
                                        break;
                                }
                                // Every code not settled above gets the generic failure prefix
                                // (local string 90) and a message chosen by request kind.
                                handled = 0;
                                StringBuffer buffer = new StringBuffer(strings.getLocalString(90));
                                switch (request.kind) {
                                    case 285: {
                                        String text;
                                        // Codes 409 and 531 replace the server message with
                                        // indexed text 18 and set legacyMode for the two protocols
                                        // tested here.
                                        if (code != 409 && code != 531) {
                                            text = new StringBuffer().append("").append(describeMessage(request))
                                                    .toString();
                                        } else {
                                            text = new StringBuffer().append("")
                                                    .append(this.sessionController.getIndexedText(18, requestAccount))
                                                    .toString();
                                            if (requestAccount.protocol.equals("aim")
                                                    || requestAccount.protocol.equals("icq")) {
                                                requestAccount.legacyMode = true;
                                            }
                                        }
                                        handled = 0;
                                        this.sessionController.removeContact(requestAccount);
                                        // Code 490 asks for an upgrade. With an upgrade URL that
                                        // is not "Forced", it prompts or shows a notice depending
                                        // on upgradeReady; a forced upgrade shows
                                        // showStatusForm(false); no URL shows
                                        // showStatusForm(true).
                                        if (code == 490) {
                                            if (!StringUtil.isEmpty(ChatController.upgradeUrl)) {
                                                if (!StringUtil.equalsIgnoreCase(ChatController.upgradeType, "Forced")) {
                                                    this.sessionController.currentBuddy = requestAccount;
                                                    if (!this.sessionController.upgradeReady) {
                                                        this.sessionController.showUpgradePrompt();
                                                    } else {
                                                        this.sessionController.showUpgradeNotice();
                                                    }
                                                } else {
                                                    this.sessionController.showStatusForm(false);
                                                }
                                            } else {
                                                this.sessionController.showStatusForm(true);
                                            }
                                            handled = 0;
                                            break;
                                        }
                                        showStatusAlert(code, text, -11, requestAccount);
                                        break;
                                    }
                                    case 287: {
                                        long duration = 3000;
                                        // A failed 287 removes the account and shows the message
                                        // for 3000 ms.
                                        this.sessionController.removeContact(requestAccount);
                                        buffer.append(" ").append(describeMessage(request));
                                        String text = buffer.toString();
                                        shared.showTextPopup(text, duration, 500);
                                        handled = 0;
                                        break;
                                    }
                                    case 299:
                                        showStatusAlert(request.resultCode, request.message, 500, requestAccount);
                                        break;
                                    case 1032: {
                                        // Takes the failed request off inFlight and drops the
                                        // group named in request.target from the local lists.
                                        requestAccount.inFlight--;
                                        buffer.append(" ").append(this.sessionController.chatStore.getLocalString(92));
                                        shared.showTextPopup(buffer.toString(), 3000, 200);
                                        String groupName = request.target;
                                        if (!StringUtil.isEmpty(groupName)) {
                                            requestAccount.getHistoryStore(false).removeGroup(groupName);
                                        }
                                        break;
                                    }
                                    case 1037:
                                    case 1046: {
                                        String text = describeMessage(request);
                                        // Service text for the code, when present, replaces the
                                        // server message.
                                        String errorText = ChatController.getServiceText(
                                                new StringBuffer().append("_").append(code).toString(), requestAccount);
                                        if (errorText != null) {
                                            text = errorText;
                                        }
                                        // For op 2 the unconfirmed entry is removed. An empty
                                        // message becomes local string 42 with %username% set to
                                        // the address; a non-empty one is replaced by indexed text
                                        // 20.
                                        if (request.op == 2) {
                                            requestAccount.getHistoryStore(false).removeFromGroup(request.target,
                                                    request.address);
                                            if (StringUtil.isEmpty(text)) {
                                                text = replaceIgnoreCase(strings.getLocalString(42), "%username%",
                                                        request.address);
                                            } else {
                                                text = this.sessionController.getIndexedText(20, requestAccount);
                                            }
                                        }
                                        buffer.append(" ").append(text);
                                        String message = buffer.toString();
                                        long duration = 2147483647L;
                                        shared.showTextPopup(message, duration, 500);
                                        handled = 0;
                                        break;
                                    }
                                    case 1042: {
                                        // Groups named in request.members stop being active and
                                        // wantsAlert is cleared; handled stays 1 so the success
                                        // switch below still runs.
                                        MessengerClient lists = requestAccount.getHistoryStore(false);
                                        if (request.members != null) {
                                            Vector members = request.members;
                                            for (int i1 = 0; i1 < members.size(); i1++) {
                                                lists.findGroup(members.elementAt(i1).toString()).active = false;
                                            }
                                            requestAccount.wantsAlert = false;
                                        }
                                        notifier.setTitleFor(strings.getLocalString(36), requestAccount);
                                        handled = 1;
                                        break;
                                    }
                                    case 1052: {
                                        // Clears the busy flag of the failed status request and
                                        // restores the saved status, as for code -2.
                                        if (request.busy) {
                                            request.busy = false;
                                        }
                                        buffer.append(" ").append(strings.getLocalString(26));
                                        shared.showTextPopup(buffer.toString(), 2147483647L, 500);
                                        requestAccount.setState(requestAccount.savedStatus);
                                        notifier.setTitleFor(null, requestAccount);
                                        this.sessionController.contactsChanged = true;
                                        handled = 0;
                                        break;
                                    }
                                    case 1053:
                                        handled = 0;
                                        break;
                                    case 1545:
                                        showStatusAlert(request.resultCode, request.message, 500, requestAccount);
                                        break;
                                    case 1557:
                                        handled = 1;
                                        break;
                                    case 1559:
                                        // No popup while the user is typing in a TextBox; local
                                        // string 127 is the default text when the service has none
                                        // for the code.
                                        if (!(this.sessionController.navigator.current instanceof TextBox)) {
                                            String text = strings.getLocalString(127);
                                            String errorText = ChatController.getServiceText(
                                                    new StringBuffer().append("_").append(code).toString(),
                                                    requestAccount);
                                            if (errorText != null) {
                                                text = errorText;
                                            }
                                            buffer.append(" ").append(text);
                                            shared.showTextPopup(buffer.toString(), 2147483647L, 500);
                                        }
                                        handled = 0;
                                        break;
                                    default: {
                                        buffer.append(" ").append(describeMessage(request));
                                        String text = buffer.toString();
                                        long duration = 2147483647L;
                                        shared.showTextPopup(text, duration, 500);
                                        handled = 0;
                                        break;
                                    }
                                }
                            }
                        } else {
                            handled = 1;
                        }
                    }
                    // Success handling runs only once the account has left state 1 or push
                    // connections are pending. Kinds that queue a follow-up take the finished
                    // request off inFlight, the per-account count of requests awaiting a reply,
                    // and add one for the follow-up.
                    if (handled != 0) {
                        if (account.state != 1 || this.sessionController.hasPushConnections) {
                            int queued = 1;
                            Contact owner = request.account;
                            try {
                                switch (request.kind) {
                                    case 268:
                                        // Decrementing and then incrementing around the follow-up
                                        // keeps inFlight balanced: one request done, one sent.
                                        owner.inFlight--;
                                        queueRequest(302, owner);
                                        owner.inFlight++;
                                        break;
                                    case 285:
                                        owner.inFlight--;
                                        // Applies only while the account is in state 3, the state
                                        // login() sets when it sends kind 285.
                                        if (owner.state == 3) {
                                            ChatController.saveSettings(owner);
                                            notifier.setTitleFor(this.sessionController.getIndexedText(110, owner), owner);
                                            owner.prefix = owner.userName;
                                            owner.suffix = owner.note;
                                            // A non-zero rank chains the next step: kind 268, or,
                                            // for order 13, the history request that
                                            // requestHistory chooses.
                                            if (owner.rank != 0) {
                                                if (owner.order != 13) {
                                                    queueRequest(268, owner);
                                                } else {
                                                    requestHistory(owner);
                                                }
                                                owner.inFlight++;
                                            }
                                            // For the one protocol tested here, the session key is
                                            // kept as a setting once it is known.
                                            if (owner.isProtocol("yhoo") && owner.sessionKey != null) {
                                                ChatController.getState().putSetting("YHOO_AUTH_COOKIE",
                                                        owner.sessionKey);
                                            }
                                        }
                                        break;
                                    case 287:
                                        // A confirmed 287 clears the pending transfer, moves the
                                        // account back to state 1 and removes it from the
                                        // controller.
                                        owner.pendingTransfer = false;
                                        owner.inFlight--;
                                        notifier.setTitleFor(this.sessionController.getIndexedText(107, owner), owner);
                                        owner.setState((byte) 1);
                                        this.sessionController.removeContact(owner);
                                        break;
                                    case 302:
                                        requestHistory(owner);
                                        break;
                                    case 1032:
                                        owner.inFlight--;
                                        alertSink.showTextPopup(this.sessionController.chatStore.getLocalString(44),
                                                3000, 200);
                                        break;
                                    case 1037:
                                    case 1046: {
                                        owner.inFlight--;
                                        Contact listOwner = request.account;
                                        MessengerClient lists = listOwner.getHistoryStore(false);
                                        switch (request.op) {
                                            // Reply to one group's member request. Ids lose their
                                            // prefixes, entries missing from the reply are
                                            // removed, and ids are paired with names by position,
                                            // with "" when names run out. Example: ids [a, b] with
                                            // names [Ann] gives a named Ann and b named "".
                                            case 1: {
                                                Vector contactIds = request.alerts;
                                                Vector contactNames = request.subscriptions;
                                                ServiceRequest.stripWvPrefixes(contactIds);
                                                String groupName = ServiceRequest.decodeAddress(request.target);
                                                contactIds.size();
                                                // decrementPending counts down the pendingCount set
                                                // by the 1040 handling; 0 means this was the last
                                                // group to answer.
                                                int remaining = listOwner.decrementPending();
                                                String groupLabel = request.query;
                                                if (!StringUtil.isEmpty(groupLabel)) {
                                                    lists.renameGroup(groupName, groupLabel);
                                                }
                                                EntryTable group = lists.findGroup(groupName);
                                                if (group != null) {
                                                    Enumeration enumeration = group.getEntries();
                                                    while (enumeration.hasMoreElements()) {
                                                        String id = ((MenuEntry) enumeration.nextElement()).label;
                                                        if (!contactIds.contains(id)) {
                                                            group.removeEntry(id);
                                                        }
                                                    }
                                                } else {
                                                    group = new EntryTable(groupName, 1);
                                                }
                                                for (int i2 = 0; i2 < contactIds.size(); i2++) {
                                                    String id = (String) contactIds.elementAt(i2);
                                                    String name;
                                                    if (contactNames.size() > i2) {
                                                        name = (String) contactNames.elementAt(i2);
                                                    } else {
                                                        name = "";
                                                    }
                                                    group.addEntry(id, name, 0);
                                                    if (lists.defaultGroup != null) {
                                                        lists.defaultGroup.setSummary(id, name);
                                                    }
                                                }
                                                group.active = false;
                                                lists.dirty = true;
                                                // After the last group, the block list is requested
                                                // (1547) when enabled, all groups are reactivated,
                                                // the lists are saved and the initial status is
                                                // applied.
                                                if (remaining == 0) {
                                                    if (listOwner.rank != 0 && listOwner.blockListEnabled) {
                                                        queueRequest(1547, listOwner);
                                                        listOwner.inFlight++;
                                                    }
                                                    Vector groupNames = lists.getGroupNames();
                                                    if (groupNames.size() > 0) {
                                                        for (int i2 = 0; i2 < groupNames.size(); i2++) {
                                                            lists.findGroup(groupNames.elementAt(i2).toString()).active = true;
                                                            listOwner.wantsAlert = true;
                                                        }
                                                    }
                                                    lists.saveLists(listOwner);
                                                    applyInitialStatus(listOwner);
                                                }
                                                break;
                                            }
                                            case 2: {
                                                // Confirmed add: the entry is stored with
                                                // request.resource as its summary, the contact's
                                                // name is updated when the summary differs from the
                                                // id, and the lists are saved before its presence is
                                                // queried.
                                                String id = ServiceRequest.stripWvPrefix(request.address);
                                                lists.addContactEntry(request.target, id, request.resource, 0);
                                                MenuEntry entry = lists.findContact(request.target, id);
                                                if (entry != null && !StringUtil.equalsIgnoreCase(id, entry.summary)) {
                                                    lists.updateContactName(id, entry.summary);
                                                }
                                                lists.saveLists(listOwner);
                                                queryContacts(null, id, listOwner);
                                                MessageList.getSharedInstance().showPopup(replaceIgnoreCase(
                                                        ChatController.getState().getLocalString(192), "%userID%", id),
                                                        3000, 200, 0);
                                                int screenId = this.sessionController
                                                        .getScreenId(this.sessionController.navigator.current);
                                                ChatItem chatView = this.sessionController.chatRenderer;
                                                // The chat view is only reattached to the form when
                                                // screen 1021 or 1056 is showing.
                                                if (chatView != null && (screenId == 1021 || screenId == 1056)) {
                                                    chatView.setForm(ChatController.getInstance().form);
                                                }
                                                break;
                                            }
                                            case 3: {
                                                // Confirmed move or copy: the group names are listed
                                                // in a 3000 ms popup, with %userID% in local string
                                                // 193 replaced by the space-separated names.
                                                Vector groups = request.groups;
                                                ServiceRequest.stripWvPrefixes(groups);
                                                lists.saveLists(listOwner);
                                                int size = groups.size();
                                                StringBuffer buffer = new StringBuffer();
                                                for (int i2 = 0; i2 < size; i2++) {
                                                    buffer.append((String) groups.elementAt(i2)).append(" ");
                                                }
                                                MessageList.getSharedInstance().showPopup(replaceIgnoreCase(
                                                        ChatController.getState().getLocalString(193), "%userID%",
                                                        buffer.toString()), 3000, 200, 0);
                                                break;
                                            }
                                            case 5:
                                                lists.removeGroup(request.target);
                                                break;
                                            case 6: {
                                                // Rename: request.prefix holds the old group name
                                                // and request.suffix the new one; only the group's
                                                // name field changes.
                                                String groupName = request.prefix;
                                                String newGroupLabel = request.suffix;
                                                EntryTable group = lists.findGroup(groupName);
                                                if (group != null) {
                                                    group.name = newGroupLabel;
                                                    lists.dirty = true;
                                                }
                                                lists.saveLists(listOwner);
                                                break;
                                            }
                                            case 7: {
                                                String id = ServiceRequest.stripWvPrefix(request.address);
                                                // An empty display name falls back to the id, so the
                                                // contact never shows a blank name.
                                                String displayName = request.resource;
                                                if (StringUtil.isEmpty(displayName)) {
                                                    displayName = id;
                                                }
                                                lists.updateContactName(id, displayName);
                                                lists.saveLists(listOwner);
                                                ChatController.getInstance().accountRecovery.reloadConversation();
                                                notifier.setTitleFor(null, listOwner);
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Group-list reply. It starts the session, removes local
                                    // groups missing from the reply, creates new ones, requests
                                    // each group's members (1046) while the account is in state 3,
                                    // sets pendingCount to the number of groups and moves the
                                    // account to state 4. An empty list puts the account straight
                                    // in state 9.
                                    case 1040: {
                                        owner.inFlight--;
                                        startSession(owner);
                                        Vector groupNames = request.decodeItems();
                                        if (groupNames.size() != 0) {
                                            MessengerClient lists = owner.getHistoryStore(false);
                                            if (groupNames.size() != 0) {
                                                Vector knownGroups = lists.getGroupNames();
                                                for (int i2 = 0; i2 < knownGroups.size(); i2++) {
                                                    String groupName = (String) knownGroups.elementAt(i2);
                                                    // Example: a local list [Friends, Old] with a reply
                                                    // of [Friends, Work] removes Old, creates Work and
                                                    // sets pendingCount to 2.
                                                    if (!groupNames.contains(groupName)) {
                                                        lists.removeGroup(groupName);
                                                    }
                                                }
                                                for (int i2 = 0; i2 < groupNames.size(); i2++) {
                                                    lists.getOrCreateGroup((String) groupNames.elementAt(i2));
                                                }
                                                lists.dirty = true;
                                                // A connected account relabels its buddy group with
                                                // indexed text 30.
                                                if (owner.isConnected()) {
                                                    String label = ChatController.getInstance().getIndexedText(30, owner);
                                                    lists.renameGroup(owner.buddyGroupName, label);
                                                }
                                                for (int i2 = 0; i2 < groupNames.size(); i2++) {
                                                    if (owner.state == 3) {
                                                        ServiceRequest groupRequest = newRequest(1046, owner);
                                                        groupRequest.setTarget((String) groupNames.elementAt(i2));
                                                        enqueueAndWait(groupRequest);
                                                        owner.inFlight++;
                                                    }
                                                }
                                                owner.pendingCount = groupNames.size();
                                                if (!owner.isProtocol("aim") && !owner.isProtocol("icq")
                                                        && !owner.isProtocol("myspace")) {
                                                    queryContacts(groupNames, "", owner);
                                                } else {
                                                    queryContacts(groupNames, "", owner);
                                                }
                                            }
                                            owner.setState((byte) 4);
                                            break;
                                        }
                                        owner.setState((byte) 9);
                                        notifier.setTitleFor(null, owner);
                                        break;
                                    }
                                    case 1042: {
                                        owner.inFlight--;
                                        // The count is clamped at zero because several paths take
                                        // a 1042 off inFlight.
                                        if (owner.inFlight < 0) {
                                            owner.inFlight = 0;
                                        }
                                        // A non-null footer means the contact was renamed from
                                        // request.address to request.footer. Its entries in every
                                        // group, its conversation key and its conversation record
                                        // all move to the new id, and its summary is kept.
                                        if (request.footer != null) {
                                            Contact renamedAccount = request.account;
                                            String newId = request.footer;
                                            String oldId = request.address;
                                            MessengerClient renamedLists = renamedAccount.getHistoryStore(false);
                                            MenuEntry oldEntry = renamedLists.findContactByName(oldId);
                                            for (int i2 = 0; i2 < renamedLists.contactGroups.size(); i2++) {
                                                EntryTable group = (EntryTable) renamedLists.contactGroups.elementAt(i2);
                                                Enumeration enumeration = group.getEntries();
                                                while (enumeration.hasMoreElements()) {
                                                    Object item = enumeration.nextElement();
                                                    if (!(item instanceof String)
                                                            && StringUtil.equalsIgnoreCase(((MenuEntry) item).label, oldId)) {
                                                        group.renameEntry(oldId, newId);
                                                    }
                                                }
                                            }
                                            String summary = null;
                                            if (oldEntry != null) {
                                                summary = oldEntry.summary;
                                            }
                                            MessengerClient conversations = renamedAccount.getOwnStore();
                                            // Conversation keys are lower-cased, so the old key is
                                            // looked up, removed and stored again in lower case.
                                            MessageList conversation = (MessageList) conversations.conversationsByName
                                                    .get(oldId.toLowerCase());
                                            if (conversation != null) {
                                                conversations.conversationsByName.remove(oldId.toLowerCase());
                                                conversation.setLabel(newId);
                                                conversations.conversationsByName.put(newId.toLowerCase(), conversation);
                                                conversations.parentClient.removeConversationRecord(oldId);
                                                conversations.parentClient.addRecentContact(newId, summary, 0L);
                                            }
                                            if (summary != null && !StringUtil.equalsIgnoreCase(newId, summary)) {
                                                renamedLists.updateContactName(newId, summary);
                                            }
                                        }
                                        Vector contacts = request.contacts;
                                        Contact updatedAccount = request.account;
                                        int size = contacts.size();
                                        for (int i2 = 0; i2 < size; i2++) {
                                            MenuEntry entry = (MenuEntry) contacts.elementAt(i2);
                                            // An entry for the account's own user name updates the
                                            // account's nickname from the entry's summary and
                                            // saves the account settings.
                                            if (entry != null && updatedAccount.userName.equals(entry.label)
                                                    && entry.summary != null) {
                                                updatedAccount.nickname = entry.summary;
                                                ChatController.saveSettings(updatedAccount);
                                            }
                                            // Pending push connections trigger one full presence
                                            // request and one 1042 for the own user; the flag is
                                            // then cleared so this happens once.
                                            if (this.sessionController.hasPushConnections) {
                                                requestPresence(updatedAccount);
                                                ServiceRequest presence = newRequest(1042, updatedAccount);
                                                presence.setMembers((Vector) null, updatedAccount.userName);
                                                enqueueAndWait(presence);
                                                this.sessionController.hasPushConnections = false;
                                            }
                                            this.sessionController.contactsChanged = true;
                                            MessengerClient contactLists = updatedAccount.getHistoryStore(false);
                                            boolean msn = updatedAccount.isProtocol("msn");
                                            if (entry != null) {
                                                StringBuffer headers = contactLists.requestHeaders;
                                                String id = entry.label;
                                                int kind = entry.kind;
                                                int entryState = entry.state;
                                                String summary = entry.summary;
                                                String description = entry.description;
                                                String[] avatarUrls = entry.tags;
                                                String statusText = entry.statusText;
                                                new Vector(2);
                                                // The new state, summary, description, tags and
                                                // status text go to every group holding the id, and
                                                // the summary also goes to the default group's
                                                // record.
                                                Vector groups = contactLists.groupsContaining(id);
                                                if (groups.size() != 0) {
                                                    for (int i3 = 0; i3 < groups.size(); i3++) {
                                                        EntryTable group = contactLists.findGroup((String) groups.elementAt(i3));
                                                        if (group != null) {
                                                            group.update(id, kind, entryState, msn, summary, description,
                                                                    avatarUrls, statusText);
                                                        }
                                                    }
                                                    contactLists.defaultGroup.setSummary(id, summary);
                                                }
                                                // loadedCount grows by one per updated entry until
                                                // it passes unreadCount, so it stops at unreadCount
                                                // + 1.
                                                if (updatedAccount.loadedCount <= this.unreadCount) {
                                                    updatedAccount.loadedCount++;
                                                }
                                                ChatItem chatView = this.sessionController.chatRenderer;
                                                // The chat view is redrawn only when it shows this
                                                // account on the chat form and the open conversation
                                                // is with this entry.
                                                if (chatView != null && updatedAccount == chatView.protocol) {
                                                    Form form = this.sessionController.form;
                                                    if (form != null && this.sessionController.navigator.current == form) {
                                                        MessageList conversation = chatView.currentChat;
                                                        if (conversation != null
                                                                && conversation.titleText.equals(entry.label)) {
                                                            refreshChatView();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        MessengerClient accountLists = owner.getHistoryStore(false);
                                        // Groups listed in request.members stop being active and
                                        // wantsAlert is cleared, as in the failure path.
                                        if (request.members != null) {
                                            Vector members = request.members;
                                            for (int i2 = 0; i2 < members.size(); i2++) {
                                                accountLists.findGroup(members.elementAt(i2).toString()).active = false;
                                            }
                                            owner.wantsAlert = false;
                                        }
                                        // A reply carrying an image turns request.cipher into the
                                        // contact's icon and shows it.
                                        if (request.hasImage) {
                                            MenuEntry entry = accountLists.findContactByName(request.address);
                                            if (entry != null) {
                                                byte[] imageData = request.cipher;
                                                if (imageData != null) {
                                                    entry.icon = Image.createImage(imageData, 0, imageData.length);
                                                }
                                                this.sessionController.showMessageImage(entry);
                                            }
                                        }
                                        owner.getHistoryStore(false).markDirty();
                                        if (this.sessionController.navigator.current == this.sessionController.accountRecovery) {
                                            this.sessionController.accountRecovery.requestRepaint();
                                        }
                                        break;
                                    }
                                    case 1049:
                                        // Authorization requests are kept in contactGroups for the
                                        // prompt step at the end of the pass, not handled here.
                                        this.contactGroups.addElement(request);
                                        queued = 0;
                                        break;
                                    case 1051:
                                        owner.getHistoryStore(false).markDirty();
                                        break;
                                    case 1052: {
                                        // the own status icon is drawn again with the list
                                        this.sessionController.needsRefresh = true;
                                        // The presence from the reply is stored as the saved
                                        // status only while the account is online (state 9 or
                                        // more).
                                        if (owner.state >= 9) {
                                            if (request.busy) {
                                                request.account.nickname = request.nick;
                                                request.busy = false;
                                            }
                                            owner.savedStatus = request.statusFromPresence();
                                            ChatController.saveSettings(owner);
                                            this.sessionController.refreshChat(owner);
                                        }
                                        notifier.setTitleFor(null, owner);
                                        this.sessionController.contactsChanged = true;
                                        ChatItem chatView = this.sessionController.chatRenderer;
                                        if (chatView != null) {
                                            chatView.setForm(ChatController.getInstance().form);
                                        }
                                        if (this.sessionController.navigator.current == this.sessionController.accountRecovery) {
                                            this.sessionController.accountRecovery.reloadConversation();
                                        }
                                        break;
                                    }
                                    case 1053: {
                                        owner.inFlight--;
                                        notifier.setTitleFor(null, owner);
                                        MessengerClient lists = owner.getHistoryStore(false);
                                        Vector groupNames = lists.getGroupNames();
                                        // Adds each group's entry count to unreadCount, one at a
                                        // time. Example: groups of 3 and 2 entries raise it by 5.
                                        for (int i2 = 0; i2 < groupNames.size(); i2++) {
                                            int count = lists.findGroup((String) groupNames.elementAt(i2)).getCount();
                                            int i3 = 0;
                                            while (i3 < count) {
                                                i3++;
                                                this.unreadCount++;
                                            }
                                        }
                                        break;
                                    }
                                    case 1542: {
                                        owner.inFlight--;
                                        Contact blockAccount = request.account;
                                        String address = request.address;
                                        // With no address, every contact in request.contacts is
                                        // blocked. With an address, the contact is set to
                                        // notifyFlag, and unblocking first queries that contact's
                                        // presence.
                                        boolean blocked = request.notifyFlag;
                                        MessengerClient lists = blockAccount.getHistoryStore(false);
                                        this.sessionController.contactsChanged = true;
                                        boolean msn = blockAccount.isProtocol("msn");
                                        if (address == null) {
                                            Vector contacts = request.contacts;
                                            if (contacts != null) {
                                                for (int i2 = 0; i2 < contacts.size(); i2++) {
                                                    lists.setBlocked((String) contacts.elementAt(i2), true, msn);
                                                }
                                            }
                                        } else {
                                            if (!blocked) {
                                                sendContactQuery(null, address, blockAccount, true);
                                            }
                                            lists.setBlocked(address, blocked, msn);
                                        }
                                        ChatItem chatView = this.sessionController.chatRenderer;
                                        if (chatView != null && blockAccount == chatView.protocol) {
                                            refreshChatView();
                                        }
                                        lists.saveLists(blockAccount);
                                        if (this.sessionController.navigator.current == this.sessionController.accountRecovery) {
                                            this.sessionController.accountRecovery.requestRepaint();
                                        }
                                        break;
                                    }
                                    case 1547: {
                                        owner.inFlight--;
                                        Vector items = request.items;
                                        // Every item in the block list reply is marked blocked
                                        // after its prefix is stripped; then a 1042 for the own
                                        // user refreshes presence.
                                        if (items != null && items.size() > 0) {
                                            MessengerClient lists = owner.getHistoryStore(false);
                                            boolean msn = owner.isProtocol("msn");
                                            for (int i2 = 0; i2 < items.size(); i2++) {
                                                lists.setBlocked(ServiceRequest.stripWvPrefix((String) items.elementAt(i2)),
                                                        true, msn);
                                            }
                                        }
                                        ServiceRequest presence = newRequest(1042, owner);
                                        presence.setMembers((Vector) null, owner.userName);
                                        enqueueAndWait(presence);
                                        owner.inFlight++;
                                        break;
                                    }
                                    case 1557: {
                                        // Pending push connections first trigger a full presence
                                        // request, and a paused animation resumes.
                                        if (this.sessionController.hasPushConnections) {
                                            requestPresence(request.account);
                                            this.sessionController.hasPushConnections = false;
                                            MessageList sharedList = MessageList.getSharedInstance();
                                            if (MessageList.isAnimating()) {
                                                sharedList.resumeFromPause();
                                            }
                                        }
                                        // The sender is stripped of its prefix and lower-cased to
                                        // match the keys of conversationsByName.
                                        String sender = request.title;
                                        if (!StringUtil.isEmpty(sender)) {
                                            sender = ServiceRequest.stripWvPrefix(sender).toLowerCase();
                                        }
                                        MessengerClient conversations = owner.getOwnStore();
                                        if (0 != 1) {
                                            String text = request.uri;
                                            MessageList conversation = (MessageList) conversations.conversationsByName
                                                    .get(sender.toLowerCase());
                                            // A message from a sender with no conversation opens a
                                            // new one, which may evict the oldest conversation.
                                            if (conversation == null) {
                                                if (StringUtil.isEmpty(conversations.parentClient.findGroupName(sender))) {}
                                                conversation = conversations.newConversation(sender);
                                            }
                                            if (conversations.sessionController.currentContact == conversations.currentAccount) {
                                                conversations.sessionController.setLastSender(sender);
                                            }
                                            // The conversation record's timestamp is set to now,
                                            // which moves it up in the age-sorted default group.
                                            conversations.parentClient.findConversationRecord(sender).timestamp = System
                                                    .currentTimeMillis();
                                            // pendingRedraw is the unread flag saved by
                                            // saveConversations and cleared by
                                            // markConversationRead.
                                            conversation.pendingRedraw = true;
                                            System.currentTimeMillis();
                                            ChatItem chatView = conversations.sessionController.chatRenderer;
                                            if (chatView != null) {
                                                chatView.onChatSwitched(conversation);
                                            }
                                            conversation.appendMessage(text, ">", conversations.currentAccount);
                                            MessageList lastConversation = conversations.lastConversationRef;
                                            // The incoming sound plays when sound is on, the
                                            // player is idle, and the message is for another
                                            // conversation than the last one or the chat form is
                                            // not showing.
                                            if (ChatController.soundEnabled && conversations.alertSound.stopped
                                                    && (lastConversation == null || !lastConversation.equals(conversation)
                                                    || lastConversation.equals(conversation)
                                                    && conversations.sessionController.navigator.current != conversations.sessionController.form)) {
                                                ThemeBitmap sound = (ThemeBitmap) ChatController.getState()
                                                        .getCachedObject(new StringBuffer().append("/imrcv")
                                                        .append(conversations.currentAccount.protocol).toString());
                                                conversations.alertSound.play(sound, conversations.currentAccount);
                                            }
                                            if (ChatController.vibrationEnabled) {
                                                int screenId;
                                                if (conversations.sessionController.navigator.current instanceof FormScreen) {
                                                    screenId = ((FormScreen) conversations.sessionController.navigator.current).screenId;
                                                } else {
                                                    screenId = conversations.sessionController
                                                            .getScreenId(conversations.sessionController.navigator.current);
                                                }
                                                // Vibrates for 1500 ms unless the message belongs to
                                                // the last conversation and screen 1021 is showing.
                                                if (lastConversation == null || !lastConversation.equals(conversation)
                                                        || screenId != 1021) {
                                                    conversations.sessionController.navigator.display.vibrate(1500);
                                                }
                                            }
                                            if (conversations.sessionController.chatRenderer != null) {
                                                conversations.sessionController.chatRenderer.updateCommands();
                                                conversations.sessionController.chatRenderer.repaintItem();
                                            }
                                            conversations.dirty = true;
                                            MenuEntry entry = owner.getHistoryStore(false).findContactByName(sender);
                                            // A sender found only as a root entry, and not the
                                            // account's own user, gets a silent presence query.
                                            if (entry != null && entry.isRoot() && !owner.userName.equals(sender)) {
                                                sendContactQuery(null, sender, owner, true);
                                            }
                                        }
                                        break;
                                    }
                                    case 1826:
                                        // Reply 1826 leads on to the 1040 group-list request, as
                                        // requestHistory chains it.
                                        owner.inFlight--;
                                        queueRequest(1040, owner);
                                        owner.inFlight++;
                                        break;
                                    case 2570:
                                        // Only mode 90 requests join the pending authorization
                                        // list.
                                        if (request.mode == 90) {
                                            this.contactGroups.addElement(request);
                                        }
                                        queued = 0;
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception e) {}
                        }
                        // A disconnectLevel of 1 or more dismisses the account after its reply has
                        // been applied.
                        if (request.disconnectLevel >= 1) {
                            ChatController.getInstance().dismissContact(request.account);
                        }
                    } else {
                        // Failures take the request off inFlight, clamped at zero. Kinds 33, 1557
                        // and 1559 are skipped; sendMessage queues 1559 without raising inFlight.
                        switch (request.kind) {
                            case 33:
                            case 1557:
                            case 1559:
                                break;
                            default:
                                account.inFlight--;
                                if (account.inFlight < 0) {
                                    account.inFlight = 0;
                                }
                                break;
                        }
                    }
                    // Any 1042 reply for an account at state 4 or above dismisses it from the
                    // controller and starts its session if that has not happened yet.
                    if (request.kind == 1042 && account.state >= 4) {
                        ChatController.getInstance().dismissContact(account);
                        startSession(account);
                    }
                } else {
                    this.dirty = true;
                }
                // Polling for the controller's current contact once it is online. It decides
                // whether to send a silent query for the partners of every open conversation
                // (query) and whether to refresh presence for all groups (refresh), then
                // reschedules nextPoll.
                polling: {
                    if (this.sessionController.currentContact != null && this.sessionController.currentContact.state >= 9) {
                        Contact current = this.sessionController.currentContact;
                        boolean chatVisible = this.sessionController.chatVisible;
                        long lastActivity = StringUtil.getLastKeyTime();
                        try {
                            int refresh = 0;
                            int query = 0;
                            // A contact that is not connected is only remembered, so the next pass
                            // counts as a different contact.
                            if (!current.isConnected()) {
                                currentAccount = current;
                                break polling;
                            }
                            long nextPoll = current.nextPoll;
                            long now = System.currentTimeMillis();
                            // nextPoll of 0 means no poll is scheduled yet, so this pass only
                            // schedules one. Example: priority 0 sets nextPoll to now + 90000.
                            if (nextPoll == 0L) {
                                current.nextPoll = now + MessengerClient.RETRY_DELAYS_MS[current.priority];
                                break polling;
                            }
                            // Same contact as on the last pass. With the chat visible, a due
                            // nextPoll sends a query and presence older than 300000 ms sends a
                            // refresh. With the chat hidden, listsChanged holds the last pass's
                            // visibility: right after the chat was hidden, a refresh needs
                            // presence older than 90000 ms; otherwise it needs a due nextPoll.
                            if (currentAccount == current) {
                                if (chatVisible) {
                                    if (nextPoll < now) {
                                        query = 1;
                                    }
                                    if (current.lastSeen + 300000L < now) {
                                        refresh = 1;
                                    }
                                } else if (listsChanged != chatVisible
                                        ? current.lastSeen + MessengerClient.RETRY_DELAYS_MS[0] < now
                                        : nextPoll < now) {
                                    refresh = 1;
                                }
                            } else {
                                // A contact seen for the first time gets both a query and a
                                // refresh when either timer has expired, and its counter starts
                                // again.
                                if (nextPoll < now || current.lastSeen + MessengerClient.RETRY_DELAYS_MS[0] < now) {
                                    query = 1;
                                    refresh = 1;
                                }
                                current.resetCounter();
                            }
                            if (query != 0) {
                                Vector ids = new Vector();
                                MessengerClient conversations = current.getOwnStore();
                                MessengerClient lists = current.getHistoryStore(false);
                                // Only conversation partners that are still in the contact lists
                                // are queried, all in one silent request.
                                if (conversations != null && lists != null) {
                                    Enumeration enumeration = conversations.conversationNames();
                                    while (enumeration.hasMoreElements()) {
                                        String id = (String) enumeration.nextElement();
                                        if (lists.findContactEntry(id) != null) {
                                            ids.addElement(id);
                                        }
                                    }
                                    sendContactRequest(null, "", ids, current, true);
                                }
                            }
                            if (refresh != 0) {
                                requestPresenceUpdate(current, true);
                                current.lastSeen = now;
                            }
                            // No key press within the priority's idle limit raises the contact's
                            // counter and pushes the next poll back. Example: priority 0 with no
                            // key for 180000 ms.
                            if (lastActivity + pollIntervals[current.priority] < now) {
                                current.incrementCounter();
                                current.nextPoll = now + MessengerClient.RETRY_DELAYS_MS[current.priority];
                            }
                            // A key press since the last pass resets the counter for contacts
                            // whose priority is not 0.
                            if (this.lastPollTime != lastActivity && current.priority != 0) {
                                current.resetCounter();
                                current.nextPoll = now + MessengerClient.RETRY_DELAYS_MS[current.priority];
                            }
                            // Sending anything reschedules the poll, so a contact is not polled
                            // twice within one delay.
                            if (refresh != 0 || query != 0) {
                                current.nextPoll = now + MessengerClient.RETRY_DELAYS_MS[current.priority];
                            }
                        } catch (Exception e) {}
                        this.lastPollTime = lastActivity;
                        listsChanged = chatVisible;
                        currentAccount = current;
                    }
                }
                // Contacts in state 2 with failures and no session in the queue are activated
                // again.
                for (int i = 0; i < this.sessionController.getContactCount(); i++) {
                    Contact contact = this.sessionController.getContactEntryAt(i);
                    if (contact.state == 2 && contact.failures != 0 && !messageQueue.hasSession(contact)) {
                        this.sessionController.activateContact(contact);
                    }
                }
                // autoScroll works as a one-shot permission to prompt. While the conversation menu
                // is showing, continue skips the rest of the pass, including the sleep and the
                // idle check.
                if (!this.contactGroups.isEmpty() && this.sessionController.autoScroll) {
                    this.sessionController.autoScroll = false;
                    if (this.sessionController.conversationMenu != null
                            && this.sessionController.navigator.current == this.sessionController.conversationMenu) {
                        continue;
                    }
                    ServiceRequest pending = (ServiceRequest) this.contactGroups.firstElement();
                    String sender = ServiceRequest.stripWvPrefix(pending.title);
                    if (!StringUtil.isEmpty(sender)) {
                        Contact pendingAccount = pending.account;
                        // A sender already in the account's attributes needs no prompt, so its
                        // request is dropped.
                        if (pendingAccount.attributes != null && pendingAccount.attributes.containsKey(sender)) {
                            this.contactGroups.removeElement(pending);
                        } else {
                            // Commands are created lazily before the first prompt uses them.
                            if (Constants.viewCommand == null) {
                                this.sessionController.initResources();
                            }
                            alertSink.setHandlers(Constants.viewCommand, Constants.laterPreset);
                            String text = replaceIgnoreCase(this.sessionController.chatStore.getLocalString(156),
                                    "%senderId%", sender);
                            // Shows local string 156 with the sender filled in, using the view and
                            // later commands, and keeps the request as the popup's payload.
                            alertSink.showPopupWithPayload(text, 2147483647L, 1047, 1, pending);
                        }
                    }
                }
                // Sleeps 250 ms after a pass that had nothing to do or changed state, then clears
                // the flag.
                if (this.dirty) {
                    Thread.sleep(250);
                    this.dirty = false;
                }
                long lastActivity = StringUtil.getLastKeyTime();
                // No key press for longer than autoExitMillis calls onIdle and asks for garbage
                // collection.
                if (System.currentTimeMillis() - lastActivity > this.sessionController.autoExitMillis) {
                    this.sessionController.onIdle();
                    StringUtil.collectGarbage();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Rewrites the conversations store for currentAccount's protocol when this store is dirty and
     * the account remembers its password or is online. It writes one record per conversation and
     * returns false when writing or closing fails; dirty then stays set, so a later call tries
     * again.
     */
    public boolean saveConversations(Contact account) {
        if (dirty && (account.rememberPassword || account.state >= 9)) {
            RecordStore store = null;
            boolean failed = false;
            String storeName = new StringBuffer().append(currentAccount.protocol).append("conversations").toString();
            try {
                // The old store is deleted first, so conversations closed since the last save
                // disappear; a missing store is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {}
            try {
                RecordStore openStore = RecordStore.openRecordStore(storeName, true);
                store = openStore;
                ByteReader writer = new ByteReader(false, false, false, false);
                Enumeration enumeration = conversationsByName.elements();
                while (enumeration.hasMoreElements()) {
                    String domain = null;
                    MessageList conversation = (MessageList) enumeration.nextElement();
                    writer.reset();
                    String userName = currentAccount.userName;
                    writer.writeString(userName);
                    if (currentAccount.protocol.equals("msn")) {
                        // Character 64 is '@', so the stored domain keeps the '@'. Example:
                        // "user@host" stores "@host"; loadConversations checks the same suffix.
                        int at = userName.indexOf(64);
                        if (at != -1) {
                            domain = userName.substring(at);
                        }
                        writer.writeString(domain);
                    }
                    writer.writeString(conversation.titleText);
                    MenuEntry record = parentClient.findConversationRecord(conversation.titleText);
                    String displayName;
                    if (record != null) {
                        displayName = record.getDisplayName();
                    } else {
                        displayName = "";
                    }
                    writer.writeString(displayName);
                    writer.writeLong(conversation.lastActivity);
                    writer.writeLong(record != null ? record.timestamp : 0L);
                    int unread;
                    // The unread flag is saved as one byte, 1 or 0.
                    if (conversation.pendingRedraw) {
                        unread = 1;
                    } else {
                        unread = 0;
                    }
                    writer.writeByte((byte) unread);
                    int index = 0;
                    Vector parts = conversation.items;
                    int size = parts.size();
                    // consecutive parts of one message are joined into a single text
                    while (index < size) {
                        ThemeManager first = (ThemeManager) parts.elementAt(index);
                        // A part's width serves as its message sequence number; the first part's
                        // value and direction are kept for the whole joined message.
                        int sequence = first.width;
                        String direction = first.direction;
                        StringBuffer buffer = new StringBuffer();
                        for (; index < size; index++) {
                            ThemeManager part = (ThemeManager) parts.elementAt(index);
                            int partSequence = part.width;
                            String partDirection = part.direction;
                            int style = part.kind;
                            if (partDirection == null) {
                                partDirection = " ";
                            }
                            // A later sequence with direction "<" or ">" starts the next message.
                            // The first part has an equal sequence, so each outer pass takes at
                            // least one part and the loop always ends.
                            if (sequence < partSequence
                                    && (partDirection.compareTo("<") == 0 || partDirection.compareTo(">") == 0)) {
                                break;
                            }
                            // Styles 2 and 32 are appended as they are. Other parts get a trailing
                            // space unless their style has only bits 0x1c set and isLinked joins
                            // them to the next part. Example: a linked "hel" and then "lo" give
                            // "hello".
                            if (style != 2 && style != 32) {
                                if (index + 1 < size && (style & 0x1c) == style
                                        && conversation.isLinked(index, index + 1)) {
                                    buffer.append(part.label);
                                } else {
                                    buffer.append(new StringBuffer().append(part.label).append(" ").toString());
                                }
                            } else {
                                buffer.append(part.label);
                            }
                        }
                        writer.writeString(direction);
                        writer.writeString(buffer.toString().trim());
                    }
                    // Record layout: user name, the domain for one protocol, title, display name,
                    // lastActivity, record timestamp, unread byte, then (direction, text) pairs.
                    openStore.addRecord(writer.getBuffer(), 0, writer.getLength());
                }
                openStore.closeRecordStore();
                store = null;
            } catch (Exception e) {
                failed = true;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                return false;
            }
            if (failed) {
                return false;
            }
            dirty = false;
        }
        return true;
    }

    /**
     * Reads the records that saveConversations wrote and rebuilds a conversation for each record
     * with at least one message. It stops at the first record that belongs to another user. It
     * always returns true and clears dirty.
     */
    public boolean loadConversations(String userName) {
        RecordStore store = null;
        RecordStore openStore;
        try {
            String storeName = new StringBuffer().append(currentAccount.protocol).append("conversations").toString();
            String protocol = currentAccount.protocol;
            openStore = RecordStore.openRecordStore(storeName, false);
            store = openStore;
            if (openStore.getNumRecords() > 0) {
                RecordEnumeration enumeration = openStore.enumerateRecords(null, null, false);
                ByteReader reader = new ByteReader(false, false, false, false);
                while (enumeration.hasNextElement()) {
                    reader.load(enumeration.nextRecord());
                    String storedUser = reader.readString();
                    String expectedUser;
                    if (currentAccount.isProtocol("msn")) {
                        // For that protocol both names get the domain appended before comparing,
                        // so stored and current names match however they were entered.
                        expectedUser = ChatController.appendDomain(userName);
                        storedUser = ChatController.appendDomain(storedUser);
                    } else {
                        expectedUser = userName;
                    }
                    // saveConversations writes every record for one user, so a mismatch means the
                    // store belongs to another login and reading stops.
                    if (!expectedUser.equals(storedUser)) {
                        break;
                    }
                    if (currentAccount.isProtocol("msn")) {
                        String domain = reader.readString();
                        int at = userName.indexOf(64);
                        if (at == -1 || !domain.equals(userName.substring(at))) {
                            break;
                        }
                    }
                    String id = reader.readString();
                    String name = reader.readString();
                    long lastActivity = reader.readLong();
                    long timestamp = reader.readLong();
                    boolean unread;
                    if (reader.readByte() != 1) {
                        unread = false;
                    } else {
                        unread = true;
                    }
                    String direction = reader.readString();
                    String text = reader.readString();
                    // A record with no message text creates no conversation.
                    if (text != null) {
                        MessageList conversation = createConversation(id, name);
                        conversation.pendingRedraw = unread;
                        // Messages are stored as (direction, text) pairs. The direction read after
                        // each text belongs to the next text, and a null text ends the record.
                        for (; text != null; text = reader.readString()) {
                            conversation.appendSavedMessage(text, direction, protocol);
                            direction = reader.readString();
                        }
                        conversation.lastActivity = lastActivity;
                        conversation.scrollBackIfDirty();
                        // The conversation record was created by createConversation, so its saved
                        // timestamp can be restored.
                        parentClient.findConversationRecord(conversation.titleText).timestamp = timestamp;
                    }
                }
                openStore.closeRecordStore();
                openStore = null;
            }
        } catch (Exception e) {
            // On failure the store that was opened is closed below.
            openStore = store;
        }
        try {
            if (openStore != null) {
                openStore.closeRecordStore();
            }
        } catch (Exception e) {}
        // createConversation marks the store dirty, so loading clears the flag to keep what was
        // just read from being saved again.
        dirty = false;
        return true;
    }

    /**
     * Fills the groups from record 1 of the "lists" store for the account's protocol, in the
     * layout saveLists writes. Returns false when the store cannot be opened or read, such as when
     * it does not exist. Lists saved for another user are deleted and true is returned.
     */
    public boolean loadLists(Contact account) {
        RecordStore store = null;
        try {
            String storeName = new StringBuffer().append("lists").append(account.protocol).toString();
            store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() > 0) {
                boolean msn = false;
                ByteReader reader = new ByteReader(false, false, false, false);
                reader.load(store.getRecord(1));
                String userName = account.userName;
                String storedUser = reader.readString();
                if (account.protocol.equals("msn")) {
                    // For that protocol the domain is appended before comparing, matching what
                    // saveLists stored.
                    userName = ChatController.appendDomain(userName);
                    msn = true;
                }
                if (userName.equals(storedUser)) {
                    int groupCount = reader.readInt();
                    for (int i = 0; i < groupCount; i++) {
                        String groupName = reader.readString();
                        String label = reader.readString();
                        if (!StringUtil.isEmpty(groupName)) {
                            EntryTable group = getOrCreateGroup(groupName);
                            group.setLabel(label);
                            int entryCount = reader.readInt();
                            for (int i1 = 0; i1 < entryCount; i1++) {
                                String id = reader.readString();
                                String summary = reader.readString();
                                int kind = reader.readInt();
                                byte blocked = reader.readByte();
                                addContactEntry(groupName, id, summary, kind);
                                // A blocked byte of 1 hides the entry again, mirroring saveLists,
                                // which writes hidden as 1.
                                if (blocked == 1) {
                                    group.setBlocked(id, true, msn);
                                }
                            }
                        }
                    }
                } else {
                    try {
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(storeName);
                    } catch (Exception e) {}
                    return true;
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {}
            return false;
        }
    }

    /**
     * Writes every group as name, label and entry count, and every MenuEntry as id, summary (""
     * for null), kind and a hidden byte. All of it goes into record 1 of the "lists" store for the
     * account's protocol, which loadLists reads field for field.
     */
    public boolean saveLists(Contact account) {
        String storeName = new StringBuffer().append("lists").append(account.protocol).toString();
        try {
            ByteReader writer = new ByteReader(false, false, false, false);
            writer.reset();
            String userName = account.userName;
            if (account.protocol.equals("msn")) {
                userName = ChatController.appendDomain(userName);
            }
            writer.writeString(userName);
            writer.writeInt(contactGroups.size());
            for (int i = 0; i < contactGroups.size(); i++) {
                EntryTable group = (EntryTable) contactGroups.elementAt(i);
                writer.writeString(group.name);
                writer.writeString(group.getLabel());
                writer.writeInt(group.getCount());
                Enumeration enumeration = group.getEntries();
                while (enumeration.hasMoreElements()) {
                    Object item = enumeration.nextElement();
                    if (!(item instanceof String)) {
                        MenuEntry entry = (MenuEntry) item;
                        String id = entry.label;
                        String summary;
                        if (entry.summary == null) {
                            summary = "";
                        } else {
                            summary = entry.summary;
                        }
                        writer.writeString(id);
                        writer.writeString(summary);
                        writer.writeInt(entry.kind);
                        int blocked;
                        if (!entry.hidden) {
                            blocked = 0;
                        } else {
                            blocked = 1;
                        }
                        writer.writeByte((byte) blocked);
                    }
                }
            }
            // The whole list is one record, so each save replaces the previous contents of record
            // 1.
            ByteReader.writeRecord(storeName, 1, writer.getBuffer(), writer.getLength());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prepares settingValues and localStrings. If the version store holds the current
     * MIDlet-Version, both arrays are filled from the numbered record stores; otherwise those
     * stores are deleted and the language resource is parsed into localStrings. Overrides from the
     * updated-settings store are applied last on both paths, and lastLoginVersion becomes the
     * current version.
     */
    public void loadStrings(String prefix, String[] settingValues, String[] localStrings) {
        MessengerClient.settingsStoreName = new StringBuffer().append(prefix).append("settings").toString();
        langStoreName = new StringBuffer().append(prefix).append("lang").toString();
        imageKeyPrefix = new StringBuffer().append(prefix).append("images").append("_").toString();
        new StringBuffer().append(imageKeyPrefix).append("1").toString();
        ChatClient.getInstance();
        String appVersion = ChatClient.getMidlet().getAppProperty("MIDlet-Version");
        if (appVersion == null) {
            appVersion = "";
        }
        // Earlier conversations are dropped, since the strings and settings are reloaded from
        // scratch.
        conversationsByName.clear();
        int found = 0;
        this.settingValues = settingValues;
        this.localStrings = localStrings;
        try {
            RecordStore store = RecordStore.openRecordStore(MessengerClient.versionKey, false);
            if (store.getNumRecords() > 0) {
                ByteReader reader = new ByteReader(false, false, false, false);
                reader.load(store.getRecord(1));
                lastLoginVersion = reader.readString();
                found = 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // A version mismatch or a null stored version counts as changed; an unreadable version
        // store skips the reuse path.
        if (found != 0) {
            int changed;
            if (lastLoginVersion != null) {
                if (!lastLoginVersion.equals(appVersion)) {
                    changed = 1;
                } else {
                    changed = 0;
                }
            } else {
                changed = 1;
            }
            if (changed != 1) {
                readStringStores(MessengerClient.settingsStoreName, this.settingValues);
                readStringStores(langStoreName, this.localStrings);
                loadUpdatedSettings();
                lastLoginVersion = appVersion;
                return;
            }
        }
        deleteStores(MessengerClient.settingsStoreName);
        deleteStores(langStoreName);
        // The object exists only for getClass(), which tells ResourceLoader where to look for the
        // resource.
        Object anchor = new Object();
        String language = ChatClient.language;
        String resource = "/lang.xx";
        int done = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(languageKey, false);
            String storedLanguage;
            if (store.getNumRecords() > 0) {
                ByteReader reader = new ByteReader(false, false, false, false);
                reader.load(store.getRecord(1));
                storedLanguage = reader.readString();
            } else {
                // An empty language store keeps ChatClient.language, and an unreadable one leaves
                // it unchanged.
                storedLanguage = language;
            }
            language = storedLanguage;
            store.closeRecordStore();
        } catch (Exception e) {}
        ChatClient.language = language;
        // Language codes starting with "en" use the base resource. Example: "de" loads
        // "/lang.xx_de".
        if (!ChatClient.language.startsWith("en")) {
            resource = new StringBuffer().append("/lang.xx_").append(ChatClient.language).toString();
        }
        try {
            InputStream stream = ResourceLoader.openStream(anchor.getClass(), resource);
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            charCounter = -1;
            checksumTotal = 0L;
            int column = 0;
            int index = 1;
            if (stream != null) {
                // one string per line; empty lines keep their slot
                do {
                    int read = stream.read();
                    charCounter++;
                    switch (read) {
                        case -1:
                        case 10:
                            // A line with content fills the next slot, trimmed, which also removes
                            // a carriage return before the newline. An empty line stores "" so
                            // later strings keep their positions. Slots past the end of the array
                            // are dropped, and strings start at slot 1 because slot 0 holds the
                            // key list.
                            if (line.size() > 0) {
                                String text = new String(line.toByteArray(), "UTF-8").trim();
                                if (index < this.localStrings.length) {
                                    this.localStrings[index] = text;
                                    index++;
                                }
                                column = 0;
                                line.reset();
                                break;
                            }
                            if (index < this.localStrings.length) {
                                this.localStrings[index] = "";
                                index++;
                            }
                            break;
                        // NUL bytes are skipped without moving the column.
                        case 0:
                            break;
                        default:
                            if (column == 0 || column == 15 || column == 30 || column == 45) {
                                checksumTotal += (long) read;
                            }
                            column++;
                            line.write(read);
                            break;
                    }
                    if (read == -1) {
                        done = 1;
                    }
                } while (done == 0);
                stream.close();
            }
        } catch (Exception e) {}
        loadUpdatedSettings();
        lastLoginVersion = appVersion;
    }

    /**
     * Reads the stores named prefix+1, prefix+2, ... and fills strings from slot 1, carrying on
     * across stores. Example: three strings in the first store go to slots 1-3, and the second
     * store continues at slot 4. The only way out is an exception, normally opening a store that
     * does not exist.
     */
    private static synchronized void readStringStores(String prefix, String[] strings) {
        int index = 1;
        ByteReader reader = new ByteReader(false, false, false, false);
        int storeIndex = 1;
        while (true) {
            try {
                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(prefix).append(storeIndex)
                        .toString(), false);
                if (store.getNumRecords() > 0) {
                    reader.load(store.getRecord(1));
                    while (true) {
                        String text = reader.readString();
                        // readString returning null marks the end of one store's record.
                        if (text == null) {
                            break;
                        }
                        strings[index] = text;
                        index++;
                    }
                }
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            } catch (Exception e) {
                return;
            }
            storeIndex++;
        }
    }

    /**
     * Empties settingsCache, then loads every stored key/value pair into it and copies each value
     * into the matching string or setting slot.
     */
    private synchronized void loadUpdatedSettings() {
        settingsCache.clear();
        try {
            RecordStore store = RecordStore.openRecordStore(updatedKey, false);
            if (store.getNumRecords() > 0) {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                ByteReader reader = new ByteReader(false, false, false, false);
                while (enumeration.hasNextElement()) {
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    if (record != null) {
                        reader.load(record);
                        String key = reader.readString();
                        String value = reader.readString();
                        settingsCache.put(key, value);
                        updateLocalString(key, value);
                    }
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the resource index from record 1 of its store: a count, then that many pairs of key
     * and location.
     */
    public synchronized void loadImageIndex() {
        ByteReader reader = new ByteReader(false, false, false, false);
        cachedRecordIndex.clear();
        try {
            RecordStore store = RecordStore.openRecordStore("siiirms", false);
            if (store.getNumRecords() > 0) {
                reader.load(store.getRecord(1));
                int count = reader.readInt();
                for (int i = 0; i < count; i++) {
                    String key = reader.readString();
                    String location = reader.readString();
                    cachedRecordIndex.put(key, location);
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the bytes stored for key in the RMS cache, or null when the key is not indexed or
     * its record cannot be read.
     */
    private byte[] readCachedRecord(String key) {
        String location = (String) cachedRecordIndex.get(key);
        byte[] data = null;
        if (location != null) {
            // location is "<store name>_<record id>"
            String storeName = location.substring(0, location.lastIndexOf(95));
            int recordId;
            try {
                recordId = Integer.parseInt(location.substring(location.lastIndexOf(95) + 1));
            } catch (Exception e) {
                // An id that does not parse becomes -1, which getRecord rejects, so the catch
                // returns null.
                recordId = -1;
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, true);
                byte[] record = store.getRecord(recordId);
                ByteReader reader = new ByteReader(false, false, false, false);
                reader.load(record);
                // The leading string of the record is read and skipped; the bytes after it, passed
                // through ByteReader.restore, are the data.
                reader.readString();
                byte[] bytes = reader.readBytes();
                data = bytes;
                ByteReader.restore(bytes);
                store.closeRecordStore();
                return bytes;
            } catch (Exception e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e2) {}
                return data;
            }
        }
        return null;
    }

    /**
     * Loads an image for name and caches it under key. Sources are tried in order: the RMS cache,
     * loadResource, then the .png and .jpg resources. When all fail it returns a 1x1 image if
     * placeholder is set, else null, which is not cached.
     */
    private Image loadImage(String key, String name, boolean placeholder) {
        byte[] data = readCachedRecord(name);
        Image image;
        try {
            if (data == null) {
                data = loadResource(name);
            }
            // A null from loadResource makes data.length throw, and the catch moves on to the
            // extension fallbacks.
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            try {
                image = ResourceLoader.loadImage(new StringBuffer().append(name).append(".png").toString());
            } catch (Exception e1) {
                try {
                    image = ResourceLoader.loadImage(new StringBuffer().append(name).append(".jpg").toString());
                } catch (Exception e2) {
                    if (placeholder) {
                        image = Image.createImage(1, 1);
                    } else {
                        image = null;
                    }
                }
            }
        }
        if (image != null) {
            imageCache.put(key, image);
        }
        return image;
    }

    /**
     * Creates and registers a conversation. Its record is added to the parent list's default group
     * with time 0, and its title is the contact's display name when the contact is in a list, else
     * the id.
     */
    private MessageList createConversation(String id, String name) {
        MessageList conversation = new MessageList(id);
        // keep at most ten conversations, dropping the oldest one
        if (conversationsByName.size() >= 10) {
            // The conversation with the smallest lastActivity is evicted, together with its record
            // in the parent list.
            MessageList oldest = null;
            Enumeration enumeration = conversationsByName.elements();
            while (enumeration.hasMoreElements()) {
                MessageList candidate = (MessageList) enumeration.nextElement();
                if (oldest != null) {
                    if (candidate.lastActivity < oldest.lastActivity) {
                        oldest = candidate;
                    }
                    continue;
                }
                oldest = candidate;
            }
            if (oldest != null) {
                conversationsByName.remove(oldest.titleText.toLowerCase());
                parentClient.removeConversationRecord(oldest.titleText);
                dirty = true;
            }
        }
        conversationsByName.put(id.toLowerCase(), conversation);
        parentClient.addRecentContact(id, name, 0L);
        MenuEntry entry = parentClient.findContactByName(id);
        if (entry != null) {
            id = entry.getDisplayName();
        }
        conversation.lastTitle = id;
        dirty = true;
        listsChanged = true;
        return conversation;
    }

    /**
     * Appends one group to visibleItems: the header, then its string items, then its entries
     * sorted by display name, which are listed only when the group's mode is 1. While a filter is
     * active, the group is forced open and its header is removed again unless some item matched.
     */
    private void addGroupItems(EntryTable group) {
        String name = group.name;
        if (!StringUtil.isEmpty(name)) {
            int hidden = 0;
            // A filter is active when ChatController's dirty flag is set and serverUrl is not
            // empty; hidden then stays 1 until an item matches.
            if (ChatController.getInstance().dirty && serverUrl.length() > 0) {
                group.mode = 1;
                hidden = 1;
            }
            visibleItems.addElement(group);
            int size = visibleItems.size();
            // The placeholder goes in for an ordinary group with nobody online, or for a special
            // group with no entries, but only without a filter and with the group open.
            if (group.onlineCount == 0 && !isSpecialGroup(name) ? hidden == 0 && group.mode == 1
                    : isSpecialGroup(name) && group.getCount() == 0 && hidden == 0 && group.mode == 1) {
                visibleItems.addElement(lastLoginVersion);
            }
            Enumeration enumeration = group.getEntries();
            while (enumeration.hasMoreElements()) {
                Object item = enumeration.nextElement();
                if (!(item instanceof String)) {
                    MenuEntry entry = (MenuEntry) item;
                    // Ordinary groups show their non-root entries, and the blocked and default
                    // groups show all of theirs; root entries of ordinary groups are moved to
                    // blockedGroup instead.
                    if (group != blockedGroup && !entry.isRoot() || group == blockedGroup
                            || group == defaultGroup) {
                        if (group.mode == 1) {
                            String displayName = entry.getDisplayName().toLowerCase();
                            int position;
                            if (ChatController.getInstance().dirty) {
                                int skip = 1;
                                // Under a filter an entry matches when its label starts with the
                                // filter or any space-separated word of its lower-cased display
                                // name does. Example: filter "jo" matches "Mary Jones".
                                if (!entry.getLabel().startsWith(serverUrl)) {
                                    int i3 = 0;
                                    new Vector();
                                    Vector words = StringUtil.splitString(displayName, ' ');
                                    for (; i3 < words.size(); i3++) {
                                        if (((String) words.elementAt(i3)).startsWith(serverUrl)) {
                                            skip = 0;
                                            hidden = 0;
                                            break;
                                        }
                                    }
                                    if (skip != 0) {
                                        continue;
                                    }
                                    position = size;
                                } else {
                                    position = size;
                                    hidden = 0;
                                }
                            } else {
                                position = size;
                            }
                            // keep entries sorted by display name
                            for (; position < visibleItems.size() && ((MenuEntry) visibleItems.elementAt(position))
                                    .getDisplayName().toLowerCase().compareTo(displayName) <= 0; position++) {}
                            // Entries with equal names go after the existing ones, so the
                            // insertion keeps their order.
                            visibleItems.insertElementAt(entry, position);
                        }
                        continue;
                    }
                    blockedGroup.add(entry);
                    continue;
                }
                String text = (String) item;
                // String items are inserted at size, which then moves on, so strings stay ahead of
                // the sorted entries; under a filter they must match the same way.
                if (group.mode == 1) {
                    if (ChatController.getInstance().dirty) {
                        int skip = 1;
                        if (!text.startsWith(serverUrl)) {
                            Vector words = StringUtil.splitString(text, ' ');
                            for (int i2 = 0; i2 < words.size(); i2++) {
                                if (((String) words.elementAt(i2)).startsWith(serverUrl)) {
                                    hidden = 0;
                                    skip = 0;
                                    break;
                                }
                            }
                            if (skip != 0) {
                                continue;
                            }
                        } else {
                            hidden = 0;
                        }
                    }
                    visibleItems.insertElementAt(text, size);
                    size++;
                }
            }
            // A filtered group with no match loses its header, so it disappears from the list.
            if (ChatController.getInstance().dirty && serverUrl.length() > 0 && hidden != 0) {
                visibleItems.removeElement(group);
            }
        }
    }

    /**
     * Rebuilds visibleItems while holding its lock: the default group first, then every contact
     * group, then the blocked group. For accounts not on the protocol tested here, the default
     * group's records are shown newest first and filtered. Afterwards unreadCount drops by one
     * when it points at a placeholder.
     */
    public void rebuildVisibleItems() {
        synchronized (this.visibleItems) {
            try {
                clearVisibleItems();
                // When the home screen is showing and the connection flag is set, a collapsed
                // default group is opened.
                if (ChatController.getInstance().navigator.homeScreen != null && ChatController.getInstance().navigator.homeScreen.isShown()
                        && connectionOpen && defaultGroup.mode == 0) {
                    defaultGroup.mode = 1;
                }
                if (ChatController.getInstance().dirty) {
                    serverUrl = serverUrl.toLowerCase();
                }
                int hiddenAll = 1;
                if (!ChatController.getInstance().currentContact.isProtocol("msn")) {
                    this.visibleItems.addElement(defaultGroup);
                    if (ChatController.getInstance().dirty && serverUrl.length() > 0) {
                        defaultGroup.mode = 1;
                    }
                    if (defaultGroup.mode == 1) {
                        Vector ages = new Vector();
                        Vector items = new Vector();
                        long time = new Date().getTime();
                        MenuEntry swapped = null;
                        if (defaultGroup.getCount() != 0) {
                            Enumeration enumeration = defaultGroup.getEntries();
                            while (enumeration.hasMoreElements()) {
                                Object item = enumeration.nextElement();
                                if (!(item instanceof String)) {
                                    MenuEntry entry = (MenuEntry) item;
                                    items.addElement(entry);
                                    // Age is now minus the record timestamp; String items get age
                                    // 0, so they sort first.
                                    ages.addElement(new Long(time - entry.timestamp));
                                    continue;
                                }
                                items.addElement(item);
                                ages.addElement(new Long(0L));
                            }
                            // sort by age, most recent first
                            for (int i1 = 0; i1 < ages.size(); i1++) {
                                for (int i2 = i1 + 1; i2 < ages.size(); i2++) {
                                    // Example: ages [5000, 100] swap to [100, 5000], so the more
                                    // recent record comes first.
                                    if (((Long) ages.elementAt(i1)).longValue() > ((Long) ages.elementAt(i2)).longValue()) {
                                        Long age = (Long) ages.elementAt(i1);
                                        Object first = items.elementAt(i1);
                                        Object kept;
                                        if (first instanceof String) {
                                            kept = first;
                                        } else {
                                            swapped = (MenuEntry) first;
                                            kept = null;
                                        }
                                        ages.setElementAt(ages.elementAt(i2), i1);
                                        ages.setElementAt(age, i2);
                                        items.setElementAt(items.elementAt(i2), i1);
                                        if (kept == null) {
                                            kept = swapped;
                                        }
                                        items.setElementAt(kept, i2);
                                    }
                                }
                            }
                        } else if (defaultGroup.mode == 1) {
                            items.addElement(lastLoginVersion);
                        }
                        int hidden = 0;
                        for (int i2 = 0; i2 < items.size(); i2++) {
                            Object item = items.elementAt(i2);
                            if (ChatController.getInstance().dirty && serverUrl.length() > 0) {
                                hidden = 1;
                                if (!(item instanceof String)) {
                                    MenuEntry entry = (MenuEntry) item;
                                    if (!entry.getLabel().toLowerCase().startsWith(serverUrl)) {
                                        new Vector();
                                        Vector words = StringUtil.splitString(entry.getDisplayName().toLowerCase(), ' ');
                                        for (int i3 = 0; i3 < words.size(); i3++) {
                                            if (((String) words.elementAt(i3)).startsWith(serverUrl)) {
                                                hidden = 0;
                                                break;
                                            }
                                        }
                                    } else {
                                        hidden = 0;
                                    }
                                } else {
                                    String text = ((String) item).toLowerCase();
                                    // The placeholder never matches a filter, so it cannot keep
                                    // the default group visible.
                                    if (!text.equals(lastLoginVersion) && text.startsWith(serverUrl)) {
                                        hidden = 0;
                                    }
                                }
                            }
                            if (hidden == 0) {
                                hiddenAll = 0;
                                this.visibleItems.addElement(item);
                            }
                        }
                    }
                    // If no record matched the filter, the default group's header is removed as
                    // well.
                    if (ChatController.getInstance().dirty && serverUrl.length() > 0 && hiddenAll != 0) {
                        this.visibleItems.removeElement(defaultGroup);
                    }
                } else {
                    addGroupItems(defaultGroup);
                }
                for (int i1 = 0; i1 < contactGroups.size(); i1++) {
                    addGroupItems((EntryTable) contactGroups.elementAt(i1));
                }
                addGroupItems(blockedGroup);
                this.visibleItems.trimToSize();
            } catch (Exception e) {}
        }
        // If the item at position unreadCount is the placeholder, the count goes down by one and
        // never below zero.
        if (this.visibleItems.size() > unreadCount && unreadCount > 0) {
            Object item = this.visibleItems.elementAt(unreadCount);
            if (item instanceof String && StringUtil.equalsIgnoreCase((String) item, lastLoginVersion) && --unreadCount < 0) {
                unreadCount = 0;
            }
        }
    }

    /**
     * Returns the names of every contact group holding id. The default and blocked groups are not
     * in contactGroups and are never included.
     */
    public Vector groupsContaining(String id) {
        Vector names = new Vector(contactGroups.size());
        for (int i = 0; i < contactGroups.size(); i++) {
            EntryTable group = (EntryTable) contactGroups.elementAt(i);
            if (group.find(id) != null) {
                names.addElement(group.name);
            }
        }
        return names;
    }

    /**
     * Inserts the group before the first name that sorts after it, ignoring case, and ignores a
     * group whose name is already present. Example: [alpha, gamma] plus "Beta" gives [alpha, Beta,
     * gamma].
     */
    private void insertGroup(EntryTable group) {
        int i = 0;
        String name = group.name.toLowerCase();
        for (; i < contactGroups.size(); i++) {
            EntryTable existing = (EntryTable) contactGroups.elementAt(i);
            if (existing.name.toLowerCase().compareTo(name) == 0) {
                return;
            }
            if (existing.name.toLowerCase().compareTo(name) > 0) {
                break;
            }
        }
        if (!contactGroups.contains(group)) {
            contactGroups.insertElementAt(group, i);
        }
    }

    public Vector getGroupNames() {
        Vector names = new Vector(contactGroups.size());
        for (int i = 0; i < contactGroups.size(); i++) {
            names.addElement(((EntryTable) contactGroups.elementAt(i)).name);
        }
        return names;
    }

    public Vector getGroupLabels() {
        Vector labels = new Vector(contactGroups.size());
        for (int i = 0; i < contactGroups.size(); i++) {
            labels.addElement(((EntryTable) contactGroups.elementAt(i)).getLabel());
        }
        return labels;
    }

    /**
     * Closes a conversation and its record. Returns true when another conversation was picked as
     * lastConversationRef. The keys come in Hashtable order, not insertion order. Example: closing
     * b from [a, b, c] picks c; closing c picks b.
     */
    public boolean closeConversation(String id) {
        String next = null;
        String previous = null;
        boolean found = false;
        Enumeration enumeration = conversationNames();
        // pick the conversation after the closed one, or the one before it
        while (true) {
            String last = previous;
            if (!enumeration.hasMoreElements()) {
                break;
            }
            previous = (String) enumeration.nextElement();
            if (StringUtil.equalsIgnoreCase(previous, id)) {
                if (enumeration.hasMoreElements()) {
                    next = (String) enumeration.nextElement();
                    continue;
                }
                next = last;
            }
        }
        if (next != null) {
            found = true;
            lastConversationRef = (MessageList) conversationsByName.get(next.toLowerCase());
        }
        conversationsByName.remove(id.toLowerCase());
        parentClient.removeConversationRecord(id);
        // The list store is fetched again with true after the record was removed.
        currentAccount.getHistoryStore(true);
        dirty = true;
        listsChanged = true;
        return found;
    }

    /**
     * On the HTTP path this asks the connection. On the socket path it searches the raw header
     * text case-sensitively, and name must include the colon. Example: "Content-Length:" in
     * "Content-Length: 42\r\n" gives " 42", which callers trim. The header must exist and end with
     * CRLF; otherwise null is returned.
     */
    public final String getHeaderField(String name) {
        try {
            if (httpConnection != null) {
                return httpConnection.getHeaderField(name);
            }
            int index = responseHeaderText.indexOf(name);
            if (index != -1) {
                int end = responseHeaderText.indexOf("\r\n", index + 1);
                return responseHeaderText.substring(index + name.length(), end);
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns the 1-based position of key in the colon-separated list, or -1. Example: "b" in
     * "a:b:c" gives 2.
     */
    private static int indexOfKey(String key, String keys) {
        int last = 0;
        int start = 0;
        int position = 1;
        // keys is a ':' separated list, positions start at 1
        try {
            do {
                int colon = keys.indexOf(58, start);
                if (colon <= -1) {
                    colon = keys.length();
                    last = 1;
                }
                boolean equals = keys.substring(start, colon).equals(key);
                start = colon + 1;
                if (equals) {
                    return position;
                }
                position++;
            } while (last == 0);
        } catch (Exception e) {}
        return -1;
    }

    /**
     * Stores value at index and records it in settingsCache under the key at the same position of
     * the list in slot 0. A ':' is appended so the last key also ends in a colon. Example: with
     * "a:b", index 2 maps to key "b". The index must be at least 1 and name a key that exists.
     */
    private synchronized boolean setString(int index, String value, String[] strings) {
        if (value == null) {
            value = "";
        }
        if (index > -1 && index < strings.length) {
            int start = 0;
            strings[index] = value;
            String keys = strings[0] + ":";
            int end = -1;
            int position = 0;
            String key;
            while (true) {
                if (position >= index) {
                    key = keys.substring(start, end);
                    break;
                }
                start = end + 1;
                end = keys.indexOf(58, start);
                if (end <= -1) {
                    key = null;
                    break;
                }
                position++;
            }
            settingsCache.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Sets the summary of id in every group that holds it, including the default group's record
     * when there is one.
     */
    public void updateContactName(String id, String name) {
        new Vector();
        Vector groups = groupsContaining(id);
        Enumeration enumeration = defaultGroup.getEntries();
        while (enumeration.hasMoreElements()) {
            Object item = enumeration.nextElement();
            if (!(item instanceof String) && ((MenuEntry) item).label.equals(id)) {
                groups.addElement(defaultGroup.name);
                break;
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            EntryTable group = findGroup((String) groups.elementAt(i));
            if (group != null) {
                group.setSummary(id, name);
            }
        }
    }

    /**
     * Returns the first entry, in group order, whose id or display name equals name ignoring case;
     * the default and blocked groups are not searched.
     */
    public MenuEntry findContactByName(String name) {
        for (int i = 0; i < contactGroups.size(); i++) {
            Enumeration enumeration = ((EntryTable) contactGroups.elementAt(i)).getEntries();
            while (enumeration.hasMoreElements()) {
                Object item = enumeration.nextElement();
                if (!(item instanceof String)) {
                    MenuEntry entry = (MenuEntry) item;
                    if (!StringUtil.equalsIgnoreCase(entry.label, name) && !StringUtil.equalsIgnoreCase(entry.getDisplayName(), name)) {
                        continue;
                    }
                    return entry;
                }
            }
        }
        return null;
    }

    public MenuEntry findContactEntry(String id) {
        for (int i = 0; i < contactGroups.size(); i++) {
            MenuEntry entry = ((EntryTable) contactGroups.elementAt(i)).find(id);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    public String findGroupName(String id) {
        for (int i = 0; i < contactGroups.size(); i++) {
            EntryTable group = (EntryTable) contactGroups.elementAt(i);
            if (group.find(id) != null) {
                return group.name;
            }
        }
        return null;
    }

    /**
     * The two special group names match exactly. Other names are compared ignoring case, searching
     * from the last group backwards.
     */
    public EntryTable findGroup(String name) {
        if (name != null) {
            if (name.equals(blockedGroupName)) {
                return blockedGroup;
            }
            if (name.equals(defaultGroupName)) {
                return defaultGroup;
            }
            int size = contactGroups.size();
            while (--size >= 0) {
                if (StringUtil.equalsIgnoreCase(name, ((EntryTable) contactGroups.elementAt(size)).name)) {
                    return (EntryTable) contactGroups.elementAt(size);
                }
            }
        }
        return null;
    }

    /**
     * Worker role: drops every pending authorization request whose account has the same service
     * name, walking backwards so removals do not skip elements.
     */
    public void removeRequestsFor(Contact account) {
        if (contactGroups != null) {
            for (int i = contactGroups.size() - 1; i >= 0; i--) {
                if (((ServiceRequest) contactGroups.elementAt(i)).account.serviceName.equals(account.serviceName)) {
                    contactGroups.removeElementAt(i);
                }
            }
        }
    }

    /**
     * The modes array is laid out as default group, then each contact group in order, then blocked
     * group, so it must hold at least groups + 2 values, as getGroupModes returns.
     */
    public void setGroupModes(int[] modes) {
        int size = contactGroups.size();
        defaultGroup.mode = modes[0];
        for (int i = 0; i < size; i++) {
            ((EntryTable) contactGroups.elementAt(i)).mode = modes[i + 1];
        }
        blockedGroup.mode = modes[size + 1];
    }

    public int[] getGroupModes() {
        int size = contactGroups.size();
        int[] modes = new int[size + 2];
        modes[0] = defaultGroup.mode;
        for (int i = 0; i < size; i++) {
            modes[i + 1] = ((EntryTable) contactGroups.elementAt(i)).mode;
        }
        modes[size + 1] = blockedGroup.mode;
        return modes;
    }

    public void resetGroupModes() {
        int i = 0;
        blockedGroup.mode = 0;
        defaultGroup.mode = 0;
        for (; i < contactGroups.size(); i++) {
            ((EntryTable) contactGroups.elementAt(i)).mode = 0;
        }
        dirty = true;
    }

    public void setBlocked(String id, boolean blocked, boolean msn) {
        int i = 0;
        new Vector(2);
        Vector groups = groupsContaining(id);
        for (; i < groups.size(); i++) {
            EntryTable group = findGroup((String) groups.elementAt(i));
            if (group != null) {
                group.setBlocked(id, blocked, msn);
            }
        }
        defaultGroup.setBlocked(id, blocked, msn);
        dirty = true;
    }

    /**
     * Queries presence for every contact group of the account. When the account wants alerts, all
     * groups are made active first. Returns false when the account has no groups.
     */
    private boolean requestPresenceUpdate(Contact account, boolean silent) {
        MessengerClient lists = account.getHistoryStore(false);
        Vector groupNames = lists.getGroupNames();
        if (groupNames.size() > 0) {
            if (account.wantsAlert) {
                for (int i = 0; i < groupNames.size(); i++) {
                    lists.findGroup(groupNames.elementAt(i).toString()).active = true;
                }
            }
            return sendContactQuery(groupNames, "", account, silent);
        }
        return false;
    }

    /**
     * Queries presence for one group only. The name must appear exactly, with matching case, in
     * getGroupNames.
     */
    public boolean requestGroupPresence(Contact account, String groupName) {
        MessengerClient lists = account.getHistoryStore(false);
        Vector groupNames = lists.getGroupNames();
        Vector selected = new Vector();
        EntryTable group = lists.findGroup(groupName);
        int index = groupNames.indexOf(groupName);
        if (index != -1) {
            if (account.wantsAlert) {
                group.active = true;
            }
            selected.addElement(groupNames.elementAt(index));
            if (selected.size() > 0) {
                return queryContacts(selected, "", account);
            }
        }
        return false;
    }

    /**
     * A missing group is created inactive and inserted in sorted order before the entry is added;
     * an empty group name does nothing.
     */
    public void addContactEntry(String groupName, String id, String summary, int kind) {
        if (!StringUtil.isEmpty(groupName)) {
            EntryTable group = findGroup(groupName);
            if (group == null) {
                group = new EntryTable(groupName, 1);
                group.active = false;
                insertGroup(group);
            }
            group.addEntry(id, summary, kind);
            dirty = true;
        }
    }

    public EntryTable getOrCreateGroup(String name) {
        if (!StringUtil.isEmpty(name)) {
            EntryTable group = findGroup(name);
            if (group == null) {
                EntryTable created = new EntryTable(name, 1);
                insertGroup(created);
                group = created;
                dirty = true;
            }
            return group;
        }
        return null;
    }

    public MenuEntry findContact(String groupName, String id) {
        if (!StringUtil.isEmpty(id)) {
            EntryTable group = findGroup(groupName);
            if (group != null) {
                return group.find(id);
            }
        }
        return null;
    }

    public void renameGroup(String name, String label) {
        EntryTable group = findGroup(name);
        if (group != null) {
            group.setLabel(label);
        }
    }

    public void removeFromGroup(String groupName, String id) {
        EntryTable group = findGroup(groupName);
        if (group != null) {
            group.removeEntry(id);
            dirty = true;
        }
    }

    private void startSession(Contact account) {
        if (!account.started) {
            messageQueue.startSession(account);
            account.started = true;
        }
    }

    /**
     * Blocks the calling thread until the queue accepts the request, retrying every 250 ms. The
     * lock is a local object that no other thread can reach, so wait works only as a timed pause,
     * and interruptions are ignored.
     */
    public void enqueueAndWait(ServiceRequest request) {
        Object lock = new Object();
        synchronized (lock) {
            while (!messageQueue.offer(request)) {
                try {
                    lock.wait(250);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Adds or refreshes the default group's record for id. A contact found in the lists supplies
     * its display name and kind, and an empty name becomes null. unreadCount rises only when the
     * group already had records, and the group is opened if it was collapsed.
     */
    public void addRecentContact(String id, String name, long time) {
        int wasEmpty = 0;
        if (defaultGroup.getCount() == 0) {
            wasEmpty = 1;
        }
        MenuEntry entry = findContactEntry(id);
        int kind = 0;
        if (entry == null) {
            if (StringUtil.isEmpty(name)) {
                name = null;
            }
        } else {
            name = entry.getDisplayName();
            kind = entry.kind;
        }
        defaultGroup.addRecent(id, name, kind, time);
        dirty = true;
        if (defaultGroup.mode == 0) {
            defaultGroup.mode = 1;
        }
        if (wasEmpty == 0) {
            unreadCount++;
        }
    }

    /**
     * Decodes length bytes of Base64 text. Each group of up to four digits yields one to three
     * bytes, and a group with fewer than two digits ends the output. ByteArrayOutputStream.write
     * keeps only the low 8 bits, which removes the bits shifted in from the neighbouring digit.
     * Example: "TWE=" gives 19, 22, 4, which decode to "Ma".
     */
    public static final byte[] base64Decode(byte[] data, int length) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, length);
        ByteArrayOutputStream output = new ByteArrayOutputStream(decodedLength(data.length));
        try {
            int finished = 0;
            int[] values = new int[4];
            // Padding and whitespace are skipped by readBase64Value, so a missing third or fourth
            // digit shows up as -1 at end of input.
            while (finished == 0 && (values[0] = readBase64Value(stream, false, false)) != -1
                    && (values[1] = readBase64Value(stream, false, false)) != -1) {
                values[2] = readBase64Value(stream, false, false);
                values[3] = readBase64Value(stream, false, false);
                output.write(values[0] << 2 | values[1] >> 4);
                if (values[2] != -1) {
                    output.write(values[1] << 4 | values[2] >> 2);
                    if (values[3] != -1) {
                        output.write(values[2] << 6 | values[3]);
                        continue;
                    }
                    finished = 1;
                    continue;
                }
                finished = 1;
            }
        } catch (IOException e) {}
        return output.toByteArray();
    }

    /**
     * Reads a whole resource into memory one byte at a time. Returns null when the resource is
     * absent or reading fails.
     */
    private static byte[] readResource(String name) {
        Object anchor = new Object();
        try {
            InputStream stream = ResourceLoader.openStream(anchor.getClass(), name);
            if (stream != null) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                while (true) {
                    int read = stream.read();
                    if (read < 0) {
                        stream.close();
                        return output.toByteArray();
                    }
                    output.write(read);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each cached key and value, trimmed, to records 1, 2, ... of the updated-settings
     * store in Hashtable order. Returns false as soon as writeRecord returns -1 or less.
     */
    public synchronized boolean saveSettings() {
        int recordId = 1;
        Enumeration enumeration = settingsCache.keys();
        ByteReader writer = new ByteReader(false, false, false, false);
        while (enumeration.hasMoreElements()) {
            writer.reset();
            String key = (String) enumeration.nextElement();
            String value = (String) settingsCache.get(key);
            writer.writeString(key.trim());
            writer.writeString(value.trim());
            if (ByteReader.writeRecord(updatedKey, recordId, writer.getBuffer(), writer.getLength()) <= -1) {
                return false;
            }
            recordId++;
        }
        return true;
    }

    /**
     * Removes the default group's record whose label equals id ignoring case, and lowers
     * unreadCount, which never goes below zero.
     */
    public void removeConversationRecord(String id) {
        if (unreadCount > 0) {
            unreadCount--;
        }
        Enumeration enumeration = defaultGroup.getEntries();
        while (enumeration.hasMoreElements()) {
            Object item = enumeration.nextElement();
            if (item instanceof String) {
                continue;
            }
            String label = ((MenuEntry) item).label;
            if (StringUtil.equalsIgnoreCase(label, id)) {
                defaultGroup.removeEntry(label);
                break;
            }
        }
        dirty = true;
    }

    /**
     * Finds the record by case-insensitive label, then returns the group's own lookup for the
     * exact label.
     */
    public MenuEntry findConversationRecord(String id) {
        Enumeration enumeration = defaultGroup.getEntries();
        while (enumeration.hasMoreElements()) {
            Object item = enumeration.nextElement();
            if (!(item instanceof String)) {
                String label = ((MenuEntry) item).label;
                if (StringUtil.equalsIgnoreCase(label, id)) {
                    return defaultGroup.find(label);
                }
            }
        }
        return null;
    }

    /**
     * Empties a group and removes it from contactGroups. For the default or blocked group, found
     * by findGroup but not in contactGroups, removeElement leaves the list unchanged.
     */
    public void removeGroup(String name) {
        EntryTable group = findGroup(name);
        if (group != null) {
            Enumeration enumeration = group.getEntries();
            while (enumeration.hasMoreElements()) {
                group.removeEntry(((MenuEntry) enumeration.nextElement()).label);
            }
            contactGroups.removeElement(group);
            dirty = true;
        }
    }

    /**
     * String items have no group and are ignored. A root or hidden entry toggles the blocked
     * group, and any other entry toggles its parent.
     */
    public void toggleGroup(Object item) {
        EntryTable group;
        if (!(item instanceof EntryTable)) {
            if (item instanceof String) {
                return;
            }
            MenuEntry entry = (MenuEntry) item;
            if (!entry.isRoot() && !entry.hidden) {
                group = entry.parent;
            } else {
                group = blockedGroup;
            }
        } else {
            group = (EntryTable) item;
        }
        group.toggle();
        dirty = true;
    }

    /**
     * Appends the user's own text to the last used conversation with direction "<" and clears its
     * unread flag.
     */
    public void appendOwnMessage(String text) {
        if (this.lastConversationRef != null) {
            MessageList conversation;
            String direction;
            if (0 != 0) {
                conversation = this.lastConversationRef;
                direction = "/";
            } else {
                conversation = this.lastConversationRef;
                direction = "<";
            }
            conversation.appendMessage(text, direction, currentAccount);
            this.lastConversationRef.pendingRedraw = false;
        }
        dirty = true;
    }

    /**
     * The named group must exist, since findGroup's result is used without a null check;
     * unreadCount is lowered but never below zero.
     */
    public void clearContactMark(String groupName, String id) {
        if (unreadCount > 0) {
            unreadCount--;
        }
        findGroup(groupName).markRead(id);
        dirty = true;
    }

    public void setContactMark(String groupName, String id) {
        findGroup(groupName).markUnread(id);
        dirty = true;
        unreadCount++;
    }

    /**
     * The local state changes before the 1052 request is queued, so the UI shows the new status at
     * once; a failure later restores savedStatus.
     */
    public void changeStatus(int status, Contact account) {
        account.setState((byte) status);
        sessionController.contactsChanged = true;
        enqueueAndWait(newStatusRequest(status, account));
    }

    public void queueRequest(int kind, Contact account) {
        enqueueAndWait(newRequest(kind, account));
    }

    public synchronized boolean setLocalString(int index, String value) {
        return setString(index, value, localStrings);
    }

    public synchronized boolean setSetting(int index, String value) {
        return setString(index, value, settingValues);
    }

    /**
     * Cache lookup, then loadImage; a missing image becomes a 1x1 placeholder, so the result is
     * never null.
     */
    public Image getImage(String name) {
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            return loadImage(name, name, true);
        }
        return image;
    }

    public Image findImage(String name, boolean placeholder) {
        Image image = (Image) imageCache.get(name);
        if (image == null) {
            return loadImage(name, name, placeholder);
        }
        return image;
    }

    /**
     * A cached override wins, even an empty one. Otherwise the key's position in slot 0's list
     * selects the setting, and an unknown key returns null.
     */
    public String getSettingByKey(String key) {
        String value = (String) settingsCache.get(key);
        if (value == null) {
            int index = indexOfKey(key, settingValues[0]);
            if (index > -1) {
                return getSetting(index);
            }
        }
        return value;
    }

    public String getLocalStringByKey(String key) {
        String value = (String) settingsCache.get(key);
        if (value == null) {
            int index = indexOfKey(key, localStrings[0]);
            if (index > -1) {
                return getLocalString(index);
            }
        }
        return value;
    }

    /**
     * The key list of localStrings is checked before that of settingValues, so a key present in
     * both updates only the string.
     */
    private void updateLocalString(String key, String value) {
        int index = indexOfKey(key, localStrings[0]);
        String[] strings;
        if (index <= -1) {
            index = indexOfKey(key, this.settingValues[0]);
            if (index <= -1) {
                return;
            }
            strings = this.settingValues;
        } else {
            strings = localStrings;
        }
        strings[index] = value;
    }

    public Object getVisibleItem(int index) {
        synchronized (visibleItems) {
            if (index < visibleItems.size()) {
                return visibleItems.elementAt(index);
            }
        }
        return null;
    }

    /**
     * Returns the index of the first MenuEntry or of a String other than the placeholder; group
     * headers are skipped, and 0 comes back when nothing qualifies.
     */
    public int firstSelectableIndex() {
        for (int i = 0; i < visibleItems.size(); i++) {
            Object item = visibleItems.elementAt(i);
            if (item instanceof String ? !StringUtil.equalsIgnoreCase((String) item, lastLoginVersion) : item instanceof MenuEntry) {
                return i;
            }
        }
        return 0;
    }

    public String getGroupNameAt(int index) {
        Object item = getVisibleItem(index);
        if (item != null && !(item instanceof String)) {
            if (!(item instanceof MenuEntry)) {
                return ((EntryTable) item).name;
            }
            return ((MenuEntry) item).parent.name;
        }
        return null;
    }

    public String getContactIdAt(int index) {
        Object item = getVisibleItem(index);
        if (item != null && item instanceof MenuEntry) {
            return ((MenuEntry) item).label;
        }
        return null;
    }

    public String firstGroupName() {
        if (contactGroups.size() > 0) {
            return ((EntryTable) contactGroups.elementAt(0)).name;
        }
        return null;
    }

    /**
     * Returns the conversation for id, creating one when needed, and makes it the last used one.
     */
    public MessageList openConversation(String id) {
        MessageList conversation = (MessageList) conversationsByName.get(id.toLowerCase());
        if (conversation == null) {
            conversation = newConversation(id);
        }
        lastConversationRef = conversation;
        return conversation;
    }

    public boolean hasUnreadConversations() {
        if (conversationsByName != null && conversationsByName.size() > 0) {
            Enumeration enumeration = conversationsByName.elements();
            while (enumeration.hasMoreElements()) {
                if (((MessageList) enumeration.nextElement()).pendingRedraw) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasConversations() {
        if (conversationsByName != null && conversationsByName.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean hasMultipleConversations() {
        if (conversationsByName.size() > 1) {
            return true;
        }
        return false;
    }

    public static boolean isContact(Object item) {
        if (item instanceof MenuEntry) {
            return true;
        }
        return false;
    }

    /**
     * Reads a setting as hexadecimal. Example: "ff0000" gives 0xFF0000; a missing or unparsable
     * value gives 0.
     */
    public int getColor(String key) {
        int value = parseSettingByKey(key, 16);
        if (value != -1) {
            return value;
        }
        return 0;
    }

    public int getColor(int index) {
        int value = getIntValue(index, 16);
        if (value != -1) {
            return value;
        }
        return 0;
    }

    /**
     * List-store constructor. The two special group names are set once per class from local
     * strings 144 and 71, and the placeholder text from local string 85; both special groups start
     * inactive.
     */
    public MessengerClient(boolean listStore) {
        connectionOpen = true;
        serverUrl = "";
        if (blockedGroupName == null) {
            blockedGroupName = ChatController.getInstance().chatStore.getLocalString(144);
        }
        if (defaultGroupName == null) {
            defaultGroupName = ChatController.getInstance().chatStore.getLocalString(71);
        }
        lastLoginVersion = ChatController.getInstance().chatStore.getLocalString(85);
        contactGroups = new Vector();
        visibleItems = new Vector(32, 1);
        blockedGroup = new EntryTable(blockedGroupName, 0);
        blockedGroup.active = false;
        defaultGroup = new EntryTable(defaultGroupName, 1);
        defaultGroup.active = false;
    }

    public static void deleteVersionStore() {
        ByteReader.deleteStore(versionKey);
    }

    /**
     * Order 13 asks for history with 1826, whose reply leads on to 1040; other accounts ask for
     * 1040 directly. inFlight is decremented and incremented around the request.
     */
    private void requestHistory(Contact account) {
        account.inFlight--;
        int kind;
        if (account.order == 13) {
            kind = 1826;
        } else {
            kind = 1040;
        }
        queueRequest(kind, account);
        account.inFlight++;
    }

    /**
     * Sets the status after the lists loaded. For the protocol tested here, while not online and
     * not hidden, the status label maps to 9 Online, 11 Busy, 10 Away, 12 Offline or 13 otherwise,
     * and true is returned. Other protocols get 9, or 12 when hidden, and false is returned.
     */
    public static boolean applyInitialStatus(Contact account) {
        boolean applied = true;
        int status = 9;
        if (!account.hidden) {
            if (account.isProtocol("msn") && account.state < 9) {
                String statusName = ChatController.getInstance().statusLabel(account.statusText, account);
                if (!statusName.equals("Online")) {
                    if (!statusName.equals("Busy")) {
                        if (!statusName.equals("Away")) {
                            if (statusName.equals("Offline")) {
                                status = 12;
                            } else {
                                status = 13;
                            }
                        } else {
                            status = 10;
                        }
                    } else {
                        status = 11;
                    }
                } else {
                    status = 9;
                }
                account.setState((byte) status);
                account.savedStatus = (byte) status;
            } else {
                applied = false;
            }
        } else {
            status = 12;
            applied = false;
        }
        // The tested protocol's accounts that are hidden or already online keep their state
        // unchanged.
        if (!account.isProtocol("msn") && !applied) {
            account.setState((byte) status);
            account.savedStatus = (byte) status;
        }
        return applied;
    }

    public void toggleDirty() {
        boolean toggled;
        if (dirty) {
            toggled = false;
        } else {
            toggled = true;
        }
        dirty = toggled;
    }

    public void markDirty() {
        synchronized (visibleItems) {
            dirty = true;
            return;
        }
    }

    public String getDisplayName(String id) {
        String groupName = findGroupName(id);
        if (groupName != null) {
            MenuEntry entry = findContact(groupName, id);
            if (entry != null) {
                return entry.getDisplayName();
            }
        }
        return id;
    }

    /**
     * Looks up the RMS cache first. A name with no extension (a leading dot counts as none) then
     * tries .png, .jpg, .mid, .wav and .amr resources, and finally .3gp through the last read; a
     * name with an extension is read as given.
     */
    public byte[] loadResource(String name) {
        byte[] data = readCachedRecord(name);
        if (data == null || data.length <= 0) {
            // names without an extension are tried with the known ones
            if (name.indexOf(46) <= 0) {
                if (data == null || data.length <= 0) {
                    data = readResource(new StringBuffer().append(name).append(".png").toString());
                }
                if (data == null || data.length <= 0) {
                    data = readResource(new StringBuffer().append(name).append(".jpg").toString());
                }
                if (data == null || data.length <= 0) {
                    data = readResource(new StringBuffer().append(name).append(".mid").toString());
                }
                if (data == null || data.length <= 0) {
                    data = readResource(new StringBuffer().append(name).append(".wav").toString());
                }
                if (data == null || data.length <= 0) {
                    data = readResource(new StringBuffer().append(name).append(".amr").toString());
                }
                if (data != null && data.length > 0) {
                    return data;
                }
                name = new StringBuffer().append(name).append(".3gp").toString();
            }
            return readResource(name);
        }
        return data;
    }

    /**
     * Replaces every case-insensitive match of pattern and keeps the rest of the text in its
     * original case. Example: ("Hi %USERNAME%", "%username%", "bob") gives "Hi bob". The pattern
     * must not be empty, because an empty pattern matches at position 0 on every pass.
     */
    public static String replaceIgnoreCase(String text, String pattern, String replacement) {
        StringBuffer buffer = new StringBuffer();
        String lowerText = text.toLowerCase();
        String lowerPattern = pattern.toLowerCase();
        while (true) {
            int index = lowerText.indexOf(lowerPattern);
            if (index == -1) {
                break;
            }
            buffer.append(text.substring(0, index)).append(replacement);
            lowerText = text.substring(index + pattern.length());
            text = lowerText;
            lowerText = text.toLowerCase();
        }
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * Deletes prefix1, prefix2, ... until deleteStore returns false, so the first missing number
     * ends the sweep.
     */
    private static void deleteStores(String prefix) {
        boolean deleted = true;
        int index = 1;
        while (deleted) {
            deleted = ByteReader.deleteStore(new StringBuffer().append(prefix).append(index).toString());
            index++;
        }
    }

    /**
     * Returns -1 for a missing or unparsable setting, which getColor turns into 0.
     */
    public int getIntValue(int index, int radix) {
        try {
            return Integer.parseInt(getSetting(index), radix);
        } catch (Exception e) {
            return -1;
        }
    }

    public int parseSettingByKey(String key, int radix) {
        try {
            return Integer.parseInt(getSettingByKey(key), radix);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * On the socket path the header is added to requestHeaders. With no HTTP connection and no
     * proxy, the property is dropped.
     */
    public final void setRequestProperty(String name, String value) {
        try {
            if (httpConnection == null) {
                if (proxyAddress != null) {
                    requestHeaders.append(name).append(": ").append(value).append("\r\n");
                    return;
                }
            } else {
                httpConnection.setRequestProperty(name, value);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void setRequestMethod(String method) {
        try {
            httpConnection.setRequestMethod(method);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * On the socket path this returns the status code that readResponse parsed, or -1 when parsing
     * failed.
     */
    public final int getResponseCode() {
        try {
            if (httpConnection != null) {
                return httpConnection.getResponseCode();
            }
            return unreadCount;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getLength() {
        if (httpConnection != null) {
            return (int) httpConnection.getLength();
        }
        return contentLength;
    }

    /**
     * An empty server message falls back to local string 182.
     */
    private static String describeMessage(ServiceRequest request) {
        if (StringUtil.isEmpty(request.message)) {
            return ChatController.getState().getLocalString(182);
        }
        return request.message;
    }

    public ServiceRequest newStatusRequest(int status, Contact account) {
        ServiceRequest request = newRequest(1052, account);
        request.setPresenceFromStatus(status);
        return request;
    }

    public void markConversationRead(MessageList conversation) {
        if (conversation.pendingRedraw) {
            conversation.pendingRedraw = false;
            dirty = true;
        }
    }

    public void putCachedObject(String key, Object value) {
        if (key != null) {
            imageCache.put(key, value);
        }
    }

    /**
     * Writes the value into its string or setting slot and into the cache; a null value is stored
     * as "".
     */
    private synchronized boolean storeSetting(String key, String value) {
        if (value == null) {
            value = "";
        }
        updateLocalString(key, value);
        settingsCache.put(key, value);
        return true;
    }

    /**
     * For the two protocols tested here, the controller's add dialog handles the request. Others
     * get a popup with indexed text 41, %UsrID% replaced by the sender, allow and deny commands,
     * and the request as payload. In both cases the request leaves the pending list.
     */
    public void promptAuthorization(ServiceRequest request) {
        String sender = ServiceRequest.stripWvPrefix(request.title);
        Contact account = request.account;
        if (!account.protocol.equals("yhoo") && !account.protocol.equals("msn")) {
            contactGroups.removeElement(request);
            MessageList shared = MessageList.getSharedInstance();
            shared.setHandlers(Constants.allowCommand, Constants.denyCommand);
            shared.showPopupWithPayload(replaceIgnoreCase(sessionController.getIndexedText(41, sessionController.currentContact),
                    "%UsrID%", sender), 2147483647L, 1004, 1, request);
            return;
        }
        sessionController.showAddRequest(sender, request);
        contactGroups.removeElement(request);
    }

    /**
     * Sends a 1042 contact query only when at least one of the group list, the single id or the id
     * list is non-empty; otherwise it returns false. A query that is not silent first changes the
     * account title to indexed text 102.
     */
    private boolean sendContactRequest(Vector groups, String contactId, Vector contactIds, Contact account,
            boolean silent) {
        if (groups != null && groups.size() > 0 || contactId != null && contactId.length() > 0
                || contactIds != null && contactIds.size() > 0) {
            if (!silent) {
                notifier.setTitleFor(sessionController.getIndexedText(102, account), account);
            }
            ServiceRequest request = newRequest(1042, account);
            request.setContacts(groups, contactId, contactIds);
            request.silent = silent;
            enqueueAndWait(request);
            return true;
        }
        return false;
    }

    /**
     * Order 13 accounts use request kind 1031, others 1050.
     */
    public void sendSubscription(boolean subscribe, String id, Contact account) {
        int kind;
        if (account.order != 13) {
            kind = 1050;
        } else {
            kind = 1031;
        }
        ServiceRequest request = newRequest(kind, account);
        request.setAuthorization(subscribe, id);
        enqueueAndWait(request);
    }

    /**
     * Starts a login only for an account in state 1. It queues a 285 carrying client and platform
     * settings, and for one protocol also version, name and initial status. It then moves the
     * account to state 3, counts the request in inFlight and returns 4. Any other state returns 0.
     */
    public byte login(String secret, byte[] payload, Contact account) {
        notifier.setTitleFor(sessionController.getIndexedText(106, account), account);
        byte state = account.state;
        if (state < 9 && state == 1) {
            ServiceRequest request = newRequest(285, account);
            ChatController controller = ChatController.getInstance();
            request.clientInfo = ChatController.getState().getSetting(4);
            request.platformInfo = ChatController.getState().getSetting(5);
            if (account.isProtocol("msn")) {
                request.clientVersion = controller.getClientVersion();
                request.clientName = controller.getClientName();
                request.initialStatus = controller.statusLabel(account.statusText, account);
            }
            String protocol = account.protocol;
            request.setHeader(account.groupId, secret, payload, 115200, protocol);
            account.setState((byte) 3);
            enqueueAndWait(request);
            account.inFlight++;
            return 4;
        }
        return 0;
    }

    public void sendMessage(String message, String recipient, String groupId, Contact account, boolean groupChat) {
        ServiceRequest request = newRequest(1559, account);
        String contactTarget;
        String groupTarget;
        String groupRef;
        // Direct messages pass the recipient as the contact target; group chats pass groupId as
        // the group target and reference, and the other fields are null.
        if (!groupChat) {
            contactTarget = recipient;
            recipient = null;
            groupTarget = null;
            groupRef = null;
        } else {
            groupTarget = groupId;
            groupRef = groupId;
            groupId = null;
            contactTarget = null;
        }
        request.setBody(message, groupId, groupTarget, null, contactTarget, groupRef, recipient);
        enqueueAndWait(request);
        // The theme's send sound, when the SOUND setting is on and no sound is playing.
        if (ChatController.soundEnabled && ThemeBitmap.getInstance().stopped) {
            ThemeBitmap.getInstance().play((ThemeBitmap) ChatController.getState()
                    .getCachedObject(new StringBuffer().append("/imsend").append(account.protocol).toString()), account);
        }
        // For the two protocols tested here, sending while in state 10 (Away, per
        // applyInitialStatus) switches the account back to 9.
        if ((account.protocol.equals("aim") || account.protocol.equals("icq")) && account.state == 10) {
            changeStatus(9, account);
        }
    }

    /**
     * Shows the failure prefix and a text chosen in order: the service text for "_" plus the code,
     * replaced for 920 and 974 by local strings and for 503 finally by local string 11. The
     * fallback is used when the result is empty.
     */
    private void showStatusAlert(int code, String fallback, int type, Contact account) {
        MessageList shared = MessageList.getSharedInstance();
        String text = ChatController.getServiceText(new StringBuffer().append("_").append(code).toString(), account);
        if (code != 503) {
            if (code != 920) {
                if (code == 974) {
                    text = sessionController.chatStore.getLocalString(227);
                }
            } else {
                text = sessionController.chatStore.getLocalString(129);
            }
        } else {
            text = sessionController.chatStore.getLocalString(183);
        }
        if (code == 503) {
            text = sessionController.chatStore.getLocalString(11);
        }
        if (StringUtil.isEmpty(text)) {
            text = fallback;
        }
        shared.showTextPopup(new StringBuffer().append(sessionController.chatStore.getLocalString(90)).append(" ")
                .append(text).toString(), 2147483647L, type);
    }

    /**
     * Returns the response body. On the socket path the first call sends the buffered headers and
     * body, reads the header up to the blank line, and parses the status code and Content-Length.
     * A one-byte array comes back when there is no body, when the stream is already open, or on
     * any error.
     */
    public final byte[] readResponse() {
        try {
            if (responseInputStream == null) {
                byte[] data;
                if (httpConnection == null) {
                    if (requestBodyBuffer != null) {
                        requestOutputStream = socketConnection.openOutputStream();
                        byte[] body = requestBodyBuffer.toByteArray();
                        setRequestProperty("content-length", new StringBuffer().append("").append(body.length).toString());
                        requestHeaders.append("\r\n");
                        requestOutputStream.write(requestHeaders.toString().getBytes());
                        requestOutputStream.write(body);
                        requestOutputStream.flush();
                    }
                    responseInputStream = socketConnection.openInputStream();
                    int matched = 0;
                    StringBuffer header = new StringBuffer();
                    char c;
                    // read the header up to the blank line
                    do {
                        c = (char) responseInputStream.read();
                        header.append(c);
                        if (c == headerEndMarker[matched]) {
                            if (++matched == 4) {
                                break;
                            }
                        } else {
                            matched = 0;
                        }
                    } while (c != (char) -1);
                    responseHeaderText = header.toString();
                    try {
                        // The status code lies between the first two spaces. Example: "HTTP/1.1
                        // 200 OK" gives 200.
                        int space = responseHeaderText.indexOf(" ");
                        if (space != -1) {
                            int nextSpace = responseHeaderText.indexOf(" ", space + 1);
                            unreadCount = Integer.parseInt(responseHeaderText.substring(space, nextSpace).trim());
                        }
                    } catch (Exception e) {
                        unreadCount = -1;
                    }
                    try {
                        this.contentLength = Integer.parseInt(getHeaderField("Content-Length:").trim());
                    } catch (Exception e) {
                        this.contentLength = 0;
                    }
                    if (this.contentLength > 0) {
                        // The socket response stream is closed and cleared once its body is read;
                        // the HTTP stream stays open until closeConnections.
                        data = readBody(responseInputStream, this.contentLength);
                        responseInputStream.close();
                        responseInputStream = null;
                        return data;
                    }
                } else {
                    responseInputStream = httpConnection.openInputStream();
                    int length = (int) httpConnection.getLength();
                    if (length > 0) {
                        data = readBody(responseInputStream, length);
                        return data;
                    }
                }
            }
        } catch (Exception e) {}
        return new byte[1];
    }

    /**
     * Reads up to length bytes in chunks of at most 4096. It stops early at end of stream, so the
     * result can be shorter than length.
     */
    private static byte[] readBody(InputStream stream, int length) throws IOException {
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream output = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int read = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read == -1) {
                break;
            }
            output.write(chunk, 0, read);
            remaining -= read;
        }
        return output.toByteArray();
    }

    public final OutputStream openOutputStream() throws IOException {
        if (responseInputStream != null) {
            responseInputStream.close();
            responseInputStream = null;
        }
        if (requestOutputStream == null) {
            if (socketConnection != null) {
                int colon = serverUrl.indexOf(58);
                if (colon != -1) {
                    int slash = serverUrl.indexOf("/", colon + 3);
                    String host;
                    if (slash != -1) {
                        host = serverUrl.substring(colon + 3, slash);
                    } else {
                        host = serverUrl.substring(colon + 3);
                    }
                    setRequestProperty("host", host);
                }
                requestBodyBuffer = new ByteArrayOutputStream();
                return requestBodyBuffer;
            }
            requestOutputStream = httpConnection.openOutputStream();
        }
        return requestOutputStream;
    }

    /**
     * With a proxy address, the socket opens once and requestHeaders restarts with a POST line
     * carrying the full URL. Otherwise a new HttpConnection (mode 3, read/write, with timeouts) is
     * opened for POST.
     */
    public final void openConnection() throws IOException {
        if (proxyAddress != null) {
            if (socketConnection == null) {
                socketConnection = (SocketConnection) Connector.open(proxyAddress, 3, true);
            }
            if (requestHeaders == null) {
                requestHeaders = new StringBuffer();
            } else {
                requestHeaders.delete(0, requestHeaders.length());
            }
            requestHeaders.append(new StringBuffer().append("POST ").append(serverUrl).append(" HTTP/1.1\r\n").toString());
            return;
        }
        httpConnection = (HttpConnection) Connector.open(serverUrl, 3, true);
        httpConnection.setRequestMethod("POST");
        // Content-Type is set only when connectionOpen is true, using lastLoginVersion when it is
        // not empty; otherwise the flag is set for the next call.
        if (connectionOpen) {
            if (!StringUtil.isEmpty(lastLoginVersion)) {
                setRequestProperty("Content-Type", lastLoginVersion);
                return;
            }
            setRequestProperty("Content-Type", "application/octet-stream");
            return;
        }
        connectionOpen = true;
    }

    /**
     * Closes the socket, the response stream and the HTTP connection, ignoring errors, and clears
     * every reference so the next request starts fresh.
     */
    public final void closeConnections(boolean force) {
        try {
            if (socketConnection != null) {
                socketConnection.close();
                responseInputStream = null;
            }
        } catch (Exception e) {}
        socketConnection = null;
        try {
            if (responseInputStream != null) {
                responseInputStream.close();
            }
        } catch (Exception e) {}
        responseInputStream = null;
        requestOutputStream = null;
        try {
            if (httpConnection != null) {
                httpConnection.close();
            }
        } catch (Exception e) {}
        httpConnection = null;
    }

    /**
     * Returns the next digit value, skipping whitespace and padding. End of stream, or a zero byte
     * when stopAtZero is set, gives -1. Strict mode throws on invalid bytes or on digits after
     * padding.
     */
    private static final int readBase64Value(InputStream stream, boolean strict, boolean stopAtZero) throws IOException {
        int padding = 0;
        byte value;
        do {
            int read = stream.read();
            if (read == -1 || read == 0 && stopAtZero) {
                return -1;
            }
            value = base64Values[read];
            if (strict && (value == -1 || padding > 0 && value > -1)) {
                throw new IOException("unexpectedchar ");
            }
            if (value == -3) {
                padding++;
            }
        } while (value <= -1);
        return value;
    }

    /**
     * Rounds the length up to a multiple of 4 and takes three quarters. Example: 10 becomes 12,
     * giving 9 bytes.
     */
    private static int decodedLength(int length) {
        int remainder = length % 4;
        if (remainder != 0) {
            length += 4 - remainder;
        }
        return length * 3 / 4;
    }

    /**
     * True for the blocked and default group names, ignoring case.
     */
    public static boolean isSpecialGroup(String name) {
        String lowerName = name.toLowerCase();
        if (!lowerName.equals(blockedGroupName.toLowerCase()) && !lowerName.equals(defaultGroupName.toLowerCase())) {
            return false;
        }
        return true;
    }

    /**
     * Reattaches and redraws the chat view only while screen 1021 or 1056 is showing.
     */
    private void refreshChatView() {
        ChatItem chatView = sessionController.chatRenderer;
        if (chatView != null) {
            int screenId = sessionController.getScreenId(sessionController.navigator.current);
            if (screenId == 1021 || screenId == 1056) {
                chatView.setForm(ChatController.getInstance().form);
                chatView.repaintItem();
            }
        }
    }

    /**
     * Clears the groups and the display list and resets contentLength and unreadCount.
     */
    public void clearGroups() {
        contactGroups.removeAllElements();
        defaultGroup.clear();
        clearVisibleItems();
        contentLength = 0;
        unreadCount = 0;
    }

    /**
     * Also empties the parent list's default group, so no conversation record outlives its
     * conversation.
     */
    public void clearConversations() {
        lastConversationRef = null;
        conversationsByName.clear();
        MessengerClient parent = this.parentClient;
        parent.defaultGroup.clear();
        parent.dirty = true;
        listsChanged = true;
        dirty = true;
    }

    /**
     * Connection constructor: no socket, stream or HTTP connection yet, and the header end marker
     * is set for readResponse.
     */
    public MessengerClient() {
        responseHeaderText = new String();
        proxyAddress = null;
        connectionOpen = true;
        headerEndMarker = new char[]{'\r', '\n', '\r', '\n'};
        httpConnection = null;
        responseInputStream = null;
        requestOutputStream = null;
    }

    /**
     * Worker constructor: polling limits, controller, queue, the two popup lists, and
     * contactGroups used as the pending-request list.
     */
    public MessengerClient(ChatController sessionController, ByteReader messageQueue) {
        pollIntervals = new long[]{180000L, 600000L, 660000L};
        this.sessionController = sessionController;
        this.messageQueue = messageQueue;
        notifier = MessageList.getDefaultInstance();
        alertSink = MessageList.getSharedInstance();
        contactGroups = new Vector();
    }

    /**
     * Conversation-store constructor: its conversations, the parent list that holds their records,
     * the sound player and the owning account.
     */
    public MessengerClient(MessengerClient parentClient, Contact currentAccount) {
        conversationsByName = new Hashtable(5);
        this.parentClient = parentClient;
        alertSound = ThemeBitmap.getInstance();
        this.currentAccount = currentAccount;
        sessionController = ChatController.getInstance();
    }

    /**
     * Settings-store constructor: the object cache with the given capacity, the settings cache,
     * the resource index and a conversation map.
     */
    public MessengerClient(int size) {
        imageCache = new Hashtable(size);
        settingsCache = new Hashtable();
        cachedRecordIndex = new Hashtable();
        conversationsByName = new Hashtable(size);
    }

    public void removeRequest(ServiceRequest request) {
        contactGroups.removeElement(request);
    }

    public void removeCachedObject(String key) {
        imageCache.remove(key);
    }

    public Object getCachedObject(String key) {
        return imageCache.get(key);
    }

    public int indexOfVisibleItem(Object item) {
        return visibleItems.indexOf(item);
    }

    public MessageList getConversation(String id) {
        return (MessageList) conversationsByName.get(id.toLowerCase());
    }

    public Enumeration conversationNames() {
        return conversationsByName.keys();
    }

    public void clearListsChanged() {
        listsChanged = false;
    }

    public String getSetting(int index) {
        return settingValues[index];
    }

    public String getLocalString(int index) {
        return localStrings[index];
    }

    private MessageList newConversation(String id) {
        return createConversation(id, (String) null);
    }

    public boolean requestPresence(Contact account) {
        return requestPresenceUpdate(account, false);
    }

    public synchronized boolean setSettingByKey(String key, String value) {
        return storeSetting(key, value);
    }

    public synchronized boolean putSetting(String key, String value) {
        return storeSetting(key, value);
    }

    /**
     * Builds a request of the given kind with the account's rank and attaches the account.
     */
    private ServiceRequest newRequest(int kind, Contact account) {
        ServiceRequest request = ByteReader.createRequest(kind, account.rank, account);
        request.account = account;
        return request;
    }

    private boolean sendContactQuery(Vector groups, String contactId, Contact account, boolean silent) {
        return sendContactRequest(groups, contactId, null, account, silent);
    }

    /**
     * Non-silent form of sendContactQuery: failures alert the user and the account title changes
     * while it runs.
     */
    private boolean queryContacts(Vector groups, String contactId, Contact account) {
        return sendContactQuery(groups, contactId, account, false);
    }

    /**
     * blockedGroup is emptied together with the display list because addGroupItems fills it again
     * on every rebuild.
     */
    private void clearVisibleItems() {
        visibleItems.removeAllElements();
        visibleItems.trimToSize();
        blockedGroup.clear();
    }
}
