/*
 * Shows a vertically scrolling list of selectable text rows on a FormScreen, each row optionally
 * with a number column and an icon. Rows are kept as flag-prefixed strings in entries, with a
 * parallel keys vector; addItem and appendItem append to both and recompute itemCount, contentSize
 * and maxStart. layout derives row geometry and how many rows fit from the screen, header and
 * images, and is rerun whenever the header height or the images change. onUp and onDown move
 * scrollOffset (the selected row) and topIndex (the first drawn row) and skip separator rows.
 * drawContent paints the visible window, and onTick drives a horizontal marquee for a selected row
 * too wide to fit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList extends FormScreen {
    /**
     * Length of the flag/text delimiter, 4, used to step past it when reading a row's text.
     */
    private static final int separatorLength = ":^%$".length();
    public static MenuCommand scrollUp = new MenuCommand("UP", 4, 1);
    public static MenuCommand scrollDown = new MenuCommand("DOWN", 4, 1);
    // Each entry is "<flag>:^%$<text>"; flag "1" marks a separator row that cannot be selected.
    private Vector entries;
    /**
     * Parallel to entries: keys.elementAt(i) belongs to row i; addItem rejects a key already
     * present, appendItem uses the row index as its key.
     */
    private Vector keys;
    /**
     * Set by setImages once both image vectors are given; makes layout reserve an icon column as
     * wide as the widest image.
     */
    private boolean iconMode;
    /**
     * Image for row i when it is selected (itemImages is used otherwise); elements may be Image or
     * encoded byte[], decoded by toImage when drawn.
     */
    private Vector selectedImages;
    /**
     * When true, moving past either end jumps to the other end; the constructor turns it on.
     */
    private boolean wrap;
    /**
     * Distance between row tops: cellHeight plus a 2 px gap.
     */
    private int rowStep = 0;
    /**
     * Marquee phase: false while the selected text slides left, true during the pause after it
     * reached its end.
     */
    private boolean scrollFinished;
    /**
     * Palette read by drawContent: 0 background, 4/5 text, 6/7 row fill, 8 icon column, 9/10
     * number fill, 11/12 number text; the second index of each pair is used for the unselected
     * row, 5, 7, 9 and 11 for the selected one.
     */
    private int[] colors3;
    private Vector itemImages;
    /**
     * Number of whole rows that fit below the header, counted by layout.
     */
    private int visibleCount;
    private int cellHeight;
    private Vector extras;
    private Vector marks;
    private int textWidth;
    private int iconWidth;
    /**
     * Pixels left under the last whole row; added to contentSize.
     */
    private int slack;
    /**
     * Bound for topIndex: itemCount - visibleCount + 1, floored at 0; with 0, onUp never moves
     * topIndex and onDown passes 0 as the wrapIndex bound.
     */
    private int maxStart;
    /**
     * Largest image width and height seen by layout; they only grow, and scaleToFit shrinks images
     * to them.
     */
    private int maxImageWidth;
    private int maxImageHeight;
    private int rowWidth;
    private int digitWidth;
    /**
     * Counts ticks during the marquee's start delay and end pause.
     */
    private int scrollTick;
    /**
     * Adds a 1-based number column and lets digit keys pick rows.
     */
    public boolean showNumbers;
    public int itemCount = 0;
    /**
     * Index of the first drawn row; scrollPosition is derived from it.
     */
    public int topIndex;
    /**
     * Horizontal pixel shift of the marquee text; 0 or negative.
     */
    public int scrollOffset3;
    /**
     * Message drawn in place of rows when the list has none.
     */
    public String title;

    /**
     * Returns false only when numbers are hidden; otherwise consumes every key, and key codes
     * 49-57 ('1'-'9') walk the selection to row digit-1 one step at a time through onUp/onDown,
     * then fire it.
     */
    public final boolean handleCustomKey(final int keyCode) {
        if (!this.showNumbers) {
            return false;
        }
        final byte index = (byte)(FormScreen.digitValue(keyCode) - 1);
        switch (keyCode) {
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                // A digit beyond the row count is ignored but still reported as handled.
                if (index < this.entries.size()) {
                    while (index != this.scrollOffset) {
                        if (index >= this.scrollOffset) {
                            this.onDown();
                        }
                        else {
                            this.onUp();
                        }
                    }
                    this.onFire();
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * Text of the selected row: everything after the first delimiter, so the text itself may
     * contain it.
     */
    public final String getCurrentText() {
        final String s = (String)this.entries.elementAt(this.scrollOffset);
        return s.substring(s.indexOf(":^%$") + OptionList.separatorLength);
    }

    public final String getCurrentKey() {
        return (String)this.keys.elementAt(this.scrollOffset);
    }

    public final String getTextAt(final int index) {
        final String s = (String)this.entries.elementAt(index);
        return s.substring(s.indexOf(":^%$") + OptionList.separatorLength);
    }

    /**
     * A duplicate key is ignored entirely, so the text is not added either. New rows get flag "0",
     * never a separator. Example: 10 rows with 6 visible gives maxStart 5.
     */
    public final void addItem(final String key, final String text) {
        if (!this.keys.contains(key)) {
            this.keys.addElement(key);
            this.entries.addElement("0" + ":^%$" + text);
            this.itemCount = this.entries.size();
            this.contentSize = this.itemCount * this.rowStep + this.slack;
            int maxStart = this.itemCount - this.visibleCount + 1;
            if (maxStart < 0) {
                maxStart = 0;
            }
            this.maxStart = maxStart;
        }
    }

    /**
     * Unlike addItem there is no duplicate check; the key is the new row's index, e.g. "0" for the
     * first row.
     */
    public final void appendItem(final String text) {
        this.entries.addElement(new StringBuffer().append(0).append(":^%$").append(text).toString());
        this.keys.addElement(String.valueOf(this.entries.size() - 1));
        this.itemCount = this.entries.size();
        this.contentSize = this.itemCount * this.rowStep + this.slack;
        int maxStart = this.itemCount - this.visibleCount + 1;
        if (maxStart < 0) {
            maxStart = 0;
        }
        this.maxStart = maxStart;
    }

    /**
     * Restarts the marquee from its unshifted position with a fresh start delay.
     */
    private void resetScroll() {
        this.scrollOffset3 = 0;
        this.scrollTick = 0;
        this.scrollFinished = false;
    }

    /**
     * Marquee clock: while not finished, the first 11 ticks only count, then each tick shifts the
     * text 1 px left; once drawContent marks it finished, 11 more ticks pass before resetScroll
     * starts it over.
     */
    public final void onTick() {
        try {
            if (false) {
                new ImageLoaderThread(this).start();
                ((FormScreen)this).active = false;
            }
            if (!this.scrollFinished) {
                if (this.scrollTick > 10) {
                    --this.scrollOffset3;
                }
                else {
                    ++this.scrollTick;
                }
            }
            else {
                ++this.scrollTick;
                if (this.scrollTick > 10) {
                    this.resetScroll();
                }
            }
            ((FormScreen)this).timeoutMs = 50;
        }
        catch (Exception ex) {
        }
    }

    /**
     * Moves the selection up one row. topIndex steps back only when the selection is already on
     * the top drawn row, keeping it visible.
     */
    public final void onUp() {
        if (this.scrollOffset > 0) {
            if (this.scrollOffset <= this.topIndex && this.maxStart > 0) {
                this.topIndex = StringUtil.wrapIndex(--this.topIndex, this.maxStart);
            }
            this.scrollOffset = StringUtil.wrapIndex(--this.scrollOffset, this.itemCount);
            final String string = this.entries.elementAt(this.scrollOffset).toString();
            // A row flagged "1" is a separator, so the move repeats past it; at row 0 the repeat
            // falls into the wrap branch.
            if (string.substring(0, string.indexOf(":^%$")).equals("1")) {
                this.onUp();
            }
            this.resetScroll();
        }
        else if (this.wrap) {
            if (this.maxStart > 0) {
                this.topIndex = StringUtil.wrapIndex(this.itemCount - this.visibleCount, this.itemCount);
            }
            this.scrollOffset = StringUtil.wrapIndex(this.itemCount - 1, this.itemCount);
            this.resetScroll();
        }
        if (((FormScreen)this).navigator != null && false) {
            ((FormScreen)this).navigator.handleCommand(OptionList.scrollUp, this);
        }
    }

    /**
     * Moves the selection down one row. topIndex advances only when the selection sits on the last
     * visible row, e.g. topIndex 0, visibleCount 6, scrollOffset 5 gives topIndex 1.
     */
    public final void onDown() {
        if (this.scrollOffset < this.itemCount - 1) {
            if (this.scrollOffset == this.topIndex + this.visibleCount - 1) {
                this.topIndex = StringUtil.wrapIndex(++this.topIndex, this.maxStart);
            }
            this.scrollOffset = StringUtil.wrapIndex(++this.scrollOffset, this.itemCount);
            final String string = this.entries.elementAt(this.scrollOffset).toString();
            // Separator rows are skipped by recursing.
            if (string.substring(0, string.indexOf(":^%$")).equals("1")) {
                this.onDown();
            }
            this.resetScroll();
        }
        else if (this.wrap) {
            this.topIndex = StringUtil.wrapIndex(0, this.itemCount);
            this.scrollOffset = StringUtil.wrapIndex(0, this.itemCount);
            this.resetScroll();
        }
        if (((FormScreen)this).navigator != null && false) {
            ((FormScreen)this).navigator.handleCommand(OptionList.scrollDown, this);
        }
    }

    /**
     * Recomputes row geometry, visibleCount and scroll bounds; every change to header height,
     * images or item count that affects these must be followed by a call.
     */
    private void layout() {
        int rowWidth;
        if (!((FormScreen)this).layoutDone) {
            rowWidth = FormScreen.screenWidth;
        }
        else {
            // After the first layout a scrollbar column is taken off the row width.
            rowWidth = FormScreen.screenWidth - FormScreen.scrollbarWidth;
        }
        int rowHeight = 0;
        this.rowWidth = rowWidth;
        this.digitWidth = FormScreen.bodyFont.stringWidth("0");
        int maxWidth = 0;
        // Byte-array images are decoded here only to measure them; the decoded image is not kept.
        for (int i = 0; i < this.itemImages.size(); ++i) {
            if (this.itemImages != null && this.itemImages.size() > 0) {
                int height;
                int width;
                if (this.itemImages.elementAt(i) instanceof byte[]) {
                    final byte[] data = (byte[])this.itemImages.elementAt(i);
                    final Image image = Image.createImage(data, 0, data.length);
                    height = image.getHeight();
                    width = image.getWidth();
                }
                else {
                    final Image image = (Image)this.itemImages.elementAt(i);
                    height = image.getHeight();
                    width = image.getWidth();
                }
                if (height > rowHeight) {
                    rowHeight = height;
                }
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        if (maxWidth > this.maxImageWidth) {
            this.maxImageWidth = maxWidth;
        }
        if (rowHeight > this.maxImageHeight) {
            this.maxImageHeight = rowHeight;
        }
        int available;
        int padding;
        if (this.iconMode) {
            if (FormScreen.lineHeight > rowHeight) {
                rowHeight = FormScreen.lineHeight;
            }
            // Icon mode: the icon column is the widest image plus 4, and text width is the row
            // width minus that column and 4 more.
            final int iconPadding = 0 + 4;
            this.iconWidth = maxWidth + iconPadding;
            final int remaining = this.rowWidth - iconPadding;
            // Overwritten at the assignment after this branch.
            this.textWidth = remaining;
            available = remaining - maxWidth;
            padding = iconPadding;
        }
        else {
            // Without icons rows are one text line high, and a 4 px gap stands in for the icon
            // column.
            rowHeight = FormScreen.lineHeight;
            this.iconWidth = 4;
            available = this.rowWidth;
            padding = 0 + 6;
        }
        this.textWidth = available - padding;
        if (this.showNumbers) {
            final int digits = String.valueOf(this.itemCount).length();
            // Number column: 4 px plus one 'M' width per digit of itemCount, e.g. 25 rows with an
            // 8 px 'M' gives 20.
            final int numberWidth = 4 + FormScreen.bodyFont.charWidth('M') * digits;
            this.textWidth -= numberWidth;
        }
        if (((FormScreen)this).layoutDone) {
            this.textWidth -= FormScreen.scrollbarWidth;
        }
        final int cellHeight = rowHeight + 6;
        this.cellHeight = cellHeight;
        this.rowStep = cellHeight + 2;
        this.visibleCount = 0;
        final int top = this.titleHeight + FormScreen.footerHeight;
        int listTop = top;
        if (((FormScreen)this).scrollBar != null) {
            listTop = top + ((FormScreen)this).scrollBar.lineCount;
        }
        // Counts rows while the next row still ends above the screen bottom. Example: listTop 40,
        // rowStep 24, height 200 gives 6 rows and slack 16.
        for (int y = listTop; y + this.rowStep < FormScreen.screenHeight; y += this.rowStep, ++this.visibleCount) {}
        this.slack = FormScreen.screenHeight - listTop - this.visibleCount * this.rowStep;
        this.itemCount = this.entries.size();
        this.contentSize = this.itemCount * this.rowStep + this.slack;
        int maxStart = this.itemCount - this.visibleCount + 1;
        if (maxStart < 0) {
            maxStart = 0;
        }
        this.maxStart = maxStart;
    }

    /**
     * The same array becomes the FormScreen palette, so later changes to it affect both.
     */
    public final void setColors(final int[] colors3) {
        ((FormScreen)this).palette = (this.colors3 = colors3);
    }

    /**
     * Static accessors returning the list's own vectors, not copies.
     */
    public static Vector getSelectedImages(final OptionList list) {
        return list.selectedImages;
    }

    public static Vector getImages(final OptionList list) {
        return list.itemImages;
    }

    public final void setImages(final Vector selectedImages, final Vector itemImages) {
        this.selectedImages = selectedImages;
        this.itemImages = itemImages;
        if (this.selectedImages != null && this.itemImages != null) {
            this.iconMode = true;
            this.layout();
        }
    }

    public static Vector getMarks(final OptionList list) {
        return list.marks;
    }

    public static Vector getExtras(final OptionList list) {
        return list.extras;
    }

    /**
     * Scales down only when the image exceeds the recorded maximum in either dimension; smaller
     * images are returned as is.
     */
    public static Image scaleToFit(final OptionList list, final Image image) {
        final Vector marks = list.marks;
        if (image.getWidth() > list.maxImageWidth || image.getHeight() > list.maxImageHeight) {
            return StringUtil.scaleImage(image, list.maxImageWidth, list.maxImageHeight);
        }
        return image;
    }

    /**
     * Decodes byte[] data, returning null if decoding throws any Exception or Error; a null
     * element also yields null, so that row gets no icon.
     */
    private static Image toImage(final Object o) {
        if (o instanceof byte[]) {
            final byte[] array = (byte[])o;
            try {
                return Image.createImage(array, 0, array.length);
            }
            catch (Exception ex) {
                return null;
            }
            catch (Error error) {
                return null;
            }
        }
        return (Image)o;
    }

    /**
     * Text is cut to screen width with an ellipsis. Header height is image height, text height
     * (label font plus 4) or their sum; if neither is given, titleHeight keeps its previous value.
     */
    public final void setHeaderText(final Image headerImage, final String s) {
        this.headerImage = headerImage;
        this.text = StringUtil.truncateWithEllipsis(s, FormScreen.bodyFont, FormScreen.screenWidth);
        if (this.headerImage != null) {
            this.titleHeight = this.headerImage.getHeight();
        }
        if (!StringUtil.isEmpty(s)) {
            this.titleHeight = FormScreen.labelFontHeight + 4;
        }
        if (!StringUtil.isEmpty(s) && this.headerImage != null) {
            this.titleHeight = this.headerImage.getHeight() + FormScreen.labelFontHeight + 4;
        }
        // Header height changes how many rows fit, so geometry is recomputed.
        this.layout();
    }

    public final void setHeaderTextIcon(final Image image, final String s, final Image icon) {
        super.setHeaderTextIcon(image, s, icon);
        this.layout();
    }

    public final void setTitleHeight(final int titleHeight) {
        this.titleHeight = titleHeight;
        this.layout();
    }

    /**
     * Paints the header, the visible rows (or the empty-list message), then the scrollbar, whose
     * position is topIndex times rowStep.
     */
    public final void drawContent(final Graphics graphics) {
        int offset = 0;
        if (((FormScreen)this).scrollBar != null) {
            offset = 0 + ((FormScreen)this).scrollBar.lineCount;
        }
        final int headerY = offset;
        fillContentBackground(graphics, this.colors3[0]);
        int contentY = headerY;
        if (((FormScreen)this).headerImage != null || !StringUtil.isEmpty(((FormScreen)this).text)) {
            this.drawHeader(graphics, headerY);
            contentY = headerY + 2;
        }
        int y = contentY + ((FormScreen)this).titleHeight;
        int end;
        // end is the row after the last drawn one: the whole remainder if it fits, else one
        // window.
        if (this.itemCount - this.topIndex <= this.visibleCount) {
            end = this.itemCount;
        }
        else {
            end = this.visibleCount + this.topIndex;
        }
        graphics.setFont(FormScreen.bodyFont);
        if (end != 0) {
            // One extra, partly visible row is drawn below the window. Example: 10 rows, topIndex
            // 2, 6 visible gives end 9, drawing rows 2 to 8.
            if (end < this.itemCount) {
                ++end;
            }
            int numberWidth = 0;
            if (this.showNumbers) {
                final int digits = String.valueOf(this.itemCount).length();
                numberWidth = 0 + 4;
                numberWidth += FormScreen.bodyFont.charWidth('M') * digits;
            }
            for (int i = this.topIndex; i < end; ++i, y += this.rowStep) {
                final String raw = this.entries.elementAt(i).toString();
                final boolean separator = raw.substring(0, raw.indexOf(":^%$")).equals("1");
                final String entry = (String)this.entries.elementAt(i);
                final int textStart = entry.indexOf(":^%$") + OptionList.separatorLength;
                String text;
                // Only flag "0" rows show their text; any other flag shows a rule of underscores.
                if (entry.substring(0, textStart - OptionList.separatorLength).equals("0")) {
                    text = entry.substring(textStart);
                }
                else {
                    text = "____________________________________";
                }
                Image image = null;
                int x = 0 + 2;
                // Unselected rows use itemImages; the selected row uses selectedImages and the
                // selected fills.
                if (i != this.scrollOffset) {
                    if (this.itemImages != null && this.itemImages.size() > i) {
                        image = toImage(this.itemImages.elementAt(i));
                    }
                    if (this.showNumbers) {
                        graphics.setColor(this.colors3[10]);
                        graphics.fillRect(0, y, numberWidth, this.cellHeight);
                    }
                    int fillX;
                    // The icon column fill is only painted for non-separator rows that have an
                    // image.
                    if (image != null && !separator) {
                        graphics.setColor(this.colors3[8]);
                        graphics.fillRect(numberWidth, y, this.iconWidth, this.cellHeight);
                        graphics.setColor(this.colors3[0]);
                        graphics.setColor(this.colors3[6]);
                        fillX = numberWidth + this.iconWidth;
                    }
                    else {
                        fillX = numberWidth;
                        graphics.setColor(this.colors3[6]);
                    }
                    graphics.fillRect(fillX, y, this.rowWidth, this.cellHeight);
                }
                else {
                    if (this.showNumbers) {
                        graphics.setColor(this.colors3[9]);
                        graphics.fillRect(0, y, numberWidth, this.cellHeight);
                    }
                    graphics.setColor(this.colors3[7]);
                    graphics.fillRect(numberWidth, y, this.rowWidth, this.cellHeight);
                    if (this.selectedImages != null && this.selectedImages.size() > i) {
                        image = toImage(this.selectedImages.elementAt(i));
                    }
                }
                if (this.showNumbers) {
                    int[] numberColors;
                    int numberColorIndex;
                    if (i == this.scrollOffset) {
                        numberColors = this.colors3;
                        numberColorIndex = 11;
                    }
                    else {
                        numberColors = this.colors3;
                        numberColorIndex = 12;
                    }
                    graphics.setColor(numberColors[numberColorIndex]);
                    // Anchor 17 is HCENTER|TOP, centring the 1-based number in its column.
                    graphics.drawString(String.valueOf(i + 1), numberWidth / 2, y + 3, 17);
                    x += numberWidth;
                }
                if (image != null && !separator) {
                    // Anchor 6 is VCENTER|LEFT, centring the icon vertically in the cell.
                    graphics.drawImage(image, x, y + this.cellHeight / 2, 6);
                    x += this.iconWidth + 4;
                }
                if (text != null) {
                    int[] textColors;
                    int textColorIndex;
                    if (i == this.scrollOffset) {
                        textColors = this.colors3;
                        textColorIndex = 5;
                    }
                    else {
                        textColors = this.colors3;
                        textColorIndex = 4;
                    }
                    graphics.setColor(textColors[textColorIndex]);
                    final int textX = x + 4;
                    graphics.setFont(FormScreen.bodyFont);
                    final int textWidth = this.textWidth;
                    // A selected row wider than the text area, less two digit widths, scrolls as a
                    // marquee and turns on active and enabled.
                    if (FormScreen.bodyFont.stringWidth(text) > textWidth - this.digitWidth * 2 && i == this.scrollOffset) {
                        ((FormScreen)this).active = true;
                        ((FormScreen)this).enabled = true;
                        // Finishes once the text has slid past its end: e.g. text 200, textWidth
                        // 120, textX 30, digitWidth 6 gives a limit of -116.
                        if (this.scrollOffset3 < -(FormScreen.bodyFont.stringWidth(text) - textWidth + textX + this.digitWidth) && !this.scrollFinished) {
                            this.scrollFinished = true;
                            this.scrollTick = 0;
                        }
                        // Clips to the text area so the shifted text cannot overdraw the icon or
                        // number columns; the clip is restored to the full screen after.
                        graphics.setClip(textX, y + 3 + 0, this.textWidth, this.cellHeight);
                        graphics.drawString(text, textX + this.scrollOffset3, y + 3 + 0, 20);
                        graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
                    }
                    else {
                        // The selected row fits, so the marquee flags are cleared.
                        if (i == this.scrollOffset) {
                            ((FormScreen)this).active = false;
                            ((FormScreen)this).enabled = false;
                        }
                        String shown = text;
                        int anchor;
                        int textY;
                        int drawX;
                        if (!separator) {
                            anchor = 20;
                            textY = y + 3 + 0;
                            shown = StringUtil.truncateWithEllipsis(shown, FormScreen.bodyFont, this.textWidth);
                            drawX = textX;
                        }
                        else {
                            textY = y + 3 + 0;
                            anchor = 17;
                            // Separator rules use this fixed colour instead of the palette and are
                            // centred on the row.
                            graphics.setColor(10066329);
                            drawX = this.rowWidth >> 1;
                        }
                        graphics.drawString(shown, drawX, textY, anchor);
                    }
                }
            }
        }
        else {
            // Empty list: one selected-coloured row across the full screen width, holding the
            // title if any.
            this.rowWidth = FormScreen.screenWidth;
            graphics.setColor(this.colors3[7]);
            graphics.fillRect(0, y, this.rowWidth, this.cellHeight);
            graphics.setColor(this.colors3[5]);
            if (this.title != null) {
                int textY;
                int anchor;
                String message;
                int drawX;
                // A title at least as wide as the screen scrolls like the row marquee,
                // left-aligned with no text inset.
                if (FormScreen.bodyFont.stringWidth(this.title) >= BaseConfig.getScreenWidth()) {
                    ((FormScreen)this).active = true;
                    ((FormScreen)this).enabled = true;
                    if (this.scrollOffset3 < -(FormScreen.bodyFont.stringWidth(this.title) - this.textWidth + 0 + this.digitWidth) && !this.scrollFinished) {
                        this.scrollFinished = true;
                        this.scrollTick = 0;
                    }
                    textY = y + 3 + 0;
                    anchor = 20;
                    message = this.title;
                    drawX = 0 + this.scrollOffset3;
                }
                else {
                    message = this.title;
                    drawX = BaseConfig.getScreenWidth() >> 1;
                    textY = y + 3 + 0;
                    anchor = 17;
                }
                graphics.drawString(message, drawX, textY, anchor);
            }
        }
        if (((FormScreen)this).scrollBar != null) {
            ((FormScreen)this).scrollBar.paintItems(graphics);
        }
        ((FormScreen)this).scrollPosition = this.topIndex * this.rowStep;
        ((FormScreen)this).drawScrollbar(graphics);
    }

    /**
     * Sets defaults, then lays out before any items exist. The Vectors are created with capacity
     * and increment visibleCount, still 0 at that point, so they double when they grow.
     */
    public OptionList(final int n) {
        super(n);
        this.visibleCount = 0;
        this.cellHeight = 0;
        this.textWidth = 0;
        this.iconWidth = 0;
        this.iconMode = false;
        this.selectedImages = new Vector();
        this.itemImages = new Vector();
        this.wrap = true;
        this.topIndex = 0;
        this.slack = 0;
        this.maxStart = 0;
        this.maxImageWidth = 0;
        this.maxImageHeight = 0;
        this.rowWidth = 0;
        this.title = null;
        this.scrollOffset3 = 0;
        this.scrollTick = 0;
        this.scrollFinished = false;
        this.extras = new Vector();
        this.marks = new Vector();
        this.entries = new Vector(this.visibleCount, this.visibleCount);
        this.keys = new Vector(this.visibleCount, this.visibleCount);
        this.layout();
        FormScreen.listBar = MessageList.getSharedInstance();
        ((FormScreen)this).palette = (this.colors3 = new int[] { ChatClient.resources.getColor("CLB"), 16777215, ChatClient.resources.getColor("CLTH"), 16777215, ChatClient.resources.getColor("CLF"), ChatClient.resources.getColor("CLFS"), ChatClient.resources.getColor("CLIB"), ChatClient.resources.getColor("CLIS"), ChatClient.resources.getColor("CLIC"), ChatClient.resources.getColor("CLLBS"), ChatClient.resources.getColor("CLLBUS"), ChatClient.resources.getColor("CLLFS"), ChatClient.resources.getColor("CLLFUS"), 16777215 });
    }

    /**
     * Empties rows, keys, images, marks and extras and returns selection and top to row 0;
     * contentSize and geometry are left as they were.
     */
    public final void clear() {
        this.entries.removeAllElements();
        this.keys.removeAllElements();
        if (this.selectedImages != null) {
            this.selectedImages.removeAllElements();
        }
        if (this.itemImages != null) {
            this.itemImages.removeAllElements();
        }
        this.itemCount = 0;
        this.scrollOffset = 0;
        this.topIndex = 0;
        this.slack = 0;
        this.maxStart = 0;
        if (this.marks != null) {
            this.marks.removeAllElements();
        }
        if (this.extras != null) {
            this.extras.removeAllElements();
        }
    }

    /**
     * Clears the active and enabled flags, stopping the marquee.
     */
    public final void onLeave() {
        super.active = false;
        ((FormScreen)this).enabled = false;
    }

    /**
     * While a popup is shown, geometry is recomputed before the inherited fire handling runs.
     */
    public final void onFire() {
        if (FormScreen.popupShown) {
            this.layout();
        }
        super.onFire();
    }
}
