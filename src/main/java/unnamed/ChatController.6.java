/*
 * Coordinates the messaging client's screens. Fields hold the shared widgets, the selected contact
 * and the stores, and methods route user actions between chat views, login forms and option menus.
 * selectContact chooses between refreshing the account view and building a chat screen.
 * openEditForm and openTextBox are the two ways to compose a message: a Form with a history item
 * above a text field, or a standalone TextBox. performLogin and processPendingLogin read
 * credentials and option flags, fill in a server URL and enqueue the login on messageQueue.
 * handleItemEvent dispatches widget events by comparing navigator.current with the cached screens,
 * and most methods expect currentContact to be set first.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ChatController implements Runnable, ActionListener {
    private static DropDownList buddyGroups;
    /**
     * Static handle used as the command target of choiceList in showStatusForm.
     */
    private static ChatController instance;
    private static DropDownList groupList;
    private static DropDownList aimChoice;
    /**
     * Every entry is appended, in order, to buddyListView each time showBuddyList runs.
     */
    public static String[] menuItems;
    /**
     * One-shot draft text: openTextBox copies it into messageBox and then sets it to null, so
     * later openings start empty; removeContact and the hidden-record alert also discard it.
     */
    public static String editingQuickText;
    public static String clientId;
    /**
     * Body text of choiceList when showStatusForm is called with override false.
     */
    public static String infoText = null;
    public static String labelText;
    public static boolean active;
    public static boolean started;
    private Animator animator;
    private MessageList chatLog;
    private TextInputItem buddyNameField;
    private TextBox inputBox;
    private int[] barColors;
    private CacheEntry cacheEntry;
    /**
     * Compared with buddyGroups.selectedIndex: the last entry, and anything past it, means the
     * typed address is kept rather than normalised.
     */
    private String[] groupNames;
    /**
     * Its text is used as the password by performLogin; it is cleared whenever handleItemEvent
     * sees the typed user name move away from the saved one.
     */
    private TextInputItem cancelButton;
    private MessageList notifier;
    /**
     * Created lazily by openTextBox and reused afterwards, so its text, title and close command
     * are reset on every later opening.
     */
    private TextBox messageBox;
    private int[] commandIds;
    /**
     * Its trimmed text is read as the user id by performLogin and compared with
     * currentContact.userName in handleItemEvent.
     */
    private TextInputItem backButton;
    /**
     * Plays the same role for groupList that groupNames plays for buddyGroups.
     */
    private String[] contactNames;
    private InfoList choiceList;
    private ChatCanvas chatList;
    private DropDownList statusChoice;
    /**
     * Address field on addBuddyForm and chatForm; handleItemEvent normalises or trims its text as
     * the selected domain changes.
     */
    private TextInputItem messageField;
    private ArchiveItem archiveWindow;
    private MessageList selectedConversation;
    /**
     * Built once by showBuddyList; later calls only clear and refill it.
     */
    private OptionList buddyListView;
    private TextInputItem contactIdField;
    private ListItem2 autoLoginToggle;
    private ChatCanvas addBuddyForm;
    private ChatCanvas awayScreen;
    private ChatCanvas chatForm;
    private ListItem2 banner;
    private ChatCanvas accountMenu;
    private Vector contactVector;
    private ListItem2 dialogE;
    private ListItem2 msnToggle;
    private ListItem2 dialogSubOption;
    private ChatCanvas actionMenu;
    private ListItem2 msnSubOption;
    private ChatCanvas connectMenu;
    private String lastError;
    private ChatCanvas inviteForm;
    private boolean listOpen;
    public AccountView accountRecovery;
    public Object lock;
    public String[][] archiveRecords;
    public ContactRegistry contactStore;
    /**
     * The checked states of this option, hudLayer and archiveOption are passed to updateDetails as
     * isOnline, useStandby and showHeader, in that order.
     */
    public ListItem2 keepAliveOption;
    public Messenger messenger;
    public ChatCanvas conversationMenu;
    public boolean chatVisible;
    public ScreenStack navigator;
    /**
     * Contact waiting to be logged in; processPendingLogin consumes it once and resets it to null.
     */
    public Contact currentBuddy;
    public AppStore settings;
    public int activeCount;
    /**
     * chatRenderer, composeField and form are rebuilt together on every openEditForm call.
     */
    public ChatItem chatRenderer;
    public TextField composeField;
    public Form form;
    public ChatCanvas detailScreen;
    public boolean autoScroll = true;
    public ListItem2 hudLayer;
    public OptionList contactPicker;
    // Currently selected contact in the UI.
    public Contact currentContact;
    public AppStore activeStore;
    public ListItem2 archiveOption;
    public MessageList alertBox;
    /**
     * Mirrors the NOTIFY_NEW_VERSION setting written by handleItemEvent on accountMenu.
     */
    public boolean notifyNewVersion = true;
    public AppStore contactStore2;
    public AppStore messageQueue;
    /**
     * Restored into clientId when the banner option on accountMenu is checked.
     */
    public String activeClientId;
    public boolean needsRefresh = true;
    /**
     * When true, openEditForm and removeContact call resetChatView before rebuilding or tearing
     * down the chat.
     */
    public boolean dirty;
    public boolean busy;

    // Finds the given contact in the list and switches to its chat screen.
    public final void selectContact(Contact contact) {
        // If an animation is running, the paused alert is resumed before the selected contact
        // changes.
        if (MessageList.isAnimating())
            alertBox.resumeFromPause();
        currentContact = contact;

        needsRefresh = true;
        chatLog.findItem(currentContact);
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
        MessageList messageBuffer = activeStore.getOrCreateConversation(client);

        if (dirty) {
            resetChatView();
            contactStore2.unreadCount = 0;
            contactStore2.contentLength = 0;
        }

        // Create new message input.
        composeField = new TextField(null, "", 256, TextField.INITIAL_CAPS_SENTENCE);
        if (settings.parseRadixInt(86, 10) <= 0) {
            BaseConfig.plainFont.getHeight();
        }

        composeField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND);
        // Create form for input.
        form = new Form(null);
        // Contacts on the "gtlk" protocol get no chatFormCommand on this form.
        if (!currentContact.protocol.equals("gtlk")) {
            form.addCommand(Constants.chatFormCommand);
        }

        form.setCommandListener(AppController.getInstance());

        form.append(composeField);
        // A non-positive value from settings.parseRadixInt(31, 10) falls back to the space left
        // after the compose field. For example, a 300-pixel form and a field needing at least 40
        // pixels give a history pane 260 pixels high.
        int formHeight = settings.parseRadixInt(31, 10);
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
        // A form that is already current is repainted instead of being opened again.
        if (navigator.current != form) {
            navigator.openScreen(form);
        } else {
            chatRenderer.repaintItem();
        }
        // Focus goes to the compose field so the user can type at once.
        navigator.display.setCurrentItem(composeField);

        messageBuffer.repaintNeeded = true;
        chatLog.findItem(currentContact);

    }

    /**
     * Shows the standalone TextBox for writing to client. The box is created on first use and
     * refreshed on later calls, and AppController handles its commands.
     */
    private void openTextBox(String client) {

        // Looks up the record of the last conversation: inside its group when the name belongs to
        // one, otherwise as a plain conversation record.
        if (activeStore.lastConversation != null) {
            String group = contactStore2.findGroupName(activeStore.lastConversation.name);
            CacheEntry cItm;
            if (group != null) {
                cItm = contactStore2.findContact(group, activeStore.lastConversation.name);
            } else {
                cItm = contactStore2.findConversationRecord(activeStore.lastConversation.name);
            }
            // For an "msn" contact whose record is hidden, an alert with indexed text 39 is shown
            // instead, and the pending draft is discarded without opening the box.
            if (currentContact.protocol.equals("msn") && cItm.hidden) {
                String gokAppendHidden = getIndexedText(39, currentContact);
                alertBox.showAlert(gokAppendHidden, 2147483647L, 200);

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
            if (currentContact.closable) {
                if (currentContact.icon.getHeight() != 1 && currentContact.icon.getWidth() != 1)
                    messageBox.addCommand(Constants.closeCommand);
            }
            if (currentContact != null) {
                Constants.sendCommand.setLabel(settings.getLocalString(180));
            }
            if (editingQuickText != null) {
                messageBox.setString(editingQuickText);

                editingQuickText = null;
            }
        } else {
            if (currentContact.closable) {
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
        Constants.sendCommand.setLabel(settings.getLocalString(180));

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
                BaseConfig.selectCommand.setLabel(settings.getLocalString(174));

        }

        contact.attributes = null;

        // Messages still queued for this contact are removed before its stores are closed.
        messageQueue.removeMessagesFor(contact);

        autoScroll = true;

        contact.getOwnStore().add(contact);

        contactStore.remove(contact);
        contact.selected = false;
        if (dirty) {
            resetChatView();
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
        contact.getHistoryStore(false).flush();

        contact.getOwnStore().close();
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
        boolean isOnline = copyBuddy.keepAliveOn;
        boolean useStandby = copyBuddy.hudOn;
        boolean showHeader = copyBuddy.archiveOn;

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

            messageQueue.enqueue(userId, password.getBytes(), copyBuddy);

            copyBuddy.needsSave = false;
            // The item editor opens only when the pending buddy is also the selected contact.
            if (copyBuddy == currentContact) {
                showItemEditor(copyBuddy, true);

            }

            if (activeStore.hasConversations()) {

                if (copyBuddy == currentContact)
                    activeStore.resetConversations();

                if (!copyBuddy.temporary) {
                    copyBuddy.getOwnStore().add(copyBuddy);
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
            buddyListView.setBannerImage(ChatClient.resources.createBlankImage(116, 16), ChatClient.resources.createBlankImage(116, 16));

            buddyListView.setCommand(BaseConfig.doneCommand, 1);
            buddyListView.setTarget(this, BaseConfig.selectCommand);
            buddyListView.listener = this;

            buddyListView.listener = this;
            buddyListView.showNumbers = true;

            if (!chatOpen) {
                BaseConfig.selectCommand.setLabel(settings.getLocalString(174));
                buddyListView.setHeaderText(settings.getImage("/im_header"), settings.getLocalString(157));
                alertBox.subMenuOpen = false;

            } else {
                BaseConfig.selectCommand.setLabel(settings.getLocalString(82));

                buddyListView.setHeaderText(settings.getImage("/im_header"), settings.getLocalString(157));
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
     * Shows the status InfoList. override false shows infoText with statusTargetCommand as the
     * target and statusCommand as the command; override true shows local string 121 with
     * statusCommand as the target.
     */
    public final void showStatusForm(boolean override) {

        if (choiceList == null) {
            choiceList = new InfoList(1046);
            choiceList.setColors(commandIds);
            choiceList.setBannerImage(ChatClient.resources.createBlankImage(116, 16), ChatClient.resources.createBlankImage(116, 16));
            choiceList.listener = this;

            choiceList.setHeaderText(settings.getImage("/im_header"), settings.getLocalString(221));
            choiceList.textAlign2 = 1;
        }
        if (!override) {
            choiceList.setText("\n");
            choiceList.setText(infoText);

            choiceList.setCommandTarget(instance, Constants.statusTargetCommand);
            choiceList.setCommand(Constants.statusCommand, 1);
        } else {
            choiceList.setText("\n");
            choiceList.setText(settings.getLocalString(121));
            choiceList.setCommandTarget(instance, Constants.statusCommand);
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
        if (currentContact.hasProtocol("yhoo")) {
            if (currentContact.sessionKey != null && (!userId.equals(currentContact.userName) || !password.equals(currentContact.note))) {
                currentContact.sessionKey = null;
                settings.putSetting("YHOO_AUTH_COOKIE", currentContact.sessionKey);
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
                messageQueue.enqueue(userId, password.getBytes(), currentContact);

                currentContact.needsSave = false;
                // The subtitle uses the user id after any domain was appended.
                chatLog.setSubtitleFor(userId, currentContact);
                refreshCurrent();
                // Existing conversations are reset, and non-temporary contacts are re-added to
                // their own store.
                if (activeStore.hasConversations()) {
                    activeStore.resetConversations();

                    if (!currentContact.temporary) {
                        currentContact.getOwnStore().add(currentContact);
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
            if (backButton != null)
                backButton.setCursor(0);
        }
        // Event type 5 on archiveWindow acts like openCommand on chatList.
        if (item == archiveWindow && eventType == 5) {

            handleCommand(Constants.openCommand, chatList);
            return;
        }
        Object activeScreen = navigator.current;
        if (accountMenu != null && activeScreen == accountMenu) {

            // Only kind-4 items matter here. Unchecked banner: notifications on, with the client
            // id read from "<PROTOCOL>_CLIENT_ID". Checked: notifications off, with activeClientId
            // restored. Both cases save the two settings.
            if (item.kind == 4) {
                if (!banner.checked) {
                    notifyNewVersion = true;
                    clientId = ((MIDlet) messenger).getAppProperty(currentContact.protocol.toUpperCase() + "_CLIENT_ID");
                    settings.putSetting("_CLIENT_ID", clientId);
                    settings.putSetting("NOTIFY_NEW_VERSION", "1");
                } else {
                    notifyNewVersion = false;
                    clientId = activeClientId;
                    settings.putSetting("_CLIENT_ID", clientId);
                    settings.putSetting("NOTIFY_NEW_VERSION", "0");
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

            // A typed name that differs from a non-empty saved one, when nameDirty is not yet set,
            // marks the contact dirty. It clears the password, turns the three flags off and drops
            // any "yhoo" session key; prevState then unchecks the boxes below.
            if (currentContact.nameDirty || StringUtil.isEmpty(savedId) || typedId.equals(savedId)) {
            } else {
                cancelButton.clearContent();
                currentContact.nameDirty = true;
                currentContact.keepAliveOn = false;
                prevState = true;
                currentContact.hudOn = false;
                currentContact.archiveOn = false;
                if (currentContact.hasProtocol("yhoo") && currentContact.sessionKey != null && !typedId.equals(savedId)) {
                    currentContact.sessionKey = null;
                    settings.putSetting("YHOO_AUTH_COOKIE", currentContact.sessionKey);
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
                if (((ListItem2) item).checked && currentContact.hasProtocol("msn")) {
                    String alertMessage;

                    if (useStandby) {
                        alertBox.resetHandlers();
                        String warningText = isOnline ? "" : settings.getLocalString(128) + "\\n";
                        alertMessage = warningText + settings.getLocalString(198);
                        alertBox.showAlert(alertMessage, 2147483647L, 0);
                    } else {
                        alertBox.resetHandlers();
                        alertMessage = settings.getLocalString(128);
                        alertBox.showAlert(alertMessage, 2147483647L, 0);
                    }

                }

                // Checking hudLayer also checks keepAliveOption, and unchecking keepAliveOption
                // unchecks hudLayer, so standby is never left on without keep-alive.
                if ((item == hudLayer) && hudLayer.checked) {
                    keepAliveOption.checked = true;
                } else if (item == keepAliveOption && !keepAliveOption.checked) {
                    hudLayer.checked = false;
                    useStandby = false;
                }

                currentContact.keepAliveOn = isOnline;
                currentContact.hudOn = useStandby;
                currentContact.archiveOn = showHeader;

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
                    if (currentContact.keepAliveOn)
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
                    if (currentContact.keepAliveOn)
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
            Contact optionSelected2 = ((ServiceRequest) conversationMenu.itemAt(0)).account;

            if (eventType == 5) {
                // For "yhoo", dialogE and msnToggle are kept mutually exclusive with exactly one
                // checked, and each sub-option is cleared whenever its parent is unchecked.
                if (optionSelected2.hasProtocol("yhoo")) {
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
                } else if (optionSelected2.hasProtocol("msn")) {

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
            actionMenu.reset();
            actionMenu.setFocus(Constants.actionCommand);
            actionMenu.setFocus(BaseConfig.doneCommand);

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

}
