/*
 * Runs the application's startup sequence on a worker thread. It resolves a server URL,
 * initializes the shared client settings and builds the shared menu commands once. It then loads
 * every configured messaging account from numbered settings, per-protocol record stores and
 * custom-message stores, starts the message worker and picks the next screen. Results are handed
 * on through instance fields and through static fields here and on Constants, BaseConfig and
 * AppController, so other code sees them only after run has passed the matching step. Two guarded
 * stages show an error, pause ten seconds and call destroyApp on the MIDlet when a load step
 * throws.
 *
 * Coordinates the chat client's screens and its saved state. The constructor registers itself as
 * the shared instance, takes the client's resource store and display navigator, and builds the
 * color arrays that later screens receive. Most show methods take a pair of parallel vectors:
 * tokens in the first, and in the second the value at the same index. They turn recognised tokens
 * into text lines, list items or commands on a form, then hand it to the navigator. The header
 * menu, community list and contact editor are built once and cached in fields, so later calls only
 * reopen them; persistState writes settings and contacts and then drops the loaded contact list.
 *
 * Builds and shows the chat client's form screens on one shared screen stack. There are five: an
 * account form for the current contact, a contact detail screen, a name editor, a mood/status form
 * and an ID entry form. Each method creates its ChatCanvas on first use and later reuses it by
 * clearing its items. It fills the canvas with text, check and list items whose captions come from
 * numbered localized strings for the contact, then pushes it through navigator. The protocol
 * string of currentContact picks every variant, so currentContact must be set before any of these
 * methods runs. The static drop-downs hold domain and status choices across calls.
 *
 * Coordinates a messaging client's screens, background threads and per-account state around one
 * shared current contact, currentContact. Most methods read that contact's protocol and look up
 * localized text through resources, using the contact's position in contacts as the key. The
 * add-contact flow works like this: showAddContact picks the account and address to prefill,
 * builds its form once and reuses it, adds a domain drop-down through addMsnDomainChoice or
 * addGoogleDomainChoice, and pushes the screen onto navigator. startApp, pause and setPaused carry
 * the paused flag to messageQueue and contactStore and disconnect or reconnect the entries in
 * contactVector.
 *
 * Coordinates the instant-messaging screens for the current contact's protocol and persists
 * per-protocol data. The screen methods build lists, pickers and the archive view lazily and push
 * them onto `navigator`; they need `currentContact` to be set. Status and icon helpers map
 * presence values to labels and `/<protocol>/status_*` image paths through `chatStore`.
 * `parseMessageBlock` walks a length-prefixed server reply record by record into the two `buckets`
 * vectors, using `itemFields` as a code-to-type table. `loadArchive` reads the archive record
 * store into a name-sorted `archiveRecords` table. `saveSettings` and `saveCustomMessages` write
 * fixed-order records through `ByteReader`.
 *
 * Coordinates the messaging client's screens. Fields hold the shared widgets, the selected contact
 * and the stores, and methods route user actions between chat views, login forms and option menus.
 * selectContact chooses between refreshing the account view and building a chat screen.
 * openEditForm and openTextBox are the two ways to compose a message: a Form with a history item
 * above a text field, or a standalone TextBox. performLogin and processPendingLogin read
 * credentials and option flags, fill in a server URL and enqueue the login on messageQueue.
 * handleItemEvent dispatches widget events by comparing navigator.current with the cached screens,
 * and most methods expect currentContact to be set first.
 *
 * Keeps the messenger's shared UI and session state, builds the screen for answering a buddy's add
 * request, and routes prompt commands to the action each prompt needs. showAddRequest builds
 * conversationMenu, makes this controller its listener and opens it through navigator.
 * handleCommand2 first offers the command to settings, and only when that returns false does it
 * switch on alertBox.textX, the id of the prompt now showing. Many cases set fields that a later
 * prompt reads, so call order matters. For example, 1005 stores tag and caption for 1022, and 1036
 * fills queue and message before showing prompt 1034, which reads them.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;

/**
 * Runnable so the whole startup can run off the UI thread. All the work is in run, and the
 * ActionListener role lets the screens built here deliver their commands back to this object.
 *
 * The constructor overwrites the static instance, so getInstance, getController and every form's
 * owner field refer to the most recently constructed controller.
 *
 * Implements Runnable because startApp launches this object with new Thread(this) on its first
 * start.
 */
public final class ChatController implements Runnable, ActionListener {
    /**
     * Static, so every instance shares it: addMsnDomainChoice builds it lazily, and
     * selectDomainFor, stripDomain and the static appendDomain read its selection, so it must
     * exist before they run for the "msn" protocol.
     * Static domain list for "msn", shared by every instance and positioned by selectMsnDomain.
     */
    private static DropDownList buddyGroups;
    /**
     * run passes this static reference, rather than this, as the listener and command target of
     * the screen built when combo is 1.
     * Static handle used as the command target of choiceList in showStatusForm.
     */
    private static ChatController instance;
    /**
     * Built only while null, so its items come from the first "msn" contact whose account form was
     * built.
     */
    private static DropDownList aimChoice;
    /**
     * Every entry is appended, in order, to buddyListView each time showBuddyList runs.
     */
    public static String[] menuItems;
    public static ChatClient settings;
    public static String clientId;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean loggedIn;
    public static boolean busy = false;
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
     * Domain entries for the "msn" drop-down; the scans stop before the last element, which acts
     * as the fallback selection when no suffix matches.
     * Compared with buddyGroups.selectedIndex: the last entry, and anything past it, means the
     * typed address is kept rather than normalised.
     */
    private String[] groupNames;
    private TextBox textBox;
    private int[] commandIds;
    /**
     * Domain entries for the "gtlk" drop-down, with the same rule that the last element is the
     * fallback.
     * Filled like groupNames, but for a second protocol key, and overwritten the same way.
     * Plays the same role for groupList that groupNames plays for buddyGroups.
     */
    private String[] contactNames;
    /**
     * -1 means no stored index. It stays -1 on a first launch and otherwise comes from the
     * LAST_COMMUNITY_INDEX setting.
    * Stays -1 until persistState stores the position of the current contact.
     * Index into accountList of the last chosen account, or -1 for none.
     */
    private int lastCommunityIndex = -1;
    /**
     * Holds the entries that pause, setPaused and reconnectContacts walk; getContactCount returns
     * -1 while it is null.
     * Holds only enabled accounts, in load order; its first element becomes currentContact.
    * While non-null, persistState saves every sorted contact and then sets it back to null.
     */
    private Vector contactVector;
    /**
     * Name of the store whose record count run copies into combo.
     */
    private String recordStoreName;
    private String lastError;
    /**
     * List whose selected index picks the contact or group used by prompts 1005, 1006 and 1041.
     */
    public ChatCanvas2 accountRecovery;
    public ByteReader contactStore;
    public Messenger messenger;
    public ScreenStack navigator;
    public MessengerClient chatStore;
    public ThemeManager themeManager;
    /**
     * Holds every account that passed the provisioning URL and client id checks, enabled or not.
     * A contact's index here plus one is the resource key that getIndexedText and getIndexedLabel
     * use as their base.
     */
    public Vector accountList;
    /**
     * The contact nearly every method acts on; its protocol string selects the form layout, the
     * text and the image paths.
     */
    // Currently selected contact in the UI.
    public Contact currentContact;
    /**
     * Read as two parallel vectors: keys in slot 0 and their values at the same positions in slot
     * 1.
     */
    public Vector[] buckets;
    public MessageList alertBox;
    /**
     * Mirrors the NOTIFY_NEW_VERSION setting written by handleItemEvent on accountMenu.
     */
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
    public int autoExitMillis;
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
     * Restored into clientId when the banner option on accountMenu is checked.
     */
    public String activeClientId;
    /**
     * True when the IS_CLIENT_LAUNCHED_FIRST_TIME setting is above zero.
     */
    public boolean firstLaunch;
   public static String upgradeUrl = null;
    /**
     * Body text of choiceList when showStatusForm is called with override false.
     */
    public static String upgradeText = null;
   private MessageList notifier;
    /**
     * Its trimmed text is read as the user id by performLogin and compared with
     * currentContact.userName in handleItemEvent.
     * User name field of the account form.
     */
    private TextInputItem backButton;
   private TextBox inputBox;
   private int[] barColors;
    /**
     * Entry whose label is the catalog key used by prompts 1036, 1037 and 1039; when it is null,
     * 1037 and 1039 use an empty key.
     */
    private MenuEntry contactEntry;
   private TextInputItem currentItem;
   private ChatController parent;
   private int[] listColors;
    /**
     * Reset by prompts 200 and 1050 only when it is non-null.
     */
    private MessageList activeNotifier;
   private Animator confirmForm;
   private ListItem2 autoLoginToggle;
   private ChatCanvas accountMenu;
    /**
     * Row of archiveRecords that prompt 1057 deletes on overwrite; it is set to -1 once that
     * delete succeeds.
     */
    private int elapsed;
   /**
    * Starts empty and is replaced by the value of the last URL token that showInfo handles.
    */
   private String helpUrl;
   private ChatCanvas connectMenu;
    /**
     * True only while prompt 1057 runs the save command, false before and after.
     */
    private boolean archiveChecked;
   public Animator activeForm;
   public ChatController owner;
   public OptionList bag;
   public Vector[] itemFields;
    /**
     * Community list indexed by bag's selected row in prompt 1036.
     */
    public Vector communities;
   /**
    * showTypes refills this with the values of DSC tokens, in token order, and clears it first on
    * every call.
    */
   public Vector actors;
   /**
    * showTypes refills this with the values of TYP tokens, in token order, and clears it first on
    * every call.
    */
   public Vector descriptions;
   public boolean busy2;
    /**
     * Static domain list for "gtlk", positioned by selectGtalkDomain.
     */
    private static DropDownList groupList;
    public static String upgradeType = null;
    /**
     * Created lazily by openTextBox and reused afterwards, so its text, title and close command
     * are reset on every later opening.
     */
    private TextBox messageBox;
    /**
     * Its text is used as the password by performLogin; it is cleared whenever handleItemEvent
     * sees the typed user name move away from the saved one.
     * Password/note field of the account form.
     */
    private TextInputItem cancelButton;
    private ChatCanvas chatList;
    private Animator choiceList;
    /**
     * Address field on addBuddyForm and chatForm; handleItemEvent normalises or trims its text as
     * the selected domain changes.
     */
    private TextInputItem messageField;
    /**
     * Status labels backing aimChoice, indexed from 0.
     */
    private String[] errors;
    private ListItem commandMenu;
    private ChatCanvas addBuddyForm;
    private ChatCanvas awayScreen;
    /**
     * The contact-list command (rename contact, add group, rename group) whose name the editor
     * awayScreen asks for; null while it names a saved chat.
     */
    private Command editorCommand;
    private TextInputItem messageField2;
    private ListItem2 awayLabel;
    private ChatCanvas equipped;
    private ListItem2 extraOption;
    private ListItem2 altOption;
    private boolean historyLoaded;
    /**
     * The checked states of this option, hudLayer and archiveOption are passed to updateDetails as
     * isOnline, useStandby and showHeader, in that order.
     * Checkbox set when the contact remembers its password or logs in automatically.
     */
    public ListItem2 keepAliveOption;
    public Image avatarImage;
    /**
     * Contact waiting to be logged in; processPendingLogin consumes it once and resets it to null.
     */
    public Contact currentBuddy;
    public ListItem galleryView;
    public ChatCanvas detailScreen;
    /**
     * Checkbox mirroring the contact's auto-login flag.
     */
    public ListItem2 hudLayer;
    public ListItem modal;
    /**
     * Checkbox mirroring the contact's statusOption.
     */
    public ListItem2 archiveOption;
    public ListItem avatarPanel;
    public Vector extraFields;
    /**
     * One-shot flag consumed by buildChatScreen to make the account form the root screen.
     */
    public boolean archiveMode;
    /**
     * When true, openEditForm and removeContact call resetChatView before rebuilding or tearing
     * down the chat.
     */
    public boolean dirty;
    public static byte settingIndex;
    public static String savedText;
    public static String currentLoginUsername;
    public static String savedLabel;
    public static boolean rememberLogin;
    public static String statusText;
    private TextInputItem inputField;
    private int[] colorValues;
    private MenuEntry selectedEntry;
    private MenuCommand pendingCommand;
    private ChatCanvas rosterScreen;
    private DropDownList accountChoice;
    private TextInputItem addressField;
    private ChatCanvas statusMenu;
    private TextInputItem accountField;
    private ChatCanvas contactMenu;
    private FormScreen pendingScreen;
    private ChatCanvas optionsMenu;
    private ChatCanvas addContactScreen;
    private TextInputItem aliasField;
    private String currentMode;
    private boolean dirty2;
    public Object syncLock;
    /**
     * chatRenderer, composeField and form are rebuilt together on every openEditForm call.
     */
    public ChatItem chatRenderer;
    public Form form;
    public Vector pendingMessages;
    /**
     * Pixel width limit for author names in history lines, 40 percent of the screen width; a
     * 240-pixel screen gives 96.
     */
    public static final int maxNameWidth = FormScreen.screenWidth * 40 / 100;
    private ImageGridView contactList;
    private MessageList archiveWindow;
    /**
     * List whose selected row picks the archiveRecords row deleted by prompt 1030; it is cleared
     * before showArchiveForm rebuilds it.
     */
    private OptionList equipment;
    private boolean listOpen;
    public String caption;
    /**
     * Rows read by the archive prompts; column 1 holds the record id as text and is passed to
     * RecordStore.deleteRecord.
     */
    public String[][] archiveRecords;
    /**
     * Built by showAddRequest only while it is null, so the screen is not rebuilt while one
     * already exists.
     */
    public ChatCanvas conversationMenu;
    public OptionList contactPicker;
    public MessengerClient contactStore2;
    public boolean needsRefresh = true;
    /**
     * One-shot draft text: openTextBox copies it into messageBox and then sets it to null, so
     * later openings start empty; removeContact and the hidden-record alert also discard it.
     */
    public static String editingQuickText;
    public static String labelText;
    public static boolean active;
    public Animator animator;
    private TextInputItem buddyNameField;
    private DropDownList statusChoice;
    private Component archiveItem;
    private MessageList selectedConversation;
    /**
     * Built once by showBuddyList; later calls only clear and refill it.
     */
    private OptionList buddyListView;
    private TextInputItem contactIdField;
    private ChatCanvas chatForm;
    /**
     * Allow toggle of the add-request screen; it starts checked.
     */
    private ListItem2 dialogE;
    /**
     * Deny toggle of the add-request screen; it starts unchecked.
     */
    private ListItem2 msnToggle;
    /**
     * Add-buddy toggle, created only when the requesting buddy is not already known.
     */
    private ListItem2 dialogSubOption;
    private ChatCanvas actionMenu;
    /**
     * Extra option created only for "yhoo" accounts with an unknown buddy; it starts unchecked.
     */
    private ListItem2 msnSubOption;
    private ChatCanvas inviteForm;
    /**
     * Screen that prompt 1036 reopens, unless it is detailScreen, in which case the contact
     * details are rebuilt instead.
     */
    public Object returnScreen;
    public boolean chatVisible;
    public int activeCount;
    public TextField composeField;
    public boolean autoScroll = true;
    public MessengerClient activeStore;
    public static byte connectionState;
    public static int retryCount;
    private Animator archiveForm;
    private Animator background;
    private ChatCanvas cursorItem;
    /**
     * Entries of the community chosen in prompt 1036; prompt 1034 dials the single entry or lists
     * them all.
     */
    private Vector queue;
    private ChatCanvas blockForm;
    private ChatCanvas accountForm;
    /**
     * Community display name that prompt 1036 shows and prompt 1034 passes on when more than one
     * entry exists.
     */
    private String message;
    /**
     * When true, prompt 1057 skips its own delete and afterwards returns to a rebuilt archive
     * form; the prompt always sets it back to false.
     */
    private boolean archiveLoading;
    public Vector menuCommands;
    /**
     * Contact name saved by prompt 1005 together with caption, so that prompt 1022 can open the
     * same conversation later.
     */
    public String tag;
    /**
     * Set once the optional-upgrade prompt was shown, so a later upgrade reply only shows the
     * notice.
     */
    public boolean upgradeReady;
    /**
     * Set by the request worker whenever an account's status, contacts or block list changed.
     */
    public boolean contactsChanged;
    /**
     * Number of the next tip that the contact list shows (it saves it as TIPSEN); no tip is shown
     * while it equals tipsOffIndex.
     */
    public static int tipIndex;
    public static int tipsOffIndex = -1;

    /**
     * The steps are ordered because later ones read what earlier ones set: themeManager before
     * settings.init, accounts before currentContact, the message worker before the pending-sync
     * pass, and inPlatform only after the menu commands exist.
     */
    public final void run() {
        // A non-null but empty server string falls back to the OTA_SERVER_URL application
        // property; a null value reaches ThemeManager.forName unchanged.
        String serverString = this.chatStore.getSetting(167);
        if (serverString != null && serverString.length() == 0) {
            serverString = ((MIDlet)this.messenger).getAppProperty("OTA_SERVER_URL");
        }
        this.themeManager = ThemeManager.forName(serverString);
        if (((MIDlet)this.messenger).getAppProperty("WCID") != null && ((MIDlet)this.messenger).getAppProperty("RCID") != null) {
            final StringBuffer sb = new StringBuffer();
            sb.append(((MIDlet)this.messenger).getAppProperty("WCID"));
            sb.append(",");
            sb.append(((MIDlet)this.messenger).getAppProperty("RCID"));
            sb.toString();
        }
        // Depends on themeManager having been assigned just above.
        settings.start(Messenger.getInstance(), this.themeManager);
        // When APP_SETUP_DONE reads 0 and no splash is enabled, a message is shown with
        // Integer.MAX_VALUE as its long argument and run stops. In that case no commands, accounts
        // or worker are set up.
        if (ChatClient.resources.parseSettingByKey("APP_SETUP_DONE", 10) == 0 && !ChatClient.splashEnabled) {
            MessageList.getSharedInstance().showPopup(this.chatStore.getLocalString(66), 2147483647L, 1025, 0);
            return;
        }
        // If this is a first launch, the stored community index is ignored.
        this.firstLaunch = (this.chatStore.parseSettingByKey("IS_CLIENT_LAUNCHED_FIRST_TIME", 10) > 0);
        if (!this.firstLaunch) {
            this.lastCommunityIndex = this.chatStore.parseSettingByKey("LAST_COMMUNITY_INDEX", 10);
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
            Constants.presetNovember = new MenuCommand(this.chatStore.getLocalString(50), 1, 1);
            Constants.presetKilo = new MenuCommand(this.chatStore.getLocalString(186), 4, 1);
            Constants.signOutCommand = new MenuCommand(this.chatStore.getLocalString(115), 4, 1);
            Constants.hideCommand = new MenuCommand(this.chatStore.getLocalString(218), 4, 1);
            Constants.laterPreset = new MenuCommand(this.chatStore.getLocalString(114), 2, 2);
            Constants.optionDelta = new MenuCommand(this.chatStore.getLocalString(172), 1, 12);
            Constants.optionEcho = new MenuCommand(this.chatStore.getLocalString(171), 1, 12);
            Constants.optionFoxtrot = new MenuCommand(this.chatStore.getLocalString(146), 1, 12);
            Constants.optionGolf = new MenuCommand(this.chatStore.getLocalString(75), 1, 12);
            Constants.addContactCommand = Constants.optionHotel = new MenuCommand(this.chatStore.getLocalString(164), 1, 12);
            Constants.optionIndia = new MenuCommand(this.chatStore.getLocalString(149), 4, 1);
            Constants.optionLima = new MenuCommand("", 1, 1);
            Constants.optionNovember = new MenuCommand(this.chatStore.getLocalString(40), 4, 16);
            Constants.optionOscar = new MenuCommand(this.chatStore.getLocalString(73), 2, 2);
            Constants.optionPapa = new MenuCommand("", 2, 1);
            Constants.optionQuebec = new MenuCommand(this.chatStore.getLocalString(146), 2, 1);
            Constants.optionRomeo = new MenuCommand(this.chatStore.getLocalString(97), 2, 2);
            Constants.optionSierra = new MenuCommand(this.chatStore.getLocalString(61), 2, 2);
            Constants.optionTango = new MenuCommand("", 2, 3);
            Constants.manageContactCommand = Constants.optionUniform = new MenuCommand(this.chatStore.getLocalString(41), 1, 3);
            Constants.optionVictor = new MenuCommand(this.chatStore.getLocalString(41), 1, 2);
            Constants.blockCommand = Constants.optionXray = new MenuCommand("", 1, 4);
            Constants.unblockCommand = Constants.optionYankee = new MenuCommand("", 1, 4);
            Constants.optionZulu = new MenuCommand(this.chatStore.getLocalString(217), 1, 5);
            Constants.presetAlpha = new MenuCommand(this.chatStore.getLocalString(161), 1, 5);
            Constants.optionWhiskey = new MenuCommand(this.chatStore.getLocalString(75), 1, 3);
            Constants.presetBravo = new MenuCommand(this.chatStore.getLocalString(162), 1, 5);
            Constants.presetCharlie = new MenuCommand("", 1, 6);
            Constants.presetDelta = new MenuCommand("", 1, 6);
            Constants.presetEcho = new MenuCommand("", 1, 6);
            Constants.presetJuliett = new MenuCommand(this.chatStore.getLocalString(62), 1, 5);
            Constants.presetQuebec = new MenuCommand("", 1, 6);
            Constants.presetSierra = new MenuCommand("", 1, 6);
            Constants.presetRomeo = new MenuCommand("", 1, 6);
            Constants.presetFoxtrot = new MenuCommand("", 1, 6);
            Constants.setOnlineCommand = Constants.presetGolf = new MenuCommand("", 1, 6);
            Constants.presetHotel = new MenuCommand("", 1, 6);
            Constants.presetIndia = new MenuCommand("", 1, 7);
            Constants.presetTango = new MenuCommand(this.chatStore.getLocalString(133), 1, 7);
            // Only allocated here; none of its slots is filled in this method.
            Constants.presetArray = new MenuCommand[Constants.presetCount];
            Constants.presetUniform = new MenuCommand("", 1, 7);
            Constants.presetVictor = new MenuCommand(this.chatStore.getLocalString(60), 1, 7);
            BaseConfig.clearCommand = new MenuCommand(this.chatStore.getLocalString(57), 1, 9);
            Constants.contactDetailsCommand = Constants.presetYankee = new MenuCommand("", 1, 10);
            Constants.presetMike = new MenuCommand(this.chatStore.getLocalString(60), 1, 10);
            Constants.presetZulu = new MenuCommand("", 1, 12);
            Constants.extraAlpha = new MenuCommand(this.chatStore.getLocalString(170), 4, 1);
            Constants.extraBravo = new MenuCommand(this.chatStore.getLocalString(163), 2, 1);
            Constants.extraJuliett = new MenuCommand(this.chatStore.getLocalString(130), 1, 8);
            Constants.aboutCommand = Constants.extraCharlie = new MenuCommand(this.chatStore.getLocalString(147), 1, 8);
            Constants.extraNovember = new MenuCommand(this.chatStore.getLocalString(180), 1, 1);
            Constants.sendMessageCommand = new MenuCommand(this.chatStore.getLocalString(225), 1, 1);
            Constants.deleteGroupCommand = Constants.extraGolf = new MenuCommand(this.chatStore.getLocalString(79), 1, 11);
            Constants.extraHotel = new MenuCommand(this.chatStore.getLocalString(43), 1, 2);
            Constants.extraEcho = new MenuCommand(this.chatStore.getLocalString(185), 1, 12);
            Constants.extraFoxtrot = new MenuCommand("", 1, 12);
            Constants.callCommand = new MenuCommand(this.chatStore.getLocalString(54), 1, 7);
            Constants.presetDefault = new MenuCommand(this.chatStore.getLocalString(116), 1, 7);
            // Labelled with the account's sign-in text each time the sign-in form is built.
            Constants.submitCommand = new MenuCommand("", 1, 1);
            BaseConfig.backCommand = new MenuCommand(this.chatStore.getLocalString(56), 2, 1);
            BaseConfig.menuCommand = new MenuCommand(this.chatStore.getLocalString(213), 2, 1);
            Constants.selectedTextCommand = new MenuCommand("Parsed Line", 1, 3);
            Constants.openLinkCommand = new MenuCommand(this.chatStore.getLocalString(100), 1, 7);
            Constants.extraPapa = new MenuCommand(this.chatStore.getLocalString(180), 1, 7);
            Constants.optionJuliett = new MenuCommand(this.chatStore.getLocalString(72), 1, 12);
            Constants.presetPapa = new MenuCommand(this.chatStore.getLocalString(101), 1, 12);
            Constants.extraUniform = new MenuCommand("", 1, 3);
            Constants.sendCommand = new MenuCommand(this.chatStore.getLocalString(180), 2, 3);
            Constants.closeChatCommand = new MenuCommand(this.chatStore.getLocalString(78), 1, 3);
            Constants.extraRomeo = new MenuCommand(this.chatStore.getLocalString(76), 1, 2);
            Constants.extraMike = new MenuCommand(this.chatStore.getLocalString(55), 1, 20);
            Constants.extraSierra = new MenuCommand("", 1, 2);
            Constants.extraTango = new MenuCommand("", 1, 2);
            Constants.extraKilo = new MenuCommand("", 1, 2);
            Constants.presetWhiskey = new MenuCommand(this.chatStore.getLocalString(157), 1, 3);
            Constants.presetXray = new MenuCommand(this.chatStore.getLocalString(84), 1, 3);
            // The menu commands of the sign-in form and the contact list; the contact list labels
            // the empty ones for its account when it opens (ChatCanvas2.setAccount).
            BaseConfig.deleteCommand = new MenuCommand(this.chatStore.getLocalString(61), 1, 1);
            Constants.historyCommand = new MenuCommand(this.chatStore.getLocalString(171), 1, 8);
            Constants.contactActionsCommand = new MenuCommand(this.chatStore.getLocalString(146), 1, 3);
            Constants.deleteContactCommand = new MenuCommand(this.chatStore.getLocalString(61), 1, 3);
            Constants.renameContactCommand = new MenuCommand(this.chatStore.getLocalString(43), 1, 3);
            Constants.contactMenuCommand = new MenuCommand("", 1, 3);
            Constants.sendFileCommand = new MenuCommand("", 1, 3);
            Constants.openConversationCommand = new MenuCommand(this.chatStore.getLocalString(52), 1, 1);
            Constants.viewConversationCommand = new MenuCommand(this.chatStore.getLocalString(52), 1, 1);
            Constants.conversationMenuCommand = new MenuCommand(this.chatStore.getLocalString(45), 1, 5);
            Constants.closeConversationCommand = new MenuCommand(this.chatStore.getLocalString(23), 1, 5);
            Constants.saveConversationCommand = new MenuCommand(this.chatStore.getLocalString(172), 1, 5);
            Constants.inviteCommand = new MenuCommand(this.chatStore.getLocalString(161), 1, 5);
            Constants.groupMenuCommand = new MenuCommand(this.chatStore.getLocalString(25), 1, 11);
            Constants.expandGroupCommand = new MenuCommand(this.chatStore.getLocalString(16), 1, 11);
            Constants.collapseGroupCommand = new MenuCommand(this.chatStore.getLocalString(17), 1, 11);
            Constants.addGroupCommand = new MenuCommand(this.chatStore.getLocalString(24), 1, 11);
            Constants.contactsMenuCommand = new MenuCommand(this.chatStore.getLocalString(50), 1, 12);
            Constants.moveToGroupCommand = new MenuCommand(this.chatStore.getLocalString(101), 1, 12);
            Constants.showOfflineCommand = new MenuCommand(this.chatStore.getLocalString(18), 1, 12);
            Constants.refreshListCommand = new MenuCommand(this.chatStore.getLocalString(19), 1, 12);
            Constants.clearSearchCommand = new MenuCommand(this.chatStore.getLocalString(57), 1, 9);
            Constants.statusMenuCommand = new MenuCommand("", 1, 6);
            Constants.setBusyCommand = new MenuCommand("", 1, 6);
            Constants.setAwayCommand = new MenuCommand("", 1, 6);
            Constants.setInvisibleCommand = new MenuCommand("", 1, 6);
            Constants.customStatusCommand = new MenuCommand("", 1, 6);
            Constants.statusMessageCommand = new MenuCommand(this.chatStore.getLocalString(166), 1, 6);
            Constants.toolsCommand = new MenuCommand(this.chatStore.getLocalString(20), 1, 8);
            Constants.alertsCommand = new MenuCommand("", 1, 8);
            Constants.accountsCommand = new MenuCommand(this.chatStore.getLocalString(21), 1, 8);
            Constants.helpTopicsCommand = new MenuCommand("", 1, 8);
            Constants.signInCommand = new MenuCommand(this.chatStore.getLocalString(194), 1, 1);
            BaseConfig.preferencesCommand = new MenuCommand(this.chatStore.getLocalString(22), 1, 8);
            BaseConfig.helpMenuCommand = new MenuCommand(this.chatStore.getLocalString(103), 1, 8);
            // the name editor's fire on its field, and the add form's cancel
            Constants.actionCommand = new MenuCommand(this.chatStore.getLocalString(62), 1, 1);
            BaseConfig.cancelCommand = new MenuCommand(this.chatStore.getLocalString(73), 2, 2);
        }
        // The WAP_PUSH_PORT property wins; an empty or absent value falls back to a fixed SMS
        // connection string.
        ChatController.defaultName = ChatClient.getMidlet().getAppProperty("WAP_PUSH_PORT");
        if (StringUtil.isEmpty(ChatController.defaultName)) {
            ChatController.defaultName = "sms://:3716";
        }
        // A non-positive setting is replaced by 10 before scaling, so 10 gives autoExitMillis of 600000 and
        // a setting of 3 gives 180000.
        int intSetting = this.chatStore.getIntValue(8, 10);
        if (intSetting <= 0) {
            intSetting = 10;
        }
        this.autoExitMillis = intSetting * 60000;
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
                final String upperCase = this.chatStore.getSetting(65 + i).toUpperCase();
                // Provisioning URL: an empty stored value falls back to the <KEY>_PROV_URL
                // property. An account with no URL at all is skipped and added to neither list.
                String string = this.chatStore.getSetting(29 + intSetting3);
                if (string != null && string.length() == 0) {
                    string = ((MIDlet)this.messenger).getAppProperty(upperCase + "_PROV_URL");
                }
                if (string == null || string.length() == 0) {
                    continue;
                }
                // Client id follows the same fallback, using the <KEY>_CLIENT_ID property, and a
                // missing id also skips the account.
                String serverString2 = this.chatStore.getSetting(intSetting3 + 41);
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
                final Contact contact = new Contact(this.chatStore.getSetting(65 + i).toLowerCase(), string, serverString2, intSetting4, intSetting5, intSetting6, localString);
                final String protocol = contact.protocol;
                if (protocol.equals("aim") || protocol.equals("msn") || protocol.equals("yhoo") || protocol.equals("gtlk") || protocol.equals("icq") || protocol.equals("facebook") || protocol.equals("myspace")) {
                }
                // These boolean flags come from numeric settings at fixed offsets from the base.
                // rememberPassword is copied to savedRememberPassword here, and the record store below may
                // overwrite both.
                contact.rowIndex = this.chatStore.getIntValue(38 + intSetting3, 10);
                contact.enabled = (this.chatStore.getIntValue(40 + intSetting3, 10) != 0);
                contact.realName = this.chatStore.getSetting(1 + intSetting3);
                contact.rememberPassword = (this.chatStore.getIntValue(42 + intSetting3, 10) > 0 && true);
                contact.savedRememberPassword = contact.rememberPassword;
                this.chatStore.getIntValue(44 + intSetting3, 10);
                contact.configFlag15 = (this.chatStore.getIntValue(15 + intSetting3, 10) > 0 && true);
                contact.showStatusOption = (this.chatStore.getIntValue(35 + intSetting3, 10) > 0 && true);
                contact.removed = (this.chatStore.getIntValue(37 + intSetting3, 10) > 0 && true);
                contact.canAddGroups = (this.chatStore.getIntValue(45 + intSetting3, 10) >= 1 && true);
                // Flags 17, 16 and 10 can only be cleared here, and flags 0, 36, 3, 2, 6 and 32
                // can only be set. Whatever Contact starts with is kept whenever the setting does
                // not force a change.
                if (this.chatStore.getIntValue(17 + intSetting3, 10) <= 0) {
                    contact.supportsBlocking = false;
                }
                if (this.chatStore.getIntValue(16 + intSetting3, 10) <= 0) {
                    contact.blockListEnabled = false;
                }
                if (this.chatStore.getIntValue(10 + intSetting3, 10) <= 0) {
                    contact.extrasAllowed = false;
                }
                if (this.chatStore.getIntValue(0 + intSetting3, 10) > 0) {
                    contact.supportsPresence = true;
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
                    contact.profileEnabled = true;
                }
                if (this.chatStore.getIntValue(32 + intSetting3, 10) != 0) {
                    contact.configFlag32 = true;
                }
                contact.setAlias(this.chatStore.getLocalString(29 + int1));
                if (StringUtil.equalsIgnoreCase(upperCase, "yhoo")) {
                    // The auth cookie is copied from server settings only for one protocol key.
                    contact.sessionKey = this.chatStore.getSettingByKey("YHOO_AUTH_COOKIE");
                }
                // Each of these three values is clamped to 0 when negative.
                contact.rowCount = this.chatStore.getIntValue(intSetting3 + 7, 10);
                if (contact.rowCount < 0) {
                    contact.rowCount = 0;
                }
                contact.columnCount = this.chatStore.getIntValue(intSetting3 + 9, 10);
                if (contact.columnCount < 0) {
                    contact.columnCount = 0;
                }
                contact.lineSpacing = this.chatStore.getIntValue(intSetting3 + 8, 10);
                if (contact.lineSpacing < 0) {
                    contact.lineSpacing = 0;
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
                        contact.userName = byteReader.readString().trim();
                        contact.note = byteReader.readString().trim();
                        contact.extra = byteReader.readString().trim();
                        contact.prefix = contact.userName;
                        if (contact.isProtocol("msn") && contact.userName.indexOf(64) >= 0) {
                            contact.userName.substring(contact.userName.indexOf(64));
                        }
                        contact.lastNote = byteReader.readString().trim();
                        if (!contact.protocol.equals("yhoo")) {
                            contact.updateNames();
                        }
                        // An option byte is on only when it equals 1, and the saved copies are
                        // refreshed from the loaded values.
                        contact.rememberPassword = (byteReader.readByte() == 1);
                        contact.autoLogin = (byteReader.readByte() == 1);
                        contact.ready = contact.autoLogin;
                        contact.hidden = (byteReader.readByte() == 1);
                        contact.prefix = contact.userName;
                        contact.suffix = contact.note;
                        contact.savedRememberPassword = contact.rememberPassword;
                        contact.hiddenShown = contact.hidden;
                        if (contact.isProtocol("msn")) {
                            contact.statusText = byteReader.readString();
                        }
                        contact.fourthOption = (byteReader.readByte() != 0);
                        contact.fifthOption = (byteReader.readByte() != 0);
                        final byte byte1 = byteReader.readByte();
                        contact.setRawPayload(byteReader.readBytes());
                        // A contact with an icon gets status 1. If its stored state byte is also 9
                        // or more, that byte is restored as state and savedStatus: byte 9 restores
                        // state 9, while byte 4 leaves the state as Contact set it.
                        if (contact.hasIcon()) {
                            contact.status = 1;
                        }
                        if (contact.hasIcon() && byte1 >= 9) {
                            contact.setState(byte1);
                            contact.savedStatus = byte1;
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
                contact.account = string;
            }
            // If no account was enabled, this throws and control goes to the stage-one error
            // handler.
            this.currentContact = (Contact)this.contactVector.elementAt(0);
            // The list's header shows the current account, as selectContact sets it, also when a
            // stored session fails before the account is selected.
            this.chatLog.setContact(this.currentContact);
            // With true, MIDP lists only registered push connections that have input waiting; any
            // such connection sets the flag.
            final String[] listConnections = PushRegistry.listConnections(true);
            if (listConnections != null && listConnections.length != 0) {
                this.hasPushConnections = true;
            }
            // Installs the checkbox images for list items; the two arrow images are loaded without
            // keeping a reference here.
            ListItem2.setBoxImages(this.chatStore.getImage("/chkbox"), this.chatStore.getImage("/chkbox-sel"));
            this.chatStore.getImage("/downarrow");
            this.chatStore.getImage("/uparrow");
            // The ByteReader runs on its own thread and is kept in contactStore, which the message
            // worker below receives.
            new Thread(this.contactStore = new ByteReader(false)).start();
            // The SMS/WAP-push poll thread reads wake-up and status messages from the connection
            // named by WAP_PUSH_PORT (defaultName) and hands them to contactStore.
            try {
                new ChatClient(this.contactStore, (MessageConnection) Connector.open(ChatController.defaultName));
            }
            catch (Exception ex) {}
        }
        catch (Exception ex7) {
            // Stage-one failure: the localized message plus the exception text and a =1 marker are
            // shown, and after ten seconds destroyApp is called with true and run stops.
            this.alertBox.resumeFromPause();
            this.alertBox.showPopup(this.chatStore.getLocalString(15) + " (" + ex7.toString() + " =1)", 2147483647L, 200, 3);
            try {
                Thread.sleep(10000L);
            }
            catch (Exception ex8) {}
            this.messenger.destroyApp(true);
            return;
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
                        MessengerClient.applyInitialStatus(contact2);
                    }
                    // The account needs a refresh when its history has no group names, or when any
                    // named group has zero members. With names A and B where B has no members, the
                    // loop stops at B with hasEmptyGroup true.
                    final MessengerClient historyStore = contact2.getHistoryStore(false);
                    final Vector names = historyStore.getGroupNames();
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
                        this.messageQueue.queueRequest(1040, contact2);
                        ++contact2.inFlight;
                    }
                    else {
                        contact2.resetPending = true;
                        this.messageQueue.requestPresence(contact2);
                    }
                }
            }
            // Only a combo above 2 selects the current account here; combo 1 and 2 get a screen at
            // the end instead.
            if (this.combo > 2 && this.currentContact != null) {
                selectContact(this.currentContact);
            }
            this.alertBox.setRepaintNeeded(true);
            this.navigator.reset();
            // Each global switch is true only when its setting is above zero.
            ChatController.soundEnabled = (this.chatStore.getIntValue(185, 10) > 0);
            ChatController.vibrationEnabled = (this.chatStore.getIntValue(204, 10) > 0);
            ChatController.autoHideDisabled = (this.chatStore.parseSettingByKey("AUTOHIDEDIS", 10) > 0);
            // The stored msisdn setting wins, falling back to the MSISDN application property when
            // it is empty.
            ChatController.defaultDomain = this.chatStore.getSettingByKey("msisdn");
            if (StringUtil.isEmpty(ChatController.defaultDomain)) {
                ChatController.defaultDomain = ((MIDlet)this.messenger).getAppProperty("MSISDN");
            }
            ChatController.loggedIn = (this.chatStore.getIntValue(11, 10) > 0);
            ChatController.busy = (this.chatStore.getIntValue(168, 10) > 0);
            ChatController.clientId = this.chatStore.getSettingByKey("_CLIENT_ID");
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
            // A failed subscription check (combo 0) keeps its exit prompt up instead.
            defaultIndex = this.chatStore.parseSettingByKey("WHERE_TO_FIND_CLIENT", 10);
            if (this.combo > 2) {
                this.alertBox.resumeFromPause();
            }
            // The splash image is dropped from the cache and the splash flag cleared before the
            // next screen appears.
            this.chatStore.removeCachedObject("/splashscrn");
            AppController.showSplash = false;
            if (defaultIndex != 0 && this.combo != 0) {
                final Image loadImage = this.chatStore.findImage("/wheretofind", false);
                if (loadImage != null) {
                    FormScreen.layoutSoftKeys();
                    this.alertBox.showImageTextPopup(loadImage, null, 2147483647L, 1012, 0);
                }
            }
        }
        catch (Exception ex9) {
            // Stage-two failure: same message layout with a =2 marker, then after ten seconds
            // destroyApp is called with false.
            this.alertBox.resumeFromPause();
            this.alertBox.showPopup(this.chatStore.getLocalString(15) + " (" + ex9.toString() + " =2)", 2147483647L, 200, 3);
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
                animator.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
                animator.setHeaderText((Image)null, this.chatStore.getLocalString(223));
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
                animator.setNavigation(ChatController.instance, BaseConfig.okCommand);
                animator.layout();
                animator.navigator = ChatController.instance;
                this.alertBox.resumeFromPause();
                this.navigator.openScreen(animator);
                ((FormScreen)animator).enabled = true;
                break;
            }
            case 2: {
                final Animator screenBase = new Animator(2010);
                screenBase.setColors(this.commandIds);
                screenBase.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
                final Animator animator2 = screenBase;
                // The new command is stored in resourceLoader and is the same object added as the
                // labeled command. Both references to the screen get this as their listener.
                this.resourceLoader = new MenuCommand(this.chatStore.getLocalString(124), 4, 16);
                animator2.setHeaderText((Image)null, this.chatStore.getLocalString(195));
                animator2.setText(this.chatStore.getLocalString(224));
                animator2.setText("\n");
                animator2.setCommand(this.resourceLoader, this.chatStore.getLocalString(124));
                screenBase.navigator = this;
                animator2.navigator = this;
                animator2.setNavigation(this, null);
                // Slot 0 gets Constants.optionNovember and slot 1 the exit command before layout runs.
                animator2.setCommand(Constants.optionNovember, 0);
                animator2.setCommand(BaseConfig.exitCommand, 1);
                screenBase.layout();
                this.alertBox.resumeFromPause();
                this.navigator.openScreen(screenBase);
                return;
            }
            default:
                break;
        }
    }

   /**
    * Displays the info form built from token/value pairs.
    * 
    * @param actors two vectors: the tokens and their values
    */
   public final void showInfo(Vector[] actors) {
	   // Create new animator for info display
	   confirmForm = new Animator(2008);
	   // Set the color scheme for the info form
	   confirmForm.setColors(commandIds);
	   // Set the size using display dimensions
	   confirmForm.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
	   // Handled tokens: TTL, EXP, REC, DSC and URL
	   for (int i = 0; i < actors[0].size(); i++) {
	       // actors[1] must hold at least as many elements as actors[0], because each value is
	       // read at its token's index.
	       String token = (String) actors[0].elementAt(i);
	       String content;
	       // Handle different token types
	       if (!token.equals("TTL")) {
	           if (token.equals("EXP")) {
	               // Value holds two parts separated by a space
	               content = (String) actors[1].elementAt(i);
	               // The EXP value must contain a space, or indexOf returns -1 and substring
	               // throws StringIndexOutOfBoundsException. Only the first space splits it: "a b
	               // c" gives "a" on the first line and "b c" on the second.
	               String date = content.substring(0, content.indexOf(' '));
	               confirmForm.setText(new StringBuffer().append(chatStore.getLocalString(86)).append(" ").append(date).toString());
	               // Reuses the same variable for the text after the first space, which becomes
	               // the second labelled line.
	               date = content.substring(content.indexOf(' ') + 1);
	               confirmForm.setText(new StringBuffer().append(chatStore.getLocalString(87)).append(" ").append(date).toString());
	           } else if (!token.equals("REC")) {
	               if (!token.equals("DSC")) {
	                   if (token.equals("URL")) {
	                       // Remember the URL and offer a command for it
	                       helpUrl = (String) actors[1].elementAt(i);
	                       // Create URL command if needed
	                       if (Constants.urlCommand == null) {
	                           // The command is created lazily and kept in a static field, so
	                           // every later form shares the same object and label.
	                           Constants.urlCommand = new MenuCommand(chatStore.getLocalString(215), 1, 5);
	                       }
	                       confirmForm.setCommand(Constants.urlCommand, 0);
	                   }
	               } else {
	                   // Display description
	                   String content2 = (String) actors[1].elementAt(i);
	                   confirmForm.setText(content2);
	               }
	           } else {
	               // Handle REC token, "T" selects the other label
	               String mode = actors[1].elementAt(i).equals("T") ? chatStore.getLocalString(228) : chatStore.getLocalString(134);
	               String receiptText = new StringBuffer().append(chatStore.getLocalString(48)).append(" ").append(mode).toString();
	               confirmForm.setText(receiptText);
	               // Adds an empty line after the receipt text, which separates it from the next
	               // entry.
	               confirmForm.setText("");
	           }
	       } else {
	           // Handle title
	           content = new StringBuffer().append(chatStore.getLocalString(190)).append(" ").append((Object) actors[1].elementAt(i)).toString();
	           confirmForm.setText(content);
	       }
	   }
	   // Set up the form's appearance and commands
	   if (BaseConfig.okCommand == null) {
	       // Created on first use only, so its label comes from the string table as it was at that
	       // time.
	       BaseConfig.okCommand = new MenuCommand(chatStore.getLocalString(145), 1, 5);
	   }
	   confirmForm.setNavigation(instance, BaseConfig.okCommand);
	   confirmForm.setCommand(BaseConfig.helpCommand, 1);
	   confirmForm.setHeaderText((Image) null, chatStore.getLocalString(130));
	   // Layout and show the form
	   confirmForm.layout();
	   // The owner is assigned after layout and before the form is opened, so the owner is already
	   // set when the form is first shown.
	   confirmForm.navigator = instance;
	   alertBox.resumeFromPause();
	   navigator.openScreen(confirmForm);
   }

   /**
    * Shows the description text
    * @param dscVector two vectors: the tokens and their values
    */
   public final void showDescription(Vector[] dscVector) {
	  // Create new animator for description display
      this.activeForm = new Animator(1053);
      this.activeForm.setHeaderText((Image) null, this.chatStore.getLocalString(53));
      // Set the color scheme for the form
      this.activeForm.setColors(this.commandIds);
      this.activeForm.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
      // Iterate through Vector to find description
      for (int i = 0; i < dscVector[0].size(); i++) {
         String token = (String)dscVector[0].elementAt(i);
         // Every DSC token adds its own text block, so several descriptions appear in token order;
         // other tokens are ignored.
         if (token.equals("DSC")) {
            String description = (String)dscVector[1].elementAt(i);
            this.activeForm.setText(description);
         }
      }
      // Initialize open command if needed
      if (BaseConfig.openCommand == null) {
         // Created lazily and shared through a static field, like the help command below.
         BaseConfig.openCommand = new MenuCommand(this.chatStore.getLocalString(52), 1, 5);
      }
      // Append open command to description form
      this.activeForm.setNavigation(instance, BaseConfig.openCommand);
      // Initialize help command if needed
      if (BaseConfig.helpCommand == null) {
         BaseConfig.helpCommand = new MenuCommand(this.chatStore.getLocalString(49), 1, 5);
      }
      // Append help command to description form
      this.activeForm.setCommand(BaseConfig.helpCommand, 1);
      // Layout and show the form
      this.activeForm.layout();
      this.activeForm.navigator = instance;
      // Display the form
      this.navigator.openScreen(this.activeForm);
   }

   /**
    * Method for displaying the types menu
    * @param token two vectors: the tokens and their values
    */
   public final void showTypes(Vector[] token) {
	  // Create the menu canvas
      this.connectMenu = new ChatCanvas(this, 1049);
      this.connectMenu.palette = this.listColors;
      this.connectMenu.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
      this.connectMenu.navigator = this;
      // Set menu title 
      this.connectMenu.setHeaderText(null, this.chatStore.getLocalString(179));
      // First item of the menu
      ListItem quitItem = new ListItem(-1, 1, this.chatStore.getLocalString(191));
      // Clear description and type vectors
      this.actors.removeAllElements();        
      this.descriptions.removeAllElements();
      this.connectMenu.addItem(quitItem);
      // Iterate vector for tokens
      for (int i = 0; i < token[0].size(); i++) {
         String value = (String)token[0].elementAt(i);
         // Only TTL tokens add borderless text items to the menu; DSC and TYP values go only into
         // the vectors.
         if (!value.equals("TTL")) {
            if (!value.equals("DSC")) {
               if (value.equals("TYP")) {
            	  // Read type
                  value = (String)token[1].elementAt(i);
                  this.descriptions.addElement(value);
               }
            } else {
               // Read description
               value = (String)token[1].elementAt(i);
               this.actors.addElement(value);
            }
         } else {
             // Read title
            value = (String)token[1].elementAt(i);
            TextInputItem label = new TextInputItem(value, 17);
            label.setBorderHidden(true);
            // a plan is chosen by focus (handleCommand, 1049)
            label.focusable = true;
            this.connectMenu.addItem(label);
         }
      }
      // Initialize help command if needed
      if (BaseConfig.helpCommand == null) {
         BaseConfig.helpCommand = new MenuCommand(this.chatStore.getLocalString(49), 1, 5);
      }
      // Append help command to the menu
      this.connectMenu.setCommand(BaseConfig.helpCommand, 1);
      this.connectMenu.navigator = this;
      // Open up the menu
      this.navigator.openScreen(this.connectMenu);
   }

   /**
    * Method for showing the header menu
    */
   public final void showHeader() {
	  // Build the menu only once
      if (this.accountMenu == null) {
         this.accountMenu = new ChatCanvas(this, 1047);
         this.accountMenu.palette = this.listColors;
         this.accountMenu.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
         this.accountMenu.navigator = this;
         this.accountMenu.setHeaderText(this.chatStore.getImage("/im_header"), this.chatStore.getLocalString(221));
         this.accountMenu.setTitleImage(FormScreen.titleImage);
         Constants.laterPreset.setLabel(this.chatStore.getLocalString(188));
         this.accountMenu.setCommand(Constants.laterPreset, 1);
         // Create list item for the text of the offered version (none before an upgrade reply)
         ListItem languageItem = new ListItem(-1, 1, upgradeText != null ? upgradeText : "");
   
         this.autoLoginToggle = new ListItem2(4, this.chatStore.getLocalString(74));
         // Checked when the stored NOTIFY_NEW_VERSION turned the notices off
         this.autoLoginToggle.checked = !this.autoSave;
         this.accountMenu.addItem(languageItem);
         this.accountMenu.addItem(this.autoLoginToggle);
      }
      this.accountMenu.focusItem(this.accountMenu.itemAt(this.accountMenu.items.size() - 1));
      // Open up the header window
      this.navigator.openScreen(this.accountMenu);
   }
   
   /**
    * Shows the stored communities
    */
   private void showCommunityList() {
      int i;

      // The list is filled only when it is first created; later calls just reopen the cached list.
      if (this.bag == null) {
         this.bag = new OptionList(1044);
         this.bag.setColors(this.barColors);
         this.bag.setHeaderColors(ChatClient.resources.getIntValue(116, 16), ChatClient.resources.getIntValue(116, 16));
         this.bag.clear();
         this.bag.navigator = this;
         this.bag.setHeaderText(this.chatStore.getImage(getProtocolPath("/im_header")), this.chatStore.getLocalString(155));
         this.bag.setTitleHeight(this.bag.titleHeight);
         this.bag.setNavigation(this, Constants.presetDefault);
         this.bag.setCommand(BaseConfig.doneCommand, 1);
         // The old vector is emptied and then replaced by the result of loadPhoneContacts.
         this.communities.removeAllElements();
         // Get stored community list from LinkedCatalog
         this.communities = CommunityCatalog.getInstance().loadPhoneContacts(false);
         // With no communities, an alert is shown and the method returns without opening the list.
         // The list field stays non-null, so the next call skips loading and opens an empty list.
         if (this.communities.size() <= 0) {
            // If community list is empty show an alert
            BaseConfig.selectCommand.setLabel(this.chatStore.getLocalString(174));
            this.alertBox.showPopup(this.chatStore.getLocalString(136), 2147483647L, 1040, 0);
            return;
         }

         this.alertBox.resumeFromPause();
         this.alertBox.invalidate();

         for(i = 0; i < this.communities.size(); ++i) {
            // Each element must be a ByteReader, or the cast throws ClassCastException.
            String buddyName = ((ByteReader)this.communities.elementAt(i)).getName();
            this.bag.appendItem(buddyName);
         }
      }

      this.navigator.openScreen(this.bag);
   }
   
   /**
    * Show community details 
    * @param summary two vectors: the tokens and their values
    */
   public final void showSummary(Vector[] summary) {
      Animator tempAlert = new Animator(2011);
      for (int i = 0; i < summary[0].size(); i++) {
         String key = (String)summary[0].elementAt(i);
         // Only DSC tokens contribute; TTL and every other token are skipped.
         if (!key.equals("TTL")) {
            String value;
            if (!key.equals("DSC")) {
            	continue;
            }
            // Show community description
            value = (String)summary[1].elementAt(i);
            tempAlert.setText(value);
            // The empty text adds a blank line after each description.
            tempAlert.setText("");
         }
      }
      // Passes null as the primary command, so this form gets only the help command added on the
      // next line.
      tempAlert.setNavigation(instance, null);
      tempAlert.setCommand(BaseConfig.helpCommand, 1);
      tempAlert.setHeaderText(this.chatStore.getImage("/im_header"), this.chatStore.getLocalString(130));
      tempAlert.layout();
      tempAlert.navigator = instance;
      this.alertBox.resumeFromPause();
      this.navigator.openScreen(tempAlert);
   }

   /**
    * Saves the client settings and the pending contact changes.
    */
   public final void persistState() {
      // The flag is set before any saving, whether or not the later writes succeed.
      ChatClient.exiting = true;
      // Find index for last community contact selected
      this.lastCommunityIndex = indexOfContact(this.currentContact);
      // Save it for client use
      this.chatStore.putSetting("LAST_COMMUNITY_INDEX", new StringBuffer().append("").append(this.lastCommunityIndex).toString());
      saveCustomMessages(this.currentContact);
      // Try saving client settings records
      if (!this.chatStore.saveSettings()) {
         MessengerClient.deleteVersionStore();
         if (0 != 0) {
            Alert error = new Alert("Error!", "Settings store failed", null, AlertType.ERROR);
            this.navigator.display.setCurrent(error);
            try {
               Thread.sleep(10000L);
            } catch (Exception unused) {
            	;
            }
         }
         
      }
      
      // Requires contactStore to be set whenever contactVector is non-null, because each contact
      // is saved through it below.
      if (this.contactVector != null) {
    	 // Flush pending updates
         for (int i = 0; i < getContactCount(); i++) {
            Contact contact = getContactEntryAt(i);
            // Contacts whose protocol is "tspeed" skip the settings and history saves, but they
            // are still written to contactStore and marked clean.
            if (!contact.protocol.equals("tspeed")) {
            	// At state 9 or above the contact is refreshed through its own store; below 9 its
            	// edited fields go back to the saved copies.
            	if (contact.state >= 9) {
                    contact.getOwnStore().saveConversations(contact);
                } else {
                    // Restore the saved values
                    contact.userName = contact.prefix;
                    contact.note = contact.suffix;
                    contact.rememberPassword = contact.savedRememberPassword;
                    contact.hidden = contact.hiddenShown;
                }
                // Runs after the refresh or restore, so the values it writes are the ones left
                // after either branch.
                saveSettings(contact);
                contact.getHistoryStore(false).saveLists(contact);
            }
            this.contactStore.saveContact(contact);
            // Clearing the flag marks the contact as saved.
            contact.dirty = false;
         }
         this.contactVector = null;
      }
      
      if (this.contactStore != null) {
         this.contactStore = null;
      }
   }

   /**
    * Method for displaying the contact editor
    * @param c input contact
    * @param onlyIfCurrent when true, the editor opens only for the current contact's protocol
    */
   private void showItemEditor(Contact c, boolean onlyIfCurrent) {
      // Falls back to the shared MessageList when no notifier has been set yet.
      if (this.activeNotifier == null) {
         this.activeNotifier = MessageList.getListInstance();
      }
      // Create the editor only once
      if (this.accountRecovery == null) {
         this.accountRecovery = new ChatCanvas2();
         this.accountRecovery.navigator = this;
         this.accountRecovery.setAccount(c);
         BaseConfig.setScreenWidth(FormScreen.getDisplayWidth());
         BaseConfig.setScreenHeight(FormScreen.getDisplayHeight());
         this.accountRecovery.layoutSoftKeys();
      }
      
      // The editor's popup is shown first; the popup flag and submenu flag are then cleared.
      this.accountRecovery.setNavigation(this, null);
      
      if (this.accountRecovery != null) {
         FormScreen.popupShown = false;
      }
      if (this.activeNotifier != null) {
         this.activeNotifier.subMenuOpen = false;
      }
      
      // The background color comes from parseRadixInt; the other colors come from named hex fields
      // in the resource store.
      int colorBG = this.chatStore.getIntValue(18, 16);
      int colorHL = this.chatStore.getColor("BLCDYK");
      
      this.accountRecovery.setColors(this.chatStore.getColor("HCBG"), this.chatStore.getColor("HCF"), this.chatStore.getColor("BLCBG"), colorBG, this.chatStore.getColor("BLCSIF"), this.chatStore.getColor("BLCUSIF"), colorHL, this.chatStore.getColor("BLCST"));
      this.accountRecovery.highlightColor2 = this.chatStore.getColor("ESC");

      // The same state threshold of 9 used in persistState chooses between the clear command and
      // the done soft key; below 9 the done command is added, otherwise the slots are cleared.
      if (c.state >= 9) {
         this.accountRecovery.setLeftCommand(BaseConfig.clearCommand);
      } else {
         this.accountRecovery.setLeftCommand(null);
      }
      if (c.state < 9) {
         this.accountRecovery.setCommand(BaseConfig.doneCommand, 1);
      } else {
         this.accountRecovery.clearSlots();
      }

      setPresetLabels(c);
      // Passing true to getHistoryStore differs from the false that persistState passes.
      contactStore2 = c.getHistoryStore(true);
      activeStore = c.getOwnStore();
      // The popup width is the sum of the chat log's topY and labelY, as on the sign-in form.
      activeNotifier.listWidth = chatLog.topY + chatLog.labelY;
      this.accountRecovery.setAccount(c);
      // currentContact must be non-null here. When onlyIfCurrent is false the editor always opens;
      // when it is true it opens only for a contact with the same protocol as the current one.
      if (c.protocol.equals(this.currentContact.protocol) || !onlyIfCurrent) {
         this.navigator.openScreen(this.accountRecovery);
         this.accountRecovery.onResume();
         this.accountRecovery.onTick();
         // When there is only one contact, the editor also becomes the navigator's current item.
         if (this.getContactCount() == 1 && this.accountRecovery != null) {
            this.navigator.rootScreen = this.accountRecovery;
         }
      }
   }
   
   /**
    * Method for returning instance.
    * @return instance
    */
   public static ChatController getInstance() {
      return instance;
   }

   /**
    * Returns the same shared instance as getInstance, which is null until a controller has been
    * constructed.
    */
   public static ChatController getController() {
      return instance;
   }

   public ChatController(Messenger messenger) {
      // The recordStoreName field starts with this marker text.
      this.recordStoreName = "chekFirstTime";
      this.communities = new Vector();   
      this.elapsed = -1;
      this.archiveChecked = false;
      this.helpUrl = "";
      this.actors = new Vector();
      this.descriptions = new Vector();
      this.combo = -1;
      this.busy2 = true;
      this.itemFields = new Vector[2];
      this.buckets = new Vector[2];
      // Each color array reads ChatClient.resources before chatStore is assigned, so the resources
      // must already be loaded when the constructor runs.
      int[] defaultColors = {ChatClient.resources.getColor(159), 16777215, ChatClient.resources.getColor(160), 16777215, 0, ChatClient.resources.getColor(162), 0, ChatClient.resources.getColor(137), ChatClient.resources.getColor(135), ChatClient.resources.getColor(136), ChatClient.resources.getColor(161), 16777215, ChatClient.resources.getColor(139), 16777215, 13421772, 12303291, 16777215, ChatClient.resources.getColor(142), ChatClient.resources.getColor(143), ChatClient.resources.getColor(138), ChatClient.resources.getColor(138), ChatClient.resources.getColor(140)};
      this.barColors = new int[]{ChatClient.resources.getColor(144), 16777215, ChatClient.resources.getColor(154), 16777215, ChatClient.resources.getColor(145), ChatClient.resources.getColor(146), ChatClient.resources.getColor(147), ChatClient.resources.getColor(149), ChatClient.resources.getColor(148), ChatClient.resources.getColor(150), ChatClient.resources.getColor(151), ChatClient.resources.getColor(152), ChatClient.resources.getColor(153), 16777215};
      this.commandIds = new int[]{ChatClient.resources.getColor(155), 16777215, ChatClient.resources.getColor(165), 16777215, ChatClient.resources.getColor(156), 13421772, ChatClient.resources.getColor(157), 0, 13421772, ChatClient.resources.getColor(149), 16777113, 0, 16744960, 16777215, 13421772, 12303291, 16777215};
      this.listColors = new int[]{ChatClient.resources.getColor(159), 16777215, ChatClient.resources.getColor(160), 16777215, ChatClient.resources.getColor(166), ChatClient.resources.getColor(162), ChatClient.resources.getColor(158), ChatClient.resources.getColor(137), ChatClient.resources.getColor(135), ChatClient.resources.getColor(136), ChatClient.resources.getColor(161), 0, ChatClient.resources.getColor(139), 16777215, 13421772, ChatClient.resources.getColor(141), 16777215, ChatClient.resources.getColor(142), ChatClient.resources.getColor(143), 0, ChatClient.resources.getColor(138), ChatClient.resources.getColor(140)};     
      this.owner = this;
      this.messenger = messenger;
      this.inPlatform = false;
      this.contactStore = null;
      this.accountRecovery = null;
      // The static instance is set before ChatClient.getInstance and MessageList.getInstance are
      // called, so code reached through them can already see this controller.
      instance = this;
      settings = ChatClient.getInstance();
      this.chatStore = ChatClient.resources;
      this.navigator = settings.displayManager;
      // Registers this controller as the listener of the menu list (the menus that the screens
      // open), replacing any earlier one.
      this.activeNotifier = MessageList.getListInstance();
      this.activeNotifier.listener = this;
      this.parent = this;
   }

   /**
    * Uses currentContact as the contact for the three-argument overload.
    */
   private void handleCommand(String token, Command command) {
      this.handleCommand(token, command, this.currentContact);
   }
   
   /**
    * Stores a new name for the contact under a key derived from its index.
    * @param s the new name
    * @param contact the contact to rename
    */
   public final void saveSessionAddress(String s, Contact contact) {
      // The settings key comes from the contact's one-based position: parseRadixInt is applied to
      // it with radix 10, and one is added to the result.
      int indexPlusOne = 1 + this.indexOfContact(contact);
      int key = this.chatStore.getIntValue(indexPlusOne, 10) + 1;
      // The name is set on the contact first and then written to the settings store under the
      // derived key.
      contact.realName = s;
      this.chatStore.setSetting(key, s);
   }

    /**
     * Builds the account form for currentContact and then decides whether to show it, push it or
     * log in at once. The form holds a user name field, a password/note field, a submit item, a
     * status choice and two checkboxes. z allows an automatic login. z2 selects the edit variant,
     * which has done/save commands, no submit item and input state 16 instead of 2.
     */
    private void buildChatScreen(boolean z, boolean z2) {
        String s = currentContact.userName;
        String s1 = currentContact.note;
        boolean rememberPassword = currentContact.rememberPassword;
        boolean autoLogin = currentContact.autoLogin;
        // For this check the note counts as empty unless the contact remembers its password or
        // logs in automatically. With both flags false, the auto-login test below always fails.
        if (!autoLogin && !rememberPassword) {
            s1 = "";
        }
        // Auto-login survives only when it is allowed and both user name and note are non-empty.
        // For example, autoLogin true, rememberPassword false and note "x" keeps the note, so
        // autoLogin stays true.
        if (!currentContact.autoLoginAllowed || StringUtil.isEmpty(s) || StringUtil.isEmpty(s1)) {
            autoLogin = false;
        }
        // Only the first call creates the canvas and, outside edit mode, attaches menu commands to
        // the shared message list. Later calls reuse it.
        if (chatList == null) {
            chatList = new ChatCanvas(this, 1002);
            chatList.navigator = this;
            // The optional PHONE_PLATFORM application property is parsed as an integer, so a
            // non-numeric value throws NumberFormatException here.
            String s7 = ChatClient.getMidlet().getAppProperty("PHONE_PLATFORM");
            if (s7 != null) {
                FormScreen.setHighlightColor(Integer.parseInt(s7));
            }
            if (!z2) {
                if (activeNotifier == null) {
                    activeNotifier = MessageList.getListInstance();
                }
                addContactCommands(activeNotifier);
            }
        }
        // activeNotifier can still be null here, because the canvas may already exist or may have
        // been created in edit mode, so the instance is fetched again.
        if (activeNotifier == null) {
            activeNotifier = MessageList.getListInstance();
        }
        // The list width is the sum of two values taken from chatLog.
        activeNotifier.listWidth = chatLog.topY + chatLog.labelY;
        // Only the non-edit form of an "msn" contact gets the select command as its navigation
        // command.
        if (currentContact.protocol.equals("msn") && !z2) {
            chatList.setNavigation(this, BaseConfig.selectCommand);
        } else {
            chatList.setNavigation(this, null);
        }
        // Screen dimensions are recorded only while history is not loaded.
        if (!historyLoaded) {
            BaseConfig.setScreenWidth(FormScreen.getDisplayWidth());
            BaseConfig.setScreenHeight(FormScreen.getDisplayHeight());
        }
        if (!z2) {
            chatList.setLeftCommand(BaseConfig.menuCommand);
        }
        if (!z2) {
            chatList.setCommand(BaseConfig.exitCommand, 1);
        } else {
            chatList.setCommand(BaseConfig.doneCommand, 1);
            chatList.setCommand(Constants.saveCommand, 0);
        }
        chatList.setHeaderImage(chatStore.getImage(getProtocolPath("/im_header")));
        if (z2) {
            chatList.setHeaderImage(chatStore.getImage(getProtocolPath("/im_header")));
            chatList.setScrollBar(null, messenger);
        }
        ChatCanvas chatcanvas = chatList;
        Contact contact = currentContact;
        chatcanvas.clearItems();
        String s13 = getIndexedText(99, contact);
        Constants.submitCommand.setLabel(s13);
        DropDownList.setArrowImage(chatStore.getImage("/downarrow"));
        String s8 = getIndexedText(90, contact);
        // A null backButton marks the first build, which creates all five items. On later builds
        // their content is cleared and archiveOption is reset instead.
        if (backButton == null) {
            backButton = new TextInputItem(getIndexedText(97, contact), 2, BaseConfig.plainFont, BaseConfig.boldFont);
            cancelButton = new TextInputItem(chatStore.getLocalString(209), 3, BaseConfig.plainFont, BaseConfig.boldFont);
            cancelButton.dirty = true;
            cancelButton.enabled = true;
            keepAliveOption = new ListItem2(4, s8);
            hudLayer = new ListItem2(4, getIndexedText(79, contact));
            archiveOption = new ListItem2(4, getIndexedText(78, contact));
            keepAliveOption.font = BaseConfig.plainFont;
            hudLayer.font = BaseConfig.plainFont;
            archiveOption.font = BaseConfig.plainFont;
        } else {
            backButton.clearContent();
            cancelButton.clearContent();
            archiveOption.resetPressed();
        }
        keepAliveOption.setCaption(s8);
        String s3 = contact.userName;
        // The user field is rebuilt on every call with input state 2, or 16 in edit mode, so it
        // replaces the instance from the block above.
        if (!z2) {
            backButton = new TextInputItem(getIndexedText(97, contact), 2, BaseConfig.plainFont, BaseConfig.boldFont);
        } else {
            backButton = new TextInputItem(getIndexedText(97, contact), 16, BaseConfig.plainFont, BaseConfig.boldFont);
        }
        backButton.maxLength = 512;
        backButton.enabled = true;
        backButton.dirty = true;
        String s18 = contact.note;
        boolean rememberSaved = contact.rememberPassword;
        boolean autoLoginSaved = contact.autoLogin;
        hudLayer.setCaption(getIndexedText(79, contact));
        archiveOption.setCaption(getIndexedText(78, contact));
        // Same rule as at the start: without remember or auto-login the password field opens
        // empty.
        if (!autoLoginSaved && !rememberSaved) {
            s18 = "";
        }
        // A saved auto-login requires a user name, and a null name throws. A null note with
        // remember or auto-login set reaches the final else and throws as well.
        if (autoLoginSaved && s3 == null) {
            throw new NullPointerException();
        } else if (s18 != null) {
            String s35 = getIndexedText(97, contact);
            // For "gtlk" the domain drop-down is set from the name. A name without "@" gets the
            // selected domain appended unless that selection equals localized string 148. For
            // example, "bob" with selection X becomes "bobX".
            if (contact.isProtocol("gtlk")) {
                addGoogleDomainChoice(chatcanvas, s3);
                if (!StringUtil.isEmpty(s3) && s3.indexOf("@") < 0 && groupList.getSelectedItem().compareTo(getState().getLocalString(148)) != 0) {
                    s3 = (new StringBuffer()).append(s3).append(groupList.getSelectedItem()).toString();
                }
            }
            // For "msn" the domain is appended to the name. The status drop-down is built only
            // once: its size is getIndexedLabel(4) parsed as decimal, and label j is the setting
            // "<PROTOCOL>STATUS<j>", for example "MSNSTATUS0".
            if (contact.isProtocol("msn")) {
                addMsnDomainChoice(chatcanvas, s3);
                s3 = appendDomain(s3);
                if (aimChoice == null) {
                    aimChoice = new DropDownList(getIndexedText(78, contact));
                    int i = Integer.parseInt(getIndexedLabel(4, contact), 10);
                    errors = new String[i];
                    for (int j = 0; j < i; j++) {
                        errors[j] = chatStore.getLocalStringByKey((new StringBuffer()).append(contact.protocol.toUpperCase()).append("STATUS").append(j).toString());
                    }

                    aimChoice.setItems(errors);
                    // The contact's status text is matched case-insensitively to preselect an
                    // entry. If nothing matches, the index stays as the drop-down set it.
                    if (currentContact.statusText != null) {
                        for (int k = 0; k < errors.length; k++) {
                            if (StringUtil.equalsIgnoreCase(currentContact.statusText, errors[k])) {
                                aimChoice.selectedIndex = k;
                                break;
                            }
                        }

                    } else {
                        aimChoice.selectedIndex = 0;
                    }
                }
            }
            // The submit item is created once but relabelled on every call, because the label
            // depends on the contact.
            if (commandMenu == null) {
                commandMenu = new ListItem(8, 4, s13);
            }
            commandMenu.setText(s13);
            Image[] icons = commandMenu.frames;
            commandMenu.setBackground(null, null);
            commandMenu.app = this;
            backButton.setText(s35);
            // The order of addItem calls is the order on screen: user, password, submit (not in
            // edit mode), then either the "msn" status drop-down or the status checkbox when
            // showStatusOption is set, and finally the remember and auto-login checkboxes.
            chatcanvas.addItem(backButton);
            chatcanvas.addItem(cancelButton);
            if (!z2) {
                chatcanvas.addItem(commandMenu);
            }
            if (contact.isProtocol("msn")) {
                chatcanvas.addItem(aimChoice);
            } else if (contact.showStatusOption) {
                chatcanvas.addItem(archiveOption);
            }
            chatcanvas.addItem(keepAliveOption);
            chatcanvas.addItem(hudLayer);
            commandMenu.app = this;
            commandMenu.command = Constants.submitCommand;
            // "icq" uses selectMode(1) for the user field, while all other protocols set its input
            // state.
            if (!contact.isProtocol("icq")) {
                if (z2) {
                    backButton.setState(16);
                } else {
                    backButton.setState(2);
                }
            } else {
                backButton.selectMode(1);
            }
            // For "gtlk" and "msn" an empty name is prefilled with the first domain entry, with
            // the cursor at 0 so typing goes in front of the domain.
            if (contact.userName != null) {
                if (!contact.isProtocol("msn")) {
                    if (contact.isProtocol("gtlk") && StringUtil.isEmpty(s3)) {
                        groupList.selectedIndex = 0;
                        backButton.setContent(groupList.getSelectedItem());
                        backButton.setCursor(0);
                    } else {
                        backButton.setContent(s3);
                    }
                } else if (StringUtil.isEmpty(s3)) {
                    buddyGroups.selectedIndex = 0;
                    backButton.setContent(buddyGroups.getSelectedItem());
                    backButton.setCursor(0);
                } else {
                    backButton.setContent(s3);
                }
            }
            if (s18 != null) {
                cancelButton.setContent(s18);
            }
            // The remember box is checked when either flag is set, and the auto-login box mirrors
            // the auto-login flag alone.
            keepAliveOption.checked = rememberSaved || autoLoginSaved;
            hudLayer.checked = autoLoginSaved;
            // resetAutoLogin is a one-shot request: it clears both the stored flag and the
            // checkbox, then clears itself.
            if (contact.resetAutoLogin) {
                contact.autoLogin = false;
                hudLayer.checked = false;
                contact.resetAutoLogin = false;
            }
            archiveOption.checked = contact.hidden;
            chatcanvas.navigator = messenger;
            // With an empty password and a filled name, focus goes to the password field, except
            // for "msn" names that start with "@". With a password and outside edit mode, focus
            // and the navigation command go to submit.
            if (StringUtil.isEmpty(s18) && !StringUtil.isEmpty(s3)) {
                if (contact.isProtocol("msn")) {
                    if (!s3.startsWith("@")) {
                        chatcanvas.focusItem(cancelButton);
                    }
                } else {
                    chatcanvas.focusItem(cancelButton);
                }
            } else if (!z2 && !StringUtil.isEmpty(s18)) {
                chatcanvas.focusItem(commandMenu);
                chatcanvas.setNavigation(this, Constants.submitCommand);
            }
        } else {
            throw new NullPointerException();
        }
        // The current screen is captured before any navigation below changes it.
        Object obj = navigator.current;
        // Contacts with an icon only push the form when it is not already on top. No login is
        // attempted on this path.
        if (currentContact != null && currentContact.hasIcon()) {
            if (obj != chatList) {
                navigator.addScreen(chatList);
            }
        } else if (z && autoLogin) {
            // An "msn" contact that is not ready opens the form, becomes root when it is the only
            // contact, and returns without the root checks at the end.
            if (currentContact.protocol.equals("msn") && !currentContact.ready) {
                navigator.openScreen(chatList);
                if (getContactCount() == 1) {
                    navigator.rootScreen = chatList;
                }
                return;
            }
            if (obj != chatList) {
                navigator.addScreen(chatList);
            }
            Contact selected = null;
            // -1 means no account is remembered. selected then stays null, differs from
            // currentContact, and the alert path runs.
            if (lastCommunityIndex != -1) {
                selected = (Contact) accountList.elementAt(lastCommunityIndex);
            }
            if (selected != currentContact) {
                navigator.openScreen(chatList);
                alertBox.showPopup(getIndexedText(40, currentContact), 0x7fffffffL, 0x3fa, 1);
            } else {
                performLogin();
            }
        } else if (obj == chatList) {
            navigator.setScreen((Object) chatList);
        } else {
            navigator.openScreen(chatList);
        }
        // A single contact with no history and no auto-login makes this form the root screen.
        if (!historyLoaded && getContactCount() == 1 && !autoLogin) {
            navigator.rootScreen = chatList;
        }
        // archiveMode is a one-shot flag: it forces this form to root and is cleared.
        if (archiveMode) {
            archiveMode = false;
            navigator.rootScreen = chatList;
            return;
        }
    }

    /**
     * Builds the read-only detail screen for menuEntry from the strings in vector, one
     * label/value/spacer section at a time. Elements 0–6 are read by index, so vector needs at
     * least seven entries, and at least eight when v2 is non-null. menuEntry and v2 are kept in
     * fields for later handlers.
     */
    private void showContactInfo(MenuEntry menuEntry, Vector vector, Vector v2) {
        contactEntry = menuEntry;
        extraFields = v2;
        if (detailScreen == null) {
            detailScreen = new ChatCanvas(this, 1059);
        } else {
            detailScreen.clearItems();
        }
        detailScreen.navigator = messenger;
        applyDetailColors();
        String s2 = getIndexedText(112, currentContact);
        String s4;
        // The header suffix is " - " plus element 2, unless element 2 is exactly " - ", which
        // gives no suffix.
        if (!((String) vector.elementAt(2)).equals(" - ")) {
            s4 = (new StringBuffer()).append(" - ").append((String) vector.elementAt(2)).toString();
        } else {
            s4 = "";
        }
        detailScreen.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), (new StringBuffer()).append(s2).append(s4).toString());
        detailScreen.textAlign = 1;
        detailScreen.setCommand(BaseConfig.backCommand, 1);
        detailScreen.setNavigation(messenger, null);
        activeNotifier = MessageList.getListInstance();
        detailScreen.setLeftCommand(BaseConfig.menuCommand);
        // Only "msn" contacts with typeCode 13 show an avatar. An icon wider than local int 66
        // (default 10) is scaled to a square of that size, for example 96 wide with limit 48 gives
        // 48x48. The unscaled icon is kept in avatarImage.
        if (currentContact.protocol.equals("msn") && currentContact.order == 13) {
            galleryView = new ListItem(9, 4, "");
            if (menuEntry.icon != null) {
                int i = menuEntry.icon.getWidth();
                int j = chatStore.getIntValue(66, 10);
                Image image;
                if (i > j) {
                    image = StringUtil.scaleImage(menuEntry.icon, j, j);
                } else {
                    image = menuEntry.icon;
                }
                avatarImage = menuEntry.icon;
                galleryView.setImage(image);
            } else {
                // Without an icon, the gallery image is loaded and stored back on menuEntry, so
                // later calls see it as the entry's icon.
                menuEntry.icon = chatStore.getImage("/galleryimg");
                galleryView.setImage(menuEntry.icon);
            }
            detailScreen.addItem(galleryView);
        }
        String s5 = (new StringBuffer()).append(menuEntry.getLocalizedText(currentContact)).append(vector.elementAt(4).toString()).toString();
        TextInputItem textinputitem4 = new TextInputItem(s5, 12);
        textinputitem4.setCompactLayout(true);
        textinputitem4.setIcon(getStatusIcon(menuEntry, currentContact));
        modal = new ListItem(-1, 4, (String) vector.elementAt(0));
        avatarPanel = new ListItem(-1, 4, (String) vector.elementAt(1));
        String s6 = (String) vector.elementAt(5);
        if (currentContact.protocol.equals("myspace")) {
            s6 = stripDomain(s6, currentContact);
        }
        Component component1 = new ListItem(-1, 4, s6);
        component1.font = BaseConfig.plainFont;
        Component component3 = new ListItem(-1, 4, (String) vector.elementAt(2));
        component3.font = BaseConfig.plainFont;
        Component component2 = new ListItem(-1, 4, (String) vector.elementAt(3));
        component2.font = BaseConfig.plainFont;
        // This blank item is the spacer between sections, and the same instance is added several
        // times.
        TextInputItem textinputitem1 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem1.noFill = true;
        TextInputItem textinputitem3 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem3.setContent(chatStore.getLocalString(189));
        textinputitem3.noFill = true;
        TextInputItem textinputitem5 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem5.setContent(chatStore.getLocalString(99));
        textinputitem5.noFill = true;
        TextInputItem textinputitem2 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem2.setContent(chatStore.getLocalString(113));
        textinputitem2.noFill = true;
        TextInputItem textinputitem9 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        String s8 = "";
        // The label for element 2 is getIndexedText(85) for "yhoo", "icq" and "myspace", string 81
        // for "msn", and empty for every other protocol.
        if (!currentContact.protocol.equals("yhoo") && !currentContact.protocol.equals("icq") && !currentContact.protocol.equals("myspace")) {
            if (currentContact.protocol.equals("msn")) {
                s8 = chatStore.getLocalString(81);
            }
        } else {
            s8 = getIndexedText(85, currentContact);
        }
        textinputitem9.setContent(s8);
        textinputitem9.noFill = true;
        TextInputItem textinputitem10 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        if (currentContact.protocol.equals("msn")) {
            textinputitem10.setContent(getIndexedText(93, currentContact));
        }
        textinputitem10.noFill = true;
        TextInputItem textinputitem17 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem17.setContent(getIndexedText(113, currentContact));
        textinputitem17.noFill = true;
        TextInputItem textinputitem18 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem18.setContent(chatStore.getLocalString(80));
        textinputitem18.noFill = true;
        TextInputItem textinputitem19 = new TextInputItem("", 16, BaseConfig.plainFont, BaseConfig.boldFont);
        textinputitem19.setContent(chatStore.getLocalString(153));
        textinputitem19.noFill = true;
        TextInputItem textinputitem8 = new TextInputItem(((String) vector.elementAt(6)).trim(), 12);
        // Sections follow a fixed order. "aim" omits the element-2 section, only "msn" shows
        // element 3, and "myspace" omits element 6.
        detailScreen.addItem(textinputitem3);
        detailScreen.addItem(textinputitem4);
        detailScreen.addItem(textinputitem1);
        if (currentContact.protocol.equals("msn") && currentContact.order == 13) {
            detailScreen.addItem(textinputitem5);
            detailScreen.addItem(modal);
            detailScreen.addItem(textinputitem1);
            detailScreen.addItem(textinputitem2);
            detailScreen.addItem(avatarPanel);
            detailScreen.addItem(textinputitem1);
        }
        if (!currentContact.protocol.equals("aim")) {
            detailScreen.addItem(textinputitem9);
            detailScreen.addItem(component3);
            detailScreen.addItem(textinputitem1);
        }
        if (currentContact.protocol.equals("msn")) {
            detailScreen.addItem(textinputitem10);
            detailScreen.addItem(component2);
            detailScreen.addItem(textinputitem1);
        }
        detailScreen.addItem(textinputitem17);
        detailScreen.addItem(component1);
        detailScreen.addItem(textinputitem1);
        if (!currentContact.protocol.equals("myspace")) {
            detailScreen.addItem(textinputitem18);
            detailScreen.addItem(textinputitem8);
            detailScreen.addItem(textinputitem1);
        }
        // Extra lines appear only when v2 is non-null. Element 7 heads them, and elements from 8
        // up become style-17 items, so a vector of size 8 adds none. Any item reporting pressed
        // switches navigation to the link command.
        if (v2 != null) {
            int k = 8;
            detailScreen.addItem(textinputitem19);
            TextInputItem textinputitem15 = new TextInputItem((String) vector.elementAt(7), 12);
            detailScreen.addItem(textinputitem15);
            int l = vector.size();
            for (; k < l; k++) {
                Component component4 = new TextInputItem((String) vector.elementAt(k), 17);
                detailScreen.addItem(component4);
                if (component4.pressed) {
                    detailScreen.setNavigation(this, Constants.linkCommand);
                }
            }
        }
        navigator.openScreen(detailScreen);
    }

    /**
     * Opens a one-field editor prefilled from s, so s must be non-null. flag2 picks the header
     * string and derives a new value: s is cut to 10 characters, then "_" and the current date are
     * appended. For example, "averylongname" becomes "averylongn_" plus the date.
     */
    private void showNoteEditor(String s, boolean flag2) {
        if (awayScreen == null) {
            awayScreen = new ChatCanvas(this, 1034);
            awayScreen.navigator = this;
            currentItem = new TextInputItem(chatStore.getLocalString(83), 2);
        }
        if (flag2) {
            editorCommand = null;
        }
        // Commands and navigation are set again on every call even though the canvas is reused.
        awayScreen.setCommand(BaseConfig.doneCommand, 1);
        awayScreen.setNavigation(this, Constants.saveCommand);
        String s1;
        if (flag2) {
            s1 = chatStore.getLocalString(172);
        } else {
            s1 = chatStore.getLocalString(166);
        }
        awayScreen.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), s1);
        awayScreen.textAlign = 1;
        awayScreen.clearItems();
        // For "msn" the domain is stripped before any truncation.
        if (currentContact.isProtocol("msn")) {
            s = stripDomain(s, currentContact);
        }
        if (flag2) {
            if (s.length() > 10) {
                s = s.substring(0, 10);
            }
            s = (new StringBuffer()).append(s).append("_").append(StringUtil.currentDateString()).toString();
        }
        currentItem.setContent(s);
        currentItem.enabled = true;
        awayScreen.addItem(currentItem);
        navigator.openScreen(awayScreen);
    }

    /**
     * Shows the mood/status form. The header is set only on first creation, from
     * getIndexedText(19), falling back to string 102 when that is null or empty. The field is
     * prefilled with the contact's mood, or "" when there is none.
     */
    private void showStatusForm() {
        if (equipped == null) {
            equipped = new ChatCanvas(this, 1005);
            equipped.navigator = this;
            String s;
            if ((s = getIndexedText(19, currentContact)) == null || s.length() == 0) {
                s = chatStore.getLocalString(102);
            }
            equipped.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), s);
            equipped.textAlign = 1;
            equipped.addCommand(BaseConfig.okCommand);
            equipped.addCommand(BaseConfig.doneCommand);
            equipped.setNavigation(this, null);
        } else {
            equipped.clearItems();
        }
        if (messageField2 == null) {
            messageField2 = new TextInputItem(getIndexedText(81, currentContact), 2);
            messageField2.enabled = true;
        }
        messageField2.setContent(currentContact.mood != null ? currentContact.mood : "");
        equipped.addItem(messageField2);
        // "yhoo" and "gtlk" add an away checkbox and clear the field, dropping the mood prefill.
        if (currentContact.isProtocol("yhoo") || currentContact.isProtocol("gtlk")) {
            if (awayLabel == null) {
                awayLabel = new ListItem2(4, getIndexedText(82, currentContact), accountRecovery.loadStatusIcon("/status_away"));
            }
            equipped.addItem(awayLabel);
            messageField2.setContent("");
        }
        navigator.openScreen(equipped);
    }

    /**
     * Shows the ID entry form. The first call builds the canvas with the add-contact command and a
     * 512-character field. Navigation is chosen from the protocol current at creation, so later
     * calls keep it. Every call clears items, refreshes the domain lists, and sets the field's
     * label and prefill.
     */
    private void showIdEntryForm() {
        if (addBuddyForm == null) {
            addBuddyForm = new ChatCanvas(this, 1007);
            addBuddyForm.setScrollBar((MessageList) null, (Messenger) null);
            addBuddyForm.navigator = this;
            messageField = new TextInputItem("Enter ID ", 2);
            messageField.maxLength = 512;
            Constants.addContactCommand.setLabel(chatStore.getLocalString(180));
            addBuddyForm.addCommand(Constants.addContactCommand);
            addBuddyForm.addCommand(Constants.cancelCommand);
            if (currentContact.protocol.equals("msn")) {
                addBuddyForm.setNavigation(this, BaseConfig.selectCommand);
            } else {
                addBuddyForm.setNavigation(this, null);
            }
        }
        messageField.enabled = true;
        addBuddyForm.clearItems();
        String s2 = getIndexedText(97, currentContact);
        if (currentContact.protocol.equals("gtlk")) {
            addGoogleDomainChoice(addBuddyForm, null);
        }
        if (currentContact.protocol.equals("msn")) {
            addMsnDomainChoice(addBuddyForm, null);
        }
        messageField.setText(s2);
        addBuddyForm.addItem(messageField);
        addBuddyForm.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), getIndexedText(12, currentContact));
        addBuddyForm.textAlign = 1;
        if (currentContact.protocol.equals("icq")) {
            messageField.selectMode(1);
        } else {
            messageField.setState(2);
        }
        // The prefill follows the account form: "gtlk" and "msn" start with the first domain entry
        // and the cursor at 0, and other protocols start empty.
        if (!currentContact.protocol.equals("msn")) {
            if (currentContact.isProtocol("gtlk")) {
                groupList.selectedIndex = 0;
                messageField.setContent(groupList.getSelectedItem());
                messageField.setCursor(0);
            } else {
                messageField.setContent("");
            }
        } else {
            buddyGroups.selectedIndex = 0;
            messageField.setContent(buddyGroups.getSelectedItem());
            messageField.setCursor(0);
        }
        navigator.openScreen(addBuddyForm);
    }

    /**
     * Decides which account and address to prefill, then fills and shows the add-contact form. For
     * "MSN" the passed account is dropped and msnMode switches the form to a free-text account
     * field instead of the account drop-down.
     */
    private void showAddContact(String address, String account) {
        int msnMode = 0;
        int focusAccount = 0;
        if (currentContact.isProtocol("MSN")) {
            account = null;
            msnMode = 1;
        }
        Vector accountNames = contactStore2.getGroupNames();
        // An empty account defaults to the first roster account name, or in msnMode to the
        // contact's own user name; it stays null when the roster has no accounts.
        if (StringUtil.isEmpty(account)) {
            if (accountNames.size() > 0) {
                if (msnMode == 0) {
                    account = (String) accountNames.elementAt(0);
                } else {
                    account = currentContact.userName;
                }
            } else {
                account = null;
            }
        }
        // When this is called from the accountRecovery screen without an address, the selected
        // roster entry supplies the defaults: a group's account name (outside msnMode) and an
        // entry's address.
        if (navigator.current == accountRecovery && address == null) {
            Object entry = contactStore2.getVisibleItem(accountRecovery.getScrollOffset());
            if (msnMode == 0 && entry instanceof EntryTable && !StringUtil.isEmpty(((EntryTable) entry).name)) {
                account = ((EntryTable) entry).name;
            }
            MenuEntry menuEntry = null;
            if (MessengerClient.isContact(entry)) {
                menuEntry = (MenuEntry) entry;
                address = menuEntry.label;
            }
            if (menuEntry != null && msnMode == 0) {
                // An entry whose address has an alias makes that alias the account and blanks the
                // address, so the user types a new one.
                String alias = contactStore2.findGroupName(menuEntry.label);
                if (alias != null) {
                    account = alias;
                    address = "";
                }
            } else if (menuEntry != null && msnMode != 0 && currentContact.isProtocol("MSN")) {
                address = "";
            }
        }
        // The form and its fields are created on the first call and again when the account item
        // that this protocol uses was not built yet; later calls reuse them and only reset the
        // header, the item list and the contents below.
        if (this.addContactScreen == null || (msnMode == 0 ? accountChoice == null : this.accountField == null)) {
            this.addContactScreen = new ChatCanvas(this, 1004);
            this.addContactScreen.setScrollBar((MessageList) null, (Messenger) null);
            this.addContactScreen.navigator = this;
            this.addContactScreen.navigator = this;
            this.addContactScreen.setNavigation(this, null);
            this.addContactScreen.addCommand(Constants.optionVictor);
            this.addContactScreen.addCommand(Constants.cancelCommand);
            if (msnMode == 0) {
                // Each display name is matched by index against accountNames, so the two lists are
                // read as parallel; for example accounts [a, b] with account b preselects index 1.
                // With no display names the only item is the contact's user name.
                int selected = 0;
                accountChoice = new DropDownList(chatStore.getLocalString(206));
                Vector displayNames = contactStore2.getGroupLabels();
                String[] items;
                if (displayNames.size() > 0) {
                    items = new String[displayNames.size()];
                    for (int index = 0; index < displayNames.size(); index++) {
                        items[index] = (String) displayNames.elementAt(index);
                        if (account.equals((String) accountNames.elementAt(index))) {
                            selected = index;
                        }
                    }
                } else {
                    items = new String[1];
                    items[0] = currentContact.userName;
                }
                accountChoice.setItems(items);
                accountChoice.selectedIndex = selected;
                DropDownList.setArrowImage(chatStore.getImage("/downarrow"));
            } else {
                this.accountField = new TextInputItem(chatStore.getLocalString(206), 16);
            }
            this.addressField = new TextInputItem(getIndexedText(113, currentContact), 2);
            this.addressField.maxLength = 512;
            aliasField = new TextInputItem("", 2);
            this.addContactScreen.navigator = this;
        }
        this.addContactScreen.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), getIndexedText(115, currentContact));
        this.addContactScreen.textAlign = 1;
        // Items are removed and added again on every call, so the order always matches the current
        // contact: the account item (only when not signed in and not "gtlk"), then the domain
        // drop-down, the address and the alias.
        this.addContactScreen.clearItems();
        if (!currentContact.isConnected()) {
            if (!currentContact.isProtocol("gtlk")) {
                ChatCanvas screen;
                Component item;
                if (msnMode != 0) {
                    screen = this.addContactScreen;
                    item = this.accountField;
                } else {
                    screen = this.addContactScreen;
                    item = accountChoice;
                }
                screen.addItem(item);
            }
            if (StringUtil.isEmpty(account)) {
                account = currentContact.userName;
            }
            // Set whenever the contact is not signed in, which causes one focusNext call before
            // the screen opens.
            focusAccount = 1;
        }
        String label = getIndexedText(97, currentContact);
        // Only "msn" and "gtlk" get a domain drop-down; adding it also preselects the domain that
        // matches the end of the address.
        if (!currentContact.protocol.equals("msn")) {
            if (currentContact.protocol.equals("gtlk")) {
                addGoogleDomainChoice(this.addContactScreen, address);
            }
        } else {
            addMsnDomainChoice(this.addContactScreen, address);
        }
        this.addressField.setText(label);
        this.addContactScreen.addItem(this.addressField);
        if (currentContact.supportsNotes) {
            aliasField.setText(getIndexedText(85, currentContact));
            this.addContactScreen.addItem(aliasField);
        }
        if ((currentContact.isProtocol("aim") || currentContact.isProtocol("icq") || currentContact.isProtocol("myspace"))
                && (currentContact.rank == 0 || currentContact.isConnected()) && msnMode != 0) {
            this.accountField.setSelectable(false);
        }
        if (!currentContact.isProtocol("gtlk")) {
            // Outside "gtlk", a group found for the account replaces the account with the group's
            // account name, and in msnMode that name fills the free-text account field.
            EntryTable group = contactStore2.findGroup(account);
            if (group == null) {
                if (account == null) {
                    account = null;
                }
            } else {
                account = group.name;
            }
            if (account != null && msnMode != 0) {
                this.accountField.setContent(account);
            }
        }
        this.addressField.setContent(address);
        this.addressField.enabled = true;
        TextInputItem field;
        int cursor;
        // For protocols without a domain drop-down, the cursor goes to the length of the address
        // minus its domain, e.g. "bob@host" gives 3. For "msn" and "gtlk" with no address, the
        // field is seeded with the first domain entry and the cursor goes to 0.
        if (!currentContact.isProtocol("msn")) {
            if (currentContact.isProtocol("gtlk")) {
                if (StringUtil.isEmpty(address)) {
                    groupList.selectedIndex = 0;
                    this.addressField.setContent(groupList.getSelectedItem());
                    field = this.addressField;
                    cursor = 0;
                    field.setCursor(cursor);
                }
            } else {
                if (!StringUtil.isEmpty(address)) {
                    field = this.addressField;
                    cursor = stripDomain(address, currentContact).length();
                } else {
                    this.addressField.setContent("");
                    cursor = 0;
                    field = this.addressField;
                }
                field.setCursor(cursor);
            }
        } else if (StringUtil.isEmpty(address)) {
            buddyGroups.selectedIndex = 0;
            this.addressField.setContent(buddyGroups.getSelectedItem());
            field = this.addressField;
            cursor = 0;
            field.setCursor(cursor);
        }
        if (currentContact.isProtocol("icq")) {
            this.addressField.selectMode(1);
            this.addressField.setContent(address);
        } else {
            this.addressField.setState(2);
        }
        // Each focusNext moves focus one item forward, and both can fire: a contact that is not
        // signed in, with an address given, moves focus twice.
        if (focusAccount != 0) {
            this.addContactScreen.onDown();
        }
        if (aliasField != null && !StringUtil.isEmpty(address)) {
            this.addContactScreen.onDown();
        }
        navigator.openScreen(this.addContactScreen);
    }

    // Adds the domain choice and strips a known domain from the address, selecting it in the choice.
    private final String addGoogleDomainChoice(ChatCanvas screen, String address) {
        DropDownList.setArrowImage(chatStore.getImage("/downarrow"));
        // Created once and kept in a static field, then reused by selectDomainFor and stripDomain.
        if (groupList == null) {
            groupList = new DropDownList(getIndexedText(13, currentContact));
            groupList.setItems(contactNames);
        }
        if (screen != null) {
            screen.addItem(groupList);
        }
        if (!StringUtil.isEmpty(address)) {
            int found = 0;
            // Every matching suffix cuts the address at its last '@' (code 64) and selects that
            // entry, so later matches test the shortened string; e.g. "a@x" ending with
            // contactNames[0] becomes "a" and selects 0. With no match the last entry is selected.
            for (int index = 0; index < contactNames.length - 1; index++) {
                if (address != null && address.endsWith(contactNames[index])) {
                    address = address.substring(0, address.lastIndexOf(64));
                    groupList.selectedIndex = index;
                    found = 1;
                }
            }
            if (found == 0) {
                groupList.selectedIndex = contactNames.length - 1;
            }
        }
        return address;
    }

    /**
     * Works like addGoogleDomainChoice but for the "msn" drop-down, which is filled from
     * groupNames; appendDomain later reads this drop-down's selection.
     */
    private final String addMsnDomainChoice(ChatCanvas screen, String address) {
        DropDownList.setArrowImage(chatStore.getImage("/downarrow"));
        if (buddyGroups == null) {
            buddyGroups = new DropDownList(getIndexedText(13, currentContact));
            buddyGroups.setItems(groupNames);
        }
        if (screen != null) {
            screen.addItem(buddyGroups);
        }
        if (!StringUtil.isEmpty(address)) {
            int found = 0;
            for (int index = 0; index < groupNames.length - 1; index++) {
                if (address != null && address.endsWith(groupNames[index])) {
                    found = 1;
                    address = address.substring(0, address.lastIndexOf(64));
                    buddyGroups.selectedIndex = index;
                }
            }
            if (found == 0) {
                buddyGroups.selectedIndex = groupNames.length - 1;
            }
        }
        return address;
    }

    /**
     * Two-step lookup: the key is the contact's index plus one, chatStore.parseRadixInt turns that
     * key into a base, and the offset added to the base indexes getTextAt. A contact that is not
     * in contacts gives key 0.
     */
    public final String getIndexedLabel(int offset, Contact contact) {
        int key = 1 + indexOfContact(contact);
        int index = chatStore.getIntValue(key, 10) + offset;
        return chatStore.getSetting(index);
    }

    /**
     * The string at key index+1 holds a decimal base that the offset is added to; e.g. a contact
     * at index 0 reads key 1, and if that reads "300", offset 113 returns string 413. A
     * non-decimal string makes Integer.parseInt throw NumberFormatException.
     */
    public final String getIndexedText(int offset, Contact contact) {
        int key = 1 + indexOfContact(contact);
        int index = Integer.parseInt(chatStore.getLocalString(key), 10) + offset;
        return chatStore.getLocalString(index);
    }

    /**
     * These getters and setters let other classes in the package reach the private fields
     * of the controller.
     */
    public final InactivityTimer getWorker() {
        return connectionHandler;
    }

    public final String getLastSender() {
        return recordStoreName;
    }

    public final String getLastTarget() {
        return lastError;
    }

    public final String getLastStatus() {
        return currentMode;
    }

    public static FormScreen getPendingScreen(ChatController controller) {
        return controller.pendingScreen;
    }

    public final void refresh() {
        performRefresh();
    }

    /**
     * Drops the four cached menu screens so they can be garbage collected.
     */
    private void releaseMenus() {
        statusMenu = null;
        contactMenu = null;
        optionsMenu = null;
        accountMenu = null;
    }

    private void disconnectCurrent() {
        disconnect(currentContact, false);
    }

    /**
     * Slots 0, 5 and 10 take the value of resource 95 and slot 15 that of resource 25, so colors
     * needs at least 16 entries.
     */
    private void applyDetailColors() {
        detailScreen.palette[0] = chatStore.getColor(95);
        detailScreen.palette[10] = chatStore.getColor(95);
        detailScreen.palette[5] = chatStore.getColor(95);
        detailScreen.palette[15] = chatStore.getColor(25);
    }

    /**
     * Creates the two soft commands that storeAccountToken shows; storeAccountToken calls this
     * itself when viewCommand is still null.
     */
    public final void initResources() {
        Constants.viewCommand = new MenuCommand(chatStore.getLocalString(222), 1, 12);
        Constants.laterPreset = new MenuCommand(chatStore.getLocalString(114), 1, 12);
    }

    /**
     * Sets busy2 before the new worker starts. The alert timeout 2147483647L
     * fills the slot that showRetryAlert fills with milliseconds, which amounts to roughly 24
     * days.
     */
    private void startWorker() {
        busy2 = true;
        alertBox.showPopup(chatStore.getLocalString(131), 2147483647L, 200, 4);
        connectionHandler = new InactivityTimer(this);
        connectionHandler.start();
    }

    public final void startBackgroundTask() {
        new SubscriptionThread(this, 7, null).start();
    }

    private void startRefreshTask() {
        new SubscriptionThread(this, 3, null).start();
    }

    public final void startContactTask(Contact contact) {
        new SubscriptionThread(this, 1, null).start();
    }

    /**
     * Clears the unread count, shows text 105 for the contact in chatLog, sends command 287
     * through messageQueue, counts it in requestCount and then clears pending.
     */
    public final void requestStatus(Contact contact) {
        contact.inFlight = 0;
        chatLog.setTitleFor(getIndexedText(105, contact), contact);
        messageQueue.queueRequest(287, contact);
        contact.inFlight++;
        contact.pendingSync = false;
    }

    public final void clearStatus(Contact contact) {
        chatLog.setTitleFor(null, contact);
    }

    // Always ends in a NullPointerException.
    public static String findMessage(ChatController controller, String text) {
        Vector messages = controller.pendingMessages;
        int length = ((Object[]) null).length;
        return null;
    }

    public static FormScreen setPendingScreen(ChatController controller, FormScreen screen) {
        controller.pendingScreen = screen;
        return screen;
    }

    public final InactivityTimer setWorker(InactivityTimer thread) {
        connectionHandler = thread;
        return thread;
    }

    /**
     * Returns -1 when the contact is not in contacts, identity being decided by Vector.indexOf,
     * which uses equals.
     */
    public final int indexOfContact(Contact contact) {
        return accountList.indexOf(contact);
    }

    public final int getCurrentContactIndex() {
        return indexOfContact(currentContact);
    }

    private ServiceRequest createRequest(int type) {
        return ByteReader.createRequest(type, currentContact.rank, currentContact);
    }

    /**
     * Prefixes the protocol as a folder, e.g. protocol "msn" with "/im_header" gives
     * "/msn/im_header".
     */
    public final String getProtocolPath(String name) {
        return new StringBuffer().append("/").append(currentContact.protocol).append(name).toString();
    }

    /**
     * The "wv:" prefix is matched ignoring case, so "WV:alice" gives "alice"; null and other
     * strings come back unchanged.
     */
    public static final String stripWvPrefix(String address) {
        if (address != null && address.regionMatches(true, 0, "wv:", 0, 3)) {
            return address.substring(3);
        }
        return address;
    }

    public final String getLastStatusLabel() {
        if (errors != null) {
            return errors[errors.length - 1];
        }
        return "";
    }

    /**
     * Unlike getLastStatusLabel, this has no null check, so errors must already be set.
     */
    public final boolean isPrimaryAccount() {
        if (currentContact.statusText.equals(errors[0])) {
            return true;
        }
        return false;
    }

    public final void refreshChat(Contact contact) {
        if (contact == currentContact) {
            accountRecovery.addCommandsFor(contactStore2.getVisibleItem(accountRecovery.getScrollOffset()));
            accountRecovery.requestRepaint();
        }
    }

    /**
     * Screens are compared by identity in the order messageBox, inputBox, form; any other screen
     * gives 1056 while chatRenderer is set, and -1 otherwise.
     */
    public final int getScreenId(Object screen) {
        if (screen == messageBox) {
            return 1023;
        }
        if (screen == inputBox) {
            return 1026;
        }
        if (screen == form) {
            return 1021;
        }
        if (chatRenderer != null) {
            return 1056;
        }
        return -1;
    }

    /**
     * Returns the focused item's value only when its type is 17; focusedItem must be a ListItem or
     * the cast throws ClassCastException.
     */
    private String getCurrentText() {
        ListItem focused = (ListItem) detailScreen.focusedItem;
        if (focused.kind != 17) {
            return null;
        }
        return focused.text;
    }

    public final Contact getContactAt(int index) {
        if (accountList.size() > index) {
            return (Contact) accountList.elementAt(index);
        }
        return null;
    }

    public final Contact getContactEntryAt(int index) {
        if (contactVector.size() > index) {
            return (Contact) contactVector.elementAt(index);
        }
        return null;
    }

    /**
     * Narrowed to byte, so the count is exact only up to 127; callers loop while index is below
     * it, so -1 means no iterations.
     */
    public final byte getContactCount() {
        if (contactVector != null) {
            return (byte) contactVector.size();
        }
        return -1;
    }

    /**
     * Clearing and nulling the notifier makes a second call a no-op.
     */
    private void hideMessagePanels() {
        if (activeNotifier != null) {
            activeNotifier.reset();
            activeNotifier = null;
        }
    }

    /**
     * A saved scroll or cursor position is restored only when it is above -1; editor.update runs
     * last so it sees the reset text, the style and the positions.
     */
    private void resetChatInput() {
        dirty = false;
        accountRecovery.inputField.setContent("");
        accountRecovery.conversation.serverUrl = "";
        accountRecovery.conversation.setGroupModes(accountRecovery.savedState);
        if (accountRecovery.savedTopIndex > -1) {
            accountRecovery.textScroll = accountRecovery.savedTopIndex;
        }
        if (accountRecovery.savedSelection > -1) {
            accountRecovery.scrollOffset = accountRecovery.savedSelection;
        }
        accountRecovery.conversation.rebuildVisibleItems();
        accountRecovery.itemCount = accountRecovery.conversation.visibleItems.size();
        accountRecovery.conversation.markDirty();
    }

    /**
     * PHONE_PLATFORM is read as a decimal int from the application properties, which runs even on
     * a resume. A resume, when started is true, only unpauses; otherwise run() starts on a new
     * thread.
     */
    public final void startApp() {
        alertBox = MessageList.getSharedInstance();
        String appProperty = ChatClient.getMidlet().getAppProperty("PHONE_PLATFORM");
        if (appProperty != null) {
            FormScreen.setHighlightColor(Integer.parseInt(appProperty));
        }
        if (Messenger.started) {
            setPaused(false);
            return;
        }
        new Thread(this).start();
    }

    public final void startMessaging() {
        StringUtil.markKeyTime();
        if (messageQueue == null) {
            messageQueue = new MessengerClient(this, contactStore);
            worker = new Thread(messageQueue);
            worker.start();
        }
        // Whenever contactStore exists, it is reset and its pollInterval set to 250.
        if (contactStore != null) {
            contactStore.reset();
            contactStore.pollInterval = 250;
        }
    }

    // Cuts the text after the first '@', or clears it when it starts with '@'.
    private static void trimAtSign(Component item) {
        String text = ((TextInputItem) item).getText();
        if (!StringUtil.isEmpty(text)) {
            int atIndex = text.indexOf(64);
            if (atIndex == 0) {
                ((TextInputItem) item).clearContent();
                return;
            }
            // Keeps the '@' and puts the cursor just after it, e.g. "bob@host" becomes "bob@" with
            // the cursor at 4.
            if (atIndex > 0) {
                ((TextInputItem) item).setContent(text.substring(0, atIndex + 1));
                ((TextInputItem) item).setCursor(atIndex + 1);
            }
        }
    }

    /**
     * Moves the protocol's domain drop-down to the entry the typed text ends with, falling back to
     * the last entry; the drop-down must already be built by addMsnDomainChoice or
     * addGoogleDomainChoice.
     */
    private void selectDomainFor(Component item) {
        if (currentContact.protocol.equals("msn")) {
            for (int index = 0; index < groupNames.length - 1; index++) {
                if (((TextInputItem) item).getText().trim().endsWith(groupNames[index])) {
                    buddyGroups.selectedIndex = index;
                    return;
                }
            }
            buddyGroups.selectedIndex = groupNames.length - 1;
        }
        if (currentContact.protocol.equals("gtlk")) {
            for (int index = 0; index < contactNames.length - 1; index++) {
                if (((TextInputItem) item).getText().trim().endsWith(contactNames[index])) {
                    groupList.selectedIndex = index;
                    return;
                }
            }
            groupList.selectedIndex = contactNames.length - 1;
            return;
        }
    }

    /**
     * Rename appears only on chatList for "msn" or "myspace", block and unblock only when the
     * contact is online, and remove is nested under the more command.
     */
    private void addContactCommands(MessageList menu) {
        if (navigator.current == chatList && (currentContact.protocol.equals("msn") || currentContact.protocol.equals("myspace"))) {
            menu.addCommand(Constants.renameContactCommand);
        }
        menu.addCommand(Constants.sendMessageCommand);
        if (currentContact.hasIcon()) {
            menu.addCommand(Constants.blockCommand);
        }
        menu.addCommand(Constants.contactDetailsCommand);
        menu.addCommand(Constants.historyCommand);
        if (currentContact.hasIcon()) {
            menu.setHandlers((Command) Constants.blockCommand, (Command) Constants.unblockCommand);
        }
        menu.addCommand(Constants.contactActionsCommand);
        menu.setHandlers((Command) Constants.deleteContactCommand, (Command) Constants.contactActionsCommand);
    }

    private String stripDomain(String address, Contact contact) {
        if ((!contact.isProtocol("msn") || buddyGroups == null || !buddyGroups.getSelectedItem().equals(chatStore.getLocalString(148)))
                && (!contact.isProtocol("gtlk") || groupList == null || !groupList.getSelectedItem().equals(chatStore.getLocalString(148)))) {
            int atIndex = address.indexOf("@");
            if (atIndex > 0) {
                return address.substring(0, atIndex);
            }
        }
        return address;
    }

    /**
     * Appends the selected "msn" drop-down text unchanged to a non-empty address that has no '@',
     * unless the selection equals local string 148; buddyGroups must already exist.
     */
    public static final String appendDomain(String address) {
        if (!StringUtil.isEmpty(address) && address.indexOf("@") < 0 && buddyGroups.getSelectedItem().compareTo(getState().getLocalString(148)) != 0) {
            return new StringBuffer().append(address).append(buddyGroups.getSelectedItem()).toString();
        }
        return address;
    }

    /**
     * Dials through MIDlet.platformRequest with a "tel:" URI, which needs messenger to be a
     * MIDlet; any exception shows alert text 143 instead.
     */
    private void dialPhone(String number) {
        try {
            ((MIDlet) messenger).platformRequest("tel:" + number);
        } catch (Exception e) {
            alertBox.showPopup(chatStore.getLocalString(143), 2147483647L, 11014, 0);
        }
    }

    /**
     * The timeout comes from resource 9 in seconds, and a value of zero or less falls back to 30,
     * e.g. 0 gives 30000 ms. The alert's commands are then replaced by one soft command.
     */
    public final void showRetryAlert() {
        int seconds = chatStore.getIntValue(9, 10);
        if (seconds <= 0) {
            seconds = 30;
        }
        alertBox.showPopup(chatStore.getLocalString(47), seconds * 1000, 1046, 0);
        alertBox.clearHandlers();
        alertBox.setDefaultCommand(new MenuCommand(chatStore.getLocalString(68), 1, 1));
    }

    /**
     * Before startup finishes, a pause destroys the app. Otherwise it pauses the queues,
     * disconnects every entry, clears suspended and only then calls notifyPaused.
     */
    public final void pause() {
        if (!Messenger.started) {
            messenger.destroyApp(true);
            return;
        }
        setPaused(true);
        if (contactVector != null) {
            for (int index = 0; index < getContactCount(); index++) {
                Contact contact = getContactEntryAt(index);
                contactStore.disconnect(contact);
                contact.suspended = false;
            }
        }
        ((MIDlet) messenger).notifyPaused();
    }

    /**
     * Pausing also delays tips and pauses the renderer; both steps are skipped on resume.
     */
    private void setPaused(boolean paused) {
        if (messageQueue != null) {
            messageQueue.connectionOpen = paused;
        }
        if (contactStore != null) {
            contactStore.setPaused(paused);
        }
        if (paused) {
            if (accountRecovery != null) {
                accountRecovery.tipTicks = 0;
            }
            if (chatRenderer != null) {
                chatRenderer.resetTimer();
            }
        }
        // On resume, only entries whose exitReason is 9 or more are reconnected and marked
        // suspended.
        if (!paused && contactVector != null) {
            for (int index = 0; index < getContactCount(); index++) {
                Contact contact = getContactEntryAt(index);
                if (contact.state >= 9) {
                    contactStore.reconnect(contact);
                    contact.suspended = true;
                }
            }
        }
    }

    /**
     * Dismisses the alert, then logs in each entry whose exitReason is 2 or 3 and passes it to
     * removeContact.
     */
    private void reconnectContacts() {
        int index = 0;
        alertBox.resumeFromPause();
        for (; index < contactVector.size(); index++) {
            Contact contact = (Contact) contactVector.elementAt(index);
            if (contact.state <= 3 && contact.state > 1) {
                contactStore.login(contact);
                removeContact(contact);
            }
        }
    }

    public final Contact findContactByBytes(byte[] payload) {
        for (int index = 0; index < contactVector.size(); index++) {
            Contact contact = (Contact) contactVector.elementAt(index);
            if (contact.matchesPayload(payload)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Matches the trimmed name against each contact's protocol ignoring case and returns the first
     * hit; a null name throws at trim.
     */
    public final Contact findContactByName(String name) {
        for (int index = 0; index < accountList.size(); index++) {
            Contact contact = (Contact) accountList.elementAt(index);
            if (StringUtil.equalsIgnoreCase(contact.protocol, name.trim())) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Acts only on enabled contacts without a session (SMS wake-up "UI="). A changed user id
     * also clears the password and shows the sign-in form for it; an unchanged one shows the form
     * and then fires its sign-in.
     */
    public final void setContactStatus(String status, Contact contact) {
        if (!contact.hasIcon() && contact.enabled) {
            if (!contact.userName.equals(status)) {
                contact.userName = status;
                contact.note = "";
                buildChatScreen(false, false);
                return;
            }
            contact.userName = status;
            buildChatScreen(false, false);
            handleCommand(Constants.submitCommand, chatList);
        }
    }

    /**
     * The request of type 1542 is built for currentContact through createRequest, but the count
     * goes to the contact argument. presetX22 sets the address flag to true, and for "yhoo" or
     * "gtlk" it also dismisses the alert and either forwards presetAq to the chat screen or
     * updates the contact. The request is enqueued in every case.
     */
    private void handleCommand(String address, Command command, Contact contact) {
        ServiceRequest request = createRequest(1542);
        if (command == Constants.blockCommand) {
            request.setAddress(address, true);
            if (contact.protocol.equals("yhoo") || contact.protocol.equals("gtlk")) {
                alertBox.resumeFromPause();
                if (navigator.current == accountRecovery) {
                    handleCommand(Constants.closeChatCommand, navigator.current);
                } else {
                    updateContact(address, contact);
                }
            }
        } else {
            request.setAddress(address, false);
        }
        messageQueue.enqueueAndWait(request);
        contact.inFlight++;
    }

    /**
     * Stores only the first token, and only while the sign-up or token screen is showing, then
     * offers the two commands created by initResources.
     */
    public final void storeAccountToken(String token) {
        if (currentContact.pendingBuddy == null && (archiveForm != null && navigator.current == archiveForm || equipment != null && navigator.current == equipment)) {
            currentContact.pendingBuddy = token;
            if (Constants.viewCommand == null) {
                initResources();
            }
            alertBox.setHandlers(Constants.viewCommand, Constants.laterPreset);
            alertBox.showPopup(getIndexedText(17, currentContact), 2147483647L, 1067, 1);
        }
    }

    /**
     * Does nothing until detailScreen exists; the avatar and the panels are set and the detail
     * screen is enabled in the same call.
     */
    public final void showMessageImage(MenuEntry entry) {
        if (detailScreen != null) {
            if (currentContact.protocol.equals("msn") && currentContact.order == 13) {
                int width = entry.icon.getWidth();
                int maxSize = chatStore.getIntValue(66, 10);
                Image icon = entry.icon;
                // For "msn" at protocolVersion 13, an icon wider than resource 66 is scaled to a
                // square of that size; a narrower one is used as it is.
                if (width > maxSize) {
                    icon = StringUtil.scaleImage(entry.icon, maxSize, maxSize);
                }
                galleryView.setImage(icon);
            }
            avatarImage = entry.icon;
            // images[0] goes to modal and images[1] to avatarPanel, so the array needs at least
            // two entries.
            if (entry.images != null) {
                modal.setIcon(entry.images[0]);
                avatarPanel.setIcon(entry.images[1]);
            }
            ((FormScreen) detailScreen).enabled = true;
        }
    }

    /**
     * Finds the first numbered STATUS setting for the protocol that matches key, ignoring case.
     * For protocol "msn" it tries MSNSTATUS0, MSNSTATUS1 and so on. The count comes from
     * getIndexedLabel(4, contact) parsed as base 10, so a non-numeric value throws
     * NumberFormatException. A count of 0 skips the loop and yields Online.
     */
    public final String statusLabel(final String key, final Contact contact) {
        int matchIndex = 0;
        final int count = Integer.parseInt(getIndexedLabel(4, contact), 10);
        while (matchIndex < count) {
            if (StringUtil.equalsIgnoreCase(key, chatStore.getLocalStringByKey(contact.protocol
                    .toUpperCase()
                    + "STATUS" + matchIndex))) {
                break;
            }
            matchIndex++;
        }
        // no matching status entry counts as online
        if (matchIndex >= count) {
            matchIndex = 0;
        }
        // The position picks the label: 0 is Online, 1 and 5 Busy, 2, 4 and 6 Away, and 3 or
        // anything from 7 up Offline. A key matching MSNSTATUS3 therefore returns Offline.
        switch (matchIndex) {
            case 0:
                return "Online";
            case 1:
            case 5:
                return "Busy";
            case 2:
            case 4:
            case 6:
                return "Away";
            default:
                return "Offline";
        }
    }

    /**
     * Tries the protocol-prefixed key first, such as "YHOO" + key, and falls back to the plain key
     * when that is null or empty. It reads through the static instance, so instance must be set
     * before it is called.
     */
    public static final String getServiceText(final String key, Contact contact) {
        String result = instance.chatStore.getLocalStringByKey(contact.protocol.toUpperCase() + key);
        if (result == null || result.length() == 0) {
            result = instance.chatStore.getLocalStringByKey(key);
        }
        return result;
    }

    /**
     * Caches per-protocol theme objects in chatStore so later calls reuse them. It builds the
     * background from bg_default and the send and receive sounds from imsend and imrcv. The
     * receive sound is created only when the send sound is missing, so the two are cached
     * together. Any exception, such as a missing resource, is swallowed and leaves the cache
     * partly filled. A later call then retries only the entries that are still absent.
     */
    private void ensureThemeResources(final Contact contact) {
        String protocolName;
        String path;
        try {
            protocolName = contact.protocol;
            if (chatStore.getCachedObject("bltheme" + protocolName) == null) {
                path = "/" + protocolName + "/bg_default";
                final ThemeBitmap background = new ThemeBitmap(0, chatStore.loadResource(path), 0, 0xFF0000);
                chatStore.putCachedObject("bltheme" + protocolName, background);
                chatStore.putCachedObject("bltheme" + protocolName, background);
            }
            if (chatStore.getCachedObject("/imsend" + protocolName) == null) {
                final ThemeBitmap outgoing = new ThemeBitmap(null, null, null,
                        chatStore.loadResource("/" + protocolName + "/imsend"),
                        "audio/midi");
                chatStore.putCachedObject("/imsend" + protocolName, outgoing);
                // The send sound is tagged "audio/midi", while the receive sound takes its MIME
                // type from server string 186.
                final String mimeType = chatStore.getSetting(186);
                final ThemeBitmap incoming = new ThemeBitmap(null, null, null,
                        chatStore.loadResource("/" + protocolName + "/imrcv"), mimeType);
                chatStore.putCachedObject("/imrcv" + protocolName, incoming);
            }
        } catch (Exception beep) {
        }
    }

    /**
     * Sets the archive list header. The new-message badge appears only when the contact state is 9
     * or more and its own store reports unread conversations. It needs equipment and
     * currentContact to be non-null, which showArchiveForm arranges before calling it.
     */
    private void refreshHeader() {
        Image badge = null;
        if (currentContact.state >= 9 && currentContact.getOwnStore().hasUnreadConversations()) {
            badge = chatStore.getImage("/" + currentContact.protocol + "/status_newim");
        }
        equipment.setHeaderTextIcon(chatStore.getImage(getProtocolPath("/im_header")), chatStore.getLocalString(171), badge);
        equipment.textAlign = 1;
    }

    /**
     * Builds the grid view once and reuses it, clearing its items on later calls. The header and
     * the grid size are then refreshed from currentContact on every call, so the later setGridSize
     * overrides the one done during first-time setup. listOpen is set before the view is pushed
     * onto the navigator.
     */
    private void showChatForm() {
        if (contactList == null) {
            contactList = new ImageGridView(1014);
            contactList.navigator = this;
            FormScreen.setTiled(false);
            settings.setupScreen(contactList, null, getProtocolPath("/im_header"));
            contactList.setCommand(BaseConfig.helpCommand, 1);
            contactList.loadState = 1;
        } else {
            contactList.clearItems();
        }
        contactList.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")),
                getIndexedText(14, currentContact));
        contactList.setGridSize(currentContact.columnCount, currentContact.rowCount);
        contactList.setImageLayout(currentContact.icon, 0);
        listOpen = true;
        navigator.openScreen(contactList);
    }

    /**
     * Refreshes the conversation with buddyName and returns early when the own store has no
     * conversation by that name.
     */
    private void updateContact(final String buddyName, final Contact contact) {
        boolean dirty = false;
        final MessengerClient ownStore = contact.getOwnStore();
        if (ownStore.getConversation(buddyName) == null) {
            return;
        }
        final MessengerClient historyStore = contact.getHistoryStore(false);
        // When the conversation is no longer named, this branch leaves the screen and marks dirty2
        // if the conversation menu was showing. It reloads accountRecovery and clears
        // lastConversation. Otherwise the other branch reopens the renderer on lastConversation,
        // which must happen before close() is called on it.
        if (!ownStore.closeConversation(buddyName)) {
            if (!dirty) {
                if (conversationMenu != null && navigator.current.equals(conversationMenu)) {
                    dirty2 = true;
                }
                navigator.goBack();
            }
            accountRecovery.reloadConversation();
            ownStore.lastConversationRef = null;
            chatLog.setTitleFor(null, contact);
            accountRecovery.onTick();
            accountRecovery.requestRepaint();
            chatRenderer.resetTimer();
        } else {
            chatRenderer.open(ownStore.lastConversationRef, historyStore, ownStore, contact);
            ownStore.markConversationRead(ownStore.lastConversationRef);
            chatLog.relayout();
            needsRefresh = true;
            chatRenderer.setForm(form);
            chatRenderer.repaintItem();
        }
        // Drops one from both counters and then raises unreadCount to contentLength. For example,
        // length 5 and unread 3 become 4 and 2, and unread is then lifted to 4. A length of 1 or
        // less is left alone except for the raise.
        if (historyStore.contentLength > 1) {
            historyStore.unreadCount--;
            historyStore.contentLength--;
        }
        if (historyStore.unreadCount < historyStore.contentLength) {
            historyStore.unreadCount = historyStore.contentLength;
        }
    }

    /**
     * Sorts in place in ascending compareTo order, which is case-sensitive and goes by UTF-16 code
     * units, and returns the same array. Each swap of the first adjacent pair that is out of order
     * steps the scan back one pair, as the pairs before it are in order; a call that swapped
     * recurses once, and that call finds no pair and returns. The last element is compared with
     * itself, so it never triggers a swap. A null element throws NullPointerException.
     */
    private String[] sortStrings(final String[] strings) {
        boolean switched = false;
        final int totalLength = strings.length;
        for (int offset = 0; offset < totalLength; offset++) {
            final String currentElem = strings[offset];
            int indexAhead = offset;
            if (offset < totalLength - 1) {
                indexAhead = offset + 1;
            }
            final String nextElem = strings[indexAhead];
            if (currentElem.compareTo(nextElem) > 0) {
                strings[offset] = nextElem;
                switched = true;
                strings[offset + 1] = currentElem;
                offset = Math.max(offset - 2, -1);
            }
        }
        if (switched) {
            return sortStrings(strings);
        } else {
            return strings;
        }
    }

    /**
     * Parses one record per call and recurses at the next cursor. The first call must use offset
     * 0: it stores the 4-character status code in lastError, and later calls rely on it. Only
     * status 2000 is parsed, and its records start at byte 6. Each record has a 3-character code,
     * a 7-digit decimal length and the value. The code that follows the length header decides
     * whether the value is a nested language block.
     */
    public final void parseMessageBlock(final byte[] buffer, int offset) {
        final String buffer2 = new String(buffer).trim();
        if (offset == 0) {
            lastError = buffer2.substring(0, 4);
        }
        if (Integer.parseInt(lastError) == 2000) {
            if (offset < buffer2.length()) {
                final int start;
                if (offset == 0) {
                    start = 6;
                } else {
                    start = offset;
                }
                // Requires 13 bytes: the 3-character code, the 7-digit length and the 3-character
                // code after them. At offset 6 in a 20-byte buffer this passes, since 6 <= 7, but
                // at offset 8 it fails.
                if (!inRange(buffer.length, start, 13)) {
                    return;
                }
                // On the first record, a body that is the literal text "null" means the reply has
                // no entries, and parsing stops.
                if (offset != 0 || !new String(buffer, 6, buffer.length - 6).equals("null")) {
                    final String firstCode = new String(buffer, start, 3);
                    final int firstCodeIndex = itemFields[0].indexOf(firstCode);
                    int firstType;
                    if (firstCodeIndex != -1) {
                        firstType = (Integer) itemFields[1].elementAt(firstCodeIndex);
                    } else {
                        firstType = -1;
                    }
                    int cursor = start + 3;
                    final int lengthField = Integer.parseInt(new String(buffer, cursor, 7));
                    cursor += 7;
                    final String nextCode = new String(buffer, cursor, 3);
                    final int nextCodeIndex = itemFields[0].indexOf(nextCode);
                    int nextType;
                    if (nextCodeIndex != -1) {
                        nextType = (Integer) itemFields[1].elementAt(nextCodeIndex);
                    } else {
                        nextType = -1;
                    }
                    // Type 3 marks a nested block whose lengthField bytes hold entries, each with
                    // a 3-character language name, a 7-digit length and the text.
                    if (nextType == 3) {
                        if (!inRange(buffer.length, cursor, lengthField)) {
                            return;
                        }
                        // nested block with one entry per language
                        final byte bytes[] = new String(buffer, cursor, lengthField).getBytes();
                        final String preferredLanguage;
                        // Only "en" selects the ENG entry; every other language setting selects
                        // GER.
                        if (ChatClient.language.equals("en")) {
                            preferredLanguage = "ENG";
                        } else {
                            preferredLanguage = "GER";
                        }
                        boolean moreEntries = true;
                        int entryOffset = 0;
                        while (moreEntries) {
                            // Each nested entry needs a 10-byte header. "ENG0000005Hello" gives
                            // name ENG, length 5 and value Hello, and the next entry starts at
                            // byte 15. Only the entry matching the preferred language is stored,
                            // keyed by the outer firstCode.
                            if (!inRange(bytes.length, entryOffset, 10)) {
                                return;
                            }
                            final String name = new String(bytes, entryOffset, 3);
                            int entryCursor = entryOffset + 3;
                            final int length2 = Integer.parseInt(new String(bytes, entryCursor, 7));
                            entryCursor += 7;
                            if (!inRange(bytes.length, entryCursor, length2)) {
                                return;
                            }
                            String value;
                            try {
                                // Decodes as UTF-8 and falls back to the platform default charset
                                // if UTF-8 is rejected.
                                value = new String(bytes, entryCursor, length2, "utf-8");
                            } catch (Exception e) {
                                value = new String(bytes, entryCursor, length2);
                            }
                            entryOffset = entryCursor + length2;
                            if (name.equals(preferredLanguage)) {
                                buckets[0].addElement(firstCode);
                                buckets[1].addElement(value);
                            }
                            if (entryOffset >= bytes.length) {
                                moreEntries = false;
                            }
                        }
                        cursor += lengthField;
                    }
                    // Steps back over the 10-byte header and rereads it as a plain record. For
                    // "ABC0000004text" at offset 6, the unknown code "tex" gives -1, so the cursor
                    // returns to 6, stores ("ABC", "text") and moves to 20.
                    if (firstType == nextType || nextType == -1) {
                        cursor -= 10;
                        if (!inRange(buffer.length, cursor, 10)) {
                            return;
                        }
                        String firstCode2 = new String(buffer, cursor, 3);
                        final int typeCodeIndex = itemFields[0].indexOf(firstCode2);
                        int entryType;
                        if (typeCodeIndex != -1) {
                            entryType = (Integer) itemFields[1].elementAt(typeCodeIndex);
                        } else {
                            entryType = -1;
                        }
                        if (entryType == 3) {
                            // A type-3 code is stored with a null key in buckets[0].
                            firstCode2 = null;
                        }
                        cursor += 3;
                        final int entryLength = Integer.parseInt(new String(buffer, cursor, 7));
                        final int valueStart = cursor + 7;
                        if (!inRange(buffer.length, valueStart, entryLength)) {
                            return;
                        }
                        cursor = valueStart + entryLength;
                        final String value = new String(buffer, valueStart, entryLength);
                        buckets[0].addElement(firstCode2);
                        buckets[1].addElement(value);
                    }
                    // Recursion ends when the cursor reaches the trimmed text length or when a
                    // header or value would run past the buffer. Each record adds one stack frame.
                    parseMessageBlock(buffer, cursor);
                }
            } else if (combo > 0) {
                alertBox.resumeFromPause();
                return;
            }
        }
    }

    /**
     * True when count bytes from offset fit within length. It is written as offset <= length -
     * count, so offset + count is never formed and cannot overflow. Negative offsets or counts are
     * rejected.
     */
    private static boolean inRange(final int length, final int offset, final int count) {
        return offset >= 0 && count >= 0 && offset <= length - count;
    }

    /**
     * The reader yields pairs of lines, a marker followed by the text. "<" takes buddyBuddyName,
     * ">" takes userBuddyName, and any other marker gives no author and no colon. With ">" and
     * user "me", "hi" becomes "me: hi". Names are cut to maxNameWidth. The loop stops at the first
     * null text line, so a marker with no text after it is dropped.
     */
    private static void appendHistoryLines(final Vector result, final ByteReader reader,
            final String userBuddyName, final String buddyBuddyName) {
        String prefix = reader.readLine();
        final StringBuffer stringBuffer = new StringBuffer();

        String line = reader.readLine();
        if ( line == null ) return;

        while (line != null) {
            stringBuffer.setLength(0);
            String prefix2;
            boolean authorUnknown;
            if (!prefix.equals("<")) {
                if (prefix.equals(">")) {
                    prefix2 = userBuddyName;
                    authorUnknown = false;
                } else {
                    prefix2 = "";
                    authorUnknown = true;
                }
            } else {
                prefix2 = buddyBuddyName;
                authorUnknown = false;
            }
            String trimmed = StringUtil.truncateWithEllipsis(prefix2, BaseConfig.plainFont, maxNameWidth);
            if (!authorUnknown) {
                trimmed += ":";
            }
            stringBuffer.append(trimmed);
            stringBuffer.append(" ").append(line);
            result.addElement(stringBuffer.toString());
            prefix = reader.readLine();
            line = reader.readLine();
        }
    }

    /**
     * Each archive record holds a UTF string that is skipped, the conversation name, the contact
     * index, a length, another skipped UTF string and a skipped int. These must be read in this
     * order. With filterByContact, only records whose index equals indexOfContact(currentContact)
     * are kept. archiveRecords is assigned only after every record is read, so a failure keeps its
     * previous value.
     */
    private void loadArchive(final boolean filterByContact) {
        RecordStore archive = null;
        try {
            final RecordStore ownedArchive = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
            archive = ownedArchive;
            final RecordEnumeration recordEnum = ownedArchive.enumerateRecords(null, null, false);
            final int currentContactIndex = indexOfContact(currentContact);
            int numberReadable = 0;
            // Sized by the total record count, an upper bound for the kept rows; only the first
            // numberReadable rows are copied out.
            final String[][] temp2 = new String[ownedArchive.getNumRecords()][2];
            while (recordEnum.hasNextElement()) {
                final byte[] nextRecord = recordEnum.nextRecord();
                final ByteArrayInputStream backing = new ByteArrayInputStream(nextRecord);
                final DataInputStream stream = new DataInputStream(backing);
                stream.readUTF();
                final String lastRead = stream.readUTF();
                final int contactIndex = stream.readInt();
                final int recordLength = stream.readInt();
                stream.readUTF();
                stream.readInt();
                if (currentContactIndex != contactIndex && filterByContact) {
                    continue;
                }
                temp2[numberReadable][0] = lastRead;
                temp2[numberReadable][1] = "" + recordLength;
                numberReadable++;
            }
            archiveRecords = new String[numberReadable][2];
            final String[] orderedNames = new String[archiveRecords.length];
            final String[][] temp = new String[1][2];
            for (int i = 0; i < numberReadable; i++) {
                archiveRecords[i][0] = temp2[i][0];
                archiveRecords[i][1] = temp2[i][1];
                orderedNames[i] = archiveRecords[i][0];
            }
            // Moves rows into the sorted-name order. For each position i, the first row at or
            // after i with that name is swapped into i. Rows [b,a] with sorted names [a,b] swap at
            // i=0 to give [a,b], and i=1 then matches itself. Duplicate names end up next to each
            // other.
            final String[] sortedNames = sortStrings(orderedNames);
            for (int i = 0; i < sortedNames.length; i++) {
                for (int end = i; end < archiveRecords.length; end++) {
                    if (sortedNames[i].equals(archiveRecords[end][0])) {
                        if (i != end) {
                            temp[0][0] = archiveRecords[end][0];
                            temp[0][1] = archiveRecords[end][1];
                            archiveRecords[end][0] = archiveRecords[i][0];
                            archiveRecords[end][1] = archiveRecords[i][1];
                            archiveRecords[i][0] = temp[0][0];
                            archiveRecords[i][1] = temp[0][1];
                            break;
                        } else {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closes the store whether or not reading succeeded; a failure to close is ignored.
            try {
                archive.closeRecordStore();
            } catch (Exception er) {
            }
        }
    }

    /**
     * Reloads the archive for the current contact on every call, but builds equipment and
     * archiveWindow only once. Each item is keyed by its row index as a string, so a selection
     * maps back to its position in archiveRecords. An empty archive shows local string 141 as the
     * title, with no numbering and no command handler. The back command sits in slot 1 in both
     * cases.
     */
    private void showArchiveForm() {
        loadArchive(true);
        if (equipment == null) {
            equipment = new OptionList(1036);
            archiveWindow = MessageList.getListInstance();
            equipment.navigator = this;
            archiveWindow.listener = this;
        }
        equipment.clear();
        refreshHeader();
        if (archiveRecords.length > 0) {
            equipment.showNumbers = true;
            equipment.title = null;
            equipment.addCommand(BaseConfig.deleteCommand);
            if (Constants.openArchiveCommand == null) {
                Constants.openArchiveCommand = new MenuCommand(chatStore.getLocalString(52), 1, 5);
            }
            equipment.setNavigation(this, Constants.openArchiveCommand);
            for (int i = 0; i < archiveRecords.length; i++) {
                if (archiveRecords[i][0] != null) {
                    equipment.addItem("" + i, archiveRecords[i][0]);
                }
            }
        } else {
            equipment.showNumbers = false;
            equipment.setCommand(null, 0);
            equipment.setNavigation(this, null);
            equipment.title = chatStore.getLocalString(141);
        }
        equipment.setCommand(BaseConfig.backCommand, 1);
        navigator.openScreen(equipment);
    }

    /**
     * Writes the conversation shown last to the archive as one record, in the order loadArchive
     * reads it (buddy, name, account index, the record's own id, own name, message count), then
     * each message as a marker ("<" own, ">" the buddy's) and its text. A name already saved
     * asks first (prompt 1057), unless that prompt agreed.
     */
    private void saveArchive(String name) {
        if (!archiveChecked) {
            loadArchive(false);
            for (int i = 0; i < archiveRecords.length; i++) {
                if (archiveRecords[i][0].equals(name)) {
                    elapsed = i;
                    if (Constants.overwriteCommand == null) {
                        Constants.overwriteCommand = new MenuCommand(chatStore.getLocalString(95), 1, 2);
                    }
                    alertBox.setHandlers(Constants.overwriteCommand, BaseConfig.noCommand);
                    alertBox.showPopup(name, 2147483647L, 1057, 1);
                    return;
                }
            }
        }
        MessageList conversation = activeStore.lastConversationRef;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
            ByteReader writer = new ByteReader(false, false, false, false);
            writer.writeString(conversation.titleText);
            writer.writeString(name);
            writer.writeInt(indexOfContact(currentContact));
            writer.writeInt(store.getNextRecordID());
            writer.writeString(currentContact.getDisplayName());
            writer.writeInt(conversation.items.size());
            StringBuffer text = null;
            for (int i = 0; i < conversation.items.size(); i++) {
                ThemeManager part = (ThemeManager) conversation.items.elementAt(i);
                if ("<".equals(part.direction) || ">".equals(part.direction)) {
                    if (text != null) {
                        writer.writeString(text.toString().trim());
                    }
                    writer.writeString(part.direction);
                    text = new StringBuffer();
                }
                if (text != null) {
                    text.append(part.label);
                }
            }
            if (text != null) {
                writer.writeString(text.toString().trim());
            }
            store.addRecord(writer.getBuffer(), 0, writer.getLength());
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        navigator.goBack();
    }

    /**
     * Shows the saved chat in row of archiveRecords (archiveForm), one line a message.
     */
    private void showArchivedChat(int row) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
            ByteReader reader = new ByteReader(false, false, false, false);
            reader.load(store.getRecord(Integer.parseInt(archiveRecords[row][1])));
            String buddy = reader.readString();
            reader.readString();
            reader.readInt();
            reader.readInt();
            String own = reader.readString();
            reader.readInt();
            Vector lines = new Vector();
            appendHistoryLines(lines, reader, buddy, own);
            archiveForm = new Animator(1037);
            archiveForm.setColors(commandIds);
            for (int i = 0; i < lines.size(); i++) {
                archiveForm.setText((String) lines.elementAt(i));
            }
            archiveForm.setHeaderTextIcon(chatStore.getImage(getProtocolPath("/im_header")), equipment.getCurrentText(), null);
            archiveForm.setCommand(BaseConfig.backCommand, 1);
            archiveForm.layout();
            archiveForm.navigator = this;
            navigator.openScreen(archiveForm);
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the picker only on the first call and fills it with each buddy's toString(). Later
     * calls reopen the existing picker with its original items and title and ignore the new
     * arguments.
     */
    private void showConversationForm(final Vector buddies, final String title) {
        if (contactPicker == null) {
            contactPicker = new OptionList(1045);
            contactPicker.clear();
            contactPicker.navigator = this;
            contactPicker.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), title);
            contactPicker.setTitleHeight(contactPicker.titleHeight);
            contactPicker.setNavigation(this, Constants.callCommand);
            contactPicker.setCommand(BaseConfig.doneCommand, 1);
            for (int i = 0; i < buddies.size(); i++) {
                final String buddy = buddies.elementAt(i).toString();
                contactPicker.appendItem(buddy);
            }
        }
        navigator.openScreen(contactPicker);
    }

    /**
     * Returns the /<protocol><icon> image, and a null entry gives status_offline. For hidden MSN
     * entries, a nonzero kind gives block_online; kind 0 gives status_blocked when the label names
     * a group, otherwise status_offline. Other hidden entries are blocked. Kind 2 gives away, 9
     * busy, 6 idle and 0 offline. Any other kind gives online, or status_mob when the state is 4
     * and the protocol is not MSN. For example, kind 9 on msn gives /msn/status_busy.
     */
    public final Image getStatusIcon(final MenuEntry entry, final Contact contact) {
        String iconName;
        final boolean msnService = contact.isProtocol("msn");
        if (entry != null) {
            if (entry.hidden && msnService) {
                if (entry.kind != 0) {
                    iconName = "/block_online";
                } else {
                    if (contactStore2.findGroupName(entry.label) != null) {
                        iconName = "/status_blocked";
                    } else {
                        iconName = "/status_offline";
                    }
                }
            } else if (entry.hidden) {
                iconName = "/status_blocked";
            } else if (entry.kind == 2) {
                iconName = "/status_away";
            } else if (entry.kind == 9) {
                iconName = "/status_busy";
            } else if (entry.kind != 0) {
                if (entry.kind == 6) {
                    iconName = "/status_idle";
                } else if (entry.state == 4 && !msnService) {
                    iconName = "/status_mob";
                } else {
                    iconName = "/status_online";
                }
            } else {
                iconName = "/status_offline";
            }
        } else {
            iconName = "/status_offline";
        }
        final StringBuffer path = new StringBuffer();
        return chatStore.findImage(path.append("/").append(contact.protocol).append(iconName)
                .toString(), false);
    }

    /**
     * Writes the number of pairs with a non-null key, followed by each such key and value. This is
     * stored under serviceName + "_CUSTOM_MSG". The counting pass runs first so that the written
     * count matches the pairs that follow. Any failure is swallowed and nothing is reported.
     */
    private static void saveCustomMessages(final Contact contact) {
        String[][] customMessages;
        final ByteReader reader = new ByteReader(false, false, false, false);
        try {
            reader.reset();
            customMessages = contact.stateMatrix;
            int customCount = 0;
            for (int i = 0; i < customMessages.length; i++) {
                if (customMessages[i][0] != null) {
                    customCount++;
                }
            }
            reader.writeCount(customCount);
            for (int j = 0; j < customMessages.length; j++) {
                if (customMessages[j][0] != null) {
                    reader.writeString(customMessages[j][0]);
                    reader.writeString(customMessages[j][1]);
                }
            }
            final int writeLength = reader.size();
            final StringBuffer recordName = new StringBuffer();
            final byte[] data = reader.toByteArray();
            ByteReader.store(recordName.append(contact.serviceName).append("_CUSTOM_MSG")
                    .toString(), 1, data, writeLength);
        } catch (Exception beep) {
        }
    }

    /**
     * Fields are written in a fixed order that any reader must follow, and MSN inserts statusText
     * between useSsl and autoSignIn. Yahoo stores one asterisk per character of note instead of
     * its text, so a 4-character note becomes "****" with an empty nickname. The record is named
     * "settings" + protocol. Returns false when writing or storing throws or storing returns an id
     * of 0 or less.
     */
    public static final boolean saveSettings(final Contact contact) {
        try {
            final ByteReader reader = new ByteReader(false, false, false, false);
            reader.reset();
            final String userName = contact.userName;
            String passwordValue;
            String nickname;
            final StringBuffer buffer = new StringBuffer();
            if (contact.protocol.equals("yhoo")) {
                int i = 0;
                int len = 0;
                if (!StringUtil.isEmpty(contact.note)) {
                    len = contact.note.length();
                }
                while (i < len) {
                    buffer.append('*');
                    ++i;
                }
                passwordValue = buffer.toString();
                nickname = "";
            } else {
                passwordValue = contact.getShortName();
                nickname = contact.getServiceName();
            }
            reader.writeString(userName);
            reader.writeString(passwordValue);
            reader.writeString(nickname);
            reader.writeString(contact.lastNote);
            reader.writeByte((byte) (contact.rememberPassword ? 1 : 0));
            // The stored auto-connect byte is 1 when either blocked or autoConnect is set.
            boolean autoConnect = contact.autoLogin;
            if (!contact.autoLogin && contact.autoConnect) {
                autoConnect = true;
            }
            reader.writeByte((byte) (autoConnect ? 1 : 0));
            reader.writeByte((byte) (contact.hidden ? 1 : 0));
            if (contact.isProtocol("msn")) {
                reader.writeString(contact.statusText);
            }
            reader.writeByte((byte) (contact.fourthOption ? 1 : 0));
            reader.writeByte((byte) (contact.fifthOption ? 1 : 0));
            reader.writeByte(contact.state);
            reader.writeBytes(contact.payload);
            reader.writeString(contact.mood);
            final int writeLength = reader.size();
            final StringBuffer recordName = new StringBuffer();
            int recordId = -1;
            recordName.append("settings").append(contact.protocol);
            try {
                recordId = ByteReader.store(recordName.toString(), 1, reader.toByteArray(),
                        writeLength);
            } catch (Exception beep) {
            }
            if (recordId <= 0) {
                return false;
            }
        } catch (Exception beep) {
            return false;
        }

        return true;
    }

    /**
     * Builds rows in a fixed order that the display relies on: mood, status, display name, MSN
     * summary, Yahoo description, label, button state, link value and then each linked contact.
     * Missing values show " - ", except the Yahoo row, which is empty. Names are cut at twice the
     * screen width. Presence kinds 1, 2, 6 and 9 use local string 63, or 123 when the state is 4.
     */
    private Vector buildContactDetails(final MenuEntry entry) {
        final Vector details = new Vector();
        final String label = entry.label;
        String mood = " - ";
        String status = " - ";
        final int maxWidth = FormScreen.screenWidth * 2;
        if (entry.tags != null) {
            if (!"".equals(entry.tags[0])) {
                mood = entry.tags[0];
            }
            details.addElement(mood);
            if (!"".equals(entry.tags[1])) {
                status = entry.tags[1];
            }
        } else {
            details.addElement(mood);
        }
        details.addElement(status);
        String displayName = " - ";
        if (!StringUtil.isEmpty(entry.title)) {
            displayName = StringUtil.truncateWithEllipsis(entry.title, BaseConfig.plainFont,
                    maxWidth);
        }
        details.addElement(displayName);
        String msnStatus = " - ";
        if (currentContact.protocol.equals("msn") && null != entry.summary) {
            msnStatus = StringUtil.truncateWithEllipsis(entry.summary, BaseConfig.plainFont,
                    maxWidth);
        }
        details.addElement(msnStatus);
        String statusValue = "";
        if (currentContact.protocol.equals("yhoo") && !StringUtil.isEmpty(entry.description)) {
            statusValue = " - " + entry.description;
        }
        details.addElement(statusValue);
        details.addElement(label);
        String buttonState = " - ";
        if (entry.kind == 1 || entry.kind == 2 || entry.kind == 6 || entry.kind == 9) {
            buttonState = chatStore.getLocalString(63);
            if (entry.state == 4) {
                buttonState = chatStore.getLocalString(123);
            }
        }
        details.addElement(buttonState);
        final Vector cross = CommunityCatalog.getInstance().getLinkedContacts(label);
        final String crossString = CommunityCatalog.getInstance().getLinkValue(label);
        // With no linked contacts, a single empty string ends the list.
        if (cross == null) {
            details.addElement("");
        } else {
            details.addElement(crossString);
            for (int i = 0; i < cross.size(); i++) {
                details.addElement(cross.elementAt(i).toString());
            }
        }
        return details;
    }

    /**
     * When either argument is null, both are taken from the contact selected in accountRecovery. A
     * root entry, such as a group, sends to all of its contacts; otherwise only contactKey is
     * used. The selected label is removed from the community catalog and persisted before request
     * 1046 is queued with the participants and title. Each queued request raises pendingCount, and
     * each participant is then linked to the title locally.
     */
    private void openConversation(String title, String contactKey) {
        if (title == null || contactKey == null) {
            contactKey = contactStore2.getGroupNameAt(accountRecovery.getScrollOffset());
            title = contactStore2.getContactIdAt(accountRecovery.getScrollOffset());
        }
        final MenuEntry entry = contactStore2.findContactByName(title);
        Vector participants;
        if (entry != null && entry.isRoot()) {
            participants = contactStore2.groupsContaining(title);
        } else {
            participants = new Vector();
            participants.addElement(contactKey);
        }
        final MenuEntry selectedContact = (MenuEntry) contactStore2
                .getVisibleItem(accountRecovery.getScrollOffset());
        final String name = selectedContact.label;
        CommunityCatalog.getInstance().removeByKey(name);
        CommunityCatalog.getInstance().persist();
        final ServiceRequest request = createRequest(1046);
        final Vector titles = new Vector(1, 1);
        titles.addElement(title);
        request.setLists(participants, titles);
        messageQueue.enqueueAndWait(request);
        currentContact.pendingCount++;
        for (int i = 0; i < participants.size(); i++) {
            contactStore2.removeFromGroup((String) participants.elementAt(i), title);
        }
        accountRecovery.onUp();
        currentContact.getHistoryStore(true);
    }

    // Finds the given contact in the list and switches to its chat screen.
    public final void selectContact(Contact contact) {
        // If an animation is running, the paused alert is resumed before the selected contact
        // changes.
        if (MessageList.isAnimating())
            alertBox.resumeFromPause();
        currentContact = contact;

        needsRefresh = true;
        chatLog.setContact(currentContact);
        contactVector.indexOf(currentContact);
        // Contacts with an icon, or in state 3 or 4, reuse the account view. Any other contact
        // gets a chat screen built from its own chatOpen flag.
        if (currentContact.hasIcon() || currentContact.state == 3 || currentContact.state == 4) {
            refreshCurrent();
            // With exactly one contact, the account view also becomes the navigator's root screen.
            if (getContactCount() == 1) {
                if (accountRecovery != null) {
                    navigator.rootScreen = accountRecovery;
                }
            }
            accountRecovery.setAccount(currentContact);

        } else {
            buildChatScreen(currentContact.chatOpen, false);
        }

        // Runs in both branches, so the list subtitle always shows the newly selected contact's
        // display name.
        chatLog.setSubtitleFor(currentContact.getDisplayName(), currentContact);
    }

    /**
     * Builds the Form chat screen for client: a ChatItem history pane sits at index 0 above a
     * compose field of up to 256 characters, with the conversation's stored subtitle restored as
     * the draft.
     */
    private void openEditForm(String client) {

        chatVisible = true;

        // The previous screen's components are dropped before new ones are built, so nothing
        // refers to a half-built form.
        chatRenderer = null;
        composeField = null;
        form = null;
        // The conversation for client is fetched or created. Its subtitle is the draft text later
        // placed in composeField, and its repaintNeeded flag is set once the screen is shown.
        MessageList messageBuffer = activeStore.openConversation(client);

        if (dirty) {
            resetChatInput();
            contactStore2.unreadCount = 0;
            contactStore2.contentLength = 0;
        }

        // Create new message input.
        composeField = new TextField(null, "", 256, TextField.INITIAL_CAPS_SENTENCE);
        if (chatStore.getIntValue(86, 10) <= 0) {
            BaseConfig.plainFont.getHeight();
        }

        composeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND);
        // Create form for input.
        form = new Form(null);
        // Contacts on the "gtlk" protocol get no chatFormCommand on this form.
        if (!currentContact.protocol.equals("gtlk")) {
            form.addCommand(Constants.sendCommand);
        }

        form.setCommandListener(AppController.getInstance());

        form.append(composeField);
        // A non-positive value from chatStore.getIntValue(31, 10) falls back to the space left
        // after the compose field. For example, a 300-pixel form and a field needing at least 40
        // pixels give a history pane 260 pixels high.
        int formHeight = chatStore.getIntValue(31, 10);
        if (formHeight <= 0) {
            formHeight = form.getHeight() - composeField.getMinimumHeight();
        }

        chatRenderer = new ChatItem(client, formHeight);

        // The field was appended first, so inserting at 0 places the history above it.
        form.insert(0, chatRenderer);

        composeField.setString(messageBuffer.getSubtitle());

        // The renderer is filled and tied to the form before the screen is shown or repainted.
        chatRenderer.open(messageBuffer, contactStore2, activeStore, currentContact);
        chatRenderer.setForm(form);
        chatRenderer.readOnly = true;
        // scrolled to its end as it shows: MicroEmulator's Form never calls showNotify
        chatRenderer.show();
        // A form that is already current is repainted instead of being opened again.
        if (navigator.current != form) {
            navigator.openScreen(form);
        } else {
            chatRenderer.repaintItem();
        }
        // Focus goes to the compose field so the user can type at once.
        navigator.display.setCurrentItem(composeField);

        messageBuffer.repaintNeeded = true;
        chatLog.setContact(currentContact);

    }

    /**
     * Shows the standalone TextBox for writing to client. The box is created on first use and
     * refreshed on later calls, and AppController handles its commands.
     */
    private void openTextBox(String client) {

        // Looks up the record of the last conversation: inside its group when the name belongs to
        // one, otherwise as a plain conversation record.
        if (activeStore.lastConversationRef != null) {
            String group = contactStore2.findGroupName(activeStore.lastConversationRef.titleText);
            MenuEntry cItm;
            if (group != null) {
                cItm = contactStore2.findContact(group, activeStore.lastConversationRef.titleText);
            } else {
                cItm = contactStore2.findConversationRecord(activeStore.lastConversationRef.titleText);
            }
            // For an "msn" contact whose record is hidden, an alert with indexed text 39 is shown
            // instead, and the pending draft is discarded without opening the box.
            if (currentContact.protocol.equals("msn") && cItm.hidden) {
                String gokAppendHidden = getIndexedText(39, currentContact);
                alertBox.showTextPopup(gokAppendHidden, 2147483647L, 200);

                editingQuickText = null;
                return;
            }
        }

        // If no message box exists.
        if (messageBox == null) {
            // Title client, empty text, at most 256 characters, constraints 0, which is
            // TextField.ANY in LCDUI.
            messageBox = new TextBox(client, "", 256, 0);
            messageBox.addCommand(BaseConfig.helpCommand);

            // The close command is offered only when the contact is closable and its icon is
            // neither 1 pixel high nor 1 pixel wide.
            if (currentContact.supportsIcons) {
                if (currentContact.icon.getHeight() != 1 && currentContact.icon.getWidth() != 1)
                    messageBox.addCommand(Constants.closeCommand);
            }
            if (currentContact != null) {
                Constants.sendCommand.setLabel(chatStore.getLocalString(180));
            }
            if (editingQuickText != null) {
                messageBox.setString(editingQuickText);

                editingQuickText = null;
            }
        } else {
            if (currentContact.supportsIcons) {
                if (currentContact.icon.getHeight() != 1 && currentContact.icon.getWidth() != 1) {
                    // Removed and added again so the command keeps its place.
                    messageBox.removeCommand(Constants.closeCommand);
                    messageBox.addCommand(Constants.closeCommand);
                }
            } else {

                // Non-closable contacts lose a close command left over from an earlier contact.
                messageBox.removeCommand(Constants.closeCommand);

            }
            if (editingQuickText != null) {
                messageBox.setString(editingQuickText);

                editingQuickText = null;
            } else {
                // A reused box would otherwise still show the text typed for the previous contact.
                messageBox.setString("");
            }
            messageBox.setTitle(client);

        }

        // The label is refreshed on every call. Adding a command that a Displayable already holds
        // has no effect in LCDUI, so repeated calls do not duplicate Send.
        Constants.sendCommand.setLabel(chatStore.getLocalString(180));

        messageBox.addCommand(Constants.sendCommand);

        messageBox.setCommandListener(AppController.getInstance());
        navigator.openScreen(messageBox);

    }

    /**
     * Tears down a contact: it drops queued messages, removes the contact from contactStore,
     * resets its state and chat flag, persists the result, clears and closes its stores, and
     * brings the UI back to chatList and a closed chat screen if the contact was the current one.
     */
    public final void removeContact(Contact contact) {
        if (contact == currentContact) {

            // Removing the current contact resets the select command to local string 174.
            if (BaseConfig.selectCommand != null)
                BaseConfig.selectCommand.setLabel(chatStore.getLocalString(174));

        }

        contact.attributes = null;

        // Messages still queued for this contact are removed before its stores are closed.
        messageQueue.removeRequestsFor(contact);

        autoScroll = true;

        contact.getOwnStore().saveConversations(contact);

        contactStore.remove(contact);
        // its TCP CIR channel ends and closes its socket
        if (contact.channel != null) {
            contact.channel.running = false;
            contact.channel = null;
        }
        contact.autoLogin = false;
        if (dirty) {
            resetChatInput();
        }
        contact.customText = "";
        // For the current contact, a visible messageBox is emptied and the navigator returns to
        // chatList, when chatList exists.
        if (contact == currentContact) {
            if (chatList != null) {
                if (messageBox != null && navigator.current == messageBox) {
                    messageBox.setString("");
                }
                navigator.navigateTo(chatList);
            }
        }
        // Payload, state 1 and chatOpen false are set before saveSettings, so the saved settings
        // hold the reset values.
        contact.setPayload(Constants.defaultBytes, 2);
        contact.setState((byte) 1);
        contact.chatOpen = false;

        saveSettings(contact);

        contact.messages.removeAllElements();

        if (0 != 0) {
            activeCount--;
            if (activeCount <= 0) {
                messenger.destroyApp(true);
            }
        }

        // History is flushed before the contact's own store is closed and cleared.
        contact.getHistoryStore(false).saveLists(contact);

        contact.getOwnStore().saveConversations(contact);
        contact.clearStore();

        saveCustomMessages(contact);

        if (contact == currentContact) {
            buildChatScreen(false, false);
        }

        // This clears the displayName of currentContact, whichever contact was removed.
        currentContact.displayName = null;
        editingQuickText = null;

    }

    // Logs in the contact stored in currentBuddy, if any.
    private void processPendingLogin() {

        Contact copyBuddy;
        if (currentBuddy == null) {
            return;
        }
        // Copying the field and then clearing it means each pending buddy is handled at most once.
        copyBuddy = currentBuddy;
        currentBuddy = null;

        contactStore.prepare(copyBuddy);

        String userId = copyBuddy.userName.trim();

        // The contact's note field supplies the password.
        String password = copyBuddy.note;
        boolean isOnline = copyBuddy.rememberPassword;
        boolean useStandby = copyBuddy.autoLogin;
        boolean showHeader = copyBuddy.hidden;

        // With an empty user id or password nothing is enqueued. If standby was requested,
        // hudLayer is unchecked.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(password)) {
            if (useStandby) {
                hudLayer.checked = false;
                return;
            }
        } else {
            chatLog.clearDirty();

            // "msn" user ids pass through appendDomain before they are stored and enqueued.
            if (copyBuddy.protocol.equals("msn")) {
                userId = appendDomain(userId);
            }

            String serverUrl = getIndexedLabel(29, copyBuddy);

            // An empty, but not null, label falls back to the application property named after the
            // protocol. For example, "msn" reads MSN_PROV_URL.
            if (serverUrl != null && serverUrl.length() == 0) {
                serverUrl = ((MIDlet) messenger).getAppProperty(
                        copyBuddy.protocol.toUpperCase() + "_PROV_URL");
            }

            if (!copyBuddy.hasIcon()) {
            }

            copyBuddy.account = serverUrl;

            // Details are stored and status set to 1 before the login is enqueued. getBytes() with
            // no argument encodes the password in the platform default charset.
            copyBuddy.updateDetails(userId, password, useStandby, isOnline, showHeader);
            copyBuddy.status = 1;

            messageQueue.login(userId, password.getBytes(), copyBuddy);

            copyBuddy.dirty = false;
            // The item editor opens only when the pending buddy is also the selected contact.
            if (copyBuddy == currentContact) {
                showItemEditor(copyBuddy, true);

            }

            if (activeStore.hasConversations()) {

                if (copyBuddy == currentContact)
                    activeStore.clearConversations();

                if (!copyBuddy.temporary) {
                    copyBuddy.getOwnStore().saveConversations(copyBuddy);
                }

            }
            // Temporary contacts, and those with state 9 or higher, have conversations loaded for
            // the user id.
            if (copyBuddy.temporary || copyBuddy.state >= 9)
                activeStore.loadConversations(userId);
            activeStore.hasUnreadConversations();
        }

    }

    /**
     * Shows menuItems in an OptionList. The list is built on the first call only, so chatOpen
     * picks the select label (string 174 or 82) only then; later calls just refill the items.
     */
    private void showBuddyList(boolean chatOpen) {
        if (buddyListView == null) {
            buddyListView = new OptionList(1043);
            buddyListView.setColors(barColors);
            // Two blank 116×16 images serve as the banner pair.
            buddyListView.setBannerImage(StringUtil.createBlankImage(116, 16), StringUtil.createBlankImage(116, 16));

            buddyListView.setCommand(BaseConfig.doneCommand, 1);
            buddyListView.setNavigation(this, BaseConfig.selectCommand);
            buddyListView.navigator = this;

            buddyListView.navigator = this;
            buddyListView.showNumbers = true;

            if (!chatOpen) {
                BaseConfig.selectCommand.setLabel(chatStore.getLocalString(174));
                buddyListView.setHeaderText(chatStore.getImage("/im_header"), chatStore.getLocalString(157));
                alertBox.subMenuOpen = false;

            } else {
                BaseConfig.selectCommand.setLabel(chatStore.getLocalString(82));

                buddyListView.setHeaderText(chatStore.getImage("/im_header"), chatStore.getLocalString(157));
            }
        } else {
            buddyListView.clear();
        }

        for (int index = 0; index < menuItems.length; index++)
            buddyListView.appendItem(menuItems[index]);

        // Records that the list screen has been opened.
        listOpen = true;

        navigator.openScreen(buddyListView);

    }

    /**
     * Shows the status Animator. override false shows upgradeText with installCommand as the
     * target and exitCommand as the command; override true shows local string 121 with
     * exitCommand as the target.
     */
    public final void showStatusForm(boolean override) {

        if (choiceList == null) {
            choiceList = new Animator(1046);
            choiceList.setColors(commandIds);
            choiceList.setBannerImage(StringUtil.createBlankImage(116, 16), StringUtil.createBlankImage(116, 16));
            choiceList.navigator = this;

            choiceList.setHeaderText(chatStore.getImage("/im_header"), chatStore.getLocalString(221));
            choiceList.textAlign2 = 1;
        }
        if (!override) {
            choiceList.setText("\n");
            choiceList.setText(upgradeText);

            choiceList.setNavigation(instance, BaseConfig.installCommand);
            choiceList.setCommand(BaseConfig.exitCommand, 1);
        } else {
            choiceList.setText("\n");
            choiceList.setText(chatStore.getLocalString(121));
            choiceList.setNavigation(instance, BaseConfig.exitCommand);
        }
        // Layout is recomputed after the text changes and before the list is shown.
        choiceList.layout();

        navigator.openScreen(choiceList);

    }

    /**
     * Logs in currentContact with the credentials typed into backButton and cancelButton and the
     * three option checkboxes, then refreshes the subtitle and the conversations.
     */
    private void performLogin() {
        contactStore.prepare(currentContact);

        String userId = backButton.getText().trim();
        String password = cancelButton.getText();

        // For "yhoo", a cached session key is dropped, and the stored YHOO_AUTH_COOKIE updated,
        // when the typed user id or password differs from the saved one.
        if (currentContact.isProtocol("yhoo")) {
            if (currentContact.sessionKey != null && (!userId.equals(currentContact.userName) || !password.equals(currentContact.note))) {
                currentContact.sessionKey = null;
                chatStore.putSetting("YHOO_AUTH_COOKIE", currentContact.sessionKey);
            }
        }

        boolean isOnline = keepAliveOption.checked;
        boolean useStandby = hudLayer.checked;
        boolean showHeader = archiveOption.checked;

        // Missing credentials enqueue nothing; a requested standby is switched off again.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(password)) {
            if (useStandby) {
                hudLayer.checked = false;
                return;
            }
        } else {
            chatLog.clearDirty();

            if (currentContact.protocol.equals("msn")) {
                userId = appendDomain(userId);
            }

            String serverUrl = getIndexedLabel(29, currentContact);

            if (serverUrl != null && serverUrl.length() == 0) {
                serverUrl = ((MIDlet) messenger).getAppProperty(
                        currentContact.protocol.toUpperCase() + "_PROV_URL");
            }

            if (!currentContact.hasIcon()) {
            }

            currentContact.account = serverUrl;

            currentContact.updateDetails(userId, password, useStandby, isOnline, showHeader);
            currentContact.status = 1;

            if (0 != 1) {
                messageQueue.login(userId, password.getBytes(), currentContact);

                currentContact.dirty = false;
                // The subtitle uses the user id after any domain was appended.
                chatLog.setSubtitleFor(userId, currentContact);
                refreshCurrent();
                // Existing conversations are reset, and non-temporary contacts are re-added to
                // their own store.
                if (activeStore.hasConversations()) {
                    activeStore.clearConversations();

                    if (!currentContact.temporary) {
                        currentContact.getOwnStore().saveConversations(currentContact);
                    }

                }
                if (currentContact.temporary || currentContact.state >= 9)
                    activeStore.loadConversations(userId);
                activeStore.hasUnreadConversations();

            }
        }

    }

    /**
     * Routes a widget event by the screen now shown. Most branches return after adjusting widgets;
     * only connectMenu and awayScreen with event type 5 fall through to handleCommand at the end.
     */
    public final void handleItemEvent(Component item, int eventType) {
        // On "msn" or "gtlk" contacts, event types 3 and 4 turn off wrapping on the address fields
        // and move the user name cursor to 0.
        if ((this.currentContact.protocol.equals("msn") || this.currentContact.protocol.equals("gtlk"))
                && (eventType == 4 || eventType == 3)) {

            if (item == backButton || item == messageField) {
                item.wrap = false;
            }
            // The contact list's add-contact form (1004) has its own address field.
            if (item == addressField)
                item.wrap = false;
            if (backButton != null)
                backButton.setCursor(0);
        }
        // Event type 5 on archiveItem acts like openCommand on chatList.
        if (item == archiveItem && eventType == 5) {

            handleCommand(Constants.openCommand, chatList);
            return;
        }
        Object activeScreen = navigator.current;
        if (accountMenu != null && activeScreen == accountMenu) {

            // Only kind-4 items matter here. Unchecked banner: notifications on, with the client
            // id read from "<PROTOCOL>_CLIENT_ID". Checked: notifications off, with activeClientId
            // restored. Both cases save the two settings.
            if (item.kind == 4) {
                if (!autoLoginToggle.checked) {
                    autoSave = true;
                    clientId = ((MIDlet) messenger).getAppProperty(currentContact.protocol.toUpperCase() + "_CLIENT_ID");
                    chatStore.putSetting("_CLIENT_ID", clientId);
                    chatStore.putSetting("NOTIFY_NEW_VERSION", "1");
                } else {
                    autoSave = false;
                    clientId = activeClientId;
                    chatStore.putSetting("_CLIENT_ID", clientId);
                    chatStore.putSetting("NOTIFY_NEW_VERSION", "0");
                }
                return;
            }

            return;
        }

        MenuCommand menuEntry;
        // selectCommand is chosen here and run by the shared handleCommand call at the end.
        if (activeScreen == connectMenu && eventType == 5) {
            menuEntry = BaseConfig.selectCommand;
        } else if (chatList != null && activeScreen == chatList) {

            boolean closeScreen = false;
            // Set when the typed user name no longer matches the saved one.
            boolean prevState = false;
            if (currentContact.protocol.equals("msn") && item == aimChoice)
                currentContact.statusText = aimChoice.getSelectedItem();

            String typedId = backButton.getText();

            String savedId = currentContact.userName;

            // A typed name that differs from a non-empty saved one, when dirty is not yet set,
            // marks the contact dirty. It clears the password, turns the three flags off and drops
            // any "yhoo" session key; prevState then unchecks the boxes below.
            if (currentContact.dirty || StringUtil.isEmpty(savedId) || typedId.equals(savedId)) {
            } else {
                cancelButton.clearContent();
                currentContact.dirty = true;
                currentContact.rememberPassword = false;
                prevState = true;
                currentContact.autoLogin = false;
                currentContact.hidden = false;
                if (currentContact.isProtocol("yhoo") && currentContact.sessionKey != null && !typedId.equals(savedId)) {
                    currentContact.sessionKey = null;
                    chatStore.putSetting("YHOO_AUTH_COOKIE", currentContact.sessionKey);
                }
            }
            if (item.kind == 4 && eventType == 5) {
                boolean isOnline = keepAliveOption.checked;
                boolean useStandby = hudLayer.checked;
                boolean showHeader = archiveOption.checked;

                if (item != archiveOption && ((ListItem2) item).checked && !isOnline && item == keepAliveOption) {
                    cancelButton.clearContent();
                    currentContact.updateDetails(currentContact.userName, cancelButton.getText(), useStandby, isOnline, showHeader);
                }
                // Checking a box on an "msn" contact shows an alert: string 198 when standby is
                // on, prefixed by string 128 if keep-alive is off; string 128 alone otherwise.
                if (((ListItem2) item).checked && currentContact.isProtocol("msn")) {
                    String alertMessage;

                    if (useStandby) {
                        alertBox.resetHandlers();
                        String warningText = isOnline ? "" : chatStore.getLocalString(128) + "\\n";
                        alertMessage = warningText + chatStore.getLocalString(198);
                        alertBox.showTextPopup(alertMessage, 2147483647L, 0);
                    } else {
                        alertBox.resetHandlers();
                        alertMessage = chatStore.getLocalString(128);
                        alertBox.showTextPopup(alertMessage, 2147483647L, 0);
                    }

                }

                // Checking hudLayer also checks keepAliveOption, and unchecking keepAliveOption
                // unchecks hudLayer, so standby is never left on without keep-alive.
                if ((item == hudLayer) && hudLayer.checked) {
                    keepAliveOption.checked = true;
                    isOnline = true;
                } else if (item == keepAliveOption && !keepAliveOption.checked) {
                    hudLayer.checked = false;
                    useStandby = false;
                }

                currentContact.rememberPassword = isOnline;
                currentContact.autoLogin = useStandby;
                currentContact.hidden = showHeader;

            } else if (item == buddyGroups) {
                int gIdx = ((DropDownList) item).selectedIndex;
                String buddyId;

                // The last group entry keeps the typed id and trims it at the at-sign unless the
                // event type is 3; earlier entries normalise it. With three names, indexes 0 and 1
                // normalise and index 2 keeps the text.
                if (gIdx >= groupNames.length - 1) {
                    buddyId = backButton.getText().trim();
                    if (eventType != 3) {
                        trimAtSign(backButton);
                    }
                } else {
                    buddyId = normalizeMsnAddress(backButton);
                }

                // For the saved id with keep-alive on, the saved password is restored; a different
                // id on event type 5 clears the form below.
                if (buddyId.equals(currentContact.userName)) {
                    if (currentContact.rememberPassword)
                        cancelButton.setContent(currentContact.note);
                } else {
                    if (eventType == 5)
                        closeScreen = true;
                }
            } else if (item == groupList) {

                int gIdx = ((DropDownList) item).selectedIndex;
                String buddyId;
                // Mirrors the buddyGroups branch for Google Talk addresses, using contactNames and
                // normalizeGtalkAddress.
                if (gIdx < contactNames.length - 1) {
                    buddyId = normalizeGtalkAddress(backButton);
                } else {
                    buddyId = backButton.getText().trim();
                    if (eventType != 3) {
                        trimAtSign(backButton);
                    }
                }

                if (buddyId.equals(currentContact.userName)) {
                    if (currentContact.rememberPassword)
                        cancelButton.setContent(currentContact.note);
                } else {
                    if (eventType == 5)
                        closeScreen = true;
                }
            } else if (item == backButton) {
                selectDomainFor(backButton);
            }
            if (prevState)
                closeScreen = true;
            // Clears the password and unchecks all three options, so a changed account never
            // reuses stored settings.
            if (closeScreen) {
                cancelButton.clearContent();

                this.keepAliveOption.checked = false;
                hudLayer.checked = false;
                archiveOption.checked = false;
            }

            return;
        } else if (activeScreen == addBuddyForm || activeScreen == chatForm) {
            // Adding or editing a buddy
            if (currentContact.protocol.equals("msn")) {
                if (item == buddyGroups) {

                    if (buddyGroups.selectedIndex >= groupNames.length - 1) {
                        if (eventType != 3) {
                            trimAtSign(messageField);
                        }

                    } else {
                        normalizeMsnAddress(messageField);
                    }
                } else if (item == messageField) {
                    selectDomainFor(messageField);
                }
            } else if (currentContact.protocol.equals("gtlk")) {
                if (item == groupList) {

                    if (groupList.selectedIndex >= contactNames.length - 1) {
                        if (eventType != 3) {
                            trimAtSign(messageField);
                        }

                    } else {
                        normalizeGtalkAddress(messageField);
                    }
                } else if (item == messageField) {
                    selectDomainFor(messageField);
                }
            }

            return;
        } else if (conversationMenu != null && activeScreen == conversationMenu) {

            // The account comes from the first item of the menu.
            Contact optionSelected2 = ((ServiceRequest) conversationMenu.getSlot(0)).account;

            if (eventType == 5) {
                // For "yhoo", dialogE and msnToggle are kept mutually exclusive with exactly one
                // checked, and each sub-option is cleared whenever its parent is unchecked.
                if (optionSelected2.isProtocol("yhoo")) {
                    if ((ListItem2) item == dialogE) {
                        if (dialogE.checked) {

                            msnToggle.checked = false;

                            if (msnSubOption != null && msnSubOption.checked)
                                msnSubOption.checked = false;
                        } else
                            msnToggle.checked = true;
                    } else if ((ListItem2) item == msnToggle) {
                        if (msnToggle.checked) {
                            dialogE.checked = false;

                            if (dialogSubOption != null && dialogSubOption.checked)
                                dialogSubOption.checked = false;
                        } else
                            dialogE.checked = true;
                    }

                    if (!dialogE.checked) {
                        if (dialogSubOption != null)
                            dialogSubOption.checked = false;
                    }

                    if (!msnToggle.checked) {
                        if (msnSubOption != null)
                            msnSubOption.checked = false;
                    }

                    return;
                } else if (optionSelected2.isProtocol("msn")) {

                    // For "msn", msnToggle is always the opposite of dialogE, and dialogSubOption
                    // follows dialogE.
                    if (item == dialogE) {

                        if (!dialogE.checked) {
                            msnToggle.checked = true;

                            if (dialogSubOption != null)
                                dialogSubOption.checked = false;

                        } else {
                            msnToggle.checked = false;

                            if (dialogSubOption != null)
                                dialogSubOption.checked = true;
                        }

                    } else if (item == msnToggle) {

                        if (msnToggle.checked) {
                            if (dialogSubOption != null)
                                dialogSubOption.checked = false;
                            dialogE.checked = false;
                        } else {
                            if (dialogSubOption != null)
                                dialogSubOption.checked = true;
                            dialogE.checked = true;
                        }
                    }
                    return;
                }
            }
            return;
        } else if (actionMenu != null && activeScreen == actionMenu) {

            // Any event on this menu clears the selected conversation and resets the menu's focus.
            selectedConversation = null;
            actionMenu.clearCommands();
            actionMenu.addCommand(Constants.actionCommand);
            actionMenu.addCommand(BaseConfig.doneCommand);

            return;
        } else if (detailScreen != null && activeScreen == detailScreen) {
            // Kind-17 items enable callCommand only while pressed and while getCurrentText returns
            // text; event type 5 then dials that text.
            if (item.kind == 17) {

                if (!item.pressed) {
                    detailScreen.setNavigation(this, null);
                    return;
                } else {
                    String field = getCurrentText();
                    if (field == null) {
                        detailScreen.setNavigation(this, null);
                        return;
                    } else {
                        detailScreen.setNavigation(this, Constants.callCommand);
                    }

                    if (eventType == 5) {
                        dialPhone(field);
                    }
                }

                return;
            }

            return;
        } else if (activeScreen == awayScreen && eventType == 5) {
            menuEntry = Constants.actionCommand;
        } else {
            return;
        }
        handleCommand(menuEntry, navigator.current);
    }

    /**
     * Builds the screen that asks how to answer a buddy's request to add this account.
     */
    public final void showAddRequest(String newline, ServiceRequest srcEntry) {
        // While a previous screen is still held in conversationMenu, the call does nothing.
        if (conversationMenu == null) {
            conversationMenu = new ChatCanvas(this, 1003);
            conversationMenu.setSlotCount(1);
            conversationMenu.setSlot(srcEntry, 0);
            Contact acc = srcEntry.account;
            // String 220 labels the extra option that is only offered for "yhoo" accounts; the
            // indexed texts are looked up per account.
            String yahooOptionText = chatStore.getLocalString(220);
            String addText = getIndexedText(1, acc);
            getIndexedText(0, acc);
            String introText = getIndexedText(7, acc);
            String noteText = getIndexedText(5, acc);
            String allowText = getIndexedText(6, acc);
            String denyText = getIndexedText(4, acc);
            // newline holds the buddy name that replaces %buddy% and is searched with
            // findGroupName; null becomes an empty string, so both calls get a string.
            if (newline == null) {
                newline = "";
            }

            // The header image path is built from the protocol; for example, protocol "msn" gives
            // "/msn/im_header".
            Image mainLabel = chatStore.getImage(new StringBuffer().append("/").append(acc.protocol).append("/im_header").toString());
            conversationMenu.setHeaderText(mainLabel, chatStore.getLocalString(132));
            conversationMenu.textAlign = 1;
            // Sets the shared radio icons on ListItem2 before this screen's toggles are created.
            ListItem2.setIcons(chatStore.getImage("/imgRadioNotSel"), chatStore.getImage("/imgRadioSel"));
            String introLine = MessengerClient.replaceIgnoreCase(introText, "%buddy%", newline);
            conversationMenu.addItem(new ListItem(-1, 0, introLine));
            if (noteText != null) {
                conversationMenu.addItem(new ListItem(-1, 0, noteText));
            }

            this.dialogE = new ListItem2(6, allowText);
            this.msnToggle = new ListItem2(6, denyText);
            // 1 when the buddy is already in the contact list
            int known = acc.getHistoryStore(false).findGroupName(newline) == null ? 0 : 1;
            // dialogSubOption, and msnSubOption for "yhoo", are created only in this branch, so later uses of
            // them are guarded by the same known == 0 test.
            if (known == 0) {
                this.dialogSubOption = new ListItem2(4, addText);
                if (acc.protocol.equals("yhoo")) {
                    this.msnSubOption = new ListItem2(4, yahooOptionText);
                }
            }

            conversationMenu.addItem(this.dialogE);
            // The order of items differs by protocol. For an unknown "yhoo" buddy it is allow,
            // add, deny, then the extra option. For other unknown buddies it is allow, deny, add.
            // For a known buddy it is allow and deny only.
            if (acc.protocol.equals("yhoo") && known == 0) {
                conversationMenu.addItem(this.dialogSubOption);
            }

            conversationMenu.addItem(this.msnToggle);
            if (known == 0) {
                if (acc.protocol.equals("yhoo")) {
                    conversationMenu.addItem(this.msnSubOption);
                    // Both "yhoo" options are indented by 20, so they appear under the allow and
                    // deny choices.
                    this.msnSubOption.setIndent(20);
                    this.dialogSubOption.setIndent(20);
                    this.msnSubOption.checked = false;
                } else {
                    conversationMenu.addItem(this.dialogSubOption);
                }

                // For an unknown buddy the add option starts checked; the extra "yhoo" option was
                // set unchecked above.
                this.dialogSubOption.checked = true;
            }

            this.dialogE.checked = true;
            this.msnToggle.checked = false;
            // The header text is taken from whichever item has focus once all items are added.
            conversationMenu.navigateFor(conversationMenu.focusedItem, -1);
            conversationMenu.addCommand(BaseConfig.okCommand);
            conversationMenu.addCommand(BaseConfig.backCommand);
            conversationMenu.navigator = this;
            conversationMenu.navigator = this;
            // The screen is opened only after every item, command and the listener are in place.
            navigator.openScreen(conversationMenu);
        }
    }

    /**
     * Handles a command on the current prompt, chosen by the prompt's id. Returns 2 for an unknown prompt.
     */
    public final int handleCommand2(Command command, Object source) {
        // Leaves an AppController screen first for every prompt except 1047, which does its own
        // goBack only for the later command.
        if (navigator.current instanceof AppController && alertBox.textX != 1047) {
            navigator.goBack();
        }

        // settings gets the first chance at the command; when it returns true the switch is
        // skipped and the method returns 1.
        boolean handled = settings.handleCommand(command);
        // Runs whether or not settings handled the command, so the recovery list is always marked
        // shown and set to auto-scroll.
        if (accountRecovery != null && navigator.current == accountRecovery) {
            accountRecovery.onShown();
            accountRecovery.autoScroll = true;
        }

        if (!handled) {
            // Retitles the chat log when setup is recorded as done and the current contact's group
            // is local string 38.
            if (ChatClient.resources.parseSettingByKey("APP_SETUP_DONE", 10) == 1) {
                String setupGroup = chatStore.getLocalString(38);
                if (currentContact != null && setupGroup.equals(currentContact.group)) {
                    chatLog.setTitleFor(currentContact.getDisplayName(), currentContact);
                }
            }

            // Default result; only prompt 1047 changes it, to 0 for a view on protocols other than
            // "yhoo" and "msn".
            int result = 1;
            // Case ids match the ids passed to showPrompt within this method, such as 1013, 1022
            // and 1034, so one prompt can hand off to another.
            switch (alertBox.textX) {
                case 200:
                    if (activeNotifier != null) {
                        activeNotifier.reset();
                    }

                    alertBox.resetHandlers();
                    return 1;
                // Any command except deny accepts the request. The buddy goes into the account
                // history's first group, or a group named after the account when there are none. A
                // 1046 add request is then queued and the account's pendingCount goes up. Deny
                // only queues the refusal. Both paths clear handlers and dispatch the original
                // request.
                case 1004: {
                    ServiceRequest request = (ServiceRequest) MessageList.getSharedInstance().payload;
                    String buddy = ServiceRequest.stripWvPrefix(request.title);
                    if (command != Constants.denyCommand) {
                        Contact account = request.account;
                        this.messageQueue.sendSubscription(true, buddy, account);
                        MessengerClient history = account.getHistoryStore(false);
                        String groupName = history.firstGroupName();
                        if (groupName == null) {
                            groupName = account.displayName;
                        }

                        // The stripped buddy id is stored as both name fields, with 0 as the last
                        // argument.
                        history.addContactEntry(groupName, buddy, buddy, 0);
                        history.markDirty();
                        ServiceRequest addRequest = ByteReader.createRequest(1046, account.rank, account);
                        // The queued add request carries the group, the buddy for both names, and
                        // type byte 2.
                        addRequest.setResource(groupName, buddy, buddy, (byte) 2);
                        this.messageQueue.enqueueAndWait(addRequest);
                        ++account.pendingCount;
                    } else {
                        this.messageQueue.sendSubscription(false, buddy, request.account);
                    }

                    this.alertBox.clearHandlers();
                    this.messageQueue.removeRequest(request);
                    return 1;
                }
                case 1005:
                    // For a visible contact on an "msn" or "gtlk" account, prompt 1022 asks first
                    // and the method returns 0 without opening the chat. Otherwise the
                    // conversation opens at once.
                    if (command == Constants.deleteContactCommand) {
                        this.caption = this.contactStore2.getGroupNameAt(this.accountRecovery.getScrollOffset());
                        this.tag = this.contactStore2.getContactIdAt(this.accountRecovery.getScrollOffset());
                        if (!this.contactStore2.findContactByName(this.tag).hidden && (this.currentContact.protocol.equals("msn") || this.currentContact.isProtocol("gtlk"))) {
                            this.alertBox.resumeFromPause();
                            this.alertBox.clearHandlers();
                            this.alertBox.showPopupWithPayload(MessengerClient.replaceIgnoreCase(this.chatStore.getLocalString(173), "%buddyName%", this.tag), 2147483647L, 1022, 1, this.tag);
                            return 0;
                        }

                        openConversation(this.tag, this.caption);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1006:
                    if (command == Constants.deleteCommand) {
                        String groupName = this.contactStore2.getGroupNameAt(this.accountRecovery.getScrollOffset());
                        // Default groups are never deleted. For other groups a 1037 request is
                        // queued and the current contact's pendingCount goes up.
                        if (!MessengerClient.isSpecialGroup(groupName)) {
                            ServiceRequest request = this.createRequest(1037);
                            request.setAltTarget(groupName);
                            this.messageQueue.enqueueAndWait(request);
                            ++this.currentContact.pendingCount;
                        }
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1008:
                    // Prompts 1008, 1009 and 1010 run showMessage on the payload string with yes;
                    // 1009 uses the block command and the others the add-buddy command.
                    if (command == BaseConfig.yesCommand) {
                        this.handleCommand((String) this.alertBox.payload, Constants.manageContactCommand);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1009:
                    if (command == BaseConfig.yesCommand) {
                        this.handleCommand((String) this.alertBox.payload, Constants.blockCommand);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1010:
                    if (command == BaseConfig.yesCommand) {
                        this.handleCommand((String) this.alertBox.payload, Constants.manageContactCommand);
                        // Prompt 1010 resets handlers before clearing them, but only after a yes.
                        this.alertBox.resetHandlers();
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1011:
                    // Yes or ok ends the app. Any other command clears hasPushConnections and
                    // resets the account held in the payload.
                    if (command != BaseConfig.yesCommand && command != BaseConfig.okCommand) {
                        this.hasPushConnections = false;
                        Contact contact = (Contact) this.alertBox.payload;
                        this.messageQueue.requestPresence(contact);
                    } else {
                        this.messenger.destroyApp(true);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1012:
                    this.alertBox.resetHandlers();
                    // Prompt 1012 chains straight into prompt 1013 and returns 0; 1013 then stores
                    // "0" under WHERE_TO_FIND_CLIENT for any command.
                    this.alertBox.showImageTextPopup(this.chatStore.findImage("/wheretofind2", false), null, 2147483647L, 1013, 0);
                    return 0;
                case 1013:
                    this.chatStore.putSetting("WHERE_TO_FIND_CLIENT", "0");
                    return 1;
                case 1018:
                    if (command == BaseConfig.yesCommand) {
                        // Yes accepts the pending option; no unchecks hudLayer and clears both
                        // confirm flags on the current contact. Any other command breaks out and
                        // returns 1 without clearing handlers.
                        this.acceptPendingOption();
                        return 1;
                    }

                    if (command == BaseConfig.noCommand) {
                        this.hudLayer.checked = false;
                        this.currentContact.autoLogin = false;
                        this.currentContact.ready = false;
                        return 1;
                    }
                    break;
                case 1022:
                    if (command == BaseConfig.yesCommand) {
                        // Yes blocks the contact in the payload, then opens the chat, and no only
                        // opens the chat; both use the tag and caption saved by prompt 1005.
                        this.handleCommand((String) this.alertBox.payload, Constants.blockCommand);
                        this.openConversation(this.tag, this.caption);
                    } else if (command == BaseConfig.noCommand) {
                        this.openConversation(this.tag, this.caption);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1023:
                    // Yes releases the notifier, steps back and drops cursorItem before clearing
                    // dialogs; any other command shows cursorItem again.
                    if (command == BaseConfig.yesCommand) {
                        this.hideMessagePanels();
                        this.navigator.goBack();
                        if (this.cursorItem != null) {
                            this.cursorItem = null;
                        }

                        this.clearDialogs();
                    } else {
                        this.navigator.showScreen(this.cursorItem);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1025:
                    // Prompt 1025 ends the app for any command, while 1026 does so only for yes.
                    this.messenger.destroyApp(true);
                    return 1;
                case 1026:
                    if (command == BaseConfig.yesCommand) {
                        this.messenger.destroyApp(true);
                        return 0;
                    }
                    break;
                case 1030:
                    // Yes deletes the archive record whose id is in column 1 of the selected row;
                    // for example, a row whose column 1 is "7" deletes record 7. Failures are
                    // ignored, and the list is still cleared and rebuilt.
                    if (command == BaseConfig.yesCommand) {
                        RecordStore store = null;

                        try {
                            store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
                            store.deleteRecord(Integer.parseInt(this.archiveRecords[this.equipment.getScrollOffset()][1]));
                        } catch (Exception e) {
                        } finally {
                            try {
                                store.closeRecordStore();
                            } catch (Exception e) {
                            }

                        }

                        this.navigator.goBack();
                        this.equipment.clear();
                        this.showArchiveForm();
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1034:
                    // With ok and a non-empty queue, a single entry is dialed directly, and more
                    // than one drops contactPicker and shows a form of all entries. A null or
                    // empty queue, or another command, breaks out and returns 1.
                    if (command == BaseConfig.okCommand && queue != null && queue.size() > 0) {
                        if (queue.size() != 1) {
                            this.contactPicker = null;
                            this.showConversationForm(queue, this.message);
                            return 1;
                        }

                        dialPhone(this.queue.elementAt(0).toString());
                        return 1;
                    }
                    break;
                case 1035:
                    if (command == BaseConfig.yesCommand) {
                        // bag is cleared before the community list is shown.
                        bag = null;
                        this.showCommunityList();
                        return 0;
                    }
                    break;
                case 1036:
                    // Yes moves the selected community's link to contactEntry's label by removing
                    // the link under its old key and adding it under the new one. The community's
                    // messages become queue, and its display name fills prompt 1034, which acts on
                    // that queue.
                    if (command == BaseConfig.yesCommand) {
                        BaseConfig.selectCommand.setLabel(this.chatStore.getLocalString(174));
                        String entry = this.contactEntry.label;
                        int selected = this.bag.getScrollOffset();
                        ByteReader community = (ByteReader) this.communities.elementAt(selected);
                        String key = community.uid;
                        CommunityCatalog.getInstance().removeLink(key);
                        CommunityCatalog.getInstance().addLink(entry, community);
                        this.queue = community.phoneNumbers;
                        // If the saved screen is detailScreen, the contact details are rebuilt
                        // with the new queue; any other saved screen is simply reopened.
                        if (this.returnScreen == this.detailScreen) {
                            Vector details = this.buildContactDetails(this.contactEntry);
                            this.showContactInfo(this.contactEntry, details, this.queue);
                        } else {
                            this.navigator.openScreen(this.returnScreen);
                        }

                        this.message = community.getName();
                        this.alertBox.setHandlers(BaseConfig.okCommand, BaseConfig.backCommand);
                        this.alertBox.showPopup(MessengerClient.replaceIgnoreCase(this.chatStore.getLocalString(152), "%buddyname%", this.message), 2147483647L, 1034, 1);
                        return 0;
                    }
                    break;
                case 1037:
                    // Yes removes the catalog entry for contactEntry's label, persists the
                    // catalog, and redraws the contact info with no community entries.
                    if (command == BaseConfig.yesCommand) {
                        String entry;
                        if (this.contactEntry != null) {
                            entry = this.contactEntry.label;
                        } else {
                            entry = "";
                        }

                        CommunityCatalog.getInstance().removeByKey(entry);
                        CommunityCatalog.getInstance().persist();
                        this.extraFields = null;
                        Vector details = this.buildContactDetails(this.contactEntry);
                        this.showContactInfo(this.contactEntry, details, null);
                        return 1;
                    }
                    break;
                case 1039:
                    // Same removal and persist as prompt 1037, but bag is also cleared and the
                    // community list is shown, returning 0.
                    if (command == BaseConfig.yesCommand) {
                        String entry;
                        if (this.contactEntry != null) {
                            entry = this.contactEntry.label;
                        } else {
                            entry = "";
                        }

                        CommunityCatalog.getInstance().removeByKey(entry);
                        CommunityCatalog.getInstance().persist();
                        this.extraFields = null;
                        this.bag = null;
                        this.showCommunityList();
                        return 0;
                    }
                    break;
                case 1041:
                    if (command == BaseConfig.yesCommand) {
                        // Yes removes the selected entry from activeStore. The list's scroll limit
                        // then becomes the new item count, and topIndex is clamped to it; for
                        // example, topIndex 5 with 4 items left becomes 4.
                        int selected = this.accountRecovery.getScrollOffset();
                        String label = ((MenuEntry) this.contactStore2.getVisibleItem(selected)).label;
                        this.activeStore.closeConversation(label);
                        this.accountRecovery.itemCount = this.contactStore2.visibleItems.size();
                        if (this.accountRecovery.scrollOffset > this.accountRecovery.itemCount) {
                            this.accountRecovery.scrollOffset = this.accountRecovery.itemCount;
                        }
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1046:
                    // Handlers are reset and the prompt is closed for any command; only ok also
                    // ends the app.
                    this.alertBox.resetHandlers();
                    if (command == BaseConfig.okCommand) {
                        this.messenger.destroyApp(true);
                    }

                    this.alertBox.resumeFromPause();
                    return 1;
                case 1047: {
                    ServiceRequest request = (ServiceRequest) MessageList.getSharedInstance().payload;
                    Contact account = request.account;
                    // View asks for the answer (promptAuthorization: prompt 1004, or screen 1003 for
                    // "yhoo" and "msn", where it returns 1). Later parks the request in the account's attributes under the buddy
                    // id and shows it as a row of the open chats, which answers it later. Other commands return 1. autoScroll
                    // is set true on every path.
                    if (command != Constants.viewCommand) {
                        if (command == Constants.laterPreset) {
                            if (this.navigator.current instanceof AppController) {
                                this.navigator.goBack();
                            }

                            String buddy = ServiceRequest.stripWvPrefix(request.title);
                            // The attribute table is created on first use, so a later request for
                            // the same buddy replaces the earlier one.
                            if (account.attributes == null) {
                                account.attributes = new Hashtable<>();
                            }

                            account.attributes.put(buddy, request);
                            // The group name is local string 45, then " - ", then the buddy id;
                            // for example, buddy "bob" gives a name ending in " - bob".
                            String groupName = new StringBuffer().append(this.chatStore.getLocalString(45)).append(" - ").append(buddy).toString();
                            account.getHistoryStore(false).setContactMark(MessengerClient.defaultGroupName, groupName);
                            this.messageQueue.removeRequest(request);
                            result = 1;
                        }
                    } else {
                        this.messageQueue.promptAuthorization(request);
                        if (!account.protocol.equals("yhoo") && !account.protocol.equals("msn")) {
                            result = 0;
                        } else {
                            result = 1;
                        }
                    }

                    this.autoScroll = true;
                    return result;
                }
                case 1049:
                    // Opens indexed text 11 of the current contact as a platform request. Any
                    // exception is ignored, and the method breaks out and returns 1.
                    if (command == BaseConfig.openCommand) {
                        try {
                            String url = this.getIndexedText(11, this.currentContact);
                            ((MIDlet) this.messenger).platformRequest(url);
                            return 1;
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1050:
                    // Resets the notifier if there is one, resets handlers, and lays out the chat
                    // log again.
                    if (activeNotifier != null) {
                        activeNotifier.reset();
                    }

                    this.alertBox.resetHandlers();
                    this.chatLog.relayout();
                    return 1;
                case 1057:
                    // Handlers are cleared and reset for every command, and the method always
                    // returns 0.
                    this.alertBox.clearHandlers();
                    this.alertBox.resetHandlers();
                    // the prompt closes itself (the method returns 0), so the save below reaches
                    // the name editor
                    this.alertBox.resumeFromPause();
                    if (command == Constants.overwriteCommand) {
                        // When archiveLoading is set, the row at elapsed is not deleted here; the
                        // save runs and the archive form is rebuilt instead.
                        if (!this.archiveLoading) {
                            RecordStore store = null;

                            try {
                                store = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
                                store.deleteRecord(Integer.parseInt(this.archiveRecords[this.elapsed][1]));
                                this.elapsed = -1;
                            } catch (Exception e) {
                                System.out.println(new StringBuffer().append("CONFIRM_OVERWRITE_CONVERSATION---error-").append(e).toString());
                            } finally {
                                try {
                                    store.closeRecordStore();
                                } catch (Exception e) {
                                }

                            }
                        }

                        this.archiveChecked = true;
                        // Re-enters the save path on awayScreen with archiveChecked true, then
                        // sets the flag back to false.
                        this.handleCommand(Constants.saveCommand, this.awayScreen);
                        this.archiveChecked = false;
                        if (this.archiveLoading) {
                            this.navigator.goBack();
                            this.equipment.clear();
                            this.showArchiveForm();
                        }

                        this.archiveLoading = false;
                    }

                    return 0;
                case 1064:
                    // Steps back unless the contact state is 2 or 3, or the chat list is already
                    // showing, then processes the pending login.
                    if ((currentContact.state > 3 || currentContact.state <= 1) && navigator.current != chatList) {
                        navigator.goBack();
                    }

                    this.processPendingLogin();
                    return 1;
                case 1066:
                    navigator.goBack();
                    return 1;
                case 1067:
                    // For commands other than view, the header of whichever archive screen is
                    // showing is refreshed and the canvas repainted. View steps back, opens the
                    // pending buddy's edit form, stamps that conversation record with the current
                    // time and clears pendingBuddy.
                    if (command != Constants.viewCommand) {
                        if (archiveForm != null && navigator.current == archiveForm) {
                            this.archiveForm.setHeaderTextIcon(chatStore.getImage(getProtocolPath("/im_header")), this.equipment.getCurrentText(),
                                    chatStore.getImage(new StringBuffer().append("/").append(this.currentContact.protocol).append("/status_newim").toString()));
                        } else if (equipment != null && navigator.current == equipment) {
                            refreshHeader();
                        }

                        AppController.repaintCanvas();
                        currentContact.pendingBuddy = null;
                    } else {
                        navigator.goBack();
                        if (currentContact.pendingBuddy != null) {
                            openEditForm(currentContact.pendingBuddy);
                            currentContact.getHistoryStore(false).findConversationRecord(currentContact.pendingBuddy).timestamp = System.currentTimeMillis();
                            currentContact.pendingBuddy = null;
                        }
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 2012:
                    // Ends the app only when the command label equals local string 95, ignoring
                    // case; other commands break out and return 1.
                    if (StringUtil.equalsIgnoreCase(command.getLabel(), chatStore.getLocalString(95))) {
                        this.messenger.destroyApp(true);
                        return 1;
                    }
                    break;
                default:
                    // An unknown prompt id returns 2 without touching alertBox.
                    return 2;
            }
        }

        // Reached when settings handled the command or a case broke out; in both cases the result
        // is 1.
        return 1;
    }

    /**
     * Receives the commands of every screen whose listener is this controller, and those that
     * Messenger forwards for screen ids 1001 to 1998. While a prompt is showing the command goes
     * the way Messenger sends prompt commands, on to handleCommand2. Otherwise the screen id and
     * the command pick the method that does the work; a command that no method serves is
     * ignored.
     */
    public final void handleCommand(Command command, Object source) {
        if (MessageList.isAnimating()) {
            messenger.handleCommand(command, source);
            return;
        }
        int screenId;
        if (source instanceof FormScreen) {
            screenId = ((FormScreen) source).screenId;
        } else {
            screenId = getScreenId(source);
        }
        if (command == null) {
            // fire on a screen without a middle command
            return;
        }
        if (command == BaseConfig.exitCommand) {
            messenger.destroyApp(true);
            return;
        }
        if (command == BaseConfig.backCommand || command == BaseConfig.doneCommand
                || command == BaseConfig.cancelCommand || command == Constants.laterPreset) {
            String smiley = screenId == 1014 ? currentContact.smileyTable[contactList.getScrollOffset()] : null;
            if (smiley != null && command == BaseConfig.backCommand && composeField != null
                    && composeField.size() + smiley.length() <= composeField.getMaxSize()) {
                // the emoticon grid's fire: the chosen emoticon's code joins the message being
                // written, as far as the field's 256 characters allow
                composeField.insert(smiley, composeField.getCaretPosition());
            }
            navigator.goBack();
            return;
        }
        switch (screenId) {
            case 1002:
                // sign-in form; in its edit variant save keeps the account's settings
                if (command == Constants.submitCommand) {
                    performLogin();
                } else if (command == BaseConfig.saveCommand) {
                    saveSettings(currentContact);
                    navigator.goBack();
                }
                break;
            case 1005:
                // mood form: ok sends the typed mood with the present status (1052); the reply
                // keeps it with the account's settings
                if (command == BaseConfig.okCommand) {
                    currentContact.mood = messageField2.getText();
                    ServiceRequest request = messageQueue.newStatusRequest(currentContact.state, currentContact);
                    request.setMood(currentContact.mood, true);
                    messageQueue.enqueueAndWait(request);
                    navigator.goBack();
                }
                break;
            case 1022:
                // contact list
                handleRosterCommand(command);
                break;
            case 1021:
            case 1056:
                // chat form
                if (command == Constants.sendCommand) {
                    sendText(composeField.getString());
                    composeField.setString("");
                } else if (command == Constants.extraUniform) {
                    showChatForm();
                } else if (command == Constants.presetWhiskey || command == Constants.presetXray) {
                    showBuddyList(true);
                } else if (command == Constants.optionDelta) {
                    showNoteEditor(activeStore.lastConversationRef.titleText, true);
                } else if (command == Constants.blockCommand || command == Constants.unblockCommand) {
                    handleCommand(activeStore.lastConversationRef.titleText, command, currentContact);
                } else if (command == Constants.manageContactCommand) {
                    showAddContact(activeStore.lastConversationRef.titleText, null);
                } else if (command == Constants.contactDetailsCommand) {
                    showDetails(contactStore2.findContactByName(activeStore.lastConversationRef.titleText));
                } else if (command == Constants.presetNovember) {
                    // back to the contact list; the text typed stays as the chat's draft
                    activeStore.lastConversationRef.subtitleText = composeField.getString();
                    navigator.goBack();
                } else if (command == Constants.closeChatCommand) {
                    // close chat: the conversation ends (as blocking a yhoo buddy ends it)
                    activeStore.closeConversation(activeStore.lastConversationRef.titleText);
                    clearDialogs();
                    navigator.goBack();
                } else if (command == Constants.callCommand) {
                    // a phone number in the message (item type 16); a link (type 4) opens
                    dialPhone(Constants.selectedTextCommand.getLabel());
                } else if (command == Constants.openLinkCommand) {
                    try {
                        ((MIDlet) messenger).platformRequest(Constants.selectedTextCommand.getLabel());
                    } catch (Exception e) {}
                }
                break;
            case 1023:
                // compose box
                if (command == Constants.sendCommand) {
                    sendText(messageBox.getString());
                    messageBox.setString("");
                    navigator.goBack();
                } else if (command == BaseConfig.closeCommand) {
                    navigator.goBack();
                }
                break;
            case 1043:
                // quick texts: the chosen one prefills the compose box
                if (command == BaseConfig.selectCommand) {
                    editingQuickText = menuItems[buddyListView.getScrollOffset()];
                    navigator.goBack();
                    openTextBox(activeStore.lastConversationRef.titleText);
                }
                break;
            case 1045:
                // phone numbers of a linked contact
                if (command == Constants.callCommand) {
                    dialPhone(queue.elementAt(contactPicker.getScrollOffset()).toString());
                }
                break;
            case 1046:
                // required upgrade: install from the URL of the login reply (exit leaves, above)
                if (command == BaseConfig.installCommand) {
                    try {
                        ((MIDlet) messenger).platformRequest(upgradeUrl);
                    } catch (Exception e) {}
                    messenger.destroyApp(true);
                }
                break;
            case 1049:
                // subscription types: the chosen type (TYP) is subscribed to, as bundle
                if (command == BaseConfig.selectCommand) {
                    int index = connectMenu.indexOfFocus() - 1;
                    if (index >= 0 && index < descriptions.size()) {
                        currentMode = (String) descriptions.elementAt(index);
                        startRefreshTask();
                    }
                }
                break;
            case 1003:
                // a buddy's add request: allow or deny, and with allow maybe add the buddy too
                if (command == BaseConfig.okCommand) {
                    ServiceRequest request = (ServiceRequest) conversationMenu.getSlot(0);
                    String buddy = ServiceRequest.stripWvPrefix(request.title);
                    messageQueue.sendSubscription(dialogE.checked, buddy, request.account);
                    if (dialogE.checked && dialogSubOption != null && dialogSubOption.checked) {
                        addBuddy(null, buddy, null);
                    }
                    conversationMenu = null;
                    navigator.goBack();
                }
                break;
            case 1004:
                // add form: the ID, its domain and nickname (addTypedBuddy)
                if (command == Constants.optionVictor) {
                    addTypedBuddy(addressField, aliasField.getText().trim());
                }
                break;
            case 1007:
                // ID form: the ID and its domain alone
                if (command == Constants.addContactCommand) {
                    addTypedBuddy(messageField, null);
                }
                break;
            case 1034:
                // name editor: the name renames the buddy (1046 op 7) or the group (op 6) under the
                // contact list's cursor, or names a new group (1032)
                if ((command == BaseConfig.saveCommand || command == Constants.actionCommand) && editorCommand != null) {
                    String name = currentItem.getText().trim();
                    Object selected = contactStore2.getVisibleItem(accountRecovery.getScrollOffset());
                    ServiceRequest request = null;
                    if (name.length() == 0) {
                        // an empty name changes nothing, here or at the server
                    } else if (editorCommand == Constants.renameContactCommand) {
                        request = createRequest(1046);
                        request.setResource(((MenuEntry) selected).parent.name, name, ((MenuEntry) selected).label, (byte) 7);
                    } else if (editorCommand == Constants.optionJuliett) {
                        request = createRequest(1046);
                        request.setPrefixSuffix(((EntryTable) selected).name, name);
                        ((EntryTable) selected).setLabel(name);
                    } else {
                        contactStore2.getOrCreateGroup(name).setLabel(name);
                        request = createRequest(1032);
                        request.setQuery(name, name);
                    }
                    editorCommand = null;
                    navigator.goBack();
                    if (request != null) {
                        messageQueue.enqueueAndWait(request);
                        currentContact.inFlight++;
                    }
                } else if ((command == BaseConfig.saveCommand || command == Constants.actionCommand)
                        && activeStore.lastConversationRef != null) {
                    // a chat is saved to the archive under the typed name
                    saveArchive(currentItem.getText().trim());
                }
                break;
            case 1036:
                // saved chats: the chosen one opens, or is deleted once prompt 1030 agrees
                if (command == Constants.openArchiveCommand) {
                    showArchivedChat(equipment.getScrollOffset());
                } else if (command == BaseConfig.deleteCommand) {
                    alertBox.setHandlers(BaseConfig.yesCommand, BaseConfig.noCommand);
                    alertBox.showPopup(MessengerClient.replaceIgnoreCase(chatStore.getLocalString(104), "%buddyname%",
                            equipment.getCurrentText()), 2147483647L, 1030, 1);
                }
                break;
            case 1044:
                // phone contacts: the chosen one is linked to the buddy once prompt 1036 agrees
                if (command == Constants.presetDefault) {
                    alertBox.setHandlers(BaseConfig.yesCommand, BaseConfig.noCommand);
                    alertBox.showPopup(MessengerClient.replaceIgnoreCase(chatStore.getLocalString(105), "%buddyname%",
                            bag.getCurrentText()), 2147483647L, 1036, 1);
                }
                break;
            case 1001:
                // community list
                if (command == BaseConfig.selectCommand) {
                    navigator.goBack();
                    selectContact(getContactAt(Integer.parseInt(((OptionList) source).getCurrentKey())));
                }
                break;
            case 1048:
                // group picker: the buddy under the contact list's cursor moves to the chosen group
                if (command == BaseConfig.selectCommand) {
                    MenuEntry entry = (MenuEntry) contactStore2.getVisibleItem(accountRecovery.getScrollOffset());
                    navigator.goBack();
                    Vector groups = new Vector(1);
                    groups.addElement(entry.parent.name);
                    Vector ids = new Vector(1);
                    ids.addElement(entry.label);
                    ServiceRequest request = createRequest(1046);
                    request.setLists(groups, ids);
                    messageQueue.enqueueAndWait(request);
                    currentContact.inFlight++;
                    contactStore2.removeFromGroup(entry.parent.name, entry.label);
                    addBuddy(((OptionList) source).getCurrentKey(), entry.label, entry.summary);
                }
                break;
            case 1059:
                // contact details; its menu links a phone contact (asking first, 1039, when one is)
                // and calls the linked one (prompt 1034 dials its number or lists them, 1045)
                if (command == Constants.callCommand && extraFields != null) {
                    queue = extraFields;
                    message = CommunityCatalog.getInstance().getLinkValue(contactEntry.label);
                    alertBox.setHandlers(BaseConfig.okCommand, BaseConfig.backCommand);
                    alertBox.showPopup(MessengerClient.replaceIgnoreCase(chatStore.getLocalString(152), "%buddyname%", message),
                            2147483647L, 1034, 1);
                } else if (command == BaseConfig.menuCommand) {
                    FormScreen.popupManager.reset();
                    FormScreen.popupManager.addCommand(Constants.extraLima);
                    if (extraFields != null) {
                        FormScreen.popupManager.addCommand(Constants.callCommand);
                    }
                } else if (command == Constants.extraLima && extraFields != null) {
                    alertBox.setHandlers(BaseConfig.yesCommand, BaseConfig.noCommand);
                    alertBox.showPopup(chatStore.getLocalString(106), 2147483647L, 1039, 1);
                } else if (command == Constants.extraLima) {
                    bag = null;
                    showCommunityList();
                }
                break;
            default:
                break;
        }
        if (command == Constants.urlCommand) {
            try {
                ((MIDlet) messenger).platformRequest(helpUrl);
            } catch (Exception e) {}
        } else if (command == BaseConfig.okCommand && screenId == 2009) {
            selectContact(currentContact);
        } else if (command == BaseConfig.okCommand && screenId == 2008) {
            // the subscription info leads on to the summary of the user's subscriptions
            new SubscriptionThread(this, 6, null).start();
        } else if (command == resourceLoader || command == BaseConfig.openCommand && screenId == 1053) {
            startContactTask(currentContact);
        } else if (command == Constants.optionNovember && screenId == 2010) {
            // the first-run welcome asks the service what the user holds (inquiry, info 2008)
            new SubscriptionThread(this, 4, null).start();
        } else if (command == BaseConfig.helpCommand && (screenId == 1049 || screenId == 1053 || screenId == 2008 || screenId == 2011)) {
            // help on a subscription page: the terms of use (1052)
            new SubscriptionThread(this, 2, null).start();
        } else if (command == BaseConfig.helpCommand || command == Constants.helpTopicsCommand) {
            // help elsewhere: prompt 1049 offers the account's help page (indexed text 11)
            if (BaseConfig.openCommand == null) {
                BaseConfig.openCommand = new MenuCommand(chatStore.getLocalString(52), 1, 5);
            }
            alertBox.setHandlers(BaseConfig.openCommand, BaseConfig.backCommand);
            alertBox.showPopup(chatStore.getLocalString(215) + ": " + getIndexedText(11, currentContact), 2147483647L, 1049, 1);
        } else if (command == Constants.aboutCommand) {
            // about: the application's name and version
            Animator about = new Animator(1050);
            about.setColors(commandIds);
            about.setHeaderText(chatStore.getImage("/im_header"), command.getLabel());
            about.setText(getClientName());
            about.setText(getClientVersion());
            about.setNavigation(this, BaseConfig.backCommand);
            about.layout();
            navigator.openScreen(about);
        }
    }

    /**
     * Commands of the contact list. They act on the entry under the cursor: a buddy (MenuEntry)
     * or a group (EntryTable).
     */
    private void handleRosterCommand(Command command) {
        Object selected = contactStore2.getVisibleItem(accountRecovery.getScrollOffset());
        String id = null;
        if (selected instanceof MenuEntry) {
            id = ((MenuEntry) selected).label;
        }
        if (command == Constants.sendMessageCommand || command == Constants.openConversationCommand
                || command == Constants.viewConversationCommand) {
            if (id != null) {
                openEditForm(id);
            } else if (selected instanceof String && currentContact.attributes != null) {
                // the row of an add request put off by prompt 1047's Later brings the request back
                String row = (String) selected;
                ServiceRequest request = (ServiceRequest) currentContact.attributes.remove(row.substring(row.indexOf(" - ") + 3));
                if (request != null) {
                    contactStore2.clearContactMark(MessengerClient.defaultGroupName, row);
                    messageQueue.promptAuthorization(request);
                }
            }
        } else if (command == Constants.closeConversationCommand) {
            if (id != null) {
                activeStore.closeConversation(id);
            }
        } else if (command == Constants.contactDetailsCommand) {
            showDetails((MenuEntry) selected);
        } else if (command == Constants.addContactCommand) {
            showAddContact(null, null);
        } else if (command == Constants.renameContactCommand) {
            if (id != null) {
                editorCommand = command;
                showNoteEditor(((MenuEntry) selected).getDisplayName(), false);
            }
        } else if (command == Constants.blockCommand || command == Constants.unblockCommand) {
            handleCommand(id, command, currentContact);
        } else if (command == Constants.deleteGroupCommand) {
            // the prompt's delete answer removes the group (handleCommand2, prompt 1006)
            alertBox.setHandlers(BaseConfig.deleteCommand, BaseConfig.backCommand);
            alertBox.showPopup(command.getLabel(), 2147483647L, 1006, 1);
        } else if (command == Constants.setOnlineCommand) {
            messageQueue.changeStatus(9, currentContact);
        } else if (command == Constants.setAwayCommand) {
            messageQueue.changeStatus(10, currentContact);
        } else if (command == Constants.setBusyCommand) {
            messageQueue.changeStatus(11, currentContact);
        } else if (command == Constants.setInvisibleCommand) {
            messageQueue.changeStatus(12, currentContact);
        } else if (command == Constants.statusMessageCommand || command == Constants.customStatusCommand) {
            showStatusForm();
        } else if (command == Constants.historyCommand) {
            showArchiveForm();
        } else if (command == Constants.saveConversationCommand) {
            if (id != null) {
                activeStore.openConversation(id);
                showNoteEditor(id, true);
            }
        } else if (command == BaseConfig.preferencesCommand) {
            showHeader();
        } else if (command == BaseConfig.settingsCommand) {
            // labelled as the ID form's header (indexed 12): add a buddy by its ID alone
            showIdEntryForm();
        } else if (command == Constants.signOutCommand) {
            // Sign out (287); its reply tears the account down and shows the sign-in form
            requestStatus(currentContact);
        } else if (command == Constants.signInCommand) {
            buildChatScreen(false, false);
        } else if (command == Constants.extraJuliett) {
            // Subscription: the plans' description (1053), whose Open lists the plans
            startBackgroundTask();
        } else if (command == Constants.hideCommand) {
            // Hide: the application goes to the background and stays signed in
            navigator.display.setCurrent(null);
        } else if (command == Constants.clearSearchCommand) {
            resetChatInput();
        } else if (command == Constants.refreshListCommand) {
            // the presence of every list is asked for again (1042); its reply redraws the list
            messageQueue.requestPresence(currentContact);
            refreshRoster(true, true);
        } else if (command == Constants.expandGroupCommand || command == Constants.collapseGroupCommand) {
            if (selected != null) {
                contactStore2.toggleGroup(selected);
            }
        } else if (command == BaseConfig.menuCommand) {
            // the menu for the entry under the cursor (FormScreen shows it)
            accountRecovery.openSelected();
        } else if (command == Constants.deleteContactCommand) {
            // the prompt's delete answer removes the buddy (handleCommand2, prompt 1005)
            if (id != null) {
                alertBox.setHandlers(Constants.deleteContactCommand, BaseConfig.backCommand);
                alertBox.showPopup(MessengerClient.replaceIgnoreCase(chatStore.getLocalString(104), "%buddyname%",
                        ((MenuEntry) selected).getDisplayName()), 2147483647L, 1005, 1);
            }
        } else if (command == Constants.manageContactCommand) {
            showAddContact(null, null);
        } else if (command == Constants.addGroupCommand || command == Constants.optionJuliett) {
            // the name editor (1034) names a new group, or the selected one anew
            editorCommand = command;
            showNoteEditor(command == Constants.optionJuliett ? ((EntryTable) selected).displayName() : "", false);
        } else if (command == Constants.moveToGroupCommand) {
            if (id != null) {
                showGroupPicker(((MenuEntry) selected).parent.name);
            }
        } else if (command == Constants.accountsCommand) {
            showAccountList();
        }
    }

    /**
     * Lists the configured communities (screen 1001); the chosen one becomes the current account
     * (selectContact: its contact list when signed in, else its sign-in form).
     */
    private void showAccountList() {
        OptionList accounts = new OptionList(1001);
        accounts.navigator = this;
        accounts.setHeaderText(chatStore.getImage("/im_header"), chatStore.getLocalString(21));
        accounts.setNavigation(this, BaseConfig.selectCommand);
        accounts.setCommand(BaseConfig.doneCommand, 1);
        for (int i = 0; i < accountList.size(); i++) {
            accounts.addItem(String.valueOf(i), ((Contact) accountList.elementAt(i)).label);
        }
        navigator.openScreen(accounts);
    }

    /**
     * Lists the groups other than current (screen 1048); the chosen one receives the buddy under
     * the cursor of the contact list.
     */
    private void showGroupPicker(String current) {
        OptionList picker = new OptionList(1048);
        picker.navigator = this;
        picker.setHeaderText(chatStore.getImage(getProtocolPath("/im_header")), chatStore.getLocalString(101));
        picker.setNavigation(this, BaseConfig.selectCommand);
        picker.setCommand(BaseConfig.doneCommand, 1);
        Vector names = contactStore2.getGroupNames();
        for (int i = 0; i < names.size(); i++) {
            if (!current.equals(names.elementAt(i))) {
                picker.addItem((String) names.elementAt(i), contactStore2.findGroup((String) names.elementAt(i)).displayName());
            }
        }
        navigator.openScreen(picker);
    }

    /**
     * The ID typed in field, with the domain chosen beside it, joins the group under the contact
     * list's cursor; the server's reply confirms it or takes it out again (addBuddy).
     */
    private void addTypedBuddy(TextInputItem field, String nick) {
        String id = currentContact.isProtocol("msn") ? normalizeMsnAddress(field) : field.getText().trim();
        navigator.goBack();
        addBuddy(contactStore2.getGroupNameAt(accountRecovery.getScrollOffset()), id, nick);
    }

    /**
     * Adds id with its nickname to group, or to the first group (request 1046 op 2); the reply
     * confirms it or takes it out again.
     */
    private void addBuddy(String group, String id, String nick) {
        if (group == null || MessengerClient.isSpecialGroup(group)) {
            group = contactStore2.firstGroupName();
        }
        contactStore2.addContactEntry(group, id, nick, 0);
        ServiceRequest request = createRequest(1046);
        request.setResource(group, StringUtil.isEmpty(nick) ? null : nick, id, (byte) 2);
        messageQueue.enqueueAndWait(request);
        currentContact.inFlight++;
    }

    /**
     * Sends text to the buddy of the open conversation and shows it there as an own message.
     */
    private void sendText(String text) {
        if (!StringUtil.isEmpty(text) && activeStore.lastConversationRef != null) {
            messageQueue.sendMessage(text, activeStore.lastConversationRef.titleText, null, currentContact, false);
            activeStore.appendOwnMessage(text);
        }
    }

    /**
     * Shows the detail screen of a buddy, with the phone numbers linked to it, and asks the server
     * for the buddy's picture (request 1042; showMessageImage puts it in).
     */
    private void showDetails(MenuEntry entry) {
        if (entry != null) {
            contactEntry = entry;
            showContactInfo(entry, buildContactDetails(entry), CommunityCatalog.getInstance().getLinkedContacts(entry.label));
            returnScreen = detailScreen;
            ServiceRequest request = createRequest(1042);
            request.setMembers(null, entry.label);
            request.hasImage = true;
            messageQueue.enqueueAndWait(request);
            currentContact.inFlight++;
        }
    }

    /**
     * The shared resource store: settings, localized strings and images. It is chatStore, and
     * ChatClient's store before the controller exists.
     */
    public static MessengerClient getState() {
        return ChatClient.resources;
    }

    /**
     * The terms-of-use screen that SubscriptionThread builds into animator.
     */
    public final Animator getAnimator() {
        return animator;
    }

    /**
     * The value that the last subscription reply (buckets) holds for key, or key itself.
     */
    public final String findGroup(String key) {
        if (buckets[0] != null) {
            for (int i = 0; i < buckets[0].size(); i++) {
                if (StringUtil.equalsIgnoreCase(key, (String) buckets[0].elementAt(i))) {
                    return (String) buckets[1].elementAt(i);
                }
            }
        }
        return key;
    }

    /**
     * Stores the session address that the login reply names for the account (see
     * saveSessionAddress). Once it carries a port, the account's keep-alive channel starts.
     */
    public final void connectTo(String address, Contact account) {
        saveSessionAddress(address, account);
        if (address.indexOf(':', 9) > 0) {
            account.channel = new ConnectionThread(contactStore, account);
        }
    }

    /**
     * Polls a failed account again.
     */
    public final void activateContact(Contact contact) {
        contactStore.reconnect(contact);
    }

    /**
     * Drops the account's session, so that the next startSession opens it again.
     */
    public final void dismissContact(Contact contact) {
        disconnect(contact, false);
        contact.started = false;
    }

    private void disconnect(Contact contact, boolean suspended) {
        contactStore.disconnect(contact);
        contact.suspended = suspended;
    }

    /**
     * No key was pressed for autoExitMillis (AUTO_EXIT_TIME) milliseconds: the warning prompt 1046 shows for
     * AUTO_EXIT_WARNING_TIME seconds (showRetryAlert); with no key by its end, the application ends.
     */
    public final void onIdle() {
        int seconds = chatStore.getIntValue(9, 10);
        if (System.currentTimeMillis() - StringUtil.getLastKeyTime() > autoExitMillis + (seconds <= 0 ? 30 : seconds) * 1000L) {
            messenger.destroyApp(true);
        } else if (!MessageList.isAnimating() || alertBox.textX != 1046) {
            showRetryAlert();
        }
    }

    /**
     * Status 902 while currentBuddy signs in: the account is signed in elsewhere (string 14). Any
     * answer to the prompt runs the pending sign-in again (handleCommand2, prompt 1064).
     */
    public final void showPasswordError(Contact contact) {
        alertBox.showPopup(chatStore.getLocalString(14), 2147483647L, 1064, 0);
    }

    public final void showLoginError() {
        alertBox.showPopup(chatStore.getLocalString(7), 2147483647L, 1064, 0);
    }

    /**
     * An optional upgrade (upgradeText, at the URL in upgradeUrl): the first time the install
     * prompt (ChatClient, prompt 1007), later the preferences screen that shows the same text.
     */
    public final void showUpgradePrompt() {
        upgradeReady = true;
        // the prompt's install (ChatClient.handleCommand) opens the URL kept as NEW_MIDLET_URL
        chatStore.putSetting("NEW_MIDLET_URL", upgradeUrl);
        alertBox.setHandlers(BaseConfig.installCommand, Constants.laterPreset);
        alertBox.showPopup(upgradeText, 2147483647L, 1007, 1);
    }

    public final void showUpgradeNotice() {
        showHeader();
    }

    public final String getClientVersion() {
        return ChatClient.getMidlet().getAppProperty("MIDlet-Version");
    }

    public final String getClientName() {
        return ChatClient.getMidlet().getAppProperty("MIDlet-Name");
    }

    /**
     * Remembers the buddy whose message came last; the new-message prompt (1067) opens it.
     */
    public final void setLastSender(String sender) {
        storeAccountToken(sender);
    }

    /**
     * Redraws the contact list, and with reload rebuilds its entries first.
     */
    private void refreshRoster(boolean reload, boolean repaint) {
        if (accountRecovery != null) {
            if (reload) {
                accountRecovery.reloadConversation();
            }
            needsRefresh = true;
            if (repaint) {
                accountRecovery.requestRepaint();
            }
        }
    }

    private void performRefresh() {
        refreshRoster(true, true);
    }

    /**
     * Shows the current account again after its sign-in was sent.
     */
    private void refreshCurrent() {
        showItemEditor(currentContact, true);
    }

    /**
     * Puts the typed msn id with the domain chosen in buddyGroups into the field, as trimAtSign
     * does for the last entry, and returns it.
     */
    private String normalizeMsnAddress(TextInputItem item) {
        item.setContent(appendDomain(stripDomain(item.getText().trim(), currentContact)));
        return item.getText();
    }

    /**
     * The same for gtlk, with the domain chosen in groupList.
     */
    private String normalizeGtalkAddress(TextInputItem item) {
        item.setContent(stripDomain(item.getText().trim(), currentContact) + groupList.getSelectedItem());
        return item.getText();
    }

    /**
     * Labels the account's sign-in command before its screen opens.
     */
    private void setPresetLabels(Contact contact) {
        Constants.submitCommand.setLabel(getIndexedText(99, contact));
    }

    /**
     * Yes on the auto-login prompt (1018): the sign-in goes ahead.
     */
    private void acceptPendingOption() {
        performLogin();
    }

    /**
     * Drops the cached chat screens after the chat was left.
     */
    private void clearDialogs() {
        chatRenderer = null;
        composeField = null;
        form = null;
        chatVisible = false;
    }
}
