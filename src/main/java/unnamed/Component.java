/*
 * Base class for form items. It keeps text, font, icon and wrapped lines, plus focus, pressed and
 * enabled flags, and no-op hooks that subclasses override. setText and setIcon store the value and
 * then call layout so a subclass can react. wrapText breaks the text one line per call by
 * advancing textOffset, while paintText and paintContent draw the icon and lines using the owning
 * navigator. The static flags replaceMode, inputActive and caseToggle are shared by every item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Component
{
    public Object tag;
    public Font font;
    public MenuCommand command;
    public int maxWidth;
    public String text;
    public Vector lines;
    public static boolean replaceMode;
    public boolean focusable;
    public int height;
    public int kind;
    /**
     * Receives item events from notifyListener. When null, no event is sent.
     */
    public ChatController app;
    public boolean visible;
    public static boolean inputActive;
    public static boolean caseToggle;
    public Image icon;
    public int textOffset;
    public boolean dirty;
    public boolean expanded;
    public boolean wrap;
    public Image[] frames;
    public boolean pressed;
    /**
     * Must be set before paintText or paintContent, which call it without a null check.
     */
    public ChatCanvas navigator;
    public boolean enabled;
    /**
     * The width the container gives the item before layout.
     */
    public int width;
    // Graphics anchor of the content: 1 centres it, 8 aligns it right, anything else left.
    public int alignment;
    // When set, layout leaves room for the screen's scroll bar.
    public boolean hasScrollbar;
    public boolean boxed;
    // Height of the wrapped label block, which is the whole height of a kind 17 item.
    public int labelHeight;
    
    public void onEnter() {
    }
    
    public void onExit() {
    }
    
    public void layout() {
    }
    
    public void onTick() {
    }
    
    // Clear-key hook of the focused item.
    public void onClearKey() {
    }
    
    // Runs on a tab item right before it is painted.
    public void prepare() {
    }
    
    public void setFont(final Font font) {
        this.font = font;
    }
    
    public void resetPressed() {
        this.pressed = false;
        // Clearing the static replaceMode affects every item, and the multi-tap owner is released.
        Component.replaceMode = false;
        StringUtil.setMultiTapOwner(null);
    }
    
    /**
     * Sets only text and frames. focusable and enabled stay false and font stays null, unlike in
     * the kind constructor.
     */
    public Component(final int kind, final String text, final Image[] array) {
        this.text = text;
        this.frames = array;
        final int color = ChatClient.resources.getColor("CTS");
    }
    
    public void paint(final Graphics graphics, final int n, final int n2) {
    }
    
    public boolean isSelectable() {
        return false;
    }
    
    public final void setText(final String text) {
        this.text = text;
        this.layout();
    }
    
    public String getText() {
        return "";
    }
    
    public boolean handleKey(final int n) {
        return false;
    }
    
    public static void setFlagI(final boolean flagI) {
        Component.replaceMode = flagI;
    }
    
    public final void setIcon(final Image icon) {
        this.icon = icon;
        this.layout();
    }
    
    public int getFrameCount() {
        final Image[] frames = this.frames;
        return 0;
    }
    
    public int getMinHeight() {
        final Image[] frames = this.frames;
        return 0;
    }
    
    /**
     * Like the constructor above, leaves focusable and enabled false.
     */
    public Component(final Font font, final String text, final int maxWidth) {
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;
    }
    
    public static void toggleCase() {
        Component.caseToggle = !Component.caseToggle;
    }
    
    public Component(final int kind) {
        this.focusable = true;
        this.wrap = true;
        this.maxWidth = 4;
        this.font = BaseConfig.boldFont;
        this.enabled = true;
        this.dirty = true;
        this.expanded = false;
        this.kind = kind;
    }
    
    /**
     * Returns wrapText's result, the next break offset or -1, and advances textOffset as a side
     * effect.
     */
    public int nextLineBreak() {
        return this.wrapText(this.maxWidth);
    }
    
    public int measureWidth(final Font font) {
        return font.stringWidth(this.text);
    }
    
    public void notifyListener() {
        if (this.app != null) {
            // Reports this item with event code 5.
            this.app.handleItemEvent(this, 5);
        }
    }
    
    public boolean isEditable() {
        return false;
    }
    
    /**
     * Marks the item pressed and returns true only when it is focusable.
     */
    public final boolean select() {
        if (this.focusable) {
            return this.pressed = true;
        }
        return false;
    }
    
    /**
     * Kind 13 takes no height and kind 17 uses labelHeight. Every other kind uses height.
     */
    public final int getItemHeight() {
        if (this.kind == 13) {
            return 0;
        }
        if (this.kind == 17) {
            if (0 != 0) {
                return StringUtil.wrapString(this.text, this.font, FormScreen.screenWidth - 6 - FormScreen.scrollbarWidth).size() * this.textOffset;
            }
            return this.labelHeight;
        }
        else {
            return this.height;
        }
    }
    
    // Advances textOffset past the next line that fits into maxLineWidth; returns -1 at the end of the text.
    public int wrapText(final int maxLineWidth) {
        // Words end at any character at or below a space. For "ab cd" at 5 pixels per character
        // and width 12, the first call fits "ab", stops at "ab cd" (25 pixels) and returns 3 past
        // the space. The second fits "cd" and returns 5, and the third returns -1.
        int end = this.textOffset;
        final int length = this.text.length();
        if (this.textOffset < length) {
            final int start = this.textOffset;
            while (true) {
                if (end < length && this.text.charAt(end) > ' ') {
                    ++end;
                    continue;
                }
                final int substringWidth = this.font.substringWidth(this.text, start, end - start);
                // Only the first word of a line is broken by characters. Later words that do not
                // fit end the line instead.
                if (this.textOffset == start && substringWidth > maxLineWidth) {
                    // a single word wider than the line is broken by characters
                    int cut = start;
                    do {
                        ++cut;
                    } while (this.font.substringWidth(this.text, start, cut - start) < maxLineWidth && cut < length);
                    // textOffset lands one short of the first cut whose width reaches
                    // maxLineWidth. The shared increment below then moves it one further.
                    this.textOffset = cut - 1;
                    break;
                }
                if (substringWidth <= maxLineWidth) {
                    this.textOffset = end;
                }
                // A newline or carriage return ends the line even when more text would fit.
                if (substringWidth > maxLineWidth || end >= length || this.text.charAt(end) == '\n' || this.text.charAt(end) == '\r') {
                    break;
                }
                ++end;
            }
            // The increment skips the delimiter after the line, so the next call starts at the
            // following word.
            if (this.textOffset < length) {
                return ++this.textOffset;
            }
            return this.textOffset;
        }
        return -1;
    }
    
    /**
     * Lines are drawn with anchor 36 (BOTTOM|LEFT), stepping font height + 3, so the block ends at
     * y. With 3 lines of a 12-pixel font the first line sits at y − 30.
     */
    public final void paintText(int y, int x, final Graphics graphics, final Font font, final int color) {
        int size = 0;
        graphics.setFont(font);
        graphics.setColor(color);
        font.getHeight();
        if (this.navigator.itemAt(this.navigator.indexOfFocus()) instanceof TextInputItem) {
            if (this.kind != 17) {
                font.stringWidth(this.getText());
            }
        }
        else {
            this.navigator.itemAt(this.navigator.indexOfFocus());
        }
        if (this.lines != null) {
            size = this.lines.size();
        }
        if (this.icon != null) {
            int iconY;
            int anchor;
            // For kind 12 a single-line icon is bottom-anchored at y. With more lines it is
            // top-anchored level with the first line.
            if (this.kind == 12) {
                if (size <= 1) {
                    iconY = y;
                    anchor = 36;
                }
                else {
                    iconY = y - size * (this.font.getHeight() + 3) + 3;
                    anchor = 20;
                }
            }
            else {
                iconY = y;
                anchor = 20;
            }
            graphics.drawImage(this.icon, x, iconY, anchor);
            // Text starts 3 pixels right of the icon.
            x += this.icon.getWidth() + 3;
        }
        if (this.lines != null) {
            for (int i = 0; i < size; ++i) {
                graphics.drawString((String)this.lines.elementAt(i), x, y - (size - 1) * (this.font.getHeight() + 3), 36);
                y += this.font.getHeight() + 3;
            }
        }
    }
    
    /**
     * Draws top-anchored lines stepping font height + 3, in the navigator's color 6.
     */
    public final void paintContent(int y, int x, final Graphics graphics) {
        if (this.icon != null) {
            graphics.drawImage(this.icon, x, y, 20);
            x += this.icon.getWidth() + 3;
        }
        if (this.text != null || this.lines != null) {
            graphics.setColor(this.navigator.getColors()[6]);
            graphics.setFont(this.font);
            final int clipWidth = FormScreen.screenWidth - 6 - FormScreen.scrollbarWidth;
            int size;
            if (this.lines == null) {
                if (0 != 0) {
                    final Vector wrapped = StringUtil.wrapString(this.text, this.font, clipWidth - 6);
                    size = wrapped.size();
                    for (int i = 0; i < size; ++i) {
                        graphics.drawString((String)wrapped.elementAt(i), x, y, 20);
                        y += this.font.getHeight() + 3;
                    }
                }
                else {
                    graphics.drawString(this.text, x, y, 20);
                }
            }
            else {
                size = this.lines.size();
                // Narrows the clip to this item's height and leaves it narrowed on return.
                graphics.setClip(x, y, clipWidth, this.height);
                for (int i = 0; i < size; ++i) {
                    graphics.drawString((String)this.lines.elementAt(i), x, y, 20);
                    y += this.font.getHeight() + 3;
                }
            }
        }
    }
}
