/*
 * Runs the application's startup sequence on a worker thread. It resolves a server URL,
 * initializes the shared client settings and builds the shared menu commands once. It then loads
 * every configured messaging account from numbered settings, per-protocol record stores and
 * custom-message stores, starts the message worker and picks the next screen. Results are handed
 * on through instance fields and through static fields here and on Constants, BaseConfig and
 * AppController, so other code sees them only after run has passed the matching step. Two guarded
 * stages show an error, pause ten seconds and call destroyApp on the MIDlet when a load step
 * throws.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the whole startup can run off the UI thread. All the work is in run, and the
 * ActionListener role lets the screens built here deliver their commands back to this object.
 */
public final class ChatController implements Runnable, ActionListener {
    private static DropDownList buddyGroups;
    /**
     * run passes this static reference, rather than this, as the listener and command target of
     * the screen built when combo is 1.
     */
    private static ChatController instance;
    private static DropDownList aimChoice;
    public static String[] menuItems;
    public static ChatClient settings;
    public static String clientId;
    public static boolean debugMode;
    public static boolean notifyOnNew;
    public static boolean loggedIn;
    public static boolean busy;
    public static String defaultDomain;
    public static String defaultName;
    public static boolean autoHideDisabled;
    /**
     * Created and started only when the startup record store holds no records.
     */
    private InactivityTimer connectionHandler;
    private MessageList chatLog;
    private MenuCommand resourceLoader;
    private Thread worker;
    /**
     * Filled while loading accounts with one particular protocol key; each later matching account
     * overwrites it, so it keeps the names of the last one loaded.
     */
    private String[] groupNames;
    private TextBox textBox;
    private int[] commandIds;
    /**
     * Filled like groupNames, but for a second protocol key, and overwritten the same way.
     */
    private String[] contactNames;
    /**
     * -1 means no stored index. It stays -1 on a first launch and otherwise comes from the
     * LAST_COMMUNITY_INDEX setting.
     */
    private int lastCommunityIndex = -1;
    /**
     * Holds only enabled accounts, in load order; its first element becomes currentContact.
     */
    private Vector contactVector;
    /**
     * Name of the store whose record count run copies into combo.
     */
    private String recordStoreName;
    private String lastError;
    public ChatCanvas2 accountRecovery;
    public ByteReader contactStore;
    public Messenger messenger;
    public ScreenStack navigator;
    public MessengerClient chatStore;
    public ThemeManager clock;
    /**
     * Holds every account that passed the provisioning URL and client id checks, enabled or not.
     */
    public Vector accountList;
    public Contact currentContact;
    /**
     * Read as two parallel vectors: keys in slot 0 and their values at the same positions in slot
     * 1.
     */
    public Vector[] buckets;
    public MessageList alertBox;
    public boolean autoSave = true;
    /**
     * False until the second startup stage succeeds; it gates the menu command block, so a later
     * run keeps the commands already built.
     */
    public boolean inPlatform;
    public MessengerClient messageQueue;
    /**
     * Holds the key 8 setting scaled by 60000 (see run).
     */
    public int lives;
    public boolean hasPushConnections;
    /**
     * Record count of the startup store, left unchanged when the store is empty or unreadable. A
     * value of 1 or 2 selects a screen at the end of run; above 2, the current account is selected
     * directly.
     */
    public int combo;
    /**
     * Client id chosen in run from either the stored id or the current protocol's application
     * property, depending on autoSave.
     */
    public String activeClientId;
    /**
     * True when the IS_CLIENT_LAUNCHED_FIRST_TIME setting is above zero.
     */
    public boolean firstLaunch;

    /**
     * The steps are ordered because later ones read what earlier ones set: clock before
     * settings.init, accounts before currentContact, the message worker before the pending-sync
     * pass, and inPlatform only after the menu commands exist.
     */
    public final void run() {
        // A non-null but empty server string falls back to the OTA_SERVER_URL application
        // property; a null value reaches ThemeManager.forUrl unchanged.
        String serverString = this.chatStore.getServerString(167);
        if (serverString != null && serverString.length() == 0) {
            serverString = ((MIDlet)this.messenger).getAppProperty("OTA_SERVER_URL");
        }
        this.clock = ThemeManager.forUrl(serverString);
        if (((MIDlet)this.messenger).getAppProperty("WCID") != null && ((MIDlet)this.messenger).getAppProperty("RCID") != null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(((MIDlet)this.messenger).getAppProperty("WCID"));
            sb.append(",");
            sb.append(((MIDlet)this.messenger).getAppProperty("RCID"));
            sb.toString();
        }
        // Depends on clock having been assigned just above.
        settings.init(Messenger.getInstance(), this.clock);
        // When APP_SETUP_DONE reads 0 and no splash is enabled, a message is shown with
        // Integer.MAX_VALUE as its long argument and run stops. In that case no commands, accounts
        // or worker are set up.
        if (ChatClient.resources.getIntSetting("APP_SETUP_DONE", 10) == 0 && !ChatClient.splashEnabled) {
            MessageList.getSharedInstance().showMessage(this.chatStore.getLocalString(66), 2147483647L, 1025, 0);
            return;
        }
        // If this is a first launch, the stored community index is ignored.
        this.firstLaunch = (this.chatStore.getIntSetting("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) > 0);
        if (!this.firstLaunch) {
            this.lastCommunityIndex = this.chatStore.getIntSetting("LAST_COMMUNITY_INDEX", 10);
        }
        else {
            this.lastCommunityIndex = -1;
        }
        try {
            // Opened with create set to true, so a missing store is created empty and counts as
            // zero records.
            final RecordStore openRecordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            final int numRecords = openRecordStore.getNumRecords();
            // With no records, the timer starts and the SubscriptionThread's run method is called
            // directly. It therefore executes on this thread and finishes before startup
            // continues, and combo keeps its earlier value.
            if (numRecords <= 0) {
                (this.connectionHandler = new InactivityTimer(this)).start();
                new SubscriptionThread(this, 5, null).run();
            }
            else {
                this.combo = numRecords;
            }
            // Reached only on success. Any exception from opening, counting or closing is
            // swallowed, leaving combo as it was.
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        // Menu commands are created only once.
        if (!this.inPlatform) {
            Constants.presetN = new MenuCommand(this.chatStore.getLocalString(50), 1, 1);
            Constants.presetK = new MenuCommand(this.chatStore.getLocalString(186), 4, 1);
            Constants.presetL = new MenuCommand(this.chatStore.getLocalString(115), 4, 1);
            Constants.presetAw = new MenuCommand(this.chatStore.getLocalString(218), 4, 1);
            Constants.laterPreset = new MenuCommand(this.chatStore.getLocalString(114), 2, 2);
            Constants.presetD3 = new MenuCommand(this.chatStore.getLocalString(172), 1, 12);
            Constants.presetE2 = new MenuCommand(this.chatStore.getLocalString(171), 1, 12);
            Constants.presetF2 = new MenuCommand(this.chatStore.getLocalString(146), 1, 12);
            Constants.presetG7 = new MenuCommand(this.chatStore.getLocalString(75), 1, 12);
            Constants.presetH8 = new MenuCommand(this.chatStore.getLocalString(164), 1, 12);
            Constants.presetI9 = new MenuCommand(this.chatStore.getLocalString(149), 4, 1);
            Constants.presetL11 = new MenuCommand("", 1, 1);
            Constants.presetN12 = new MenuCommand(this.chatStore.getLocalString(40), 4, 16);
            Constants.presetO13 = new MenuCommand(this.chatStore.getLocalString(73), 2, 2);
            Constants.presetP14 = new MenuCommand("", 2, 1);
            Constants.presetQ15 = new MenuCommand(this.chatStore.getLocalString(146), 2, 1);
            Constants.presetR16 = new MenuCommand(this.chatStore.getLocalString(97), 2, 2);
            Constants.presetS17 = new MenuCommand(this.chatStore.getLocalString(61), 2, 2);
            Constants.presetT18 = new MenuCommand("", 2, 3);
            Constants.presetU19 = new MenuCommand(this.chatStore.getLocalString(41), 1, 3);
            Constants.presetV20 = new MenuCommand(this.chatStore.getLocalString(41), 1, 2);
            Constants.presetX22 = new MenuCommand("", 1, 4);
            Constants.presetY23 = new MenuCommand("", 1, 4);
            Constants.presetZ24 = new MenuCommand(this.chatStore.getLocalString(217), 1, 5);
            Constants.presetA = new MenuCommand(this.chatStore.getLocalString(161), 1, 5);
            Constants.presetW21 = new MenuCommand(this.chatStore.getLocalString(75), 1, 3);
            Constants.presetB = new MenuCommand(this.chatStore.getLocalString(162), 1, 5);
            Constants.presetC = new MenuCommand("", 1, 6);
            Constants.presetD = new MenuCommand("", 1, 6);
            Constants.presetE = new MenuCommand("", 1, 6);
            Constants.presetJ = new MenuCommand(this.chatStore.getLocalString(62), 1, 5);
            Constants.presetQ = new MenuCommand("", 1, 6);
            Constants.presetS = new MenuCommand("", 1, 6);
            Constants.presetR = new MenuCommand("", 1, 6);
            Constants.presetF = new MenuCommand("", 1, 6);
            Constants.presetG = new MenuCommand("", 1, 6);
            Constants.presetH = new MenuCommand("", 1, 6);
            Constants.presetI = new MenuCommand("", 1, 7);
            Constants.presetT = new MenuCommand(this.chatStore.getLocalString(133), 1, 7);
            // Only allocated here; none of its slots is filled in this method.
            Constants.presetArray = new MenuCommand[Constants.presetCount];
            Constants.presetU = new MenuCommand("", 1, 7);
            Constants.presetV = new MenuCommand(this.chatStore.getLocalString(60), 1, 7);
            BaseConfig.clearCommand = new MenuCommand(this.chatStore.getLocalString(57), 1, 9);
            Constants.presetY = new MenuCommand("", 1, 10);
            Constants.presetM = new MenuCommand(this.chatStore.getLocalString(60), 1, 10);
            Constants.presetZ = new MenuCommand("", 1, 12);
            Constants.presetAa = new MenuCommand(this.chatStore.getLocalString(170), 4, 1);
            Constants.presetAb = new MenuCommand(this.chatStore.getLocalString(163), 2, 1);
            Constants.presetAj = new MenuCommand(this.chatStore.getLocalString(130), 1, 8);
            Constants.presetAc = new MenuCommand(this.chatStore.getLocalString(147), 1, 8);
            Constants.presetAn = new MenuCommand(this.chatStore.getLocalString(180), 1, 1);
            new MenuCommand(this.chatStore.getLocalString(225), 1, 1);
            Constants.presetAg = new MenuCommand(this.chatStore.getLocalString(79), 1, 11);
            Constants.presetAh = new MenuCommand(this.chatStore.getLocalString(43), 1, 2);
            Constants.presetAe = new MenuCommand(this.chatStore.getLocalString(185), 1, 12);
            Constants.presetAf = new MenuCommand("", 1, 12);
            Constants.presetAlt = new MenuCommand(this.chatStore.getLocalString(54), 1, 7);
            Constants.presetDefault = new MenuCommand(this.chatStore.getLocalString(116), 1, 7);
            BaseConfig.backCommand = new MenuCommand(this.chatStore.getLocalString(56), 2, 1);
            BaseConfig.menuCommand = new MenuCommand(this.chatStore.getLocalString(213), 2, 1);
            Constants.presetAi = new MenuCommand("Parsed Line", 1, 3);
            Constants.presetC5 = new MenuCommand(this.chatStore.getLocalString(100), 1, 7);
            Constants.presetAp = new MenuCommand(this.chatStore.getLocalString(180), 1, 7);
            Constants.presetJ10 = new MenuCommand(this.chatStore.getLocalString(72), 1, 12);
            Constants.presetP = new MenuCommand(this.chatStore.getLocalString(101), 1, 12);
            Constants.presetAu = new MenuCommand("", 1, 3);
            Constants.presetAo = new MenuCommand(this.chatStore.getLocalString(180), 2, 3);
            Constants.presetAq = new MenuCommand(this.chatStore.getLocalString(78), 1, 3);
            Constants.presetAr = new MenuCommand(this.chatStore.getLocalString(76), 1, 2);
            Constants.presetAm = new MenuCommand(this.chatStore.getLocalString(55), 1, 20);
            Constants.presetAs = new MenuCommand("", 1, 2);
            Constants.presetAt = new MenuCommand("", 1, 2);
            Constants.presetAk = new MenuCommand("", 1, 2);
            Constants.presetW = new MenuCommand(this.chatStore.getLocalString(157), 1, 3);
            Constants.presetX = new MenuCommand(this.chatStore.getLocalString(84), 1, 3);
        }
        // The WAP_PUSH_PORT property wins; an empty or absent value falls back to a fixed SMS
        // connection string.
        ChatController.defaultName = ChatClient.getMidlet().getAppProperty("WAP_PUSH_PORT");
        if (StringUtil.isEmpty(ChatController.defaultName)) {
            ChatController.defaultName = "sms://:3716";
        }
        // A non-positive setting is replaced by 10 before scaling, so 10 gives lives of 600000 and
        // a setting of 3 gives 180000.
        int intSetting = this.chatStore.getIntValue(8, 10);
        if (intSetting <= 0) {
            intSetting = 10;
        }
        this.lives = intSetting * 60000;
        this.chatLog = MessageList.getDefaultInstance();
        ThemeBitmap.getInstance();
        try {
            // Number of accounts. Each account reads further settings at fixed offsets from its
            // own base values, so these settings form a table indexed by position and offset.
            final int intSetting2 = this.chatStore.getIntValue(122, 10);
            this.contactVector = new Vector<>(intSetting2);
            this.accountList = new Vector<>(intSetting2);
            for (int i = 0; i < intSetting2; ++i) {
                // For account i, intSetting3 is the base added to fixed offsets for numeric and
                // server settings, int1 is the base for local strings, and upperCase is the
                // protocol key used to build property names. A non-numeric local string or a null
                // server string throws here, which ends in the stage-one error handler and skips
                // all remaining accounts.
                final int intSetting3 = this.chatStore.getIntValue(1 + i, 10);
                final int int1 = Integer.parseInt(this.chatStore.getLocalString(1 + i), 10);
                final String upperCase = this.chatStore.getServerString(65 + i).toUpperCase();
                // Provisioning URL: an empty stored value falls back to the <KEY>_PROV_URL
                // property. An account with no URL at all is skipped and added to neither list.
                String string = this.chatStore.getServerString(29 + intSetting3);
                if (string != null && string.length() == 0) {
                    string = ((MIDlet)this.messenger).getAppProperty(upperCase + "_PROV_URL");
                }
                if (string == null || string.length() == 0) {
                    continue;
                }
                // Client id follows the same fallback, using the <KEY>_CLIENT_ID property, and a
                // missing id also skips the account.
                String serverString2 = this.chatStore.getServerString(intSetting3 + 41);
                if (serverString2 != null && serverString2.length() == 0) {
                    serverString2 = ((MIDlet)this.messenger).getAppProperty(upperCase + "_CLIENT_ID");
                }
                if (serverString2 == null || serverString2.length() == 0) {
                    continue;
                }
                // Negative values mean unset and are replaced by 0, 11 and 2. For example, a base
                // of 100 reads keys 134, 130 and 131.
                int intSetting4 = this.chatStore.getIntValue(34 + intSetting3, 10);
                if (intSetting4 < 0) {
                    intSetting4 = 0;
                }
                int intSetting5 = this.chatStore.getIntValue(30 + intSetting3, 10);
                if (intSetting5 < 0) {
                    intSetting5 = 11;
                }
                int intSetting6 = this.chatStore.getIntValue(31 + intSetting3, 10);
                if (intSetting6 < 0) {
                    intSetting6 = 2;
                }
                int intSetting7 = -1;
                // Only for one protocol key, group names are read backwards from the local-string
                // base. With int1 10 and a count of 3, they come from keys 37, 36 and 35. A count
                // of -1 leaves the field untouched, while any other negative count makes the array
                // allocation throw.
                if (StringUtil.equalsIgnoreCase(upperCase, "msn")) {
                    intSetting7 = this.chatStore.getIntValue(intSetting3 + 46, 10);
                }
                if (intSetting7 != -1) {
                    this.groupNames = new String[intSetting7];
                    for (int j = 0; j < intSetting7; ++j) {
                        this.groupNames[j] = this.chatStore.getLocalString(27 + int1 - j);
                    }
                }
                int intSetting8 = -1;
                // Same pattern for a second protocol key, filling contactNames from the same
                // local-string keys.
                if (StringUtil.equalsIgnoreCase(upperCase, "gtlk")) {
                    intSetting8 = this.chatStore.getIntValue(intSetting3 + 46, 10);
                }
                if (intSetting8 != -1) {
                    this.contactNames = new String[intSetting8];
                    for (int k = 0; k < intSetting8; ++k) {
                        this.contactNames[k] = this.chatStore.getLocalString(27 + int1 - k);
                    }
                }
                final String localString = this.chatStore.getLocalString(28 + int1);
                // The contact's name is the lowercased server string, while upperCase remains in
                // use for property lookups.
                final Contact contact = new Contact(this.chatStore.getServerString(65 + i).toLowerCase(), string, serverString2, intSetting4, intSetting5, intSetting6, localString);
                final String protocol = contact.protocol;
                if (protocol.equals("aim") || protocol.equals("msn") || protocol.equals("yhoo") || protocol.equals("gtlk") || protocol.equals("icq") || protocol.equals("facebook") || protocol.equals("myspace")) {
                }
                // These boolean flags come from numeric settings at fixed offsets from the base.
                // firstOption is copied to savedFirstOption here, and the record store below may
                // overwrite both.
                contact.rowIndex = this.chatStore.getIntValue(38 + intSetting3, 10);
                contact.enabled = (this.chatStore.getIntValue(40 + intSetting3, 10) != 0);
                contact.realName = this.chatStore.getServerString(1 + intSetting3);
                contact.firstOption = (this.chatStore.getIntValue(42 + intSetting3, 10) > 0 && true);
                contact.savedFirstOption = contact.firstOption;
                this.chatStore.getIntValue(44 + intSetting3, 10);
                contact.configFlag15 = (this.chatStore.getIntValue(15 + intSetting3, 10) > 0 && true);
                contact.configFlag35 = (this.chatStore.getIntValue(35 + intSetting3, 10) > 0 && true);
                contact.removed = (this.chatStore.getIntValue(37 + intSetting3, 10) > 0 && true);
                contact.configFlag45 = (this.chatStore.getIntValue(45 + intSetting3, 10) >= 1 && true);
                // Flags 17, 16 and 10 can only be cleared here, and flags 0, 36, 3, 2, 6 and 32
                // can only be set. Whatever Contact starts with is kept whenever the setting does
                // not force a change.
                if (this.chatStore.getIntValue(17 + intSetting3, 10) <= 0) {
                    contact.configFlag17 = false;
                }
                if (this.chatStore.getIntValue(16 + intSetting3, 10) <= 0) {
                    contact.configFlag16 = false;
                }
                if (this.chatStore.getIntValue(10 + intSetting3, 10) <= 0) {
                    contact.configFlag10 = false;
                }
                if (this.chatStore.getIntValue(0 + intSetting3, 10) > 0) {
                    contact.configFlag0 = true;
                }
                if (this.chatStore.getIntValue(14 + intSetting3, 10) == 0) {
                }
                if (this.chatStore.getIntValue(36 + intSetting3, 10) != 0) {
                    contact.configFlag36 = true;
                }
                if (this.chatStore.getIntValue(3 + intSetting3, 10) != 0) {
                    contact.configFlag3 = true;
                }
                if (this.chatStore.getIntValue(2 + intSetting3, 10) != 0) {
                    contact.configFlag2 = true;
                }
                if (this.chatStore.getIntValue(6 + intSetting3, 10) != 0) {
                    contact.configFlag6 = true;
                }
                if (this.chatStore.getIntValue(32 + intSetting3, 10) != 0) {
                    contact.configFlag32 = true;
                }
                contact.setAlias(this.chatStore.getLocalString(29 + int1));
                if (StringUtil.equalsIgnoreCase(upperCase, "yhoo")) {
                    // The auth cookie is copied from server settings only for one protocol key.
                    contact.authCookie = this.chatStore.getServerSetting("YHOO_AUTH_COOKIE");
                }
                // Each of these three values is clamped to 0 when negative.
                contact.configValue7 = this.chatStore.getIntValue(intSetting3 + 7, 10);
                if (contact.configValue7 < 0) {
                    contact.configValue7 = 0;
                }
                contact.configValue9 = this.chatStore.getIntValue(intSetting3 + 9, 10);
                if (contact.configValue9 < 0) {
                    contact.configValue9 = 0;
                }
                contact.sortOrder = this.chatStore.getIntValue(intSetting3 + 8, 10);
                if (contact.sortOrder < 0) {
                    contact.sortOrder = 0;
                }
                RecordStore recordStore = null;
                // Added to accountList before its saved state is read, so the account stays listed
                // even if reading its store fails below.
                this.accountList.addElement(contact);
                // An empty per-protocol store is closed, deleted and rewritten through
                // saveSettings from the values loaded so far. Closing comes first because MIDP
                // refuses to delete an open record store, and nulling the reference keeps the
                // catch from closing it again.
                final String string2 = "settings" + contact.protocol;
                try {
                    recordStore = RecordStore.openRecordStore(string2, true);
                    if (recordStore.getNumRecords() < 1) {
                        recordStore.closeRecordStore();
                        recordStore = null;
                        RecordStore.deleteRecordStore(string2);
                        saveSettings(contact);
                    }
                    else {
                        // Record 1 is decoded in a fixed order: four strings, three option bytes,
                        // a status string for one protocol only, two flags, a state byte, a raw
                        // payload and a mood string. Whatever writes this record must use the same
                        // order, or every later field is misread.
                        final byte[] record = recordStore.getRecord(1);
                        final ByteReader byteReader = new ByteReader(false, false, false, false);
                        byteReader.unpack(record);
                        contact.nick = byteReader.readString().trim();
                        contact.note = byteReader.readString().trim();
                        contact.extra = byteReader.readString().trim();
                        contact.prefix = contact.nick;
                        if (contact.isProtocol("msn")) {
                            contact.nick.substring(contact.nick.indexOf(64));
                        }
                        contact.lastNote = byteReader.readString().trim();
                        if (!contact.protocol.equals("yhoo")) {
                            contact.updateNames();
                        }
                        // An option byte is on only when it equals 1, and the saved copies are
                        // refreshed from the loaded values.
                        contact.firstOption = (byteReader.readByte() == 1);
                        contact.secondOption = (byteReader.readByte() == 1);
                        contact.savedSecondOption = contact.secondOption;
                        contact.thirdOption = (byteReader.readByte() == 1);
                        contact.prefix = contact.nick;
                        contact.suffix = contact.note;
                        contact.savedFirstOption = contact.firstOption;
                        contact.savedThirdOption = contact.thirdOption;
                        if (contact.isProtocol("msn")) {
                            contact.statusText = byteReader.readString();
                        }
                        contact.fourthOption = (byteReader.readByte() != 0);
                        contact.fifthOption = (byteReader.readByte() != 0);
                        final byte byte1 = byteReader.readByte();
                        contact.setRawPayload(byteReader.readBytes());
                        // A contact with an icon gets status 1. If its stored state byte is also 9
                        // or more, that byte is restored as state and priority: byte 9 restores
                        // state 9, while byte 4 leaves the state as Contact set it.
                        if (contact.hasIcon()) {
                            contact.status = 1;
                        }
                        if (contact.hasIcon() && byte1 >= 9) {
                            contact.setState(byte1);
                            contact.priority = byte1;
                            contact.status = 1;
                        }
                        contact.mood = byteReader.readString().trim();
                        recordStore.closeRecordStore();
                    }
                }
                catch (Exception ex4) {
                    // On any read error the store is closed if still open, and the contact keeps
                    // whatever fields were read before the failure.
                    try {
                        if (recordStore != null) {
                            recordStore.closeRecordStore();
                        }
                    }
                    catch (Exception ex5) {}
                }
                try {
                    // Opened with create set to false, so an account without a custom-message
                    // store throws and the empty catch skips it.
                    final RecordStore openRecordStore2 = RecordStore.openRecordStore(contact.serviceName + "_CUSTOM_MSG", false);
                    final byte[] record2 = openRecordStore2.getRecord(1);
                    final ByteReader byteReader2 = new ByteReader(false, false, false, false);
                    byteReader2.unpack(record2);
                    // The record is a count followed by that many pairs of strings, stored as rows
                    // of stateMatrix in order.
                    for (int n = byteReader2.readInt(), l = 0; l < n; ++l) {
                        contact.stateMatrix[l][0] = byteReader2.readString();
                        contact.stateMatrix[l][1] = byteReader2.readString();
                    }
                    openRecordStore2.closeRecordStore();
                }
                catch (Exception ex6) {}
                // Only enabled accounts get theme resources and join contactVector, but the
                // provisioning URL is recorded on every loaded account.
                if (contact.enabled) {
                    ensureThemeResources(contact);
                    this.contactVector.addElement(contact);
                }
                contact.provisioningUrl = string;
            }
            // If no account was enabled, this throws and control goes to the stage-one error
            // handler.
            this.currentContact = (Contact)this.contactVector.elementAt(0);
            // With true, MIDP lists only registered push connections that have input waiting; any
            // such connection sets the flag.
            final String[] listConnections = PushRegistry.listConnections(true);
            if (listConnections != null && listConnections.length != 0) {
                this.hasPushConnections = true;
            }
            // Installs the checkbox images for list items; the two arrow images are loaded without
            // keeping a reference here.
            ListItem2.setCheckboxImages(this.chatStore.getImage("/chkbox"), this.chatStore.getImage("/chkbox-sel"));
            this.chatStore.getImage("/downarrow");
            this.chatStore.getImage("/uparrow");
            // The ByteReader runs on its own thread and is kept in contactStore, which the message
            // worker below receives.
            new Thread(this.contactStore = new ByteReader(false)).start();
        }
        catch (Exception ex7) {
            // Stage-one failure: the localized message plus the exception text and a =1 marker are
            // shown, and after ten seconds destroyApp is called with true. run itself then carries
            // on into the next stage.
            this.alertBox.dismiss();
            this.alertBox.showMessage(this.chatStore.getLocalString(15) + " (" + ex7.toString() + " =1)", 2147483647L, 200, 3);
            try {
                Thread.sleep(10000L);
            }
            catch (Exception ex8) {}
            this.messenger.destroyApp(true);
        }
        try {
            // The worker must be running before the pass below, because that pass enqueues work
            // and resets accounts through it.
            this.worker = new Thread(this.messageQueue = new MessengerClient(this, this.contactStore));
            this.worker.start();
            for (int n2 = 0; n2 < this.contactVector.size(); ++n2) {
                final Contact contact2 = (Contact)this.contactVector.elementAt(n2);
                // Handles accounts that have an icon or are in state 3 or 4 and are waiting for a
                // sync. Clearing pendingSync first means each one is handled only once.
                if ((contact2.hasIcon() || contact2.state == 3 || contact2.state == 4) && contact2.pendingSync) {
                    contact2.pendingSync = false;
                    if (contact2.state == 1) {
                        MessengerClient.updateStatusCode(contact2);
                    }
                    // The account needs a refresh when its history has no group names, or when any
                    // named group has zero members. With names A and B where B has no members, the
                    // loop stops at B with hasEmptyGroup true.
                    final MessengerClient historyStore = contact2.getHistoryStore(false);
                    final Vector names = historyStore.getNames();
                    boolean hasEmptyGroup = false;
                    if (names.size() != 0) {
                        for (int n3 = 0; n3 < names.size(); ++n3) {
                            if (historyStore.findGroup((String)names.elementAt(n3)).getMemberCount() == 0) {
                                hasEmptyGroup = true;
                                break;
                            }
                        }
                    }
                    else {
                        hasEmptyGroup = true;
                    }
                    // A refresh moves the account to state 3, queues code 1040 for it and bumps
                    // its unread count; the current account also gets its title updated first.
                    // Otherwise the account is marked resetPending and reset through the worker.
                    if (hasEmptyGroup) {
                        if (contact2 == this.currentContact) {
                            this.chatLog.setTitleFor(getIndexedText(110, this.currentContact), this.currentContact);
                        }
                        contact2.setState((byte)3);
                        this.messageQueue.enqueue(1040, contact2);
                        ++contact2.unreadCount;
                    }
                    else {
                        contact2.resetPending = true;
                        this.messageQueue.resetAccount(contact2);
                    }
                }
            }
            // Only a combo above 2 selects the current account here; combo 1 and 2 get a screen at
            // the end instead.
            if (this.combo > 2 && this.currentContact != null) {
                selectContact(this.currentContact);
            }
            this.alertBox.setFlags(true);
            this.navigator.reset();
            // Each global switch is true only when its setting is above zero.
            ChatController.debugMode = (this.chatStore.getIntValue(185, 10) > 0);
            ChatController.notifyOnNew = (this.chatStore.getIntValue(204, 10) > 0);
            ChatController.autoHideDisabled = (this.chatStore.getIntSetting("AUTOHIDEDIS", 10) > 0);
            // The stored msisdn setting wins, falling back to the MSISDN application property when
            // it is empty.
            ChatController.defaultDomain = this.chatStore.getServerSetting("msisdn");
            if (StringUtil.isEmpty(ChatController.defaultDomain)) {
                ChatController.defaultDomain = ((MIDlet)this.messenger).getAppProperty("MSISDN");
            }
            ChatController.loggedIn = (this.chatStore.getIntValue(11, 10) > 0);
            ChatController.busy = (this.chatStore.getIntValue(168, 10) > 0);
            ChatController.clientId = this.chatStore.getServerSetting("_CLIENT_ID");
            // Upper-casing the current account's protocol matches the <KEY>_CLIENT_ID property
            // names used while loading accounts.
            final String appProperty = ((MIDlet)this.messenger).getAppProperty(this.currentContact.protocol.toUpperCase() + "_CLIENT_ID");
            this.autoSave = (this.chatStore.getIntValue(131, 10) > 0);
            // A missing stored client id is replaced by the property value and persisted. After
            // that, autoSave off uses the stored id and autoSave on uses the property: a stored X
            // and property Y give X when off and Y when on.
            if (ChatController.clientId == null) {
                this.chatStore.putSetting("_CLIENT_ID", ChatController.clientId = appProperty);
                this.activeClientId = ChatController.clientId;
            }
            if (!this.autoSave) {
                this.activeClientId = ChatController.clientId;
            }
            else {
                this.activeClientId = appProperty;
            }
            // Up to eight localized labels are read from keys 27 to 34, stopping at the first
            // empty one. If key 30 is empty, defaultIndex ends at 3 and presetList gets three
            // commands; if none is empty, all eight are used.
            ChatController.menuItems = new String[8];
            int defaultIndex = 8;
            for (int n4 = 0; n4 < 8; ++n4) {
                ChatController.menuItems[n4] = this.chatStore.getLocalString(n4 + 27);
                if (StringUtil.isEmpty(ChatController.menuItems[n4])) {
                    defaultIndex = n4;
                    break;
                }
            }
            Constants.presetList = new MenuCommand[defaultIndex];
            for (int n5 = 0; n5 < defaultIndex; ++n5) {
                Constants.presetList[n5] = new MenuCommand(ChatController.menuItems[n5], 1, 3);
            }
            // Marks the menu commands as built; it is reached only when this stage ran without an
            // exception.
            this.inPlatform = true;
            // defaultIndex is reused here for a separate setting: any nonzero value shows the
            // wheretofind image, provided it loads.
            defaultIndex = this.chatStore.getIntSetting("WHERE_TO_FIND_CLIENT", 10);
            if (this.combo > 2) {
                this.alertBox.dismiss();
            }
            // The splash image is dropped from the cache and the splash flag cleared before the
            // next screen appears.
            this.chatStore.removeCachedImage("/splashscrn");
            AppController.showSplash = false;
            if (defaultIndex != 0) {
                final Image loadImage = this.chatStore.loadImage("/wheretofind", false);
                if (loadImage != null) {
                    FormScreen.layoutSoftKeys();
                    this.alertBox.showImage(loadImage, null, 2147483647L, 1012, 0);
                }
            }
        }
        catch (Exception ex9) {
            // Stage-two failure: same message layout with a =2 marker, then after ten seconds
            // destroyApp is called with false.
            this.alertBox.dismiss();
            this.alertBox.showMessage(this.chatStore.getLocalString(15) + " (" + ex9.toString() + " =2)", 2147483647L, 200, 3);
            try {
                Thread.sleep(10000L);
            }
            catch (Exception ex10) {}
            this.messenger.destroyApp(false);
        }
        ChatClient.showSplash();
        AppController.showSplash = false;
        // combo, the startup store's record count, picks the final screen; any value other than 1
        // or 2 shows nothing further here.
        switch (this.combo) {
            case 1: {
                // buckets[0] and buckets[1] are read as parallel key and value lists. For each
                // position holding DSC, the value at that position in buckets[1] becomes screen
                // text, so with keys [X, DSC] the second value is used. buckets[1] therefore needs
                // at least as many elements as buckets[0].
                final Vector[] buckets = this.buckets;
                final Animator animator = new Animator(2009);
                animator.setColors(this.commandIds);
                animator.setSize(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
                animator.setImage((Image)null, this.chatStore.getLocalString(223));
                if (buckets[0] != null) {
                    final int size = buckets[0].size();
                    for (int n6 = 0; n6 < size; ++n6) {
                        if (((String)buckets[0].elementAt(n6)).equals("DSC")) {
                            animator.setText((String)buckets[1].elementAt(n6));
                        }
                    }
                }
                // The shared static instance becomes command target and listener, and the screen
                // is enabled only after it has been opened.
                animator.setCommandTarget(ChatController.instance, BaseConfig.okCommand);
                animator.layout();
                animator.listener = ChatController.instance;
                this.alertBox.dismiss();
                this.navigator.openScreen(animator);
                ((FormScreen)animator).enabled = true;
                break;
            }
            case 2: {
                final Animator screenBase = new Animator(2010);
                screenBase.setColors(this.commandIds);
                screenBase.setSize(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
                final Animator animator2 = screenBase;
                // The new command is stored in resourceLoader and is the same object added as the
                // labeled command. Both references to the screen get this as their listener.
                this.resourceLoader = new MenuCommand(this.chatStore.getLocalString(124), 4, 16);
                animator2.setImage((Image)null, this.chatStore.getLocalString(195));
                animator2.setText(this.chatStore.getLocalString(224));
                animator2.setText("\n");
                animator2.addLabeledCommand(this.resourceLoader, this.chatStore.getLocalString(124));
                screenBase.listener = this;
                animator2.listener = this;
                animator2.setCommandTarget(this, null);
                // Slot 0 gets Constants.presetN12 and slot 1 the exit command before layout runs.
                animator2.setCommand(Constants.presetN12, 0);
                animator2.setCommand(BaseConfig.exitCommand, 1);
                screenBase.layout();
                this.alertBox.dismiss();
                this.navigator.openScreen(screenBase);
                return;
            }
            default:
                break;
        }
    }
}
