/*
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
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ChatController implements Runnable, ActionListener {
    private static DropDownList firstDropDown;
    private static DropDownList secondDropDown;
    private static DropDownList thirdDropDown;
    public static String[] menuItems;
    public static ChatClient settings;
    public static byte connectionState;
    public static String editingQuickText;
    public static String clientId;
    public static int retryCount;
    public static String password;
    public static String pendingText = null;
    public static String language;
    public static boolean loggedIn;
    public static boolean busy;
    public static String defaultName;
    public static boolean autoHideDisabled;
    private InactivityTimer connectionHandler;
    private MessageList chatLog;
    private TextInputItem currentItem;
    private TextBox inputBox;
    private int[] barColors;
    /**
     * Entry whose label is the catalog key used by prompts 1036, 1037 and 1039; when it is null,
     * 1037 and 1039 use an empty key.
     */
    private MenuEntry contactEntry;
    private Thread worker;
    private String[] groupNames;
    private TextInputItem cancelButton;
    private MessageList archiveWindow;
    private TextBox messageBox;
    private Animator archiveForm;
    private Animator background;
    private ChatController parent;
    private ChatCanvas chatList;
    /**
     * Reset by prompts 200 and 1050 only when it is non-null.
     */
    private MessageList activeNotifier;
    private ChatCanvas cursorItem;
    /**
     * List whose selected row picks the archiveRecords row deleted by prompt 1030; it is cleared
     * before showArchiveForm rebuilds it.
     */
    private OptionList equipment;
    private ChatCanvas awayScreen;
    private Animator confirmForm;
    /**
     * Row of archiveRecords that prompt 1057 deletes on overwrite; it is set to -1 once that
     * delete succeeds.
     */
    private int elapsed;
    /**
     * Entries of the community chosen in prompt 1036; prompt 1034 dials the single entry or lists
     * them all.
     */
    private Vector queue;
    /**
     * Allow toggle of the add-request screen; it starts checked.
     */
    private ToggleItem dialogE;
    private ChatCanvas blockForm;
    /**
     * Deny toggle of the add-request screen; it starts unchecked.
     */
    private ToggleItem msnToggle;
    private ChatCanvas accountForm;
    /**
     * Add-buddy toggle, created only when the requesting buddy is not already known.
     */
    private ToggleItem banner;
    /**
     * Community display name that prompt 1036 shows and prompt 1034 passes on when more than one
     * entry exists.
     */
    private String message;
    /**
     * Extra option created only for "yhoo" accounts with an unknown buddy; it starts unchecked.
     */
    private ToggleItem footer;
    private String currentMode;
    private String lastError;
    /**
     * When true, prompt 1057 skips its own delete and afterwards returns to a rebuilt archive
     * form; the prompt always sets it back to false.
     */
    private boolean archiveLoading;
    /**
     * True only while prompt 1057 runs the save command, false before and after.
     */
    private boolean archiveChecked;
    /**
     * List whose selected index picks the contact or group used by prompts 1005, 1006 and 1041.
     */
    public ChatCanvas2 accountRecovery;
    public String caption;
    /**
     * Screen that prompt 1036 reopens, unless it is detailScreen, in which case the contact
     * details are rebuilt instead.
     */
    public Object lock;
    public Animator activeForm;
    /**
     * Rows read by the archive prompts; column 1 holds the record id as text and is passed to
     * RecordStore.deleteRecord.
     */
    public String[][] archiveRecords;
    public Messenger messenger;
    /**
     * Built by showAddRequest only while it is null, so the screen is not rebuilt while one
     * already exists.
     */
    public ChatCanvas conversationMenu;
    public boolean chatVisible;
    public ScreenStack navigator;
    public OptionList bag;
    public Contact currentBuddy;
    public MessengerClient chatStore;
    public Vector menuCommands;
    public ChatCanvas detailScreen;
    public boolean autoScroll = true;
    public ToggleItem hudLayer;
    /**
     * Contact name saved by prompt 1005 together with caption, so that prompt 1022 can open the
     * same conversation later.
     */
    public String tag;
    public OptionList contactPicker;
    public Contact currentContact;
    public MessengerClient activeStore;
    public MessageList alertBox;
    public MessengerClient contactStore2;
    /**
     * Community list indexed by bag's selected row in prompt 1036.
     */
    public Vector communities;
    public MessengerClient messageQueue;
    public boolean hasPushConnections;
    public Vector extraFields;
    public boolean busy2;

    /**
     * Builds the screen that asks how to answer a buddy's request to add this account.
     */
    public final void showAddRequest(String newline, ServiceRequest srcEntry) {
        // While a previous screen is still held in conversationMenu, the call does nothing.
        if (conversationMenu == null) {
            conversationMenu = new ChatCanvas(this, 1003);
            conversationMenu.setMode(1);
            conversationMenu.navigateFor(srcEntry, 0);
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
            conversationMenu.setTitle(mainLabel, chatStore.getLocalString(132));
            conversationMenu.anchor = 1;
            // Sets the shared radio icons on ToggleItem before this screen's toggles are created.
            ToggleItem.setIcons(chatStore.getImage("/imgRadioNotSel"), chatStore.getImage("/imgRadioSel"));
            String introLine = MessengerClient.replaceIgnoreCase(introText, "%buddy%", newline);
            conversationMenu.addItem(new ListItem(-1, 0, introLine));
            if (noteText != null) {
                conversationMenu.addItem(new ListItem(-1, 0, noteText));
            }

            this.dialogE = new ToggleItem(6, allowText);
            this.msnToggle = new ToggleItem(6, denyText);
            // 1 when the buddy is already in the contact list
            int known = acc.getHistoryStore(false).findGroupName(newline) == null ? 0 : 1;
            // banner, and footer for "yhoo", are created only in this branch, so later uses of
            // them are guarded by the same known == 0 test.
            if (known == 0) {
                this.banner = new ToggleItem(4, addText);
                if (acc.protocol.equals("yhoo")) {
                    this.footer = new ToggleItem(4, yahooOptionText);
                }
            }

            conversationMenu.addItem(this.dialogE);
            // The order of items differs by protocol. For an unknown "yhoo" buddy it is allow,
            // add, deny, then the extra option. For other unknown buddies it is allow, deny, add.
            // For a known buddy it is allow and deny only.
            if (acc.protocol.equals("yhoo") && known == 0) {
                conversationMenu.addItem(this.banner);
            }

            conversationMenu.addItem(this.msnToggle);
            if (known == 0) {
                if (acc.protocol.equals("yhoo")) {
                    conversationMenu.addItem(this.footer);
                    // Both "yhoo" options are indented by 20, so they appear under the allow and
                    // deny choices.
                    this.footer.setIndent(20);
                    this.banner.setIndent(20);
                    this.footer.checked = false;
                } else {
                    conversationMenu.addItem(this.banner);
                }

                // For an unknown buddy the add option starts checked; the extra "yhoo" option was
                // set unchecked above.
                this.banner.checked = true;
            }

            this.dialogE.checked = true;
            this.msnToggle.checked = false;
            // The header text is taken from whichever item has focus once all items are added.
            conversationMenu.setHeaderText(conversationMenu.focusedItem, -1);
            conversationMenu.addCommand(BaseConfig.okCommand);
            conversationMenu.addCommand(BaseConfig.backCommand);
            conversationMenu.listener = this;
            conversationMenu.listener = this;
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
        // hidden and set to auto-scroll.
        if (accountRecovery != null && navigator.current == accountRecovery) {
            accountRecovery.onHidden();
            accountRecovery.autoScroll = true;
        }

        if (!handled) {
            // Retitles the chat log when setup is recorded as done and the current contact's group
            // is local string 38.
            if (ChatClient.resources.getNumber("APP_SETUP_DONE", 10) == 1) {
                String setupGroup = chatStore.getLocalString(38);
                if (currentContact != null && setupGroup == currentContact.group) {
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
                        this.messageQueue.queueAccountAction(true, buddy, account);
                        MessengerClient history = account.getHistoryStore(false);
                        String groupName = history.firstGroupName();
                        if (groupName == null) {
                            groupName = account.displayName;
                        }

                        // The stripped buddy id is stored as both name fields, with 0 as the last
                        // argument.
                        history.putRecord(groupName, buddy, buddy, 0);
                        history.markDirty();
                        ServiceRequest addRequest = ContactStore.create(1046, account.subType, account);
                        // The queued add request carries the group, the buddy for both names, and
                        // type byte 2.
                        addRequest.setResource(groupName, buddy, buddy, (byte) 2);
                        this.messageQueue.enqueue(addRequest);
                        ++account.pendingCount;
                    } else {
                        this.messageQueue.queueAccountAction(false, buddy, request.account);
                    }

                    this.alertBox.clearHandlers();
                    this.messageQueue.dispatchRequest(request);
                    return 1;
                }
                case 1005:
                    // For a visible contact on an "msn" or "gtlk" account, prompt 1022 asks first
                    // and the method returns 0 without opening the chat. Otherwise the
                    // conversation opens at once.
                    if (command == Constants.chatCommand) {
                        this.caption = this.contactStore2.getContactName(this.accountRecovery.getSelectedIndex());
                        this.tag = this.contactStore2.getContactTag(this.accountRecovery.getSelectedIndex());
                        if (!this.contactStore2.findContactByName(this.tag).hidden && (this.currentContact.protocol.equals("msn") || this.currentContact.isProtocol("gtlk"))) {
                            this.alertBox.closePrompt();
                            this.alertBox.showPrompt(MessengerClient.replaceIgnoreCase(this.chatStore.getLocalString(173), "%buddyName%", this.tag), 2147483647L, 1022, 1, this.tag);
                            return 0;
                        }

                        openConversation(this.tag, this.caption);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1006:
                    if (command == Constants.deleteCommand) {
                        String groupName = this.contactStore2.getContactName(this.accountRecovery.getSelectedIndex());
                        // Default groups are never deleted. For other groups a 1037 request is
                        // queued and the current contact's pendingCount goes up.
                        if (!MessengerClient.isDefaultGroup(groupName)) {
                            ServiceRequest request = this.createAlert(1037);
                            request.setAltTarget(groupName);
                            this.messageQueue.enqueue(request);
                            ++this.currentContact.pendingCount;
                        }
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1008:
                    // Prompts 1008, 1009 and 1010 run showMessage on the payload string with yes;
                    // 1009 uses the block command and the others the add-buddy command.
                    if (command == BaseConfig.yesCommand) {
                        this.showMessage((String) this.alertBox.payload, Constants.addBuddyCommand);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1009:
                    if (command == BaseConfig.yesCommand) {
                        this.showMessage((String) this.alertBox.payload, Constants.blockCommand);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1010:
                    if (command == BaseConfig.yesCommand) {
                        this.showMessage((String) this.alertBox.payload, Constants.addBuddyCommand);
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
                        this.messageQueue.resetAccount(contact);
                    } else {
                        this.messenger.destroyApp(true);
                    }

                    this.alertBox.clearHandlers();
                    return 1;
                case 1012:
                    this.alertBox.resetHandlers();
                    // Prompt 1012 chains straight into prompt 1013 and returns 0; 1013 then stores
                    // "0" under WHERE_TO_FIND_CLIENT for any command.
                    this.alertBox.showPrompt(this.chatStore.loadText("/wheretofind2", false), null, 2147483647L, 1013, 0);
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
                        this.currentContact.confirmEnabled = false;
                        this.currentContact.confirmPending = false;
                        return 1;
                    }
                    break;
                case 1022:
                    if (command == BaseConfig.yesCommand) {
                        // Yes runs showMessage on the payload, then opens the chat, and no only
                        // opens the chat; both use the tag and caption saved by prompt 1005.
                        this.showMessage((String) this.alertBox.payload, Constants.addBuddyCommand);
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
                        this.releaseNotifier();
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
                            store.deleteRecord(Integer.parseInt(this.archiveRecords[this.equipment.getSelectedIndex()][1]));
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
                        int selected = this.bag.getSelectedIndex();
                        ContactStore community = (ContactStore) this.communities.elementAt(selected);
                        String key = community.contactKey;
                        CommunityCatalog.getInstance().removeLink(key);
                        CommunityCatalog.getInstance().addLink(entry, community);
                        this.queue = community.messages;
                        // If the saved screen is detailScreen, the contact details are rebuilt
                        // with the new queue; any other saved screen is simply reopened.
                        if (this.lock == this.detailScreen) {
                            Vector details = this.buildContactDetails(this.contactEntry);
                            this.showContactInfo(this.contactEntry, details, this.queue);
                        } else {
                            this.navigator.openScreen(this.lock);
                        }

                        this.message = community.getDisplayName();
                        this.alertBox.showPrompt(MessengerClient.replaceIgnoreCase(this.chatStore.getLocalString(152), "%buddyname%", this.message), 2147483647L, 1034, 0);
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
                        int selected = this.accountRecovery.getSelectedIndex();
                        String label = ((MenuEntry) this.contactStore2.getItemAt(selected)).label;
                        this.activeStore.removeFromList(label);
                        this.activeStore.removeContact(label);
                        this.accountRecovery.scrollLimit = this.contactStore2.itemCount;
                        if (this.accountRecovery.topIndex > this.accountRecovery.scrollLimit) {
                            this.accountRecovery.topIndex = this.accountRecovery.scrollLimit;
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

                    this.alertBox.closePrompt();
                    return 1;
                case 1047: {
                    ServiceRequest request = (ServiceRequest) MessageList.getSharedInstance().payload;
                    Contact account = request.account;
                    // View removes the request and returns 0 unless the account is "yhoo" or
                    // "msn". Later parks the request in the account's attributes under the buddy
                    // id and renames the group under groupKey. Other commands return 1. autoScroll
                    // is set true on every path.
                    if (command != Constants.viewCommand) {
                        if (command == Constants.laterCommand) {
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
                            account.getHistoryStore(false).setGroupName(MessengerClient.groupKey, groupName);
                            this.messageQueue.dispatchRequest(request);
                            result = 1;
                        }
                    } else {
                        this.messageQueue.removeRequest(request);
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
                    if (command == Constants.openLinkCommand) {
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
                            this.archiveForm.setHeaderTextIcon(chatStore.getImage(this.buildPath("/im_header")), this.equipment.getCurrentText(),
                                    chatStore.getImage(new StringBuffer().append("/").append(this.currentContact.protocol).append("/status_newim").toString()));
                        } else if (equipment != null && navigator.current == equipment) {
                            refreshHeader();
                        }

                        AppController.repaintCanvas();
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

}
