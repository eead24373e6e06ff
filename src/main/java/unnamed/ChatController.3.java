/*
 * Builds and shows the chat client's form screens on one shared screen stack. There are five: an
 * account form for the current contact, a contact detail screen, a name editor, a mood/status form
 * and an ID entry form. Each method creates its ChatCanvas on first use and later reuses it by
 * clearing its items. It fills the canvas with text, check and list items whose captions come from
 * numbered localized strings for the contact, then pushes it through navigator. The protocol
 * string of currentContact picks every variant, so currentContact must be set before any of these
 * methods runs. The static drop-downs hold domain and status choices across calls.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class ChatController implements Runnable, ActionListener {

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
            chatList.owner = this;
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
                addMenuCommands(activeNotifier);
            }
        }
        // activeNotifier can still be null here, because the canvas may already exist or may have
        // been created in edit mode, so the instance is fetched again.
        if (activeNotifier == null) {
            activeNotifier = MessageList.getListInstance();
        }
        // The list width is the sum of two values taken from chatLog.
        activeNotifier.listWidth = chatLog.domain + chatLog.suffix;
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
            chatList.setLeftCommand(BaseConfig.deleteCommand);
        }
        if (!z2) {
            chatList.setCommand(BaseConfig.exitCommand, 1);
        } else {
            chatList.setCommand(BaseConfig.doneCommand, 1);
            chatList.setCommand(Constants.saveCommand, 0);
        }
        chatList.setHeaderImage(chatStore.getImage(buildPath("/im_header")));
        if (z2) {
            chatList.setHeaderImage(chatStore.getImage(buildPath("/im_header")));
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
            archiveOption.reset();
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
                selectGtalkDomain(chatcanvas, s3);
                if (!StringUtil.isEmpty(s3) && s3.indexOf("@") < 0 && groupList.getSelectedItem().compareTo(getState().getLocalString(148)) != 0) {
                    s3 = (new StringBuffer()).append(s3).append(groupList.getSelectedItem()).toString();
                }
            }
            // For "msn" the domain is appended to the name. The status drop-down is built only
            // once: its size is getIndexedLabel(4) parsed as decimal, and label j is the setting
            // "<PROTOCOL>STATUS<j>", for example "MSNSTATUS0".
            if (contact.isProtocol("msn")) {
                selectMsnDomain(chatcanvas, s3);
                s3 = appendDomain(s3);
                if (aimChoice == null) {
                    aimChoice = new DropDownList(getIndexedText(78, contact));
                    int i = Integer.parseInt(getIndexedLabel(4, contact), 10);
                    errors = new String[i];
                    for (int j = 0; j < i; j++) {
                        errors[j] = chatStore.getLocalSetting((new StringBuffer()).append(contact.protocol.toUpperCase()).append("STATUS").append(j).toString());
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
            Image[] icons = commandMenu.icons;
            commandMenu.setImages(null, null);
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
            archiveOption.checked = contact.statusOption;
            chatcanvas.owner = messenger;
            // With an empty password and a filled name, focus goes to the password field, except
            // for "msn" names that start with "@". With a password and outside edit mode, focus
            // and the navigation command go to submit.
            if (StringUtil.isEmpty(s18) && !StringUtil.isEmpty(s3)) {
                if (contact.isProtocol("msn")) {
                    if (!s3.startsWith("@")) {
                        chatcanvas.setFocus(cancelButton);
                    }
                } else {
                    chatcanvas.setFocus(cancelButton);
                }
            } else if (!z2 && !StringUtil.isEmpty(s18)) {
                chatcanvas.setFocus(commandMenu);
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
                alertBox.showAlert(getIndexedText(40, currentContact), 0x7fffffffL, 0x3fa, 1);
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
        detailScreen.owner = messenger;
        initColors();
        String s2 = getIndexedText(112, currentContact);
        String s4;
        // The header suffix is " - " plus element 2, unless element 2 is exactly " - ", which
        // gives no suffix.
        if (!((String) vector.elementAt(2)).equals(" - ")) {
            s4 = (new StringBuffer()).append(" - ").append((String) vector.elementAt(2)).toString();
        } else {
            s4 = "";
        }
        detailScreen.setHeaderText(chatStore.getImage(buildPath("/im_header")), (new StringBuffer()).append(s2).append(s4).toString());
        detailScreen.textAlign = 1;
        detailScreen.setCommand(BaseConfig.helpCommand, 1);
        detailScreen.setNavigation(messenger, null);
        activeNotifier = MessageList.getListInstance();
        detailScreen.setLeftCommand(BaseConfig.deleteCommand);
        // Only "msn" contacts with typeCode 13 show an avatar. An icon wider than local int 66
        // (default 10) is scaled to a square of that size, for example 96 wide with limit 48 gives
        // 48x48. The unscaled icon is kept in avatarImage.
        if (currentContact.protocol.equals("msn") && currentContact.typeCode == 13) {
            galleryView = new ListItem(9, 4, "");
            if (menuEntry.icon != null) {
                int i = menuEntry.icon.getWidth();
                int j = chatStore.getLocalInt(66, 10);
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
        String s5 = (new StringBuffer()).append(menuEntry.getPrefix(currentContact)).append(vector.elementAt(4).toString()).toString();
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
        if (currentContact.protocol.equals("msn") && currentContact.typeCode == 13) {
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
            awayScreen.owner = this;
            currentItem = new TextInputItem(chatStore.getLocalString(83), 2);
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
        awayScreen.setHeaderText(chatStore.getImage(buildPath("/im_header")), s1);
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
            equipped.owner = this;
            String s;
            if ((s = getIndexedText(19, currentContact)) == null || s.length() == 0) {
                s = chatStore.getLocalString(102);
            }
            equipped.setHeaderText(chatStore.getImage(buildPath("/im_header")), s);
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
            addBuddyForm.owner = this;
            messageField = new TextInputItem("Enter ID ", 2);
            messageField.maxLength = 512;
            Constants.addContactCommand.setLabel(chatStore.getLocalString(180));
            addBuddyForm.addCommand(Constants.addContactCommand);
            addBuddyForm.setCommand(BaseConfig.helpCommand, 1);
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
            selectGtalkDomain(addBuddyForm, null);
        }
        if (currentContact.protocol.equals("msn")) {
            selectMsnDomain(addBuddyForm, null);
        }
        messageField.setText(s2);
        addBuddyForm.addItem(messageField);
        addBuddyForm.setHeaderText(chatStore.getImage(buildPath("/im_header")), getIndexedText(12, currentContact));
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
     * Static domain list for "msn", shared by every instance and positioned by selectMsnDomain.
     */
    private static DropDownList buddyGroups;
    private static ChatController instance;
    /**
     * Static domain list for "gtlk", positioned by selectGtalkDomain.
     */
    private static DropDownList groupList;
    /**
     * Built only while null, so its items come from the first "msn" contact whose account form was
     * built.
     */
    private static DropDownList aimChoice;
    public static ChatClient settings;
    public static String clientId;
    public static String password;
    public static String pendingText = null;
    public static String language;
    public static boolean loggedIn;
    public static String defaultDomain;
    private Dispatcher dispatcher;
    private Registry registry;
    private MessageList chatLog;
    private TextInputItem currentItem;
    private TextBox messageBox;
    private int[] barColors;
    private MenuEntry contactEntry;
    private String[] groupNames;
    /**
     * Password/note field of the account form.
     */
    private TextInputItem cancelButton;
    private TextBox inputBox;
    /**
     * User name field of the account form.
     */
    private TextInputItem backButton;
    private ChatCanvas chatList;
    private DropDownList choiceList;
    private TextInputItem messageField;
    /**
     * Status labels backing aimChoice, indexed from 0.
     */
    private String[] errors;
    private ListItem commandMenu;
    private MessageList activeNotifier;
    private ListItem2 banner;
    private ChatCanvas addBuddyForm;
    private ChatCanvas awayScreen;
    /**
     * Index into accountList of the last chosen account, or -1 for none.
     */
    private int lastCommunityIndex = -1;
    private TextInputItem messageField2;
    private ListItem2 awayLabel;
    private ChatCanvas equipped;
    private ListItem2 extraOption;
    private ListItem2 altOption;
    private String lastError;
    private boolean busy;
    private boolean historyLoaded;
    public ImageLoader accountRecovery;
    /**
     * Checkbox set when the contact remembers its password or logs in automatically.
     */
    public ListItem2 keepAliveOption;
    public Messenger messenger;
    public Image avatarImage;
    public ScreenStack navigator;
    public Contact currentBuddy;
    public MessengerClient chatStore;
    public ListItem galleryView;
    public ChatCanvas detailScreen;
    /**
     * Checkbox mirroring the contact's auto-login flag.
     */
    public ListItem2 hudLayer;
    public Vector accountList;
    public Contact currentContact;
    public ListItem modal;
    /**
     * Checkbox mirroring the contact's statusOption.
     */
    public ListItem2 archiveOption;
    public MessageList alertBox;
    public ListItem avatarPanel;
    public Vector extraFields;
    /**
     * One-shot flag consumed by buildChatScreen to make the account form the root screen.
     */
    public boolean archiveMode;
    public boolean dirty;

}
