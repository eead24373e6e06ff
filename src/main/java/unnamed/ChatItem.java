/*
 * Draws one conversation as a custom Form item: rows of message fragments with sender prefixes,
 * emoticon cells, highlighted link spans and a scrollbar, under a header panel and a strip listing
 * every open conversation. `open()` binds the conversation, the stores and the contact record,
 * builds the strip through `loadChat()` and sizes the rows. `traverse()` maps the Canvas key
 * directions: left and right switch conversation through `switchChat()`, while up and down move
 * through items; both end in `setForm()`/`updateCommands()`, which rebuild the Form's command
 * menu. `paint()` reloads the strip when the store reports changes, marks the chat read and draws
 * everything. The static `form`, `selectedIndex` and `visibleLines` are shared between these, so
 * `setForm()` and `open()` must run before traversal or painting.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatItem extends CustomItem
{
  /**
   * Shared font for message rows, copied from `FormScreen.bodyFont` when the class loads, so that
   * font must be set before this class is first used.
   */
  public static Font font;
  /**
   * Number of message rows that fit below the header. It is zero until `open()` computes it from
   * `contentHeight`, `contentTop` and `rowHeight`.
   */
  public static int visibleLines = 0;
  public static Form form;
  /**
   * Item index under the cursor. `paint()` sets it to -1 when the chat has no selection
   * (`repaintNeeded`), so nothing is highlighted.
   */
  public static int selectedIndex = 0;
  public static int lineHeight;

  static {
    font = FormScreen.bodyFont;
    lineHeight = font.getHeight();
  }

  /**
   * Pixel pitch of one message row, derived in `open()` from the font height and the contact's
   * cell height.
   */
  public int rowHeight = 0;

  private Image backgroundImage;

  public MessageList messageList;

  /**
   * Line number of the first drawn row. `paint()` matches it against each item's `width` field,
   * which holds that item's line number.
   */
  private int topLine = 0;

  /**
   * Exclusive end line of the drawn rows, capped at the chat's total line count `topY`.
   */
  private int bottomLine = 0;

  public MessageList currentChat;

  /**
   * Copy of `currentChat.topY`, the conversation's total line count, taken at each paint.
   */
  public int messageCount = 0;

  public boolean dirty = false;

  /**
   * When set, `paint()` draws the conversation strip a second time after the header, then clears
   * the flag.
   */
  public boolean needsRepaint = false;

  /**
   * Cleared by `paint()` once no conversation is pending a redraw, which also resets the poll
   * interval and idle counter.
   */
  public boolean scrollPending = true;

  public int incomingColor;

  public MessengerClient contactStore;

  public Contact protocol;

  public MessengerClient chatStore2;

  public MessageList statusPanel;

  public ThemeManager iconCache;

  public MessengerClient theme;

  public boolean allowExtras;

  /**
   * Stores the compose field's text as the current chat's `subtitleText`, so that `getSubtitle()`
   * restores it later; it must run before `currentChat` changes.
   */
  private void saveDraft()
  {
    if (this.currentChat != null)
    {
      this.currentChat.subtitleText = this.app.composeField.getString();
    }
  }

  public boolean showProfile = true;
  /**
   * Y coordinate where message rows begin: the header panel's `labelY` plus the strip's
   * `lineCount`.
   */
  private int contentTop;
  /**
   * Non-zero when the strip has items; `paint()` draws the strip only then.
   */
  public int listPosition = 0;

  public ChatController app = null;

  /**
   * Tick counter set to `5000 / pollInterval`, so a 100 ms interval gives 50.
   */
  public int idleTime = Integer.MAX_VALUE;

  private int imageY = 0;

  private int pollInterval = 100;

  /**
   * Range of item indexes drawn by the last paint; `updateCommands()` offers link or call commands
   * only when the cursor lies inside it.
   */
  private int firstVisible;
  private int lastVisible;
  public int margin = 0;

  public int outgoingColor;

  public int contentWidth = 0;

  public int contentHeight = 0;

  public Component selectedItem = new Component(0, "", null);

  public boolean readOnly = false;

  /**
   * Scrollbar thumb geometry computed in `paint()`.
   */
  private int thumbTop = 0;

  private int thumbHeight = 0;

  private int thumbY = 0;

  private int lineCount = 0;

  /**
   * All four size hints return the fixed `contentWidth`/`contentHeight`, ignoring the size the
   * Form offers.
   */
  public final int getMinContentWidth()
  {
    return contentWidth;
  }

  public final int getMinContentHeight()
  {
    return contentHeight;
  }

  public final int getPrefContentWidth(int width)
  {
    return contentWidth;
  }

  public final int getPrefContentHeight(int height)
  {
    return contentHeight;
  }

  public final void resetTimer() {
    this.idleTime = Integer.MAX_VALUE;
    this.pollInterval = 500;
  }

  public final void show()
  {
    showNotify();
  }

  public final void repaintItem()
  {
    repaint();
  }

  /**
   * Removes the old command from the Form and returns a new `Command.SCREEN` (type 1) command with
   * priority 10. Callers store the result back, so a later remove targets the command actually
   * shown.
   */
  private static MenuCommand replaceCommand(MenuCommand existing, String label) {
    form.removeCommand(existing);
    return new MenuCommand(label, 1, 10);
  }

  public final void setForm(Form form2)
  {
    form = form2;
    updateCommands();
  }

  /**
   * Removes `cmd1` if it is non-null, otherwise `cmd2`; never both. That is why `updateCommands()`
   * removes `selectedTextCommand` again on its own.
   */
  private static void removeCommandPair(Command cmd1, Command cmd2) {
    if (cmd1 == null) {
      if (cmd2 == null) {
        return;
      }
      form.removeCommand(cmd2);
      return;
    }
    form.removeCommand(cmd1);
  }

  /**
   * Adds `cmd1` when it is non-null, otherwise `cmd2`, so the first argument acts as the preferred
   * variant.
   */
  public static void addCommandPair(Command cmd1, Command cmd2)
  {
    if (cmd1 == null) {
      form.addCommand(cmd2);
    } else {
      form.addCommand(cmd1);
    }
  }

  /**
   * Requests a rescroll and repaint only when the conversation differs from the current one and
   * its title has a contact entry.
   */
  public final void onChatSwitched(MessageList conversation) {
    MenuEntry contact = this.app.contactStore2.findContactEntry(conversation.titleText);
    if (this.currentChat != conversation && contact != null) {
      this.scrollPending = true;
      this.needsRepaint = true;
    }
  }

  /**
   * `dir` uses Canvas key directions: RIGHT (5) and LEFT (2) cycle the strip, but only with a live
   * selection and more than one conversation. DOWN (6) scrolls forward; once it reaches the
   * no-selection state it returns false, so the Form moves focus out of the item. UP (1) scrolls
   * back, or on return from that state reselects from the last item.
   */
  public final boolean traverse(int dir, int viewWidth, int viewHeight, int[] visRect)
  {
    boolean ret = true;
    int n_itemsVector = this.currentChat.items.size();

    switch (dir) {
    case 5:
      if (!this.currentChat.repaintNeeded && this.messageList.itemTotal > 1) {
        saveDraft();
        this.messageList.moveDownSubMenu();
        switchChat();
      }
      break;
    case 2:
      if (!this.currentChat.repaintNeeded && this.messageList.itemTotal > 1) {
        saveDraft();
        this.messageList.moveUpSubMenu();
        switchChat();
      }
      break;
    case 6:
      if (n_itemsVector > 0) {
        this.currentChat.scrollForward(visibleLines);
        selectedIndex = this.currentChat.getCursorIndex();
        if (this.currentChat.scrollable) {
          this.currentChat.repaintNeeded = true;
        }
        setForm(form);
      } else {
        this.currentChat.repaintNeeded = true;
      }
      if (this.currentChat.repaintNeeded) {
        ret = false;
      }
      break;
    case 1:
      if (!this.currentChat.repaintNeeded) {
        if (n_itemsVector > 0 && this.currentChat.getItemCount() != 0) {
          this.currentChat.scrollBack(visibleLines);
          selectedIndex = this.currentChat.getCursorIndex();
          setForm(form);
        }
      } else {
        if (n_itemsVector > 0) {
          // Puts the item position at the last item before stepping back one, so selection resumes
          // at the bottom of the chat.
          this.currentChat.labelY = (n_itemsVector - 1);
          this.currentChat.moveSelection(-1);
        }
        this.currentChat.repaintNeeded = false;
        setForm(form);
      }
      break;
    }

    // The whole item is reported as the visible area, because the Form only scrolls the item as a
    // unit.
    visRect[0] = 0;
    visRect[1] = 0;
    visRect[2] = contentWidth;
    visRect[3] = contentHeight;

    // The strip is marked dirty only while the chat has a live selection.
    this.messageList.dirty = (!this.currentChat.repaintNeeded);
    this.messageList.setFlags(false, false);
    StringUtil.markKeyTime();
    repaint();
    return ret;
  }

  /**
   * Strips every context-dependent command first, then re-adds commands from the current state.
   * The selection type comes from the cursor item: type 4 offers open-link and type 16 offers
   * call, each labelled with the selected text. Both are offered only when something is selected
   * and the cursor is within the rows last painted.
   */
  public final void updateCommands() {
    removeCommandPair(null, Constants.blockCommand);
    removeCommandPair(null, Constants.unblockCommand);
    removeCommandPair(null, Constants.manageContactCommand);
    int n_itemsVector = this.currentChat.items.size();
    if (n_itemsVector <= 0) {
      removeCommandPair(null, Constants.optionDelta);
    }
    // Each pair call removes only its first command while that is non-null, so
    // `selectedTextCommand` is removed separately below.
    removeCommandPair(Constants.openLinkCommand, Constants.selectedTextCommand);
    removeCommandPair(Constants.callCommand, Constants.selectedTextCommand);
    removeCommandPair(null, Constants.selectedTextCommand);
    removeCommandPair(null, Constants.contactDetailsCommand);
    int conversationState = 0;
    if (this.currentChat.topY != 0) {
      selectedIndex = this.currentChat.getCursorIndex();
      conversationState = this.currentChat.getCurrentItemType();
      if (this.currentChat.repaintNeeded) {
        conversationState = 0; // nothing is selected
      }
      if (!this.currentChat.repaintNeeded && conversationState != 0 && this.currentChat.getCursorIndex() >= this.firstVisible && this.currentChat.getCursorIndex() <= this.lastVisible) {
        switch (conversationState) {
        case 4: {
          String label = this.currentChat.getSelectedText();
          Constants.selectedTextCommand.setLabel(label);
          addCommandPair(Constants.openLinkCommand, Constants.selectedTextCommand);
          break;
        }
        case 16: {
          String label = this.currentChat.getSelectedText();
          Constants.selectedTextCommand.setLabel(label);
          addCommandPair(Constants.callCommand, Constants.selectedTextCommand);
          break;
        }
        }
      }
    }

    if (!this.readOnly) {
      form.addCommand(Constants.sendCommand);
      // The extra command needs an open sub menu, a protocol other than "gtlk" and `allowExtras`
      // from the contact record.
      if (this.currentChat.subMenuOpen && !protocol.isProtocol("gtlk") && this.allowExtras) {
        Constants.extraUniform = replaceCommand(Constants.extraUniform, this.app.getIndexedText(95, protocol));
        addCommandPair(null, Constants.extraUniform);
      }
    }

    if (!this.readOnly) {
      addCommandPair(null, Constants.closeChatCommand);
    }

    if (n_itemsVector > 0) {
      addCommandPair(null, Constants.optionDelta);
    }

    // For protocols other than "yhoo", a hidden contact, or a title found in neither a group nor
    // the conversation records, gets unblock; any other title gets block. For "yhoo", block is
    // offered only when the title is in no group.
    if (this.showProfile) {
      MenuEntry c = null;
      String g = this.contactStore.findGroupName(this.currentChat.titleText);
      if (g != null) {
        c = this.contactStore.findContact(g, this.currentChat.titleText);
      }
      if (!this.protocol.protocol.equals("yhoo")) {
        if (c != null && c.hidden) {
          Constants.unblockCommand = replaceCommand(Constants.unblockCommand, this.app.getIndexedText(98, protocol));
          addCommandPair(null, Constants.unblockCommand);
        } else {
          if (c == null && this.currentChat != null) {
            c = this.contactStore.findConversationRecord(this.currentChat.titleText);
          }
          if (c == null || c.hidden) {
            Constants.unblockCommand = replaceCommand(Constants.unblockCommand, this.app.getIndexedText(98, protocol));
            addCommandPair(null, Constants.unblockCommand);
          } else {
            Constants.blockCommand = replaceCommand(Constants.blockCommand, this.app.getIndexedText(111, protocol));
            addCommandPair(null, Constants.blockCommand);
          }
        }
      }
      else if (g == null)
      {
        Constants.blockCommand = replaceCommand(Constants.blockCommand, this.app.getIndexedText(111, protocol));
        addCommandPair(null, Constants.blockCommand);
      }
    }

    // Manage-contact is offered only for titles not filed under any group.
    if (this.contactStore.findGroupName(this.currentChat.titleText) == null) {
      Constants.manageContactCommand = replaceCommand(Constants.manageContactCommand, this.app.getIndexedText(114, protocol));
      Constants.manageContactCommand.setLabel(this.app.getIndexedText(114, protocol));
      addCommandPair(null, Constants.manageContactCommand);
    }
    if (!this.readOnly) {
      Constants.contactDetailsCommand = replaceCommand(Constants.contactDetailsCommand, this.app.getIndexedText(112, protocol));
    }
    if (this.contactStore.findGroupName(this.currentChat.titleText) != null) {
      // Adds `contactDetailsCommand` when it is non-null, otherwise `extraFoxtrot`.
      addCommandPair(Constants.contactDetailsCommand, Constants.extraFoxtrot);
    }

    if (!this.readOnly) {
      Constants.setOnlineCommand = replaceCommand(Constants.setOnlineCommand, this.app.getIndexedText(101, protocol));
      // The two preset commands appear only when `presetList` is non-empty.
      if (Constants.presetList.length > 0) {
        addCommandPair(null, Constants.presetWhiskey);
        addCommandPair(null, Constants.presetXray);
      }
    }

    // `presetNovember` is added when nothing or a type-1 item is selected.
    if ((conversationState == 0 || conversationState == 1) && !this.readOnly) {
      addCommandPair(null, Constants.presetNovember);
    }
  }

  /**
   * `currentChat`, `contactStore`, `protocol` and `chatStore2` are all assigned before
   * `loadChat()`, which reads them. The chat starts with no selection (`repaintNeeded` true).
   */
  public final void open(MessageList currentChat, MessengerClient contactStore, MessengerClient chatStore, Contact contactrecord)
  {
    this.currentChat = currentChat;
    this.contactStore = contactStore;
    this.protocol = contactrecord;
    this.currentChat.repaintNeeded = true;
    this.currentChat.items.size();

    this.currentChat.getCurrentItemY();

    this.chatStore2 = chatStore;

    loadChat(currentChat, true);

    // Background image, message colours and feature flags all come from the theme and the contact
    // record.
    this.backgroundImage = this.iconCache.getThemeBitmap(contactrecord).getImage();
    this.outgoingColor = this.theme.getColor(78);
    this.incomingColor = this.theme.getColor(75);

    this.showProfile = contactrecord.profileEnabled;

    this.allowExtras = contactrecord.extrasAllowed;

    Constants.sendCommand.setLabel(this.theme.getLocalString(180));
    Constants.unblockCommand.setLabel(this.app.getIndexedText(98, contactrecord));
    this.rowHeight = lineHeight;
    // Rows grow to fit tall emoticon cells. With a line height of 14, a cell height of 20 and
    // spacing of 2, the row is 20 - 4 + 1 = 17, then 18 after the increment; with a cell height of
    // 12 it stays 14 + 1 = 15.
    if (this.rowHeight < contactrecord.getCellHeight()) {
      this.rowHeight = (contactrecord.getCellHeight() - 2 * contactrecord.lineSpacing + 1);
    }
    this.rowHeight += 1;

    this.listPosition = (this.messageList.itemTotal >= 1 ? this.messageList.lineCount : 0);
    this.contentTop = this.statusPanel.labelY + this.messageList.lineCount;
    // Example: `contentHeight` 200 and `contentTop` 40 give 157 / 18 = 8 visible rows.
    visibleLines = this.contentHeight - this.contentTop - 3;
    visibleLines /= this.rowHeight;
    // The header is shifted below the strip only when this item is the app's active renderer and a
    // last conversation exists.
    if (this.app.chatRenderer == this && this.messageList.itemTotal >= 1 && this.chatStore2.lastConversationRef != null)
    {
      this.statusPanel.setOffset(this.listPosition);
    }

    this.messageList.setSelectionColors(this.theme.getColor(195), this.theme.getColor(196));
    updateStatusPanel();

    // Restores the draft text saved for this conversation by `saveDraft()`.
    this.app.composeField.setString(this.currentChat.getSubtitle());
  }

  /**
   * `contentHeight` stays 0 unless `j` is positive. The width is the screen width minus a
   * configured margin (key 67, default 10).
   */
  public ChatItem(String str, int j)
  {
    super("");

    this.margin = ChatController.getState().getIntValue(67, 10);
    this.app = ChatController.getInstance();
    this.statusPanel = MessageList.getDefaultInstance();
    this.theme = ChatController.getState();
    this.iconCache = ThemeManager.getInstance();
    this.messageList = new MessageList(false, false, false);
    this.messageList.scrollable = true;
    this.messageList.setStrokeWidth(3);
    this.messageList.setImages(this.theme.getImage("/leftarrow"), this.theme.getImage("/rightarrow"));
    this.rowHeight = (lineHeight + 1);
    BaseConfig.plainFont.stringWidth("<");
    FormScreen.bodyFont.stringWidth("<");
    this.imageY = this.theme.getIntValue(31, 10);

    this.contentWidth = (BaseConfig.screenWidth - this.margin);
    if (j > 0) {
      this.contentHeight = j;
    }
    visibleLines = 0;
  }

  /**
   * Called by the Form when the item becomes visible, and also by `show()`. It jumps to the newest
   * line and restarts the idle counter at 5000 / 100 = 50.
   */
  public final void showNotify() {
    this.listPosition = this.messageList.lineCount;
    this.statusPanel.invalidateAll();

    this.statusPanel.titleText = "";
    this.pollInterval = 100;
    this.idleTime = (5000 / this.pollInterval);
    this.currentChat.scrollToEnd();
    selectedIndex = this.currentChat.getCursorIndex();
    this.needsRepaint = true;
    this.app.needsRefresh = true;
    if (this.messageList != null && this.currentChat.repaintNeeded)
    {
      this.messageList.dirty = false;
    }
  }

  /**
   * The strip item's `tag` holds the conversation name that `loadChat()` stored. The new chat
   * becomes the last conversation, its record is timestamped, the store is marked dirty, its draft
   * is restored and the commands are rebuilt.
   */
  private void switchChat() {
    String conversationTitle = (String)this.messageList.getCurrentItem().tag;

    this.currentChat = this.chatStore2.getConversation(conversationTitle);
    selectedIndex = this.currentChat.getCursorIndex();
    this.topLine = this.currentChat.scrollPos;

    this.chatStore2.lastConversationRef = this.currentChat;

    this.idleTime = (5000 / this.pollInterval);
    if (this.messageList.itemTotal >= 1) {
    }
    this.statusPanel.relayout();
    this.needsRepaint = true;

    this.needsRepaint = true;
    this.app.needsRefresh = true;

    MenuEntry record = this.contactStore.findConversationRecord(conversationTitle);
    if (record != null) {
      record.timestamp = System.currentTimeMillis();
    }
    this.chatStore2.dirty = true;
    this.currentChat.repaintNeeded = false;
    this.app.composeField.setString(this.currentChat.getSubtitle());
    setForm(form);
  }

  /**
   * The header text is the contact's description when it is non-empty, otherwise its localized
   * text, or indexed text 32 when no record matches. It passes through `resolveAlias()` before
   * display.
   */
  private void updateStatusPanel() {
    String w = this.currentChat.titleText;
    MenuEntry c = this.contactStore.findContactEntry(w);
    if (c == null) {
      c = this.contactStore.findConversationRecord(w);
    }
    Image icon = this.app.getStatusIcon(c, this.protocol);
    String text;
    if (c != null) {
      if (c.description != null && c.description.length() > 0) {
        text = c.description;
      } else {
        text = c.getLocalizedText(this.protocol);
      }
    } else {
      text = this.app.getIndexedText(32, this.protocol);
    }
    text = ChatCanvas2.resolveAlias(text);
    this.statusPanel.setSubtitleFor(text, this.protocol);

    this.statusPanel.setIcon(icon);
  }

  /**
   * Rebuilds the strip from every conversation name when the store reports changes or
   * `loadAllChats` is set, selecting the one whose name matches the current title ignoring case.
   * Otherwise it only moves the strip cursor to the matching item.
   */
  private void loadChat(MessageList currentChat, boolean loadAllChats) {
    this.messageList.listWidth = this.contentWidth;

    if (this.messageList != null) {
      if (this.chatStore2.listsChanged || loadAllChats)
      {
        synchronized (this.messageList)
        {
          // `pendingRedraw` on the strip is set only for the "aim" and "icq" protocols.
          this.messageList.pendingRedraw = (this.protocol.isProtocol("aim") || this.protocol.isProtocol("icq"));

          this.messageList.repaintNeeded = true;
          this.messageList.clearItems();

          Enumeration e = this.chatStore2.conversationNames();

          int i = 0; int selectedIndex = 0;
          while (e.hasMoreElements()) {
            String w = (String)e.nextElement();
            MenuEntry c = this.contactStore.findContactEntry(w);
            String title;
            // Names with a contact entry show the contact's display name; the raw name stays in
            // `tag` for lookups.
            if (c == null) {
              title = w;
            }
            else
            {
              title = c.getDisplayName();
            }
            Component conversationInfo = new Component(0, title, null);
            conversationInfo.tag = w;
            if (currentChat != null)
              if (StringUtil.equalsIgnoreCase(w, currentChat.titleText)) {
                selectedIndex = i;
              }
            this.messageList.addItem(conversationInfo);
            i++;
          }
          this.messageList.setCursor((byte)selectedIndex);
        }
        // Clearing the flag stops `paint()` from reloading the strip on every frame.
        this.chatStore2.clearListsChanged();
      }
      else if (currentChat != null) {
        for (int i = 0; i < this.messageList.itemTotal; i++) {
          Component item = this.messageList.getItem(i);
          if (StringUtil.equalsIgnoreCase(currentChat.titleText, (String)item.tag)) {
            this.messageList.setCursor((byte)i);
            break;
          }
        }
      }

      this.messageList.resetItemCount();
    }

    if (this.messageList.itemTotal >= 1) {
      this.statusPanel.setOffset(this.messageList.lineCount);
    }
    // Each reload restarts the idle counter.
    this.idleTime = (5000 / this.pollInterval);

    this.statusPanel.relayout();
    this.needsRepaint = true;
  }

  public final void paint(Graphics g, int width, int height) {
    // the Form paints the items below with the clip this one leaves
    int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
    // Painting holds the items vector's lock, so code that changes it under the same lock cannot
    // alter it mid-draw.
    synchronized (this.currentChat.items)
    {
      if (this.messageList == null || this.chatStore2.listsChanged) {
        loadChat(this.currentChat, false);
      }

      this.chatStore2.markConversationRead(this.currentChat);
      try
      {
        if (this.currentChat != null)
        {
          // The current chat's strip item is shown unpressed; any exception from the lookup sends
          // the app to the account recovery screen.
          this.selectedItem = this.messageList.findItem(this.currentChat.titleText);

          this.selectedItem.pressed = false;
        }
      } catch (Exception ex) {
        this.app.navigator.navigateTo(this.app.accountRecovery);
      }

      // Marks as pressed the strip entry of every conversation with `pendingRedraw` set.
      Enumeration conversationNames = this.chatStore2.conversationNames();
      boolean hasPendingRedraw = false;
      while (conversationNames.hasMoreElements()) {
        String name = conversationNames.nextElement().toString();
        MessageList conversation = this.chatStore2.getConversation(name);
        if (conversation.pendingRedraw) {
          String title = conversation.titleText;
          if (this.selectedItem != null) {
            this.selectedItem = this.messageList.findItem(title);
            this.selectedItem.pressed = true;
          }
          hasPendingRedraw = true;
        }
      }
      if (this.scrollPending && !hasPendingRedraw) {
        this.scrollPending = false;
        this.pollInterval = 100;
        this.idleTime = (5000 / this.pollInterval);
      }

      selectedIndex = this.currentChat.repaintNeeded ? -1 : this.currentChat.getCursorIndex();
      this.messageCount = this.currentChat.topY;

      this.currentChat.getCurrentItemY();
      Vector itemsVector = this.currentChat.items;

      // A top line at or past the total line count means the chat shrank, so the view jumps to the
      // end.
      if (this.topLine >= this.messageCount) {
        this.currentChat.scrollToEnd();
      }
      this.topLine = this.currentChat.scrollPos;

      int contentY = this.contentTop;

      // Fills white (0xFFFFFF), then clips drawing to the message area below the header.
      g.setColor(16777215);
      g.fillRect(0, 0, this.contentWidth, this.contentHeight);
      g.setClip(0, contentY, this.contentWidth, this.contentHeight - contentY);

      g.setFont(font);
      // When the image is missing it is fetched here and first drawn on the next paint; anchor 40
      // is `BOTTOM|RIGHT`.
      if (this.backgroundImage == null) {
        this.backgroundImage = this.iconCache.getThemeBitmap(this.protocol).getImage();
      }
      else {
        if (this.backgroundImage != null)
        {
          g.drawImage(this.backgroundImage, this.contentWidth - FormScreen.scrollbarWidth - 2, this.imageY, 40);
        }
      }
      int rowY = contentY + 3;
      // index of the first item on the top visible line
      int j = 0;
      // Finds the first item on the top line; if none matches, `j` stays 0.
      for (int id = 0; id < itemsVector.size(); id++) {
        ThemeManager oldItem = (ThemeManager)itemsVector.elementAt(id);
        if (oldItem.width == this.topLine) {
          j = id;
          break;
        }
      }

      int itemType = 0;
      // extent of the multi-part item under the cursor
      int spanStart = selectedIndex;
      int spanEnd = selectedIndex;
      // Widens the highlight to a multi-part item. From the cursor it walks back while
      // `parentNode` is set and forward while `nextNode` is set. Example: with the cursor at 7,
      // where items 7 and 6 have a parent and item 5 has none, `spanStart` ends at 5.
      if (selectedIndex >= j && selectedIndex < itemsVector.size()) {
        while (spanStart >= j) {
          ThemeManager oldItem = (ThemeManager)itemsVector.elementAt(spanStart);
          if (oldItem.parentNode == null) {
            break;
          }
          spanStart--;
        }

        while (spanEnd < itemsVector.size()) {
          ThemeManager oldItem = (ThemeManager)itemsVector.elementAt(spanEnd);
          if (oldItem.nextNode == null) {
            break;
          }
          spanEnd++;
        }
      }

      this.firstVisible = j;
      // Example: `topLine` 10, `visibleLines` 8 and `topY` 15 give 19 >= 15, so rows 10 to 14 are
      // drawn.
      this.bottomLine = (this.topLine + visibleLines + 1 >= this.currentChat.topY ? this.currentChat.topY : this.topLine + visibleLines + 1);

      for (int i = this.topLine; i < this.bottomLine; i++) {
        int xpos = 2;

        // The first item on a line may carry a direction: "<" draws the own display name in the
        // outgoing colour, ">" draws the chat's last title in the incoming colour, and text then
        // starts after the name prefix.
        String originstring = ((ThemeManager)itemsVector.elementAt(j)).direction;
        g.setFont(font);
        if (originstring != null) {
          if (originstring.equals("<")) {
            g.setColor(this.outgoingColor);
          } else if (originstring.equals(">")) {
            g.setColor(this.incomingColor);
          }
          String name = "";
          if (originstring.equals("<")) {
            name = this.protocol.getDisplayName();
          }
          else if (originstring.equals(">"))
          {
            name = this.currentChat.lastTitle;
          }

          String origintext = StringUtil.truncateText(name, font, ChatController.maxNameWidth, false);
          origintext = origintext + ": ";
          xpos = font.stringWidth(origintext) + 2;

          // Vertical centring in the row: (18 - 14 - 2) >> 1 = 1 pixel down; anchor 20 is
          // `TOP|LEFT`.
          g.drawString(origintext, 2, rowY + (this.rowHeight - lineHeight - this.protocol.lineSpacing >> 1), 20);

          if (j != selectedIndex) {
            itemType = 0;
          }
          else {
            itemType = 1;
          }
        }

        ThemeManager oldItem = null;
        // Draws consecutive items sharing line number `i`, stopping at the first item of the next
        // line or at the end of the vector.
        do
        {
          oldItem = (ThemeManager)itemsVector.elementAt(j);

          if (oldItem.width != i) {
            break;
          }
          g.setColor(0);
          if (originstring != null && originstring.equals("/")) {
            g.setColor(0);
          }

          g.setFont(font);
          switch (oldItem.kind) {
          case 1:
            String text = oldItem.label;
            int inputLength = text.length();

            // Drops one trailing CR or LF so it is not drawn as a glyph.
            if (inputLength > 0 && ((text.charAt(inputLength - 1) == '\r') || (text.charAt(inputLength - 1) == '\n')))
            {
              inputLength--;
            }

            g.drawString(text.substring(0, inputLength).trim(), xpos + oldItem.elapsed, rowY + (this.rowHeight - lineHeight - this.protocol.lineSpacing >> 1), 20);

            break;
          case 2:
            // Emoticons are cells of a sprite sheet with `columnCount` columns, and `priority` is
            // the cell index. With 8 columns, priority 11 gives column 3, row 1. The sheet is
            // shifted by that cell's offset and clipped to one cell.
            int cellWidth = this.protocol.icon.getWidth() / this.protocol.columnCount;
            int cellHeight = this.protocol.icon.getHeight() / this.protocol.rowCount;

            int col = oldItem.priority % this.protocol.columnCount;
            int row = oldItem.priority / this.protocol.columnCount;

            int offX = col * cellWidth;
            int offY = row * cellHeight;

            // On "myspace", the last emoticon index draws a separate custom image instead of a
            // sheet cell.
            if (this.protocol.isProtocol("myspace"))
            {
              if (oldItem.priority == Constants.emoticonsAscii.length - 1)
              {
                Image im = this.app.chatStore.getImage(new StringBuffer().append("/").append(this.protocol.protocol).append("/customEmo").toString());

                im.getWidth();
                im.getHeight();
                int imDispX = xpos + oldItem.elapsed - this.protocol.lineSpacing;
                int imDispY = rowY - this.protocol.lineSpacing;

                g.drawImage(im, imDispX, imDispY, 20);

                break;
              }
            }

            g.clipRect(xpos + oldItem.elapsed, rowY, cellWidth - this.protocol.lineSpacing, cellHeight - this.protocol.lineSpacing);

            g.drawImage(this.protocol.icon, xpos + oldItem.elapsed - offX - this.protocol.lineSpacing, rowY - offY - this.protocol.lineSpacing, 20);

            // Resets the clip narrowed for the emoticon cell to the full message area.
            g.setClip(0, this.contentTop, this.contentWidth, this.contentHeight - this.contentTop);
            break;
          case 32:
            break;
          default:
            // This branch handles kinds using no bits other than 4, 8 and 16. They are drawn
            // underlined and take the highlight colour when they are the cursor item or inside its
            // span.
            if ((oldItem.kind & 0x1c) == oldItem.kind) {
              g.setFont(BaseConfig.underlinedFont);

              if (j == selectedIndex) {
                g.setColor(16763955);
              }
              else if (j >= spanStart && j <= spanEnd) {
                g.setColor(16763955);
              }
              else {
                switch (oldItem.kind) {
                case 8:
                case 4:
                  if (itemType == 0)
                    g.setColor(156);
                  else {
                    g.setColor(0);
                  }
                  break;
                case 16:
                  g.setColor(0);
                  break;
                }
              }

              g.drawString(oldItem.label, xpos + oldItem.elapsed, rowY + (this.rowHeight - lineHeight - this.protocol.lineSpacing >> 1), 20);

              g.setFont(font);
            }
            break;
          }

          j++;
        }
        while (j != itemsVector.size());

        rowY += this.rowHeight;
      }

      // Index just past the last item drawn, used as the upper bound by `updateCommands()`.
      this.lastVisible = j;

      int scrollbarX = 0;
      g.setClip(0, 0, this.contentWidth, this.contentHeight);
      g.setColor(16777215);

      this.lineCount = this.currentChat.topY;
      // The scrollbar appears only when there are at least as many lines as visible rows. Example:
      // area height 159, 8 rows and 40 lines give a 159 * 8 / 40 = 31 pixel thumb; with `topLine`
      // 10 its offset is 10 * 159 / 40 = 39.
      if (this.lineCount >= visibleLines) {
        this.thumbTop = (this.contentTop + 1);

        this.thumbHeight = ((this.contentHeight - this.thumbTop) * visibleLines / this.lineCount);
        this.thumbY = (this.topLine * (this.contentHeight - this.thumbTop) / this.lineCount);

        scrollbarX = this.contentWidth - FormScreen.scrollbarWidth - 2;

        g.setColor(this.theme.getColor(80));
        g.fillRect(scrollbarX, this.thumbTop, FormScreen.scrollbarWidth, this.contentHeight);
        g.setColor(this.theme.getColor(77));
        g.fillRect(scrollbarX, this.thumbY + this.thumbTop, FormScreen.scrollbarWidth, this.thumbHeight);
        g.setColor(this.theme.getColor(76));
        g.drawLine(scrollbarX, this.thumbTop, scrollbarX, this.contentHeight);
        g.drawLine(this.contentWidth - 1 - 2, this.thumbTop, this.contentWidth - 1 - 2, this.contentHeight);
      }

      // The strip is painted before the header here, and painted again at the end when
      // `needsRepaint` is set.
      if (0 != this.listPosition) {
        synchronized (this.messageList) {
          if (this.messageList.itemTotal >= 1) {
            this.messageList.paintItems(g);
          }
        }
      }

      // The header is recomputed only when the app requests a refresh, then the request is
      // cleared.
      if (this.app.needsRefresh) {
        updateStatusPanel();
        this.app.needsRefresh = false;
      }

      this.statusPanel.paintHeader(g);
      if (this.app.currentContact.inFlight == 0) {
        int rowCount = this.currentChat.rowCount;
        if (0 != 0) {
          this.statusPanel.applyColor(g);
        }
      } else {
        this.statusPanel.paintHeaderIcon(g);
      }

      if (this.idleTime != 0 && this.needsRepaint) {
        synchronized (this.messageList) {
          if (this.messageList.itemTotal >= 1) {
            this.messageList.paintItems(g);
          }
        }
        this.needsRepaint = false;
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }
}
