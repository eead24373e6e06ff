/*
 * Coordinates the instant-messaging screens for the current contact's protocol and persists
 * per-protocol data. The screen methods build lists, pickers and the archive view lazily and push
 * them onto `navigator`; they need `currentContact` to be set. Status and icon helpers map
 * presence values to labels and `/<protocol>/status_*` image paths through `chatStore`.
 * `parseMessageBlock` walks a length-prefixed server reply record by record into the two `buckets`
 * vectors, using `itemFields` as a code-to-type table. `loadArchive` reads the archive record
 * store into a name-sorted `archiveRecords` table. `saveSettings` and `saveCustomMessages` write
 * fixed-order records through `ByteReader`.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChatController implements Runnable, ActionListener {
    
    /**
     * Pixel width limit for author names in history lines, 40 percent of the screen width; a
     * 240-pixel screen gives 96.
     */
    public static final int barWidth = DisplayCanvas.screenWidth * 40 / 100;
    private static DropDownList buddyGroups;
    private static ChatController instance;
    public static ChatClient settings;
    public static String clientId;
    public static String password = null;
    public static String language;
    public static boolean busy = false;
    private ImageGridView contactList;
    private MessageList chatLog;
    private MenuEntry contactEntry;
    private Thread worker;
    private String[] groupNames;
    private MessageList archiveWindow;
    private TextBox messageBox;
    private OptionList equipment;
    private String lastError;
    private boolean listOpen;
    private boolean dirty2;
    public ChatCanvas2 accountRecovery;
    public String caption;
    public String[][] archiveRecords;
    public ChatCanvas conversationMenu;
    public ScreenStack navigator;
    public MessengerClient chatStore;
    public ChatItem chatRenderer;
    public Vector[] itemFields;
    public Form form;
    public OptionList contactPicker;
    public Contact currentContact;
    public Vector[] buckets;
    public MessageList alertBox;
    public MessengerClient contactStore2;
    public MessengerClient messageQueue;
    public int combo;
    public boolean needsRefresh = true;

    /**
     * Finds the first numbered STATUS setting for the protocol that matches key, ignoring case.
     * For protocol "msn" it tries MSNSTATUS0, MSNSTATUS1 and so on. The count comes from
     * getIndexedText(4, contact) parsed as base 10, so a non-numeric value throws
     * NumberFormatException. A count of 0 skips the loop and yields Online.
     */
    public final String statusLabel(final String key, final Contact contact) {
        int matchIndex = 0;
        final int count = Integer.parseInt(getIndexedText(4, contact), 10);
        while (matchIndex < count) {
            if (StringUtil.equalsIgnoreCase(key, chatStore.getLocalSetting(contact.protocol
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
        String result = instance.chatStore.getLocalSetting(contact.protocol.toUpperCase() + key);
        if (result == null || result.length() == 0) {
            result = instance.chatStore.getLocalSetting(key);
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
                final ThemeBitmap background = new ThemeBitmap(0, chatStore.loadResourceBytes(path), 0, 0xFF0000);
                chatStore.putCachedObject("bltheme" + protocolName, background);
                chatStore.putCachedObject("bltheme" + protocolName, background);
            }
            if (chatStore.getCachedObject("/imsend" + protocolName) == null) {
                final ThemeBitmap outgoing = new ThemeBitmap(null, null, null,
                        chatStore.loadResourceBytes("/" + protocolName + "/imsend"),
                        "audio/midi");
                chatStore.putCachedObject("/imsend" + protocolName, outgoing);
                // The send sound is tagged "audio/midi", while the receive sound takes its MIME
                // type from server string 186.
                final String mimeType = chatStore.getServerString(186);
                final ThemeBitmap incoming = new ThemeBitmap(null, null, null,
                        chatStore.loadResourceBytes("/" + protocolName + "/imrcv"), mimeType);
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
        equipment.setHeaderTextIcon(chatStore.getImage(buildPath("/im_header")), chatStore.getLocalString(171), badge);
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
            contactList.listener = this;
            DisplayCanvas.setActive(false);
            settings.setupScreen(contactList, null, buildPath("/im_header"));
            contactList.setGridSize(BaseConfig.helpCommand, 1);
            contactList.loadState = 1;
        } else {
            contactList.clearItems();
        }
        contactList.setHeaderText(chatStore.getImage(buildPath("/im_header")),
                getIndexedLabel(14, currentContact));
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
        if (ownStore.findConversationByName(buddyName) == null) {
            return;
        }
        final MessengerClient historyStore = contact.getHistoryStore(false);
        // When the conversation is no longer named, this branch leaves the screen and marks dirty2
        // if the conversation menu was showing. It reloads accountRecovery and clears
        // lastConversation. Otherwise the other branch reopens the renderer on lastConversation,
        // which must happen before close() is called on it.
        if (!ownStore.hasConversationNamed(buddyName)) {
            if (!dirty) {
                if (conversationMenu != null && navigator.current.equals(conversationMenu)) {
                    dirty2 = true;
                }
                navigator.goBack();
            }
            accountRecovery.reloadConversation();
            ownStore.lastConversation = null;
            chatLog.setTitleFor(null, contact);
            accountRecovery.onTick();
            accountRecovery.requestRepaint();
            chatRenderer.resetTimer();
        } else {
            chatRenderer.open(ownStore.lastConversation, historyStore, ownStore, contact);
            ownStore.lastConversation.close();
            chatLog.refresh();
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
     * units, and returns the same array. Each call swaps only the first adjacent pair that is out
     * of order and then recurses. ["b","a","c"] becomes ["a","b","c"], and the next call finds no
     * pair and returns. The last element is compared with itself, so it never triggers a swap. A
     * null element throws NullPointerException.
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
                break;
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
     * user "me", "hi" becomes "me: hi". Names are cut to barWidth. The loop stops at the first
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
            String trimmed = StringUtil.truncateWithEllipsis(prefix2, BaseConfig.plainFont, barWidth);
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
     * title, with no numbering and no command handler. The help command sits in slot 1 in both
     * cases.
     */
    private void showArchiveForm() {
        loadArchive(true);
        if (equipment == null) {
            equipment = new OptionList(1036);
            archiveWindow = MessageList.getListInstance();
            equipment.listener = this;
            archiveWindow.listener = this;
        }
        refreshHeader();
        if (archiveRecords.length > 0) {
            equipment.showNumbers = true;
            equipment.title = null;
            equipment.addCommand(BaseConfig.deleteCommand);
            equipment.setCommandHandler(this, Constants.archiveActions);
            for (int i = 0; i < archiveRecords.length; i++) {
                if (archiveRecords[i][0] != null) {
                    equipment.addItem("" + i, archiveRecords[i][0]);
                }
            }
        } else {
            equipment.showNumbers = false;
            equipment.setCommandSlot((MenuCommand) null, 0);
            equipment.setCommandHandler(this, null);
            equipment.title = chatStore.getLocalString(141);
        }
        equipment.setCommandSlot(BaseConfig.helpCommand, 1);
        navigator.openScreen(equipment);
    }

    /**
     * Builds the picker only on the first call and fills it with each buddy's toString(). Later
     * calls reopen the existing picker with its original items and title and ignore the new
     * arguments.
     */
    private void showConversationForm(final Vector buddies, final String title) {
        if (contactPicker == null) {
            contactEntry.reset();
            contactPicker = new OptionList(1045);
            contactPicker.clear();
            contactPicker.listener = this;
            contactPicker.setHeaderText(chatStore.getImage(buildPath("/im_header")), title);
            contactPicker.setTitleHeight(contactPicker.titleHeight);
            contactPicker.setCommandHandler(this, Constants.presetAlt);
            contactPicker.setCommandSlot(BaseConfig.helpCommand, 1);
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
        return chatStore.loadImage(path.append("/").append(contact.protocol).append(iconName)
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
            customMessages = contact.names;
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
     * "settings" + protocol. Returns false only when storing throws or returns an id of 0 or less.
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
            reader.writeString(contact.alertText);
            reader.writeByte((byte) (contact.saveHistory ? 1 : 0));
            // The stored auto-connect byte is 1 when either blocked or autoConnect is set.
            boolean autoConnect = contact.blocked;
            if (!contact.blocked && contact.autoConnect) {
                autoConnect = true;
            }
            reader.writeByte((byte) (autoConnect ? 1 : 0));
            reader.writeByte((byte) (contact.useSsl ? 1 : 0));
            if (contact.isProtocol("msn")) {
                reader.writeString(contact.statusText);
            }
            reader.writeByte((byte) (contact.autoSignIn ? 1 : 0));
            reader.writeByte((byte) (contact.hideOffline ? 1 : 0));
            reader.writeInt(contact.state);
            reader.writeUtf(contact.payload);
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
            return true;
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
        final int maxWidth = DisplayCanvas.screenWidth * 2;
        if (entry.tags != null) {
            if (entry.tags[0] != "") {
                mood = entry.tags[0];
            }
            details.addElement(mood);
            if (entry.tags[1] != "") {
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
            contactKey = contactStore2.getDefaultDisplay(accountRecovery.getSelectedContactId());
            title = contactStore2.getGroupFor(accountRecovery.getSelectedContactId());
        }
        final MenuEntry entry = contactStore2.findContactByName(title);
        Vector participants;
        if (entry != null && entry.isRoot()) {
            participants = contactStore2.getContactsFor(title);
        } else {
            participants = new Vector();
            participants.addElement(contactKey);
        }
        final MenuEntry selectedContact = (MenuEntry) contactStore2
                .getItemFor(accountRecovery.getSelectedContactId());
        final String name = selectedContact.label;
        CommunityCatalog.getInstance().removeByKey(name);
        CommunityCatalog.getInstance().persist();
        final ServiceRequest request = createAlert(1046);
        final Vector titles = new Vector(1, 1);
        titles.addElement(title);
        request.setLists(participants, titles);
        messageQueue.enqueue(request);
        currentContact.pendingCount++;
        for (int i = 0; i < participants.size(); i++) {
            contactStore2.linkContact((String) participants.elementAt(i), title);
        }
        accountRecovery.onUp();
        currentContact.getHistoryStore(true);
    }
}
