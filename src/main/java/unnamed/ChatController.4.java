/*
 * Coordinates a messaging client's screens, background threads and per-account state around one
 * shared current contact, currentContact. Most methods read that contact's protocol and look up
 * localized text through resources, using the contact's position in contacts as the key. The
 * add-contact flow works like this: showAddContact picks the account and address to prefill,
 * builds its form once and reuses it, adds a domain drop-down through addMsnDomainChoice or
 * addGoogleDomainChoice, and pushes the screen onto navigator. startApp, pause and setPaused carry
 * the paused flag to messageQueue and contactStore and disconnect or reconnect the entries in
 * contactVector.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable because startApp launches this object with new Thread(this) on its first
 * start.
 */
public final class ChatController implements Runnable, ActionListener {
    /**
     * Static, so every instance shares it: addMsnDomainChoice builds it lazily, and
     * selectDomainFor, stripDomain and the static appendDomain read its selection, so it must
     * exist before they run for the "msn" protocol.
     */
    private static DropDownList buddyGroups;
    private static DropDownList groupList;
    private static DropDownList aimChoice;
    public static AppContext appContext;
    public static byte settingIndex;
    public static String savedText;
    public static String currentLoginUsername;
    public static String pendingText = null;
    public static String savedLabel;
    public static boolean rememberLogin;
    public static boolean vibrationOn;
    public static String statusText;
    public static boolean soundOn;
    private WorkerThread workerThread;
    private OptionsScreen optionsScreen;
    private MessageList chatLog;
    private TextInputItem inputField;
    private TextBox inputBox;
    private int[] colorValues;
    private MenuEntry selectedEntry;
    private MenuCommand pendingCommand;
    private Thread messageThread;
    /**
     * Domain entries for the "msn" drop-down; the scans stop before the last element, which acts
     * as the fallback selection when no suffix matches.
     */
    private String[] groupNames;
    private TextBox messageBox;
    private AccountScreen signUpScreen;
    /**
     * Domain entries for the "gtlk" drop-down, with the same rule that the last element is the
     * fallback.
     */
    private String[] contactNames;
    private ChatCanvas rosterScreen;
    private DropDownList accountChoice;
    private TextInputItem addressField;
    /**
     * getLastAccountField reads the last element and isPrimaryAccount compares against the first.
     */
    private String[] accountFields;
    private MessageList activeNotifier;
    private MenuScreen statusMenu;
    private TextInputItem accountField;
    private MenuScreen contactMenu;
    private TokenScreen tokenScreen;
    private AccountScreen pendingScreen;
    private MenuScreen optionsMenu;
    private ChatCanvas addContactScreen;
    private MenuScreen accountMenu;
    /**
     * Holds the entries that pause, setPaused and reconnectContacts walk; getContactCount returns
     * -1 while it is null.
     */
    private Vector contactVector;
    private MenuScreen mainMenu;
    private TextInputItem aliasField;
    private String lastError;
    private String currentMode;
    private String recordStoreName;
    private boolean dirty2;
    public ChatCanvas2 accountRecovery;
    public Object syncLock;
    public ByteReader contactStore;
    public Messenger messenger;
    public Image avatarImage;
    public ScreenStack navigator;
    public MessengerClient resources;
    public ChatItem chatRenderer;
    public Form form;
    public ImagePanel galleryView;
    public ChatCanvas detailScreen;
    /**
     * A contact's index here plus one is the resource key that getIndexedText and getIndexedLabel
     * use as their base.
     */
    public Vector contacts;
    /**
     * The contact nearly every method acts on; its protocol string selects the form layout, the
     * text and the image paths.
     */
    public Contact currentContact;
    public ImagePanel modal;
    public MessageList alertBox;
    public ImagePanel avatarPanel;
    public MessengerClient roster;
    public boolean started;
    public MessengerClient messageQueue;
    public Vector pendingMessages;
    public boolean editing;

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
        Vector accountNames = roster.getAccountNames();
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
            Object entry = roster.findEntry(accountRecovery.getSelection());
            if (msnMode == 0 && entry instanceof GroupEntry && !MessengerClient.isEmpty(((GroupEntry) entry).accountName)) {
                account = ((GroupEntry) entry).accountName;
            }
            MenuEntry menuEntry = null;
            if (MessengerClient.isEntry(entry)) {
                menuEntry = (MenuEntry) entry;
                address = menuEntry.address;
            }
            if (menuEntry != null && msnMode == 0) {
                // An entry whose address has an alias makes that alias the account and blanks the
                // address, so the user types a new one.
                String alias = roster.findAlias(menuEntry.address);
                if (alias != null) {
                    account = alias;
                    address = "";
                }
            } else if (menuEntry != null && msnMode != 0 && currentContact.isProtocol("MSN")) {
                address = "";
            }
        }
        // The form and its fields are created only on the first call; later calls reuse them and
        // only reset the header, the item list and the contents below.
        if (this.addContactScreen == null) {
            this.addContactScreen = new ChatCanvas(this, 1004);
            this.addContactScreen.attach((MessageList) null, (Messenger) null);
            this.addContactScreen.listener = this;
            this.addContactScreen.listener = this;
            this.addContactScreen.bind(this, null);
            this.addContactScreen.addCommand(Constants.presetV20);
            this.addContactScreen.addCommand(Constants.cancelCommand);
            if (msnMode == 0) {
                // Each display name is matched by index against accountNames, so the two lists are
                // read as parallel; for example accounts [a, b] with account b preselects index 1.
                // With no display names the only item is the contact's user name.
                int selected = 0;
                accountChoice = new DropDownList(resources.getLocalString(206));
                Vector displayNames = roster.getDisplayNames();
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
                DropDownList.setDropDownIcon(resources.getImage("/downarrow"));
            } else {
                this.accountField = new TextInputItem(resources.getLocalString(206), 16);
            }
            this.addressField = new TextInputItem(getIndexedText(113, currentContact), 2);
            this.addressField.maxSize = 512;
            aliasField = new TextInputItem("", 2);
            this.addContactScreen.listener = this;
        }
        this.addContactScreen.setHeader(resources.getImage(getProtocolPath("/im_header")), getIndexedText(115, currentContact));
        this.addContactScreen.layoutMode = 1;
        // Items are removed and added again on every call, so the order always matches the current
        // contact: the account item (only when not signed in and not "gtlk"), then the domain
        // drop-down, the address and the alias.
        this.addContactScreen.removeAllItems();
        if (!currentContact.isSignedIn()) {
            if (!currentContact.isProtocol("gtlk")) {
                ChatCanvas screen;
                ListItem item;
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
        ((ListItem) this.addressField).setLabel(label);
        this.addContactScreen.addItem(this.addressField);
        if (currentContact.supportsAlias) {
            ((ListItem) aliasField).setLabel(getIndexedText(85, currentContact));
            this.addContactScreen.addItem(aliasField);
        }
        if ((currentContact.isProtocol("aim") || currentContact.isProtocol("icq") || currentContact.isProtocol("myspace"))
                && (currentContact.version == 0 || currentContact.isSignedIn()) && msnMode != 0) {
            this.accountField.setEditable(false);
        }
        if (!currentContact.isProtocol("gtlk")) {
            // Outside "gtlk", a group found for the account replaces the account with the group's
            // account name, and in msnMode that name fills the free-text account field.
            GroupEntry group = roster.findGroup(account);
            if (group == null) {
                if (account == null) {
                    account = null;
                }
            } else {
                account = group.getAccountName();
            }
            if (account != null && msnMode != 0) {
                this.accountField.setContent(account);
            }
        }
        this.addressField.setContent(address);
        ((ListItem) this.addressField).mandatory = true;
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
            this.addressField.setConstraints(1);
            this.addressField.setContent(address);
        } else {
            this.addressField.setInputMode(2);
        }
        // Each focusNext moves focus one item forward, and both can fire: a contact that is not
        // signed in, with an address given, moves focus twice.
        if (focusAccount != 0) {
            this.addContactScreen.focusNext();
        }
        if (aliasField != null && !StringUtil.isEmpty(address)) {
            this.addContactScreen.focusNext();
        }
        navigator.openScreen(this.addContactScreen);
    }

    // Adds the domain choice and strips a known domain from the address, selecting it in the choice.
    private final String addGoogleDomainChoice(ChatCanvas screen, String address) {
        DropDownList.setDropDownIcon(resources.getImage("/downarrow"));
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
        DropDownList.setDropDownIcon(resources.getImage("/downarrow"));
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
     * Two-step lookup: the key is the contact's index plus one, resources.parseRadixInt turns that
     * key into a base, and the offset added to the base indexes getTextAt. A contact that is not
     * in contacts gives key 0.
     */
    public final String getIndexedLabel(int offset, Contact contact) {
        int key = 1 + indexOfContact(contact);
        int index = resources.parseRadixInt(key, 10) + offset;
        return resources.getTextAt(index);
    }

    /**
     * The string at key index+1 holds a decimal base that the offset is added to; e.g. a contact
     * at index 0 reads key 1, and if that reads "300", offset 113 returns string 413. A
     * non-decimal string makes Integer.parseInt throw NumberFormatException.
     */
    public final String getIndexedText(int offset, Contact contact) {
        int key = 1 + indexOfContact(contact);
        int index = Integer.parseInt(resources.getLocalString(key), 10) + offset;
        return resources.getLocalString(index);
    }

    /**
     * These static getters and setters let other classes in the package reach the private fields
     * of a given controller.
     */
    public static WorkerThread getWorkerThread(ChatController controller) {
        return controller.workerThread;
    }

    public static String getRecordStoreName(ChatController controller) {
        return controller.recordStoreName;
    }

    public static String getLastError(ChatController controller) {
        return controller.lastError;
    }

    public static String getCurrentMode(ChatController controller) {
        return controller.currentMode;
    }

    public static AccountScreen getPendingScreen(ChatController controller) {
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
        detailScreen.colors[0] = resources.parseHexInt(95);
        detailScreen.colors[10] = resources.parseHexInt(95);
        detailScreen.colors[5] = resources.parseHexInt(95);
        detailScreen.colors[15] = resources.parseHexInt(25);
    }

    /**
     * Creates the two soft commands that storeAccountToken shows; storeAccountToken calls this
     * itself when presetAv is still null.
     */
    public final void initResources() {
        Constants.presetAv = new MenuCommand(resources.getLocalString(222), 1, 12);
        Constants.laterPreset = new MenuCommand(resources.getLocalString(114), 1, 12);
    }

    /**
     * Clears ConnectionState.cancelled before the new worker starts. The alert timeout 2147483647L
     * fills the slot that showRetryAlert fills with milliseconds, which amounts to roughly 24
     * days.
     */
    private void startWorker() {
        ConnectionState.cancelled = false;
        alertBox.showAlert(resources.getLocalString(131), 2147483647L, 200, 4);
        workerThread = new WorkerThread(this);
        workerThread.start();
    }

    public final void startBackgroundTask() {
        new TaskThread(this, 7, null).start();
    }

    private void startRefreshTask() {
        new TaskThread(this, 3, null).start();
    }

    public final void startContactTask(Contact contact) {
        new TaskThread(this, 1, null).start();
    }

    /**
     * Clears the unread count, shows text 105 for the contact in chatLog, sends command 287
     * through messageQueue, counts it in requestCount and then clears pending.
     */
    public final void requestStatus(Contact contact) {
        contact.unreadCount = 0;
        chatLog.showContactStatus(getIndexedText(105, contact), contact);
        messageQueue.sendCommand(287, contact);
        contact.requestCount++;
        contact.pending = false;
    }

    public final void clearStatus(Contact contact) {
        chatLog.showContactStatus(null, contact);
    }

    // Always ends in a NullPointerException.
    public static String findMessage(ChatController controller, String text) {
        Vector messages = controller.pendingMessages;
        int length = ((Object[]) null).length;
        return null;
    }

    public static AccountScreen setPendingScreen(ChatController controller, AccountScreen screen) {
        controller.pendingScreen = screen;
        return screen;
    }

    public static WorkerThread setWorkerThread(ChatController controller, WorkerThread thread) {
        controller.workerThread = thread;
        return thread;
    }

    /**
     * Returns -1 when the contact is not in contacts, identity being decided by Vector.indexOf,
     * which uses equals.
     */
    public final int indexOfContact(Contact contact) {
        return contacts.indexOf(contact);
    }

    public final int currentContactIndex() {
        return indexOfContact(currentContact);
    }

    private OutgoingRequest createRequest(int type) {
        return ByteReader.createRequest(type, currentContact.version, currentContact);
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

    public final String getLastAccountField() {
        if (accountFields != null) {
            return accountFields[accountFields.length - 1];
        }
        return "";
    }

    /**
     * Unlike getLastAccountField, this has no null check, so accountFields must already be set.
     */
    public final boolean isPrimaryAccount() {
        if (currentContact.accountName.equals(accountFields[0])) {
            return true;
        }
        return false;
    }

    public final void refreshChat(Contact contact) {
        if (contact == currentContact) {
            accountRecovery.setEntry(roster.findEntry(accountRecovery.getSelection()));
            accountRecovery.refresh();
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
        if (focused.type != 17) {
            return null;
        }
        return focused.value;
    }

    public final Contact getContactAt(int index) {
        if (contacts.size() > index) {
            return (Contact) contacts.elementAt(index);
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
            activeNotifier.clearConnection();
            activeNotifier = null;
        }
    }

    /**
     * A saved scroll or cursor position is restored only when it is above -1; editor.update runs
     * last so it sees the reset text, the style and the positions.
     */
    private void resetChatInput() {
        editing = false;
        accountRecovery.inputField.setContent("");
        accountRecovery.editor.text = "";
        accountRecovery.editor.applyStyle(accountRecovery.defaultStyle);
        if (accountRecovery.savedScroll > -1) {
            accountRecovery.scroll = accountRecovery.savedScroll;
        }
        if (accountRecovery.savedCursor > -1) {
            accountRecovery.cursor = accountRecovery.savedCursor;
        }
        accountRecovery.editor.update();
    }

    /**
     * PHONE_PLATFORM is read as a decimal int from the application properties, which runs even on
     * a resume. A resume, when started is true, only unpauses; otherwise run() starts on a new
     * thread.
     */
    public final void startApp() {
        alertBox = MessageList.getInstance();
        String appProperty = AppContext.getMidlet().getAppProperty("PHONE_PLATFORM");
        if (appProperty != null) {
            DetailCanvas.setPlatform(Integer.parseInt(appProperty));
        }
        if (started) {
            setPaused(false);
            return;
        }
        new Thread(this).start();
    }

    public final void startMessaging() {
        StringUtil.reset();
        if (messageQueue != null) {
            messageQueue = new MessengerClient(this, contactStore);
            messageThread = new Thread(messageQueue);
            messageThread.start();
        }
        // Whenever contactStore exists, it is reset and its pollInterval set to 250.
        if (contactStore != null) {
            contactStore.reset();
            contactStore.pollInterval = 250;
        }
    }

    // Cuts the text after the first '@', or clears it when it starts with '@'.
    private static void trimAtSign(ListItem item) {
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
    private void selectDomainFor(ListItem item) {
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
     * Rename appears only on rosterScreen for "msn" or "myspace", block and unblock only when the
     * contact is online, and remove is nested under the more command.
     */
    private void addContactCommands(MessageList menu) {
        if (navigator.current == rosterScreen && (currentContact.protocol.equals("msn") || currentContact.protocol.equals("myspace"))) {
            menu.addMenuCommand((Command) Constants.renameCommand);
        }
        menu.addMenuCommand((Command) Constants.chatCommand);
        if (currentContact.isOnline()) {
            menu.addMenuCommand((Command) Constants.blockCommand);
        }
        menu.addMenuCommand((Command) Constants.infoCommand);
        menu.addMenuCommand((Command) Constants.historyCommand);
        if (currentContact.isOnline()) {
            menu.addSubCommand((Command) Constants.blockCommand, (Command) Constants.unblockCommand);
        }
        menu.addMenuCommand((Command) Constants.moreCommand);
        menu.addSubCommand((Command) Constants.removeCommand, (Command) Constants.moreCommand);
    }

    private String stripDomain(String address, Contact contact) {
        if ((!contact.isProtocol("msn") || buddyGroups == null || !buddyGroups.getSelectedItem().equals(resources.getLocalString(148)))
                && (!contact.isProtocol("gtlk") || groupList == null || !groupList.getSelectedItem().equals(resources.getLocalString(148)))) {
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
        if (!StringUtil.isEmpty(address) && address.indexOf("@") < 0 && buddyGroups.getSelectedItem().compareTo(getInstance().getLocalString(148)) != 0) {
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
            alertBox.showAlert(resources.getLocalString(143), 2147483647L, 11014, 0);
        }
    }

    /**
     * The timeout comes from resource 9 in seconds, and a value of zero or less falls back to 30,
     * e.g. 0 gives 30000 ms. The alert's commands are then replaced by one soft command.
     */
    public final void showRetryAlert() {
        int seconds = resources.parseRadixInt(9, 10);
        if (seconds <= 0) {
            seconds = 30;
        }
        alertBox.showAlert(resources.getLocalString(47), seconds * 1000, 1046, 0);
        alertBox.removeCommands();
        alertBox.addSoftCommand(new MenuCommand(resources.getLocalString(68), 1, 1));
    }

    /**
     * Before startup finishes, a pause destroys the app. Otherwise it pauses the queues,
     * disconnects every entry, clears suspended and only then calls notifyPaused.
     */
    public final void pause() {
        if (!started) {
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
            messageQueue.paused = paused;
        }
        if (contactStore != null) {
            contactStore.setPaused(paused);
        }
        if (paused) {
            if (accountRecovery != null) {
                accountRecovery.setTipDelay();
            }
            if (chatRenderer != null) {
                chatRenderer.pause();
            }
        }
        // On resume, only entries whose exitReason is 9 or more are reconnected and marked
        // suspended.
        if (!paused && contactVector != null) {
            for (int index = 0; index < getContactCount(); index++) {
                Contact contact = getContactEntryAt(index);
                if (contact.exitReason >= 9) {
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
        alertBox.dismiss();
        for (; index < contactVector.size(); index++) {
            Contact contact = (Contact) contactVector.elementAt(index);
            if (contact.exitReason <= 3 && contact.exitReason > 1) {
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
        for (int index = 0; index < contacts.size(); index++) {
            Contact contact = (Contact) contacts.elementAt(index);
            if (StringUtil.equalsIgnoreCase(contact.protocol, name.trim())) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Acts only on contacts that are not online and have statusAvailable set. A changed status
     * also clears statusDetail; an unchanged one refreshes the roster and then fires presetL11 on
     * rosterScreen.
     */
    public final void setContactStatus(String status, Contact contact) {
        if (!contact.isOnline() && contact.statusAvailable) {
            if (!contact.statusMessage.equals(status)) {
                contact.statusMessage = status;
                contact.statusDetail = "";
                refreshRoster(false, false);
                return;
            }
            contact.statusMessage = status;
            refreshRoster(false, false);
            handleCommand(Constants.presetL11, rosterScreen);
        }
    }

    /**
     * The request of type 1542 is built for currentContact through createRequest, but the count
     * goes to the contact argument. presetX22 sets the address flag to true, and for "yhoo" or
     * "gtlk" it also dismisses the alert and either forwards presetAq to the chat screen or
     * updates the contact. The request is enqueued in every case.
     */
    private void handleCommand(String address, Command command, Contact contact) {
        OutgoingRequest request = createRequest(1542);
        if (command == Constants.presetX22) {
            request.setAddress(address, true);
            if (contact.protocol.equals("yhoo") || contact.protocol.equals("gtlk")) {
                alertBox.dismiss();
                if (navigator.current == accountRecovery) {
                    handleCommand(Constants.presetAq, navigator.current);
                } else {
                    updateContact(address, contact);
                }
            }
        } else {
            request.setAddress(address, false);
        }
        messageQueue.enqueue(request);
        contact.requestCount++;
    }

    /**
     * Stores only the first token, and only while the sign-up or token screen is showing, then
     * offers the two commands created by initResources.
     */
    public final void storeAccountToken(String token) {
        if (currentContact.token == null && (signUpScreen != null && navigator.current == signUpScreen || tokenScreen != null && navigator.current == tokenScreen)) {
            currentContact.token = token;
            if (Constants.presetAv == null) {
                initResources();
            }
            alertBox.setSoftCommands(Constants.presetAv, Constants.laterPreset);
            alertBox.showAlert(getIndexedText(17, currentContact), 2147483647L, 1067, 1);
        }
    }

    /**
     * Does nothing until detailScreen exists; the avatar and the panels are set and the detail
     * screen is enabled in the same call.
     */
    public final void showMessageImage(MenuEntry entry) {
        if (detailScreen != null) {
            if (currentContact.protocol.equals("msn") && currentContact.protocolVersion == 13) {
                int width = entry.icon.getWidth();
                int maxSize = resources.parseRadixInt(66, 10);
                Image icon = entry.icon;
                // For "msn" at protocolVersion 13, an icon wider than resource 66 is scaled to a
                // square of that size; a narrower one is used as it is.
                if (width > maxSize) {
                    icon = StringUtil.scaleImage(entry.icon, maxSize, maxSize);
                }
                galleryView.setIcon(icon);
            }
            avatarImage = entry.icon;
            // images[0] goes to modal and images[1] to avatarPanel, so the array needs at least
            // two entries.
            if (entry.images != null) {
                modal.setIcon(entry.images[0]);
                avatarPanel.setIcon(entry.images[1]);
            }
            ((DetailCanvas) detailScreen).enabled = true;
        }
    }
}
