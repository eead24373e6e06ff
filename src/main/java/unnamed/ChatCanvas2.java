/*
 * Paints and drives a contact list screen for one account and handles its keys. drawContent draws
 * a header with mood and status icon, then one of three bodies chosen by account.state and
 * account.status: a centred message, the scrolling list of conversation.visibleItems, or a
 * rotating tip panel. The list holds plain strings, MenuEntry contacts and EntryTable groups.
 * scrollOffset is the selected index and textScroll the first drawn index; navigation methods copy
 * both into conversation.unreadCount and contentLength so the position survives a reload. routeKey
 * sends keys to handleKey, the search input bar or the navigator, and updateCommands and
 * addCommandsFor build soft keys and popup menus for the selection. setAccount must run before
 * painting or clampScroll, since it sets account, conversation, icons and a non-zero rowHeight.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas2 extends FormScreen {
    /**
     * Time of the last one-line step of a scrolling tip; paintTip steps again only after more than
     * 2000 ms have passed.
     */
    private long lastTipTime;
    /**
     * Four frames loaded from "/banim0" to "/banim3" in the constructor, drawn in turn as the icon
     * of active group rows.
     */
    private Image[] bannerFrames;
    /**
     * Default list background; setColors replaces it.
     */
    private int backgroundColor = 16777215;
    private int selectedTextColor = 0;
    private int textColor = 0;
    private int tipColor = 0;
    /**
     * True while the wrapped tip is taller than the space above the footer, so its lines step
     * upward over time.
     */
    private boolean tipScrolling;
    /**
     * Set when new tip text has been wrapped, and by closePopup; on the next paint paintTip works
     * out again whether the tip must scroll, then clears it.
     */
    private boolean tipReady;
    /**
     * Colour of the part of a row after its first '-', such as a contact's status suffix.
     */
    private int separatorColor = 156;
    /**
     * Index of the first tip line drawn while the tip scrolls.
     */
    private int tipScrollIndex;
    /**
     * Index into bannerFrames; advanced once per list paint and wrapped after 3.
     */
    private int bannerFrame;
    /**
     * Search text field held inside inputBar; its trimmed text becomes the list filter in
     * submitInput.
     */
    public TextInputItem inputField;
    public Font chatFont;
    public Contact account;
    public MessengerClient resources;
    /**
     * Text colour for string rows equal to conversation.lastLoginVersion.
     */
    public int highlightColor2 = 0;
    /**
     * Current tip wrapped to the screen width minus 6, one String per line.
     */
    public Vector tipLines;
    public ChatController appState;
    /**
     * Input bar drawn in place of the header while input mode (appState.dirty) is on; created once
     * by initInputBar.
     */
    public ChatCanvas inputBar;
    public Image onlineIcon;
    public ThemeManager iconCache;
    /**
     * Used only to paint the gradient behind the selected row.
     */
    public MessageList bubblePanel;
    /**
     * Set whenever the screen must be drawn again; onTick turns it into enabled = true.
     */
    public boolean needsRepaint = true;
    /**
     * Rows that fit between title and footer, from clampScroll; navigation keeps the selection
     * within visibleRows - 2 of textScroll.
     */
    public int visibleRows = 0;
    public MessageList headerPanel;
    public MessengerClient contacts;
    public Font headerFont;
    public MessageList alertPanel;
    /**
     * Index of the first item drawn; always written back to conversation.contentLength after a
     * change.
     */
    public int textScroll = 0;
    public MessengerClient conversation;
    /**
     * Cached size of conversation.visibleItems, refreshed after the list changes; onDown wraps the
     * selection modulo this value.
     */
    public int itemCount = 0;
    /**
     * Set while the selected row's text is scrolling sideways, which keeps onTick asking for
     * repaints.
     */
    public boolean scrollPending;
    /**
     * Width of the protocol's online icon, used to place row text.
     */
    public int iconWidth;
    public boolean firstRun;
    /**
     * Group expand modes saved by enterInputMode when input mode begins.
     */
    public int[] savedState;
    /**
     * Row pitch in pixels, set in setAccount to the taller of icon and bold font plus one.
     */
    public int rowHeight;
    /**
     * Flag that makes a navigation method call itself once more to step past the item just
     * reached.
     */
    public boolean skipItem;
    /**
     * Index of the first character drawn in the selected row while its text scrolls sideways.
     */
    public int marqueeOffset;
    /**
     * Paint count that paces the sideways scroll of the selected row.
     */
    public int scrollTicks;
    public Image rightArrow;
    /**
     * Paints since the tip last changed; starts at -1 so the first paintTip raises it to 0 and
     * loads a tip at once.
     */
    public int tipTicks;
    public Image downArrow;
    /**
     * Paints a tip stays up before the next is loaded; half of it is used once a scrolling tip
     * nears its end.
     */
    public int tipInterval;
    /**
     * Width of 'W' in chatFont, kept as right-hand padding when fitting row text.
     */
    public int charWidth;
    /**
     * Vertical offset that centres row text on an icon taller than the font.
     */
    public int textOffset;
    /**
     * Selection saved by enterInputMode when input mode begins.
     */
    public int savedSelection;
    /**
     * First visible index saved by enterInputMode when input mode begins.
     */
    public int savedTopIndex;
    /**
     * Current frame of the animated tip icon strip.
     */
    public int tipFrame;
    /**
     * Set by submitInput when the filter matches nothing; onTick then clears scrolling and leaves
     * only the clear-search soft key.
     */
    public boolean refreshPending;
    public boolean autoScroll;

    /**
     * Paints the whole screen, and only while conversation is set and this screen is the
     * navigator's current one. It refreshes the header, catches up a dirty conversation, then
     * picks one body: a message for status 0 or state 2, the item list for state 4 and above, and
     * otherwise the tip panel. Any exception thrown while painting is swallowed, so that frame is
     * simply left unfinished.
     */
    public final void drawContent(Graphics g) {
        if(this.appState.chatVisible) {
            this.appState.chatVisible = false;
        }

        // Nothing is drawn until setAccount or reloadConversation has supplied a conversation.
        if(this.conversation != null) {
            try {
                if(this.appState.navigator.current == this) {
                    String name = this.account.getDisplayName();
                    String mood = this.account.mood;
                    // An empty or missing mood gives an empty header title rather than keeping the
                    // previous account's text.
                    if(!StringUtil.isEmpty(mood)) {
                        this.headerPanel.titleText = mood;
                    } else {
                        this.headerPanel.titleText = "";
                    }

                    this.headerPanel.setSubtitleFor(name, this.account);
                    // A dirty conversation has changed its items; commands and itemCount are
                    // refreshed before the list is drawn from them.
                    if(this.conversation.dirty) {
                        this.account.getHistoryStore(true);
                        this.updateCommands();
                        this.itemCount = this.conversation.visibleItems.size();
                        // When the list shrinks the selection can sit one past the end; step it
                        // back. Example: itemCount 5 and scrollOffset 5 gives 4. In input mode
                        // with both at 0 the offset stays 0 rather than becoming -1.
                        if(this.scrollOffset == this.itemCount && (!this.appState.dirty || this.scrollOffset != 0)) {
                            --this.scrollOffset;
                        }

                        // Called only when dirty is true, so the change is consumed once per
                        // update.
                        this.conversation.toggleDirty();
                        this.needsRepaint = true;
                        this.appState.needsRefresh = true;
                    }

                    if(0 != 0) {
                        g.setClip(0, 0, FormScreen.screenWidth, 0 - 0);
                        g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
                    }

                    // The status icon is rebuilt only when needsRefresh is set, not on every
                    // frame; onShown and the dirty path above set it.
                    if(this.appState.needsRefresh) {
                        Image image = null;
                        String offset;
                        // Maps account.state to an icon path below the protocol folder. States 1
                        // to 4 use a not-logged-in or offline icon depending on protocol, 9 to 12
                        // use online, away, busy and invisible, 13 uses offline or idle, and any
                        // other state passes a null image to setIcon.
                        switch(this.account.state) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                offset = this.account.protocol.equals("msn")?"/not_logged_in":"/status_offline";
                                image = this.loadStatusIcon(offset);
                                break;
                            case 9:
                                offset = "/status_online";
                                image = this.loadStatusIcon(offset);
                                break;
                            case 10:
                                offset = "/status_away";
                                image = this.loadStatusIcon(offset);
                                break;
                            case 11:
                                offset = "/status_busy";
                                image = this.loadStatusIcon(offset);
                                break;
                            case 12:
                                offset = "/status_invisible";
                                image = this.loadStatusIcon(offset);
                                break;
                            case 13:
                                // In state 13 the offline icon is shown when the status text
                                // equals the last status label held by the controller, otherwise
                                // the idle icon.
                                if(this.account.statusText.equals(this.appState.getLastStatusLabel())) {
                                    offset = "/status_offline";
                                    image = this.loadStatusIcon(offset);
                                } else {
                                    offset = "/status_idle";
                                    image = this.loadStatusIcon(offset);
                                }
                                break;
                            default:
                                break;
                        }

                        this.headerPanel.setIcon(image);
                        this.appState.needsRefresh = false;
                    }

                    this.drawHeader(g);
                    this.headerPanel.setOffset(this.titleHeight);
                    // In input mode the header label strip is filled with resource colour 200 and
                    // the same colour goes into the input bar's colour table, so the bar's
                    // background matches the strip it is drawn over.
                    if(this.inputBar != null && this.appState.dirty) {
                        g.setColor(this.resources.getColor(200));
                        g.fillRect(0, this.headerPanel.topY, FormScreen.screenWidth, this.headerPanel.labelY);
                        this.inputBar.getColors()[19] = this.resources.getColor(200);
                        this.inputBar.drawContent(g);
                    } else {
                        this.headerPanel.paintHeader(g);
                    }

                    // Message screen for state 2 or status 0. Soft keys are cleared; state 2 with
                    // a non-zero status offers sign in and text 120, while status 0 shows text 131
                    // followed by the tip with no heading.
                    if(this.account.state == 2 || this.account.status == 0) {
                        g.setColor(this.backgroundColor);
                        int top = this.headerPanel.labelY + this.titleHeight;
                        g.fillRect(0, top - 0, FormScreen.screenWidth, FormScreen.screenHeight - top + 0);
                        this.clearCommands();
                        Vector lines;
                        if(this.account.status != 0) {
                            this.setCommand(Constants.signInCommand, 1);
                            lines = StringUtil.wrapString(this.resources.getLocalString(120), BaseConfig.boldFont, FormScreen.screenWidth - 6);
                        } else {
                            lines = StringUtil.wrapString(this.resources.getLocalString(131), BaseConfig.boldFont, FormScreen.screenWidth - 6);
                            this.paintTip(g, false);
                        }

                        int lineHeight = BaseConfig.boldFont.getHeight() + 2;
                        // Text starts one third of the way down the space left below the header,
                        // but never above minY. Example: height 320, topY 0, labelY 40, line
                        // height 16, two lines gives (320 - 72) / 3 = 82, above the minimum of 56.
                        int y = (FormScreen.screenHeight - (this.headerPanel.topY + this.headerPanel.labelY + lineHeight * lines.size())) / 3;
                        int minY = this.headerPanel.topY + this.headerPanel.labelY + lineHeight;
                        if(y < minY) {
                            y = minY;
                        }

                        g.setColor(0);
                        // Lines are wrapped to the bold font's widths, but that font is only
                        // selected for a single line.
                        if(lines.size() == 1) {
                            g.setFont(BaseConfig.boldFont);
                        }

                        for(int i = 0; i < lines.size(); ++i) {
                            // Anchor 17 is HCENTER | TOP, so each line is centred on the screen
                            // middle.
                            g.drawString((String)lines.elementAt(i), FormScreen.screenWidth / 2, y + i * lineHeight, 17);
                        }

                        // Zero size and position leave no scrollbar for the message screen.
                        this.contentSize = 0;
                        this.scrollPosition = 0;
                        return;
                    }

                    // List body for state 4 and above; the area below the header is cleared first,
                    // and needsRepaint is reset because this frame draws everything.
                    if(this.account.state >= 4) {
                        this.needsRepaint = false;
                        int top = this.headerPanel.labelY + this.titleHeight - 0;
                        g.setColor(this.backgroundColor);
                        g.fillRect(0, top, FormScreen.screenWidth, FormScreen.screenHeight - top);
                        // Anchor 40 is BOTTOM | RIGHT, so the theme image sits just left of the
                        // scrollbar and above the footer.
                        if(FormScreen.titleImage != null) {
                            g.drawImage(FormScreen.titleImage, FormScreen.screenWidth - FormScreen.scrollbarWidth, FormScreen.screenHeight - FormScreen.footerHeight, 40);
                        }

                        // Rows are drawn only when the account has an icon; the clip keeps them
                        // off the footer.
                        if(this.account.hasIcon()) {
                            g.setClip(0, top, FormScreen.screenWidth, FormScreen.screenHeight - top - FormScreen.footerHeight);
                            int rowY = top + 3;
                            if(this.conversation != null) {
                                Vector items = this.conversation.visibleItems;
                                if(items != null) {
                                    // Holding the vector's lock keeps code that synchronizes on
                                    // the same vector from changing it while rows are drawn.
                                    synchronized(items) {
                                        // Contacts whose parent is this group get new-message or
                                        // read-message icons instead of presence icons.
                                        EntryTable onlineGroup = this.conversation.findGroup(MessengerClient.defaultGroupName);
                                        // Rows are drawn from the first visible index down until
                                        // the next row would start below the footer.
                                        for(int index = this.textScroll; index < items.size(); ++index) {
                                            int iconX = 3;
                                            g.setFont(this.chatFont);
                                            // Provisional colour; the final colour is set again
                                            // before the text is drawn.
                                            g.setColor(index != this.scrollOffset?this.textColor:this.selectedTextColor);
                                            Object item = items.elementAt(index);
                                            boolean hasSuffix = false;
                                            String text;
                                            Image icon;
                                            // Items are Strings, MenuEntry contacts, or else are
                                            // cast to EntryTable group headers.
                                            if(!(item instanceof String)) {
                                                if(item instanceof MenuEntry) {
                                                    MenuEntry entry = (MenuEntry)item;
                                                    text = entry.getDisplayName();
                                                    // Contact text becomes name-suffix. A summary is
                                                    // appended unless the description reads offline;
                                                    // with no summary, a description other than offline
                                                    // or online is appended after resolveAlias.
                                                    // hasSuffix is set even when nothing is appended.
                                                    if(entry.summary != null && entry.summary.length() > 0) {
                                                        hasSuffix = true;
                                                        if(!entry.description.toLowerCase().equals("offline")) {
                                                            text = text + '-' + entry.summary;
                                                        }
                                                    } else if(entry.description != null && entry.description.length() > 0) {
                                                        hasSuffix = true;
                                                        if(!entry.description.toLowerCase().equals("offline") && !entry.description.toLowerCase().equals("online")) {
                                                            text = text + '-' + resolveAlias(entry.description);
                                                        }
                                                    }

                                                    try {
                                                        // Contact rows are indented to 6 pixels instead of
                                                        // 3.
                                                        iconX = 3 + 3;
                                                        if(entry.parent == onlineGroup) {
                                                            MessageList chat = this.contacts.getConversation(entry.label);
                                                            // Alternate the new-message icon to make it blink
                                                            if(chat.pendingRedraw) {
                                                                // blinkCounter rises by one per paint below 5 and by
                                                                // two per paint from 5, and resets on reaching 10.
                                                                // Starting at 0 the paints show new, new, new, new,
                                                                // new, read, read, new, then repeat, so the
                                                                // new-message icon shows for 6 of every 8 paints
                                                                // while a redraw is pending.
                                                                if(chat.blinkCounter++ >= 5) {
                                                                    if(chat.blinkCounter++ >= 10) {
                                                                        icon = this.loadStatusIcon("/status_newim");
                                                                        chat.blinkCounter = 0;
                                                                    } else {
                                                                        icon = this.loadStatusIcon("/status_readim");
                                                                    }
                                                                } else {
                                                                    icon = this.loadStatusIcon("/status_newim");
                                                                }
                                                            } else {
                                                                icon = this.loadStatusIcon("/status_readim");
                                                            }
                                                        } else {
                                                            // Contacts outside that group take their icon from
                                                            // the controller, based on entry and account.
                                                            icon = this.appState.getStatusIcon(entry, this.account);
                                                        }
                                                    } catch (Exception e) {
                                                        // Any exception while choosing the icon leaves the
                                                        // row without one; the text is still drawn.
                                                        icon = null;
                                                    }
                                                } else {
                                                    EntryTable group = (EntryTable)item;
                                                    String groupText = group.displayName();
                                                    // Inactive groups show an arrow, down for mode 1 and
                                                    // right otherwise; active groups show the current
                                                    // banner frame.
                                                    if(!group.active) {
                                                        icon = group.mode != 1?this.rightArrow:this.downArrow;
                                                    } else {
                                                        icon = this.bannerFrames[this.bannerFrame];
                                                    }

                                                    StringBuffer buffer = new StringBuffer();
                                                    // Normal groups show the name followed by
                                                    // describe(). On unselected rows the name is cut
                                                    // with an ellipsis so the description still fits;
                                                    // the selected row is not cut because it scrolls
                                                    // sideways. Special groups show the name and their
                                                    // size in parentheses.
                                                    if(!MessengerClient.isSpecialGroup(group.name)) {
                                                        String advice = group.describe();
                                                        if(index != this.scrollOffset) {
                                                            int adviceWidth = g.getFont().stringWidth(advice);
                                                            int nameWidth = g.getFont().stringWidth(groupText + " ");
                                                            // Space for the name is the screen width minus the
                                                            // icon, 6 pixels, one 'W' and the description width.
                                                            int available = FormScreen.screenWidth - (this.iconWidth + 6 + this.charWidth + adviceWidth);
                                                            if(nameWidth > available) {
                                                                groupText = StringUtil.truncateWithEllipsis(groupText, g.getFont(), available);
                                                            }
                                                        }

                                                        buffer.append(groupText).append(" ").append(advice);
                                                    } else {
                                                        buffer.append(groupText).append(" (").append(group.size()).append(")");
                                                    }

                                                    text = buffer.toString();
                                                }
                                            } else {
                                                // A string row equal to lastLoginVersion (ignoring
                                                // case) gets the empty-item icon at indent 3; any
                                                // other string gets the pre-auth icon at indent 6.
                                                text = (String)item;
                                                if(!StringUtil.equalsIgnoreCase(text, this.conversation.lastLoginVersion)) {
                                                    icon = this.loadStatusIcon("/status_preauth");
                                                    iconX = 3 + 3;
                                                } else {
                                                    iconX = 3;
                                                    icon = this.loadStatusIcon("/emptyitem");
                                                }
                                            }

                                            // The selected row gets a gradient across the full
                                            // width, one pixel above the row top.
                                            if(index == this.scrollOffset) {
                                                this.bubblePanel.paintGradient(0, rowY - 1, FormScreen.screenWidth - 1, this.rowHeight, g);
                                                g.setColor(this.textColor);
                                            }

                                            if(icon != null) {
                                                // Centres the icon in the row: with rowHeight 17 and
                                                // an icon 15 high it is drawn 1 pixel below rowY.
                                                // Anchor 20 is TOP | LEFT.
                                                g.drawImage(icon, iconX, rowY + (this.rowHeight - icon.getHeight() >> 1), 20);
                                            }

                                            int start = 0;
                                            // Text starts after the icon with the icon's indent on
                                            // both sides. Example: iconWidth 16 and iconX 6 put
                                            // the text at x 28.
                                            int textX = this.iconWidth + iconX * 2;
                                            int available = FormScreen.screenWidth - (textX + this.charWidth);
                                            // Scroll the selected row's text when it does not fit
                                            if(index == this.scrollOffset && g.getFont().stringWidth(text) > available) {
                                                // Only the selected row scrolls sideways. While the
                                                // text from marqueeOffset plus 25 pixels is wider
                                                // than the space, scrollTicks counts paints: the
                                                // first step waits 28 paints, later steps come every
                                                // 3. Once the tail fits, more than 10 counted paints
                                                // resets the row to its start. scrollTicks is not
                                                // cleared on that reset, so the pause before
                                                // scrolling again is shorter than on first
                                                // selection.
                                                this.scrollPending = true;
                                                start = this.marqueeOffset;
                                                if(this.chatFont.substringWidth(text, this.marqueeOffset, text.length() - this.marqueeOffset) + 25 > available) {
                                                    ++this.scrollTicks;
                                                    if(this.marqueeOffset != 0) {
                                                        if(this.scrollTicks >= 3) {
                                                            this.scrollTicks = 0;
                                                            ++this.marqueeOffset;
                                                        }
                                                    } else if(this.scrollTicks >= 28) {
                                                        this.scrollTicks = 0;
                                                        ++this.marqueeOffset;
                                                    }
                                                } else {
                                                    ++this.scrollTicks;
                                                    if(this.scrollTicks > 10) {
                                                        start = 0;
                                                        this.marqueeOffset = 0;
                                                    }
                                                }
                                            }

                                            // Both branches give the same result: rows equal to
                                            // lastLoginVersion use highlightColor2 and all others
                                            // use selectedTextColor.
                                            int color = index != this.scrollOffset?(StringUtil.equalsIgnoreCase(text, this.conversation.lastLoginVersion)?this.highlightColor2:this.selectedTextColor):(StringUtil.equalsIgnoreCase(text, this.conversation.lastLoginVersion)?this.highlightColor2:this.selectedTextColor);
                                            g.setColor(color);
                                            int length;
                                            // Rows with a suffix draw the part up to and including
                                            // the first '-' in the row colour and the rest in
                                            // separatorColor. Example: "Ann-Busy" from start 0
                                            // draws "Ann-" (prefixLength 4), then "Busy" from
                                            // index 4.
                                            if(hasSuffix) {
                                                // Once the sideways scroll has passed the '-',
                                                // prefixLength is negative and the whole visible
                                                // remainder is drawn in separatorColor; with no '-'
                                                // at start 0, prefixLength is 0 and the full text
                                                // also takes that colour.
                                                int prefixLength = text.indexOf(45) + 1 - start;
                                                if(prefixLength >= 0) {
                                                    g.drawSubstring(text, start, prefixLength, textX, rowY + this.textOffset, 20);
                                                    textX += this.chatFont.substringWidth(text, start, prefixLength);
                                                    start = text.indexOf(45) + 1;
                                                }

                                                g.setColor(this.separatorColor);
                                                length = text.length() - start;
                                            } else {
                                                length = text.length() - start;
                                            }

                                            g.drawSubstring(text, start, length, textX, rowY + this.textOffset, 20);
                                            rowY += this.rowHeight;
                                            // Stops once the next row would start below the top of
                                            // the footer.
                                            if(rowY > FormScreen.screenHeight - FormScreen.footerHeight) {
                                                break;
                                            }
                                        }

                                        // An empty list in input mode shows text 138 below the
                                        // rows and removes the centre navigation and the menu soft
                                        // key.
                                        if(this.appState.dirty && items.size() == 0) {
                                            g.setFont(this.headerFont);
                                            Vector lines = StringUtil.wrapString(this.resources.getLocalString(138), this.headerFont, FormScreen.screenWidth);
                                            g.setColor(this.textColor);

                                            for(int i = 0; i < lines.size(); ++i) {
                                                int lineY = (this.headerFont.getHeight() + 4) * i + rowY;
                                                g.drawString((String)lines.elementAt(i), FormScreen.screenWidth / 2, lineY, 17);
                                            }

                                            this.setNavigation(this.navigator, null);
                                            this.removeCommand(BaseConfig.menuCommand);
                                        }

                                        // Cycles the banner through frames 0, 1, 2, 3, 0 once per
                                        // list paint.
                                        ++this.bannerFrame;
                                        int nextFrame;
                                        if(this.bannerFrame <= 3) {
                                            nextFrame = this.bannerFrame;
                                        } else {
                                            nextFrame = 0;
                                        }

                                        this.bannerFrame = nextFrame;
                                    }
                                }
                            }

                            g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
                        }

                        this.drawSoftKeys(g);
                        // Content height in pixels for the scrollbar, one rowHeight per item.
                        this.contentSize = this.itemCount * this.rowHeight;
                        int offset;
                        if(0 == 0) {
                            // When every row fits in the visible area, contentSize 0 hides the
                            // scrollbar; the position is reset only if textScroll is already 0.
                            // Otherwise the position is textScroll rows in pixels, such as 4 × 17
                            // = 68.
                            if(FormScreen.screenHeight - this.titleHeight + 0 - FormScreen.footerHeight + 3 > this.itemCount * this.rowHeight) {
                                this.contentSize = 0;
                                if(this.textScroll == 0) {
                                    offset = 0;
                                    this.scrollPosition = offset;
                                }
                            } else {
                                if(this.textScroll == 0) {
                                    offset = 0;
                                } else {
                                    offset = this.textScroll * this.rowHeight + 0;
                                }

                                this.scrollPosition = offset;
                            }
                        } else {
                            offset = this.textScroll * this.rowHeight;
                            this.scrollPosition = offset;
                        }

                        // The scrollbar is drawn only when there are items.
                        if(this.conversation.visibleItems.size() > 0) {
                            this.drawScrollbar(g);
                            return;
                        }
                    } else {
                        // Remaining states below 4, other than state 2, show the tip panel with
                        // the account heading and no scrollbar.
                        int top = this.headerPanel.labelY + this.titleHeight;
                        g.setColor(this.backgroundColor);
                        g.fillRect(0, top, FormScreen.screenWidth, FormScreen.screenHeight - top);
                        this.paintTip(g, true);
                        this.scrollPosition = 0;
                        this.contentSize = 0;
                    }
                }

                return;
            } catch (Exception e) {
                // painting errors are ignored
            }
        }
    }

    /**
     * Draws the rotating tip panel when tips are not switched off (tipIndex differs from
     * tipsOffIndex). It loads and wraps the next "TIP" string when due, places an optional
     * heading, a caption with an animated icon, a divider line, and the tip lines below. It sets
     * needsRepaint on each call so the animation keeps running.
     */
    private void paintTip(Graphics g, boolean paintAbove) {
        if(ChatController.tipIndex != ChatController.tipsOffIndex) {
            this.needsRepaint = true;
            ++this.tipTicks;
            // A new tip is loaded on the first call (tipTicks 0), after tipInterval paints when
            // not scrolling, or, when scrolling, once within two lines of the end and past half
            // the interval.
            if(this.tipTicks == 0 || this.tipTicks > this.tipInterval && !this.tipScrolling || this.tipScrolling && this.tipScrollIndex >= this.tipLines.size() - 2 && this.tipTicks > this.tipInterval / 2) {
                this.tipTicks = 0;
                // Tip strings are looked up by key "TIP" plus the index; a missing key wraps back
                // to TIP0.
                String nextTip = this.resources.getLocalStringByKey("TIP" + ChatController.tipIndex);
                if(nextTip == null) {
                    ChatController.tipIndex = 0;
                    nextTip = this.resources.getLocalStringByKey("TIP" + ChatController.tipIndex);
                }

                int next;
                if(nextTip != null) {
                    this.tipLines = StringUtil.wrapString(nextTip, this.chatFont, FormScreen.screenWidth - 6);
                    this.tipReady = true;
                    this.tipScrollIndex = 0;
                    next = ChatController.tipIndex + 1;
                } else {
                    next = 0;
                }

                ChatController.tipIndex = next;
                // The index of the next tip is saved under "TIPSEN", so the rotation continues
                // from there; if even TIP0 is missing the index is set back to 0.
                this.resources.putSetting("TIPSEN", "" + ChatController.tipIndex);
            }

            // Layout works downward from top, 8 pixels below the header.
            if(this.tipLines != null) {
                int totalLines = this.tipLines.size();
                int lineHeight = this.chatFont.getHeight();
                g.setColor(0);
                int centerX = FormScreen.screenWidth / 2;
                int titleHeight = BaseConfig.boldFont.getHeight();
                int lastLineY = 0;
                int top = this.headerPanel.topY + this.headerPanel.labelY + 8;
                int y = 0;
                // With paintAbove false, y stays 0 and is raised by the minimum below, so the
                // caption begins at about one and a half times top.
                if(paintAbove) {
                    if(this.appState.getIndexedText(2, this.account) != null) {
                        g.setFont(BaseConfig.boldFont);
                        // The heading is indexed text 2 with %CommunityName% replaced by the
                        // service name and %UserID% by the user name cut to the screen width minus
                        // 9.
                        Vector lines = StringUtil.wrapString(MessengerClient.replaceIgnoreCase(MessengerClient.replaceIgnoreCase(this.appState.getIndexedText(2, this.account), "%CommunityName%", this.account.serviceName), "%UserID%", StringUtil.truncateWithEllipsis(this.account.userName, BaseConfig.boldFont, FormScreen.screenWidth - 9)), BaseConfig.boldFont, FormScreen.screenWidth - 9);
                        int lineCount = lines.size();
                        synchronized(lines) {
                            for(int i = 0; i < lineCount; ++i) {
                                g.drawString((String)lines.elementAt(i), centerX, top + i * titleHeight + 2, 17);
                                lastLineY = top + i * titleHeight + 2;
                            }
                        }

                        Image tipIcon = this.resources.findImage("/tipicon", false);
                        if(tipIcon != null) {
                            // The tip area starts one generic tip-icon height below the last
                            // heading line, or one bold line height if that image is absent.
                            y = lastLineY + tipIcon.getHeight();
                        } else {
                            y = lastLineY + titleHeight;
                        }
                    } else {
                        // Without a heading the tip lines are centred vertically: (screenHeight -
                        // lines × (lineHeight - 1)) / 2.
                        y = (FormScreen.screenHeight - totalLines * (lineHeight - 1)) / 2;
                    }
                }

                // Keeps the tip from starting above 1.5 × top. Example: top 48 gives a minimum of
                // 72.
                if(y < top + (top >> 1)) {
                    y = top + (top >> 1);
                }

                int captionY = y + (BaseConfig.boldFont.getHeight() + 2);
                // Optional protocol icon strip; without it the caption is centred with no icon
                // space.
                Image image = this.resources.findImage("/" + this.account.protocol + "/tipicon", false);
                int iconSize;
                if(image != null) {
                    iconSize = image.getHeight();
                } else {
                    iconSize = 0;
                }

                String caption = this.resources.getLocalString(3);
                // Centres caption plus icon, then moves the caption right by the icon width so the
                // icon fits to its left. Example: centreX 120, caption width 60, icon 16 gives 120
                // - 38 + 16 = 98, and the icon lands at 98 - 6 - 16 = 76.
                int captionX = centerX - (BaseConfig.boldFont.stringWidth(caption) + iconSize >> 1) + iconSize;
                // Earlier painting may have left a narrower clip; the caption is drawn with the
                // full display clip.
                g.setClip(0, 0, FormScreen.getDisplayWidth(), FormScreen.getDisplayHeight());
                g.setColor(this.tipColor);
                g.drawString(caption, captionX, captionY, 20);
                g.setColor(0);
                int lineY = captionY + (BaseConfig.boldFont.getHeight() + 2);
                if(image != null) {
                    // The icon strip holds square animation frames side by side
                    int frames = image.getWidth() / image.getHeight();
                    int frameHeight = image.getHeight();
                    int iconX = captionX - 6 - iconSize;
                    // Advances one frame per paint and wraps to 0 after the last.
                    ++this.tipFrame;
                    if(this.tipFrame >= frames) {
                        this.tipFrame = 0;
                    }

                    // The clip shows exactly one frame; anchor 36 is BOTTOM | LEFT, so the frame's
                    // bottom rests on the divider line.
                    g.setClip(iconX, lineY - frameHeight, iconSize, frameHeight);
                    g.drawImage(image, iconX - this.tipFrame * iconSize, lineY, 36);
                    g.setClip(0, 0, FormScreen.getDisplayWidth(), FormScreen.getDisplayHeight());
                }

                int textY = lineY + 3;
                g.setFont(BaseConfig.plainFont);
                // Divider under the caption, inset 8 pixels on each side.
                g.drawLine(8, lineY, FormScreen.screenWidth - 8, lineY);
                // Right after a new tip, scrolling is turned on only if its lines would run past
                // the footer. While scrolling, one line is dropped from the top every 2 seconds,
                // using the absolute time difference.
                if(!this.tipReady) {
                    if(this.tipScrolling && Math.abs(this.lastTipTime - System.currentTimeMillis()) > 2000L) {
                        ++this.tipScrollIndex;
                        this.lastTipTime = System.currentTimeMillis();
                    }
                } else {
                    this.tipScrolling = false;
                    this.tipScrollIndex = 0;
                    if(textY + totalLines * lineHeight + 2 > FormScreen.screenHeight - FormScreen.footerHeight) {
                        this.tipScrolling = true;
                        this.lastTipTime = System.currentTimeMillis();
                    }

                    this.tipReady = false;
                }

                // Locks the tip vector and draws from tipScrollIndex, centred, one chatFont line
                // apart.
                synchronized(this.tipLines) {
                    for(int i = this.tipScrollIndex; i < totalLines; ++i) {
                        g.drawString((String)this.tipLines.elementAt(i), centerX, textY + (i - this.tipScrollIndex) * lineHeight + 2, 17);
                    }

                }
            }
        }
    }

    /**
     * Finds the next or previous header row, meaning any item that is not a MenuEntry. Backward it
     * returns the last header before selectedIndex, 0 when selectedIndex is 0 or less, and the
     * last header when beyond it. Forward it returns the first header after selectedIndex, or
     * selectedIndex itself when at or past the last header. Example: headers at 0, 4 and 9 give
     * backward from 6 → 4, backward from 4 → 0, forward from 4 → 9, forward from 9 → 9. With no
     * headers it returns 0.
     */
    private int findSeparatorIndex(int selectedIndex, boolean searchForward) {
        Vector items = this.conversation.visibleItems;
        Vector contactIndices = new Vector();

        int size;
        // Collects the indices of header rows in list order.
        for(size = 0; size < items.size(); ++size) {
            if(!(items.elementAt(size) instanceof MenuEntry)) {
                contactIndices.addElement(new Integer(size));
            }
        }

        size = contactIndices.size();
        if(size <= 0) {
            return 0;
        } else {
            if(!searchForward) {
                int last = ((Integer)contactIndices.elementAt(size - 1)).intValue();
                if(selectedIndex <= 0) {
                    return 0;
                }

                if(selectedIndex > last) {
                    return last;
                }
            } else if(selectedIndex >= ((Integer)contactIndices.elementAt(size - 1)).intValue()) {
                return selectedIndex;
            }

            for(int i = 0; i < size; ++i) {
                int index = ((Integer)contactIndices.elementAt(i)).intValue();
                if(!searchForward) {
                    if(selectedIndex <= index && i > 0) {
                        return ((Integer)contactIndices.elementAt(i - 1)).intValue();
                    }
                } else if(index > selectedIndex) {
                    return index;
                }
            }

            // Loops that find no match fall back to the first header going backward or the last
            // going forward.
            return !searchForward?((Integer)contactIndices.elementAt(0)).intValue():((Integer)contactIndices.elementAt(size - 1)).intValue();
        }
    }

    /**
     * Maps a status description to a localized label through an alias table in the controller's
     * chatStore. Each row is "key:alias"; an alias equal to the query (ignoring case and outer
     * spaces) returns the localized string for key. The query comes back unchanged when there is
     * no current contact, the protocol is "yhoo", a row has no ':', nothing matches, or anything
     * throws.
     */
    public static String resolveAlias(String query) {
        try {
            ChatController controller = ChatController.getInstance();
            if(controller.currentContact == null || controller.currentContact.protocol.equals("yhoo")) {
                return query;
            }

            // The table base is an integer setting indexed by the current contact's position plus
            // one; the row count is read at base + 20.
            int searchSpace = 1 + controller.indexOfContact(controller.currentContact);
            int base = controller.chatStore.getIntValue(searchSpace, 10);
            int totalRows = controller.chatStore.getIntValue(base + 20, 10);
            int startRow = base + 27;

            // Rows are read from base + 27 downward, one per pass. Example: base 100 and 3 rows
            // read settings 127, 126 and 125.
            for(int row = 0; row < totalRows; --startRow) {
                String line = controller.chatStore.getSetting(startRow);
                // Character 58 is ':'; a row without it ends the search.
                int split = line.indexOf(58);
                if(split == -1) {
                    break;
                }

                String alias = line.substring(split + 1).trim();
                if(StringUtil.equalsIgnoreCase(alias, query.trim())) {
                    String setting = line.substring(0, split);
                    return controller.chatStore.getLocalStringByKey(setting);
                }

                ++row;
            }
        } catch (Exception e) {
            // Any failure, such as a missing setting, falls back to the unchanged query.
            return query;
        }

        return query;
    }

    /**
     * Builds the popup menu for the selected item. Outside input mode only a valid index is
     * needed; in input mode the list must also be non-empty and the offset not negative.
     */
    public final void openSelected() {
        Vector entries = this.conversation.visibleItems;
        // Guards the elementAt call and the empty results of a search.
        if(entries != null && entries.size() > this.scrollOffset && (!this.appState.dirty || this.scrollOffset >= 0 && entries.size() != 0)) {
            this.addCommandsFor(entries.elementAt(this.scrollOffset));
        }

    }

    /**
     * Restores the saved position from the conversation and refreshes the history store. The saved
     * selection and top row are read before getHistoryStore(true) replaces conversation, and
     * clampScroll then fits them to the new itemCount.
     */
    public final void reloadConversation() {
        if(this.conversation == null) {
            this.conversation = this.account.getHistoryStore(false);
        }

        if(!this.conversation.dirty) {
            this.conversation.toggleDirty();
        }

        // unreadCount and contentLength hold the selection and first visible row, written back by
        // the navigation methods.
        this.scrollOffset = this.conversation.unreadCount;
        this.textScroll = this.conversation.contentLength;
        this.itemCount = this.conversation.visibleItems.size();
        this.conversation = this.account.getHistoryStore(true);
        this.conversation.toggleDirty();
        this.clampScroll();
    }

    /**
     * Binds the screen to an account: loads protocol icons, takes its conversation and own store,
     * relabels the shared command objects from protocol-specific text, restores the saved position
     * and works out row metrics. The protocol folder must contain "status_online", because its
     * width and height size every row.
     */
    public final void setAccount(Contact account) {
        this.account = account;
        String iconPath = "/" + account.protocol;
        this.onlineIcon = this.resources.findImage(iconPath + "/status_online", false);
        this.rightArrow = this.resources.findImage(iconPath + "/rightarrow", false);
        this.downArrow = this.resources.findImage(iconPath + "/downarrow", false);
        this.conversation = account.getHistoryStore(false);
        // The item list is rebuilt at once only when this screen is showing; otherwise the dirty
        // flag stays for drawContent.
        if(this.conversation.dirty && this.appState.navigator.current == this) {
            this.conversation.rebuildVisibleItems();
            this.conversation.toggleDirty();
        }

        // contacts is the account's own store; drawContent asks it for per-contact conversations
        // to choose message icons.
        this.contacts = account.getOwnStore();
        // The Constants command objects are shared, so each account rewrites their labels from its
        // own indexed texts.
        Constants.helpTopicsCommand.setLabel(this.appState.getIndexedText(104, this.account));
        Constants.setOnlineCommand.setLabel(this.appState.getIndexedText(101, this.account));
        Constants.manageContactCommand.setLabel(this.appState.getIndexedText(115, this.account));
        Constants.deleteContactCommand.setLabel(this.appState.getIndexedText(108, this.account));
        Constants.blockCommand.setLabel(this.appState.getIndexedText(111, this.account));
        Constants.unblockCommand.setLabel(this.appState.getIndexedText(98, this.account));
        Constants.contactDetailsCommand.setLabel(this.appState.getIndexedText(112, this.account));
        Constants.statusMenuCommand.setLabel(this.appState.getIndexedText(109, this.account));
        // Send-message text for the "yhoo" protocol comes from local string 225; all others use
        // indexed text 100.
        if(!this.account.isProtocol("yhoo")) {
            Constants.sendMessageCommand.setLabel(this.appState.getIndexedText(100, this.account));
        } else {
            Constants.sendMessageCommand.setLabel(this.resources.getLocalString(225));
        }

        Constants.setAwayCommand.setLabel(this.appState.getIndexedText(38, this.account));
        Constants.setInvisibleCommand.setLabel(this.appState.getIndexedText(34, this.account));
        Constants.setBusyCommand.setLabel(this.appState.getIndexedText(36, this.account));
        if(this.account.supportsFileTransfer) {
            Constants.sendFileCommand.setLabel(this.appState.getIndexedText(91, this.account));
        }

        if(this.account.canAddContacts) {
            Constants.addContactCommand.setLabel(this.appState.chatStore.getLocalString(164));
        }

        if(this.account.supportsStatusMessage) {
            Constants.statusMessageCommand.setLabel(this.appState.getIndexedText(92, this.account));
        }

        this.scrollOffset = this.conversation.unreadCount;
        this.textScroll = this.conversation.contentLength;
        this.itemCount = this.conversation.visibleItems.size();
        this.iconWidth = this.onlineIcon.getWidth();
        int iconHeight = this.onlineIcon.getHeight();
        int fontHeight = this.headerFont.getHeight();
        // Rows take the taller of icon and bold font, plus one pixel. Example: icon 16 and font 14
        // give rowHeight 17 and textOffset 1.
        this.rowHeight = iconHeight <= fontHeight?fontHeight:iconHeight;
        ++this.rowHeight;
        this.textOffset = iconHeight > fontHeight?(iconHeight - fontHeight) / 2:0;
        // Theme image for this account, drawn at the bottom right of the list.
        FormScreen.titleImage = this.iconCache.findThemeBitmap(this.account).getImage();
        this.clampScroll();
        this.updateCommands();
    }

    /**
     * Rebuilds the popup menu for one list item. Groups get a group menu; contacts in an expanded
     * group get a contact or conversation menu depending on their group; string rows get only the
     * shared menus from addMenuCommands and addCommands.
     */
    public final void addCommandsFor(Object value) {
        // Starts from an empty popup so no entries remain from the previous selection.
        popupManager.reset();
        if(!(value instanceof String)) {
            EntryTable group;
            MenuEntry entry = null;
            // Set to the header's bottom edge.
            popupManager.listWidth = this.headerPanel.topY + this.headerPanel.labelY;
            if(value instanceof MenuEntry) {
                entry = (MenuEntry)value;
                // A root contact outside the default group is treated as belonging to the blocked
                // group.
                if(this.conversation.findGroup(MessengerClient.defaultGroupName) != entry.parent && entry.isRoot()) {
                    group = this.conversation.findGroup(MessengerClient.blockedGroupName);
                } else {
                    group = entry.parent;
                }
            } else {
                group = (EntryTable)value;
            }

            int groupKind;
            // Group kind: 2 for the blocked group's name, 3 for the default group's name, 1 for
            // any other.
            String groupName = group.displayName();
            if(!groupName.equals(MessengerClient.blockedGroupName)) {
                if(!groupName.equals(MessengerClient.defaultGroupName)) {
                    groupKind = 1;
                } else {
                    groupKind = 3;
                }
            } else {
                groupKind = 2;
            }

            // Items for a group header row only.
            if(entry == null) {
                popupManager.rightCommand = Constants.groupMenuCommand;
                popupManager.setCommand(Constants.groupMenuCommand, 0);
                // Mode 0 offers expand and any other mode collapse.
                if(group.mode != 0) {
                    popupManager.setHandlers((Command)Constants.collapseGroupCommand, (Command)Constants.groupMenuCommand);
                } else {
                    popupManager.setHandlers((Command)Constants.expandGroupCommand, (Command)Constants.groupMenuCommand);
                }

                // Adding, renaming and deleting groups is left out when the account's statusCode
                // is 13 on the protocol tested.
                if(this.account.statusCode != 13 || !this.account.isProtocol("msn")) {
                    if(this.account.canAddGroups) {
                        popupManager.setHandlers((Command)Constants.addGroupCommand, (Command)Constants.groupMenuCommand);
                    }

                    if(groupKind == 1) {
                        if(this.account.configFlag2) {
                            popupManager.setHandlers((Command)Constants.optionJuliett, (Command)Constants.groupMenuCommand);
                        }

                        if(this.account.canAddContacts) {
                            popupManager.setHandlers((Command)Constants.addContactCommand, (Command)Constants.groupMenuCommand);
                        }

                        if(this.account.removed) {
                            boolean allowed = true;
                            // Deleting a group that still has members is not offered on the two
                            // protocols tested.
                            if((this.account.isProtocol("icq") || this.account.isProtocol("myspace")) && group.size() > 0) {
                                allowed = false;
                            }

                            if(allowed) {
                                Constants.deleteGroupCommand.setLabel(this.resources.getLocalString(79));
                                popupManager.setHandlers((Command)Constants.deleteGroupCommand, (Command)Constants.groupMenuCommand);
                            }
                        }
                    }
                }
            }

            // Shared menus come before the item-specific ones and addCommands appends the rest
            // afterwards.
            this.addMenuCommands(value);
            // Contact items are added only when the contact's group is expanded (mode 1).
            if(group.mode == 1 && entry != null) {
                Constants.blockCommand.setLabel(this.appState.getIndexedText(111, this.account));
                Constants.unblockCommand.setLabel(this.appState.getIndexedText(98, this.account));
                switch(groupKind) {
                    case 1:
                        popupManager.rightCommand = Constants.contactActionsCommand;
                        popupManager.setCommand(Constants.contactActionsCommand, 0);
                        popupManager.setHandlers((Command)Constants.contactDetailsCommand, (Command)Constants.contactMenuCommand);
                        Constants.deleteContactCommand.setLabel(this.appState.getIndexedText(108, this.account));
                        popupManager.setHandlers((Command)Constants.deleteContactCommand, (Command)Constants.contactMenuCommand);
                        if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo")) {
                            if(entry.hidden) {
                                popupManager.setHandlers((Command)Constants.unblockCommand, (Command)Constants.contactMenuCommand);
                            } else {
                                popupManager.setHandlers((Command)Constants.blockCommand, (Command)Constants.contactMenuCommand);
                            }
                        }

                        if(this.account.supportsFileTransfer && !this.account.userName.equals(entry.label)) {
                            popupManager.setHandlers((Command)Constants.sendFileCommand, (Command)Constants.contactMenuCommand);
                        }

                        popupManager.setHandlers((Command)Constants.renameContactCommand, (Command)Constants.contactMenuCommand);
                        popupManager.setHandlers((Command)Constants.manageContactCommand, (Command)Constants.contactMenuCommand);
                        if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo") && entry.hidden) {
                            popupManager.removeCommand(Constants.sendMessageCommand);
                        }

                        popupManager.setHandlers((Command)Constants.sendMessageCommand, (Command)Constants.contactActionsCommand);
                        break;
                    case 2:
                        popupManager.rightCommand = Constants.contactActionsCommand;
                        popupManager.setCommand(Constants.contactActionsCommand, 0);
                        popupManager.setHandlers((Command)Constants.contactDetailsCommand, (Command)Constants.contactMenuCommand);
                        popupManager.setHandlers((Command)Constants.deleteContactCommand, (Command)Constants.contactMenuCommand);
                        if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo")) {
                            if(entry.hidden) {
                                popupManager.setHandlers((Command)Constants.unblockCommand, (Command)Constants.contactMenuCommand);
                            } else {
                                popupManager.setHandlers((Command)Constants.blockCommand, (Command)Constants.contactMenuCommand);
                            }
                        }

                        if(this.account.supportsFileTransfer && !this.account.userName.equals(entry.label)) {
                            popupManager.setHandlers((Command)Constants.sendFileCommand, (Command)Constants.contactMenuCommand);
                        }

                        popupManager.setHandlers((Command)Constants.renameContactCommand, (Command)Constants.contactMenuCommand);
                        popupManager.setHandlers((Command)Constants.manageContactCommand, (Command)Constants.contactMenuCommand);
                        popupManager.removeCommand(Constants.collapseGroupCommand);
                        if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo") && entry.hidden) {
                            popupManager.removeCommand(Constants.sendMessageCommand);
                        }

                        popupManager.setHandlers((Command)Constants.sendMessageCommand, (Command)Constants.contactActionsCommand);
                        break;
                    case 3:
                        popupManager.rightCommand = Constants.conversationMenuCommand;
                        popupManager.setCommand(Constants.conversationMenuCommand, 0);
                        popupManager.setHandlers((Command)Constants.closeConversationCommand, (Command)Constants.conversationMenuCommand);
                        popupManager.setHandlers((Command)Constants.saveConversationCommand, (Command)Constants.conversationMenuCommand);
                        if(this.contacts.hasMultipleConversations()) {
                            popupManager.setHandlers((Command)Constants.inviteCommand, (Command)Constants.conversationMenuCommand);
                        }

                        // For a conversation entry, details and rename appear only if the contact
                        // is also found in a roster group. Block or unblock follows that roster
                        // entry's hidden flag, or the conversation record's when it is not listed.
                        String listGroup = this.conversation.findGroupName(entry.label);
                        MenuEntry listed = this.conversation.findContact(listGroup, entry.label);
                        if(listed != null) {
                            popupManager.setHandlers((Command)Constants.contactDetailsCommand, (Command)Constants.contactMenuCommand);
                            popupManager.setHandlers((Command)Constants.renameContactCommand, (Command)Constants.contactMenuCommand);
                        }

                        if(this.account.supportsBlocking) {
                            if(!this.account.protocol.equals("yhoo")) {
                                if(listed != null && listed.hidden) {
                                    popupManager.setHandlers((Command)Constants.unblockCommand, (Command)Constants.contactMenuCommand);
                                } else {
                                    if(listed == null) {
                                        listed = this.conversation.findConversationRecord(entry.label);
                                    }

                                    if(!listed.hidden) {
                                        popupManager.setHandlers((Command)Constants.blockCommand, (Command)Constants.contactMenuCommand);
                                    } else {
                                        popupManager.setHandlers((Command)Constants.unblockCommand, (Command)Constants.contactMenuCommand);
                                    }
                                }
                            } else if(listed == null) {
                                popupManager.setHandlers((Command)Constants.blockCommand, (Command)Constants.contactMenuCommand);
                            }
                        }

                        popupManager.setHandlers((Command)Constants.manageContactCommand, (Command)Constants.contactMenuCommand);
                        break;
                    default:
                        break;
                }
            }

            // Appends the tail menus shared by every item.
            this.addCommands();
        } else {
            this.addMenuCommands(value);
            this.addCommands();
        }

    }

    /**
     * Sets soft keys and the centre navigation command for the selected item. The string equal to
     * lastLoginVersion gets no changes; other strings act as members of the default group. On
     * read-only accounts, group and contact rows lose their centre command. State 9 and above are
     * the states drawn with online, away, busy, invisible and idle icons, and only they get the
     * menu soft key.
     */
    public final void updateCommands() {
        Vector items = this.conversation.visibleItems;
        // An empty list or an out-of-range selection leaves the commands as they are.
        if(items != null && items.size() > this.scrollOffset) {
            Object item = items.elementAt(this.scrollOffset);
            MenuEntry entry = null;
            boolean isText = item instanceof String;
            if(!isText || !StringUtil.equalsIgnoreCase((String)item, this.conversation.lastLoginVersion)) {
                EntryTable group;
                int groupKind;
                if(!isText) {
                    if(item instanceof MenuEntry) {
                        entry = (MenuEntry)item;
                        // Same group choice as in addCommandsFor, so soft keys and popup agree on
                        // the group kind.
                        if(this.conversation.findGroup(MessengerClient.defaultGroupName) != entry.parent && entry.isRoot()) {
                            group = this.conversation.findGroup(MessengerClient.blockedGroupName);
                        } else {
                            group = entry.parent;
                        }
                    } else {
                        group = (EntryTable)item;
                    }

                    String groupName = group.displayName();
                    if(!groupName.equals(MessengerClient.blockedGroupName)) {
                        if(!groupName.equals(MessengerClient.defaultGroupName)) {
                            groupKind = 1;
                        } else {
                            groupKind = 3;
                        }
                    } else {
                        groupKind = 2;
                    }
                } else {
                    // Strings open a conversation from the centre key when the account is in state
                    // 9 or above.
                    if(this.account.state >= 9) {
                        this.setNavigation(this.navigator, Constants.viewConversationCommand);
                    }

                    groupKind = 3;
                    group = this.conversation.findGroup(MessengerClient.defaultGroupName);
                }

                // mode 0 is a collapsed group and 1 an expanded one; a header's centre key expands
                // or collapses it to match.
                int mode = group.mode;
                // Commands that depend on the selection are removed first so none remain from the
                // previous item.
                if(0 == 0 && !this.account.readOnly) {
                    this.removeCommand(Constants.sendMessageCommand);
                    this.removeCommand(Constants.expandGroupCommand);
                    this.removeCommand(Constants.collapseGroupCommand);
                    this.removeCommand(Constants.clearSearchCommand);
                    Constants.manageContactCommand.setLabel(this.appState.getIndexedText(115, this.account));
                    if(this.account.state >= 9) {
                        this.removeCommand(BaseConfig.exitCommand);
                        this.setCommand(BaseConfig.menuCommand, 0);
                        this.setLeftCommand(BaseConfig.menuCommand);
                        // Header and string rows only; contacts get their right command below.
                        if(entry == null) {
                            MenuCommand rightCommand;
                            if(this.account.state >= 9) {
                                this.removeCommand(BaseConfig.exitCommand);
                                if(mode == 0) {
                                    if(!isText) {
                                        this.setNavigation(this.navigator, Constants.expandGroupCommand);
                                    }
                                } else if(!isText) {
                                    this.setNavigation(this.navigator, Constants.collapseGroupCommand);
                                }

                                rightCommand = Constants.hideCommand;
                            } else {
                                rightCommand = BaseConfig.exitCommand;
                            }

                            this.setCommand(rightCommand, 1);
                        }

                        if(this.account.state >= 9) {
                            this.removeCommand(BaseConfig.exitCommand);
                        }

                        // Contact rows in an expanded group set the centre command by group kind
                        // and always get hide on the right.
                        if(mode == 1 && entry != null) {
                            switch(groupKind) {
                                case 1:
                                    if(!isText) {
                                        this.setNavigation(this.navigator, Constants.sendMessageCommand);
                                    }

                                    if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo") && entry.hidden) {
                                        this.removeCommand(Constants.sendMessageCommand);
                                        if(!isText) {
                                            this.setNavigation(this.navigator, Constants.unblockCommand);
                                        }
                                    }
                                    break;
                                case 2:
                                    if(!entry.hidden && !isText) {
                                        this.setNavigation(this.navigator, Constants.sendMessageCommand);
                                    }

                                    this.removeCommand(Constants.sendMessageCommand);
                                    if(this.account.supportsBlocking && !this.account.protocol.equals("yhoo") && entry.hidden) {
                                        this.removeCommand(Constants.sendMessageCommand);
                                        if(!isText) {
                                            this.setNavigation(this.navigator, Constants.unblockCommand);
                                        }
                                    }
                                    break;
                                case 3:
                                    if(this.account.state >= 9 && !isText) {
                                        this.setNavigation(this.navigator, Constants.viewConversationCommand);
                                    }

                                    // Manage-contact text is 114 for a contact in no roster group
                                    // and 115 for one that is listed.
                                    String listGroup = this.conversation.findGroupName(entry.label);
                                    if(listGroup == null) {
                                        Constants.manageContactCommand.setLabel(this.appState.getIndexedText(114, this.account));
                                    }

                                    if(listGroup != null) {
                                        Constants.manageContactCommand.setLabel(this.appState.getIndexedText(115, this.account));
                                    }
                                    break;
                                default:
                                    break;
                            }

                            this.setCommand(Constants.hideCommand, 1);
                        }

                        // In input mode the right soft key becomes clear search, replacing what
                        // was set above.
                        if(this.appState.dirty) {
                            this.setCommand(Constants.clearSearchCommand, 1);
                            return;
                        }
                    } else {
                        // Below state 9 only exit is offered, on the right.
                        this.removeCommand(BaseConfig.menuCommand);
                        this.setCommand(BaseConfig.exitCommand, 1);
                    }
                } else if(!isText) {
                    // Read-only accounts get no centre command for group or contact rows.
                    this.setNavigation(this.navigator, null);
                    return;
                }
            }
        }
    }

    /**
     * Delete shortcut for the selected row. Group rows are deleted only when account.removed is
     * set, the account is not connected, the group is not special and, on the protocol tested, it
     * is empty. A contact with an open conversation in the default group triggers a yes/no popup
     * with text 77 instead; any other contact is deleted.
     */
    public final void onBack() {
        Vector items = this.conversation.visibleItems;
        if(items != null && items.size() > this.scrollOffset) {
            Object item = items.elementAt(this.scrollOffset);
            if(!(item instanceof String)) {
                if(!(item instanceof MenuEntry)) {
                    // Both conditions must hold before a group can be deleted.
                    if(!this.account.removed || this.account.isConnected()) {
                        return;
                    }

                    EntryTable group = (EntryTable)item;
                    if(MessengerClient.isSpecialGroup(group.displayName())) {
                        return;
                    }

                    boolean allowed = true;
                    if(this.account.isProtocol("icq") && group.size() > 0) {
                        allowed = false;
                    }

                    if(!allowed) {
                        return;
                    }

                    this.appState.handleCommand(Constants.deleteGroupCommand, this);
                } else {
                    String label = ((MenuEntry)item).label;
                    MessageList chat = this.appState.activeStore.getConversation(label);
                    String groupName = ((MenuEntry)item).parent.name;
                    if(chat != null && groupName.equals(MessengerClient.defaultGroupName)) {
                        String message = this.appState.chatStore.getLocalString(77);
                        this.alertPanel.setHandlers(BaseConfig.yesCommand, BaseConfig.noCommand);
                        // Integer.MAX_VALUE as the duration keeps the popup up until the user
                        // answers.
                        this.alertPanel.showPopup(message, 2147483647L, 1041, 1);
                        return;
                    }

                    this.appState.handleCommand(Constants.deleteContactCommand, this);
                }
            }
        }
    }

    /**
     * Adds the menus shared by every item: contact, status, contacts with move-to-group, refresh
     * and settings, plus the status choices for each protocol with their icons. Preset statuses
     * come from account.stateMatrix, and clear search is offered only in input mode.
     */
    private void addMenuCommands(Object value) {
        MenuEntry entry = null;
        boolean isText = false;
        if(!(value instanceof String)) {
            if(value instanceof MenuEntry) {
                entry = (MenuEntry)value;
            }
        } else {
            isText = true;
        }

        if(!isText) {
            Constants.contactMenuCommand.setLabel(this.appState.getIndexedText(96, this.account));
            popupManager.addCommand(Constants.contactMenuCommand);
        }

        popupManager.addCommand(Constants.statusMenuCommand);
        // The move-to-group entry depends on the group name of the selected row.
        String groupName = this.conversation.getGroupNameAt(this.scrollOffset);
        if(!StringUtil.isEmpty(groupName)) {
            boolean movable = true;
            Object selected = this.conversation.getVisibleItem(this.scrollOffset);
            if(selected != null && selected instanceof MenuEntry) {
                // For a contact, movable comes from MenuEntry.isSpecialKind on its kind; any other
                // item stays movable.
                movable = MenuEntry.isSpecialKind(((MenuEntry)selected).kind);
            }

            popupManager.addCommand(Constants.contactsMenuCommand);
            if(!groupName.equals(MessengerClient.defaultGroupName) && !groupName.equals(MessengerClient.blockedGroupName) && movable) {
                popupManager.setHandlers((Command)Constants.moveToGroupCommand, (Command)Constants.contactsMenuCommand);
            }
        } else {
            popupManager.addCommand(Constants.contactsMenuCommand);
        }

        // Show-offline goes under the contacts menu in both branches.
        popupManager.setHandlers((Command)Constants.showOfflineCommand, (Command)Constants.contactsMenuCommand);
        popupManager.addCommand(Constants.refreshListCommand);
        Constants.settingsCommand.setLabel(this.appState.getIndexedText(12, this.account));
        popupManager.addCommand(Constants.settingsCommand);
        // Manage-contact sits under the contact menu for group headers.
        if(entry == null && !isText) {
            popupManager.setHandlers((Command)Constants.manageContactCommand, (Command)Constants.contactMenuCommand);
        }

        Constants.setOnlineCommand.setLabel(this.appState.getIndexedText(101, this.account));
        popupManager.setHandlers(Constants.setOnlineCommand, Constants.statusMenuCommand, this.loadStatusIcon("/status_online"));
        // Busy, away and invisible are each offered only for the protocol codes named in their
        // condition.
        if(this.account.isProtocol("msn") || this.account.isProtocol("yhoo") || this.account.isProtocol("gtlk")) {
            popupManager.setHandlers(Constants.setBusyCommand, Constants.statusMenuCommand, this.loadStatusIcon("/status_busy"));
        }

        if(this.account.isProtocol("aim") || this.account.isProtocol("msn") || this.account.isProtocol("icq") || this.account.isProtocol("myspace")) {
            popupManager.setHandlers(Constants.setAwayCommand, Constants.statusMenuCommand, this.loadStatusIcon("/status_away"));
        }

        if(!this.account.protocol.equals("gtlk")) {
            popupManager.setHandlers(Constants.setInvisibleCommand, Constants.statusMenuCommand, this.loadStatusIcon("/status_invisible"));
        }

        // Presets become new MenuCommand objects stored in Constants.presetArray; empty rows of
        // stateMatrix are skipped.
        if(this.account.isProtocol("yhoo") || this.account.isProtocol("myspace") || this.account.isProtocol("gtlk")) {
            for(int i = 0; i < Constants.presetCount; ++i) {
                if(this.account.stateMatrix[i][0] != null) {
                    Constants.presetArray[i] = new MenuCommand(this.account.stateMatrix[i][0], 1, 3);
                    // Column 1 holds a state code: 11 gives the busy icon, 10 away, 12 offline,
                    // and any other value online. A value that is not a number makes parseInt
                    // throw.
                    String iconPath = Integer.parseInt(this.account.stateMatrix[i][1]) != 11?(Integer.parseInt(this.account.stateMatrix[i][1]) != 10?(Integer.parseInt(this.account.stateMatrix[i][1]) == 12?"/status_offline":"/status_online"):"/status_away"):"/status_busy";
                    Image image = this.loadStatusIcon(iconPath);
                    // The first preset is marked selected.
                    if(i == 0) {
                        Constants.presetArray[i].selected = true;
                    }

                    popupManager.setHandlers(Constants.presetArray[i], Constants.statusMenuCommand, image);
                }
            }

            Constants.customStatusCommand.selected = true;
            Constants.customStatusCommand.setLabel(this.appState.getIndexedText(16, this.account));
            popupManager.setHandlers((Command)Constants.customStatusCommand, (Command)Constants.statusMenuCommand);
        }

        // Clear search is a popup command only in input mode and is removed otherwise.
        if(this.appState.dirty) {
            popupManager.setCommand(Constants.clearSearchCommand, 0);
        } else {
            popupManager.removeCommand(Constants.clearSearchCommand);
        }

    }

    /**
     * Toggles the item under the selection. With a contact selected, the selection first jumps to
     * the blocked group's header row and the top row moves by the same distance, never below 0.
     * Example: selection 12, that header at 8, top 6 gives top 2 and selection 8. The new values
     * are saved to the conversation before toggleGroup, and itemCount is refreshed afterwards.
     */
    public final void collapseSelectedGroup() {
        Object item = this.conversation.getVisibleItem(this.getScrollOffset());
        if(item != null) {
            if(MessengerClient.isContact(item)) {
                item = (MenuEntry)item;
                EntryTable offlineGroup = this.conversation.findGroup(MessengerClient.blockedGroupName);
                int offlineIndex = this.conversation.indexOfVisibleItem(offlineGroup);
                // textScroll shifts by the same number of rows as the selection.
                this.textScroll -= this.scrollOffset - offlineIndex;
                if(this.textScroll < 0) {
                    this.textScroll = 0;
                }

                this.scrollOffset = offlineIndex;
                this.conversation.contentLength = this.textScroll;
                this.conversation.unreadCount = this.scrollOffset;
            }

            // The selected item itself is passed to toggleGroup, even when it is a contact.
            this.conversation.toggleGroup(item);
            this.itemCount = this.conversation.visibleItems.size();
        }
    }

    /**
     * Centre-key action, only while this screen is current. A hidden contact outside the default
     * group is unblocked when blocking is supported. Other contacts outside the default group get
     * send message when neither root nor in the blocked group, or when needsAuth is set.
     * Default-group contacts and string rows open a conversation, and group headers expand or
     * collapse.
     */
    public final void onFire() {
        if(this.appState.navigator.current == this) {
            Object selected = this.conversation.getVisibleItem(this.scrollOffset);
            if(selected != null) {
                String groupName;
                if(!(selected instanceof String)) {
                    if(MessengerClient.isContact(selected)) {
                        groupName = ((MenuEntry)selected).parent.name;
                        // Blocked contacts are unblocked first instead of being messaged.
                        if(!groupName.equals(MessengerClient.defaultGroupName) && this.account.supportsBlocking && ((MenuEntry)selected).hidden) {
                            this.navigator.handleCommand(Constants.unblockCommand, this);
                        } else if(!groupName.equals(MessengerClient.defaultGroupName)) {
                            // Root or blocked-group contacts reach send message only when the
                            // account needs auth.
                            if(!groupName.equals(MessengerClient.blockedGroupName) && !((MenuEntry)selected).isRoot()) {
                                this.navigator.handleCommand(Constants.sendMessageCommand, this);
                            } else if(this.account.needsAuth) {
                                this.navigator.handleCommand(Constants.sendMessageCommand, this);
                            }
                        } else {
                            this.navigator.handleCommand(Constants.openConversationCommand, this);
                        }
                    } else {
                        // connectionOpen is cleared, the group is toggled and itemCount re-read so
                        // navigation sees the new row count.
                        this.conversation.connectionOpen = false;
                        this.conversation.toggleGroup(selected);
                        this.itemCount = this.conversation.visibleItems.size();
                    }
                } else {
                    this.navigator.handleCommand(Constants.openConversationCommand, this);
                }
            }

            // Soft keys are rebuilt afterwards, since the selected row's meaning may have changed.
            this.updateCommands();
        }

    }

    /**
     * Called when the screen appears, and by onResume. Refreshes labels, commands and header,
     * refits scrolling, and moves the top row by at most one to show the selection. In input mode
     * on the first run it re-runs the search, or clears it when the field is blank.
     */
    public final void onShown() {
        if(!this.account.isProtocol("yhoo")) {
            Constants.sendMessageCommand.setLabel(this.appState.getIndexedText(100, this.account));
        } else {
            Constants.sendMessageCommand.setLabel(this.resources.getLocalString(225));
        }

        this.updateCommands();
        this.headerPanel.setSubtitleFor(this.account.getDisplayName(), this.account);
        this.needsRepaint = true;

        this.headerPanel.relayout();
        this.clampScroll();
        if(this.account.alertLevel != 0) {
            this.headerPanel.invalidateAll();
        }

        // Shorter timeout while showing; onLeave sets it back to 500.
        this.timeoutMs = 100;
        // Moves the top row by only one step when the selection is below the last row kept in
        // view, or moves it up to the selection when the selection is above it.
        if(this.scrollOffset > this.textScroll + this.visibleRows - 2) {
            ++this.textScroll;
            this.conversation.contentLength = this.textScroll;
        } else if(this.scrollOffset < this.textScroll) {
            this.textScroll = this.scrollOffset;
            this.conversation.contentLength = this.textScroll;
        }

        // Forces the header status icon to be rebuilt on the next paint.
        this.appState.needsRefresh = true;
        if(this.appState.dirty && this.firstRun) {
            if(this.inputField.getText().trim().length() <= 0) {
                this.appState.handleCommand(Constants.clearSearchCommand, this);
                return;
            }

            this.submitInput();
        }

    }

    /**
     * Dispatches a key press. Key -11 runs the back command unless an animation is playing, and
     * open popups take every key through handleKey. Otherwise keys go to the alert animation, the
     * search bar, or handleKey, depending on input mode and account state. In MIDP game actions, 1
     * is UP, 6 DOWN, 2 LEFT and 5 RIGHT.
     */
    public final void routeKey(int keyCode) {
        if(0 != 0) {
        }

        int action;
        try {
            action = FormScreen.getGameAction(keyCode);
        } catch (Exception e) {
            // A key with no game action gets -9999, which matches no action below.
            action = -9999;
        }

        if(FormScreen.popupShown) {
            this.needsRepaint = true;
            this.handleKey(keyCode);
            return;
        }

        if(keyCode != -11) {
            // Key code 42 is '*', which is ignored here. Up, down, left soft and fire keys are
            // also ignored while status is 0 or state is 2, the message screen.
            if((action != 1 && action != 6 && !FormScreen.isLeftSoftKey(keyCode) && !FormScreen.isFireKey(keyCode) || this.account.status != 0 && this.account.state != 2) && keyCode != 42) {
                // While an animation plays, the alert panel takes the key.
                if(MessageList.isAnimating()) {
                    this.alertPanel.handleGameKey(keyCode);
                    return;
                }

                // Back in input mode applies a non-empty search, or leaves input mode when the
                // field is empty.
                if(this.appState.dirty && FormScreen.isBackKey(keyCode)) {
                    this.inputBar.onBack();
                    if(!StringUtil.isEmpty(this.inputField.getText())) {
                        this.submitInput();
                        return;
                    }

                    this.appState.handleCommand(Constants.clearSearchCommand, this);
                    return;
                }

                // Keys other than left, right and right soft key.
                if(action != 2 && action != 5 && !FormScreen.isRightSoftKey(keyCode)) {
                    if(this.account.state >= 9) {
                        // In state 9 or above, digits start input mode when it is off and status
                        // is 1, then go into the search field, and the list is filtered again at
                        // once.
                        if(FormScreen.isDigit(keyCode)) {
                            if(!this.appState.dirty && this.account.status == 1) {
                                this.enterInputMode();
                            }

                            this.inputBar.routeKey(keyCode);
                            this.submitInput();
                            return;
                        }
                    } else if(this.account.state != 4 || this.account.isConnected() || action != 1 && action != 6) {
                        return;
                    }
                } else {
                    // Left, right and right soft keys: a digit with status 1 outside input mode
                    // starts it.
                    if(this.account.state >= 9 && !this.appState.dirty && FormScreen.isDigit(keyCode) && this.account.status == 1) {
                        this.enterInputMode();
                    }

                    // In input mode, left and right go to the search field and the filter is
                    // applied again.
                    if(this.appState.dirty && (action == 2 || action == 5)) {
                        this.inputBar.routeKey(keyCode);
                        this.submitInput();
                        return;
                    }
                }

                // Everything not handled above uses the base screen's key handling.
                this.handleKey(keyCode);
                return;
            }
        } else if(BaseConfig.backCommand != null && !MessageList.isAnimating()) {
            this.navigator.handleCommand(BaseConfig.backCommand, this);
            return;
        }
    }

    /**
     * Appends the tail menus shared by every item: status message and alerts where the account
     * supports them, accounts, sign out, history, about, preferences and help. Each call
     * recomputes the active flags of the group, contacts, refresh and alerts commands from input
     * mode.
     */
    private void addCommands() {
        if(this.account.supportsStatusMessage) {
            popupManager.setHandlers((Command)Constants.statusMessageCommand, (Command)Constants.statusMenuCommand);
        }

        if(this.account.supportsAlerts) {
            Constants.alertsCommand.setLabel(this.appState.getIndexedText(83, this.account));
            popupManager.setHandlers((Command)Constants.alertsCommand, (Command)Constants.toolsCommand);
        }

        popupManager.addCommand(Constants.accountsCommand);
        // sign out of this account (label 115, built in ChatController.run)
        popupManager.addCommand(Constants.signOutCommand);
        popupManager.addCommand(Constants.historyCommand);
        Constants.aboutCommand.setLabel(this.appState.chatStore.getLocalString(147));
        popupManager.addCommand(Constants.aboutCommand);
        popupManager.addCommand((Command)Constants.extraJuliett);
        if(!this.account.isProtocol("aim")) {
            this.account.isProtocol("yhoo");
        }

        this.resources.getIntValue(121, 10);
        popupManager.addCommand(BaseConfig.preferencesCommand);
        popupManager.addCommand(BaseConfig.helpMenuCommand);
        popupManager.setHandlers((Command)Constants.helpCommand, (Command)BaseConfig.helpMenuCommand);
        popupManager.setHandlers((Command)Constants.helpTopicsCommand, (Command)BaseConfig.helpMenuCommand);
        // These shared commands are active only in input mode.
        Constants.groupMenuCommand.active = this.appState.dirty;
        Constants.contactsMenuCommand.active = this.appState.dirty;
        Constants.refreshListCommand.active = this.appState.dirty;
        Constants.alertsCommand.active = this.appState.dirty;
    }

    /**
     * Creates the search bar and its text field once, then on every call realigns the bar under
     * the header and leaves input mode.
     */
    public final void initInputBar() {
        if(this.inputBar == null) {
            this.inputBar = new ChatCanvas(1055);
            this.inputBar.visible = false;
            this.inputField = new TextInputItem(this.resources.getLocalString(98), 2);
            this.inputField.noFill = true;
            this.inputField.caseCycleAllowed = false;
            this.inputField.setCompactLayout(true);
            this.inputField.visible = true;
            this.inputField.setContent("");
            this.inputBar.addItem(this.inputField);
        }

        // The bar's title height follows the header top minus 3, and is set again whenever layout
        // may have changed.
        this.inputBar.setTitleHeight(this.headerPanel.topY - 3);
        // Every call ends input mode, including the call from the constructor.
        this.appState.dirty = false;
    }

    /**
     * Periodic update. It relays out the header, enables painting while anything is changing or
     * animating, consumes refreshPending from an empty search, and ticks the search bar in input
     * mode.
     */
    public final void onTick() {
        if(0 == 0) {
            this.headerPanel.relayout();
            // Any of these conditions sets enabled; nothing here clears it.
            if(this.conversation.dirty || this.needsRepaint || this.appState.currentContact.alertLevel > 0 || this.scrollPending || this.contacts.hasUnreadConversations()) {
                this.enabled = true;
            }

            // After a search with no results, scrolling is reset and the popup, soft keys and
            // centre command are cleared, leaving only clear search.
            if(this.refreshPending) {
                this.contentSize = 0;
                this.scrollPosition = 0;
                this.refreshPending = false;
                popupManager.reset();
                this.clearCommands();
                this.setCommand(Constants.clearSearchCommand, 1);
                this.setNavigation(this.navigator, null);
            }

            // The search bar is kept aligned under the header and ticked only while input mode is
            // on.
            if(this.inputBar != null && this.appState.dirty) {
                this.inputBar.setTitleHeight(this.headerPanel.topY - 3);
                this.inputBar.onTick();
            }
        }
    }

    /**
     * Jumps the selection to the previous header row. The top row is pulled up if the selection is
     * now above it. Landing on the lastLoginVersion string sets skipItem and recurses, so the jump
     * moves one header further.
     */
    public final void previousGroup() {
        // The selection before the jump is saved first.
        this.conversation.unreadCount = this.scrollOffset;
        this.scrollOffset = this.findSeparatorIndex(this.scrollOffset, false);
        // Keeps the selection from sitting above the first drawn row.
        if(this.scrollOffset < this.textScroll) {
            this.textScroll = this.scrollOffset;
        }

        Object item = this.conversation.getVisibleItem(this.getScrollOffset());
        // The string row equal to lastLoginVersion is never left selected by navigation.
        if(item != null && item instanceof String && StringUtil.equalsIgnoreCase((String)item, this.conversation.lastLoginVersion)) {
            this.skipItem = true;
        }

        this.marqueeOffset = 0;
        this.scrollPending = false;
        this.conversation.contentLength = this.textScroll;
        this.conversation.unreadCount = this.scrollOffset;
        // skipItem is cleared before recursing, so each level steps past at most one item.
        if(this.skipItem) {
            this.skipItem = false;
            this.previousGroup();
        }

        this.updateCommands();
        this.requestRepaint();
        this.needsRepaint = true;
    }

    /**
     * Jumps the selection to the next header row. If it falls more than visibleRows - 2 below the
     * top, the top follows. Example: visibleRows 10, selection 15, top 3 gives a gap of 12, so the
     * top becomes 7.
     */
    public final void nextGroup() {
        this.scrollOffset = this.findSeparatorIndex(this.scrollOffset, true);
        if(this.scrollOffset - this.textScroll > this.visibleRows - 2 && this.scrollOffset < this.itemCount) {
            this.textScroll = this.scrollOffset - this.visibleRows + 2;
        }

        Object item = this.conversation.getVisibleItem(this.getScrollOffset());
        if(item != null && item instanceof String && StringUtil.equalsIgnoreCase((String)item, this.conversation.lastLoginVersion)) {
            this.skipItem = true;
        }

        this.marqueeOffset = 0;
        this.scrollPending = false;
        this.conversation.contentLength = this.textScroll;
        this.conversation.unreadCount = this.scrollOffset;
        // Recursion steps past the lastLoginVersion string as in previousGroup.
        if(this.skipItem) {
            this.skipItem = false;
            this.nextGroup();
        }

        this.updateCommands();
        this.requestRepaint();
        this.needsRepaint = true;
    }

    /**
     * Moves the selection up one row, wrapping from the first row to the last. On wrap the top row
     * is set to itemCount - visibleRows + 2 when the list is at least one screen long. Example: 20
     * items and 10 rows give top 12, so row 19 shows 7 rows down. The lastLoginVersion string is
     * stepped over by recursing.
     */
    public final void onUp() {
        if(this.conversation.visibleItems.size() != 0) {
            if(this.scrollOffset != 0) {
                // Scrolls the view up with the selection when it is on the first drawn row.
                if(this.scrollOffset == this.textScroll) {
                    --this.textScroll;
                }

                --this.scrollOffset;
            } else {
                this.scrollOffset = this.itemCount - 1;
                if(this.visibleRows <= this.itemCount) {
                    this.textScroll = this.itemCount - this.visibleRows + 2;
                }
            }

            this.needsRepaint = true;
            Object item = this.conversation.getVisibleItem(this.getScrollOffset());
            if(item != null && item instanceof String && StringUtil.equalsIgnoreCase((String)item, this.conversation.lastLoginVersion)) {
                this.skipItem = true;
            }

            this.marqueeOffset = 0;
            this.scrollPending = false;
            this.conversation.contentLength = this.textScroll;
            this.conversation.unreadCount = this.scrollOffset;
            // Recursion moves one more row up past the skipped string.
            if(this.skipItem) {
                this.skipItem = false;
                this.onUp();
            }

            this.updateCommands();
            this.requestRepaint();
        }
    }

    /**
     * Moves the selection down one row and wraps past the end through the modulo. Example: 20
     * items and selection 19 give 0, and the top row is then pulled back to 0. An expanded group
     * with nothing to show is stepped over by recursing, and so is a group row when the move lands
     * on another one.
     */
    public final void onDown() {
        if(this.conversation.visibleItems.size() != 0) {
            if(this.itemCount > 0) {
                Object item = this.conversation.getVisibleItem(this.getScrollOffset());
                if(item != null && item instanceof EntryTable) {
                    EntryTable entry = (EntryTable)item;
                    // Skip expanded groups that have nothing to show
                    if((!MessengerClient.isSpecialGroup(entry.name) && entry.onlineCount == 0 || MessengerClient.isSpecialGroup(entry.name) && entry.size() == 0) && entry.mode == 1) {
                        this.skipItem = true;
                    }
                }

                ++this.scrollOffset;
                this.needsRepaint = true;
                // The modulo wraps the last row back to 0.
                this.scrollOffset %= this.itemCount;
            }

            // The view scrolls by one row once the selection is more than visibleRows - 2 below
            // the top.
            if(this.scrollOffset - this.textScroll > this.visibleRows - 2 && this.scrollOffset < this.itemCount) {
                ++this.textScroll;
            }

            // After a wrap to 0 this pulls the top back to the first row.
            if(this.scrollOffset < this.textScroll) {
                this.textScroll = this.scrollOffset;
            }

            this.marqueeOffset = 0;
            this.scrollPending = false;
            this.conversation.contentLength = this.textScroll;
            this.conversation.unreadCount = this.scrollOffset;
            if(this.skipItem) {
                this.skipItem = false;
                this.onDown();
            }

            this.updateCommands();
            this.requestRepaint();
        }
    }

    /**
     * Fits the selection and top row to the current list and screen. The selection is capped at
     * the last item, visibleRows is recomputed, and the top is moved so the selection stays
     * between the top and visibleRows - 2 below it. The sideways text scroll is reset. rowHeight
     * must be non-zero here.
     */
    private void clampScroll() {
        // Caps the selection at the last item. An empty list gives -1 unless the offset was
        // already 0.
        if(this.scrollOffset > 0 && this.scrollOffset >= this.itemCount) {
            this.scrollOffset = this.itemCount - 1;
        }

        // Example: height 320, title 40, footer 30 and rowHeight 17 give (320 - 40 - 30 + 3) / 17
        // = 14 rows.
        this.visibleRows = (FormScreen.screenHeight - this.titleHeight + 0 - FormScreen.footerHeight + 3) / this.rowHeight;
        if(this.inputBar != null) {
            this.inputBar.setTitleHeight(this.headerPanel.topY - 3);
        }

        this.marqueeOffset = 0;
        this.scrollPending = false;
        // Same rule as nextGroup: a selection too far down pulls the top row to selection -
        // visibleRows + 2.
        if(this.scrollOffset - this.textScroll > this.visibleRows - 2 && this.scrollOffset < this.itemCount) {
            this.textScroll = this.scrollOffset - this.visibleRows + 2;
        } else if(this.scrollOffset < this.textScroll) {
            this.textScroll = this.scrollOffset;
        }

    }

    /**
     * Builds the screen with default fonts and colours and gets the shared controller, header and
     * alert panels. It loads the header image, whose height becomes titleHeight, and the four
     * banner frames, then creates the input bar. setAccount must follow before the screen is
     * drawn.
     */
    public ChatCanvas2() {
        super(1022);
        this.chatFont = BaseConfig.plainFont;
        this.headerFont = BaseConfig.boldFont;
        this.iconWidth = 0;
        this.rowHeight = 0;
        this.marqueeOffset = 0;
        this.scrollPending = false;
        this.scrollTicks = 0;
        // -1 makes the first paintTip call load a tip at once.
        this.tipTicks = -1;
        this.tipLines = null;
        this.tipInterval = 80;
        this.charWidth = 0;
        this.textOffset = 0;
        this.tipScrolling = false;
        this.tipScrollIndex = 0;
        this.tipReady = true;
        this.lastTipTime = 0L;
        this.bannerFrame = 0;
        this.savedSelection = 0;
        this.savedTopIndex = 0;
        this.savedState = null;
        this.firstRun = true;
        this.skipItem = false;
        this.tipFrame = 0;
        this.refreshPending = false;
        this.autoScroll = false;
        this.appState = ChatController.getInstance();
        this.headerPanel = MessageList.getDefaultInstance();
        this.resources = ChatController.getState();
        this.alertPanel = MessageList.getSharedInstance();
        this.active = true;
        this.iconCache = ThemeManager.getInstance();
        // charWidth is measured only after chatFont is set a few lines above.
        this.charWidth = this.chatFont.charWidth('W');
        this.bubblePanel = new MessageList(ChatClient.resources.getIntValue(16, 16), ChatClient.resources.getIntValue(17, 16), 0, false, true);
        this.setScrollBar(Messenger.getInstance().chatScreen, Messenger.getInstance());
        this.setHeaderImage(this.appState.chatStore.getImage(this.appState.getProtocolPath("/im_header")));
        // The "/im_header" image must exist, since its height is read directly.
        this.titleHeight = this.appState.chatStore.getImage("/im_header").getHeight();
        this.bannerFrames = new Image[4];

        // Banner frames missing from resources are left null; drawing such a frame would pass a
        // null image.
        for(int i = 0; i < this.bannerFrames.length; ++i) {
            this.bannerFrames[i] = this.resources.findImage("/banim" + i, false);
        }

        // Creates the search bar and leaves input mode off.
        this.initInputBar();
    }

    /**
     * Applies the search text: the trimmed field text is stored in conversation.serverUrl, the
     * visible list is rebuilt, and the selection moves to the first selectable row with the top at
     * 0. An empty result resets the position to 0 and sets refreshPending for onTick.
     */
    private void submitInput() {
        // The list is rebuilt from this stored filter text.
        this.conversation.serverUrl = this.inputField.getText().trim();
        this.conversation.rebuildVisibleItems();
        // Saved at once in unreadCount and contentLength so reloads keep the new position.
        this.scrollOffset = this.conversation.firstSelectableIndex();
        this.conversation.unreadCount = this.scrollOffset;
        this.textScroll = 0;
        this.conversation.contentLength = this.textScroll;
        this.conversation.markDirty();
        // Without results, refreshPending makes onTick strip the soft keys down to clear search.
        if(this.conversation.visibleItems.size() == 0) {
            this.refreshPending = true;
            this.scrollOffset = 0;
            this.conversation.unreadCount = this.scrollOffset;
            this.textScroll = 0;
            this.conversation.contentLength = this.textScroll;
        }

    }

    /**
     * Sets every group back to its default mode and moves the selection and top row to the first
     * item, saving both, then rebuilds the soft keys.
     */
    public final void resetSelection() {
        this.conversation.resetGroupModes();
        this.scrollOffset = 0;
        this.textScroll = 0;
        this.conversation.contentLength = this.textScroll;
        this.conversation.unreadCount = this.scrollOffset;
        this.updateCommands();
    }

    /**
     * Same work as when the screen is first shown.
     */
    public final void onResume() {
        this.onShown();
    }

    /**
     * Turns input mode on with an empty field and resets the key-timing and multi-tap state. It
     * saves the current selection, top row and group modes before the list is filtered.
     */
    private void enterInputMode() {
        this.appState.dirty = true;
        this.inputField.setContent("");
        StringUtil.markKeyTime();
        StringUtil.resetMultiTapOwner();
        this.savedSelection = this.scrollOffset;
        this.savedTopIndex = this.textScroll;
        // Group modes are saved too, since filtering can change which groups are open.
        this.savedState = this.conversation.getGroupModes();
    }

    /**
     * Marks the screen for repainting and asks the application to repaint the canvas now.
     */
    public final void requestRepaint() {
        this.needsRepaint = true;
        AppController.repaintCanvas();
    }

    /**
     * Hides the popup and resets its state; the tip is set to recompute its scrolling on the next
     * paint.
     */
    public final void closePopup() {
        FormScreen.popupShown = false;
        popupManager.resetState();
        this.tipReady = true;
        this.tipScrolling = false;
        this.tipScrollIndex = 0;
    }

    /**
     * Longer timeout while this screen is not showing.
     */
    public final void onLeave() {
        this.timeoutMs = 500;
    }

    /**
     * Stores the background, selected-text, text, tip and separator colours; foreground, border
     * and highlight are not stored.
     */
    public final void setColors(int foreground, int border, int background, int highlight, int selectedText, int text, int tip, int separator) {
        this.backgroundColor = background;
        this.selectedTextColor = selectedText;
        this.textColor = text;
        this.tipColor = tip;
        this.separatorColor = separator;
    }

    /**
     * Builds "/" + protocol + mode, so mode must start with '/'. Example: protocol "p" and
     * "/status_away" give "/p/status_away"; the image is fetched from resources.
     */
    public final Image loadStatusIcon(String mode) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/").append(this.account.protocol).append(mode);
        return this.resources.findImage(buffer.toString(), false);
    }

}
