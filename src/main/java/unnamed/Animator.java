/*
 * Shows a scrollable detail page of wrapped text lines with an optional image and an optional
 * command button below the text, built on FormScreen. setText and setImage collect the content.
 * layout then wraps the text around the image and computes the scroll range. onUp and onDown move
 * scrollY inside that range, and drawContent paints from scrollY downward. layout reads textLines,
 * alignment, imageWidth, imageHeight and command, so setText, setImage and setCommand must run
 * before it, and it must run again after any of them changes. Scrolling to the bottom moves focus
 * onto the command button, which the middle key then fires.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animator extends FormScreen {

    /**
     * Draws the command button's frame in drawContent, using the bar colors read from resources in
     * the constructor.
     */
    private MessageList frame;

    private boolean scaleToWidth = false;

    private boolean focused;

    private String caption;

    private MenuCommand command;

    private int captionWidth;

    private int width = 0;

    private int captionHeight;

    /**
     * 0 puts the image at the left and 1 at the right, each with text beside it. Any other value,
     * 2 in layout, centres the image above full-width text.
     */
    private int alignment = 1;

    /**
     * Number of text rows the image occupies, set by layout from imageHeight. Text in these rows
     * is wrapped to the narrower width beside the image.
     */
    private int lineCount;

    private int imageWidth = 0;

    private int imageHeight = 0;

    public Image backgroundImage;

    /**
     * Holds how many whole lines fit between the top of the content area and the footer, a count
     * rather than an index.
     */
    private int firstVisibleLine = 0;

    /**
     * Y of the first content row. It starts at maxScroll and scrolling down lowers it toward
     * minScroll.
     */
    private int scrollY = 0;

    /**
     * Lowest allowed scrollY, the value that brings the last line into view. It equals maxScroll
     * when everything fits.
     */
    private int minScroll = 0;

    /**
     * Top edge of the scrolling area below the title and scrollbar rows, and the highest allowed
     * scrollY.
     */
    private int maxScroll = 0;

    private Image image;

    /**
     * Wrapped rows, each a String or an Image, produced by layout from textLines and drawn in
     * order.
     */
    private Vector lines;

    /**
     * Palette used by drawContent: index 0 background, 4 body text, 6 the label before a colon, 9
     * the focus frame around the button.
     */
    private int[] colors4;

    public Vector textLines;

    private Object currentItem;

    /**
     * 4 draws plain lines left-aligned, 1 centres them, and any other value right-aligns them.
     * Lines containing a colon only distinguish 1 from the rest.
     */
    public int textAlign2;

    public final void setColors(final int[] colors) {
        // The same array becomes both palettes, so later changes to its elements show in both.
        palette = (colors4 = colors);
    }

    /**
     * Appends rather than replaces: lines accumulate until reset clears textLines. A real newline
     * and the two-character backslash-n sequence both end a line, so "a" + newline + "b" gives "a"
     * and "b".
     */
    public final void setText(String text) {
        if (text != null) {
            if (textLines == null) {
                textLines = new Vector();
            }
            final StringBuffer sb = new StringBuffer(text);
            int lineStart = 0;
            final int length = text.length();
            for (int i = 0; i < length; ++i) {
                final char ch = sb.charAt(i);
                if (ch == '\n') {
                    textLines.addElement(text.substring(lineStart, i));
                    lineStart = i + 1;
                }
                else if (ch == '\\' && i + 1 < length && sb.charAt(i + 1) == 'n') {
                    // a literal "\n" sequence also breaks the line
                    textLines.addElement(text.substring(lineStart, i));
                    lineStart = i + 2;
                    ++i;
                }
            }
            // The text after the last break is always added, so text with no break becomes a
            // single line and text ending in a break adds an empty last line.
            if (lineStart > 0) {
                text = text.substring(lineStart);
            }
            textLines.addElement(text);
        }
    }

    /**
     * Keeps the image, or its copy scaled in proportion, and its size in imageWidth and imageHeight.
     * It reads this.width, which is the full screen width until the
     * first layout. Exceptions are swallowed, so the sizes can keep earlier values.
     */
    public final void setImage(final Image image, final int alignment, final boolean scaleToWidth) {
        this.alignment = alignment;
        this.scaleToWidth = scaleToWidth;
        try {
            this.image = image;
            if (this.scaleToWidth) {
                final int naturalWidth = (0 == 0) ? image.getWidth() : (image.getWidth() / 0);
                this.imageWidth = naturalWidth;
                if (naturalWidth > this.width) {
                    final Image scaled = StringUtil.scaleImage(image, this.width, image.getHeight() * this.width / naturalWidth);
                    this.image = scaled;
                    this.imageWidth = scaled.getWidth();
                    this.imageHeight = scaled.getHeight();
                }
                else {
                    this.imageHeight = image.getHeight();
                }
            }
            else {
                // Without scaleToWidth the image is sized to a third of the width, for example 80
                // pixels for a width of 240.
                this.imageWidth = this.width / 3;
                final Image scaled = StringUtil.scaleImage(image, this.imageWidth, image.getHeight() * this.imageWidth / image.getWidth());
                this.image = scaled;
                this.imageHeight = scaled.getHeight();
            }
        }
        catch (Exception ex) {}
    }

    public final void layout() {
        // The scrollbar's width is excluded here, and setImage also reads this value on its next
        // call.
        this.width = BaseConfig.screenWidth - FormScreen.scrollbarWidth;
        // For example, imageHeight 40 and lineHeight 15 give 42 / 15 + 1 = 3 rows beside the
        // image.
        this.lineCount = (this.imageHeight + 2) / FormScreen.lineHeight + 1;
        // 12 pixels of margin are reserved. A width of 230 with an 80-pixel image leaves 138
        // pixels for text beside it.
        final int besideImageWidth = this.width - this.imageWidth - 12;
        final int fullWidth = this.width - 12;
        if (this.textLines != null) {
            // Alignment 2 wraps everything at full width. Otherwise both widths and lineCount go
            // to StringUtil.wrapVector for the rows beside and below the image. With textLines
            // null, lines keeps its previous content.
            this.lines = ((this.alignment == 2) ? StringUtil.wrapVectorDefault(this.textLines, FormScreen.bodyFont, fullWidth) : StringUtil.wrapVector(this.textLines, FormScreen.bodyFont, besideImageWidth, this.lineCount, fullWidth));
        }
        // The scroll range tops out below the title, extended by scrollBar.lineCount when a
        // scrollbar is present.
        int maxScroll = 0 + this.titleHeight;
        if (this.scrollBar != null) {
            maxScroll += this.scrollBar.lineCount;
        }
        this.maxScroll = maxScroll;
        int firstVisibleLine = 0;
        // Counts the lines that fit above the footer. With maxScroll 17, footerHeight 20,
        // screenHeight 200 and lineHeight 15, y runs 37, 52 … 172, giving 10.
        for (int y = maxScroll + FormScreen.footerHeight; y + FormScreen.lineHeight < FormScreen.screenHeight; y += FormScreen.lineHeight) {
            ++firstVisibleLine;
        }
        this.firstVisibleLine = firstVisibleLine;
        int overflowLines;
        int lineCount;
        int extraLines;
        if (this.alignment == 2) {
            // With a centred image, the image's rows count on top of the text rows.
            overflowLines = this.lines.size() + this.lineCount - firstVisibleLine;
            lineCount = this.lines.size();
            extraLines = this.lineCount;
        }
        else {
            // The button's height in rows. captionHeight 20 with lineHeight 15 gives 22 / 15 + 1 =
            // 2.
            extraLines = (this.command != null) ? ((this.captionHeight + 2) / FormScreen.lineHeight + 1) : 0;
            overflowLines = this.lines.size() + extraLines - firstVisibleLine;
            lineCount = this.lines.size();
        }
        this.contentSize = (lineCount + extraLines) * FormScreen.lineHeight;
        this.scrollPosition = 0;
        // With 14 lines, no button and 10 visible lines, 4 lines overflow and minScroll = 17 − 4 ×
        // 15 = −43. When content fits, minScroll equals maxScroll and nothing scrolls.
        final int minScroll = (overflowLines < 0) ? maxScroll : (maxScroll - overflowLines * FormScreen.lineHeight);
        this.minScroll = minScroll;
        // Every layout returns the view to the top.
        this.scrollY = maxScroll;
        this.computeLayout();
    }

    /**
     * Scrolls back up by one line, clamped at maxScroll. It always drops button focus and removes
     * the command from navigation. scrollPosition keeps the distance from the top.
     */
    public final void onUp() {
        if (this.command != null) {
            this.setNavigation(this.navigator, null);
        }
        this.focused = false;
        if (this.scrollY != this.maxScroll) {
            this.scrollY += 1 * FormScreen.lineHeight;
            this.scrollY = ((this.scrollY <= this.maxScroll) ? this.scrollY : this.maxScroll);
            this.scrollPosition = Math.abs(this.scrollY - this.maxScroll);
        }
    }

    /**
     * Scrolls down by one line, clamped at minScroll. Once at minScroll the button gains focus, so
     * when nothing scrolls the first press focuses it straight away.
     */
    public final void onDown() {
        if (this.scrollY > this.minScroll) {
            this.scrollY -= 1 * FormScreen.lineHeight;
            this.scrollY = ((this.scrollY >= this.minScroll) ? this.scrollY : this.minScroll);
            this.scrollPosition = Math.abs(this.scrollY - this.maxScroll);
        }
        if (this.command != null && this.scrollY <= this.minScroll) {
            this.setNavigation(this.navigator, this.command);
            this.focused = true;
        }
    }

    /**
     * The clear key leaves the subscription pages that have no back command of their own (2008,
     * 2011, 1052, 1053); every other page keeps only its own commands.
     */
    public final void onBack() {
        if (this.screenId == 2008 || this.screenId == 2011 || this.screenId == 1052 || this.screenId == 1053) {
            this.navigator.handleCommand(BaseConfig.backCommand, this);
        }
    }

    /**
     * The command fires only while the button holds focus, and every other press goes to the base
     * behaviour.
     */
    public final void onRightSoftKey() {
        if (this.command != null && this.focused) {
            this.navigator.handleCommand(this.command, this);
        }
        else {
            super.onRightSoftKey();
        }
    }

    /**
     * With neither a header image nor title text, titleHeight keeps its previous value. A text
     * title takes one line plus 2 pixels.
     */
    public final void computeHeader() {
        if (this.headerImage == null) {
            if (this.text == null) {
                return;
            }
            this.titleHeight = FormScreen.lineHeight + 2;
        }
        else {
            this.titleHeight = this.headerImage.getHeight();
        }
    }

    public Animator(final int n) {
        super(n);
        this.scaleToWidth = false;
        this.alignment = 1;
        this.lineCount = 0;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.firstVisibleLine = 0;
        this.scrollY = 0;
        this.minScroll = 0;
        this.textAlign2 = 4;
        this.maxScroll = 0;
        this.backgroundImage = null;
        this.caption = "";
        this.captionWidth = 0;
        this.captionHeight = 0;
        this.focused = false;
        this.lines = new Vector();
        // Installs the shared MessageList instance as the static list bar used by every
        // FormScreen.
        FormScreen.listBar = MessageList.getSharedInstance();
        this.colors4 = new int[] { ChatClient.resources.getColor("CNB"), 16777215, ChatClient.resources.getColor(119), 16777215, ChatClient.resources.getColor("CNF"), 13421772, ChatClient.resources.getColor("CNFH"), 0, 13421772, ChatClient.resources.getColor("CLIS"), 16777113, 0, 16744960, 16777215, 13421772, 12303291, 16777215 };
        palette = this.colors4;
        this.width = BaseConfig.screenWidth;
        this.frame = new MessageList(ChatClient.resources.getColor("FBARLG"), ChatClient.resources.getColor("FBARDG"), 0, false, false);
    }

    /**
     * Clears content and scroll state only. The command, caption, colors, maxScroll and textAlign2
     * survive, and layout has to run again before the next draw.
     */
    public final void reset() {
        this.textLines = null;
        this.lines.removeAllElements();
        this.backgroundImage = null;
        this.alignment = 1;
        this.scaleToWidth = false;
        this.lineCount = 0;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.firstVisibleLine = 0;
        this.scrollY = 0;
        this.minScroll = 0;
        this.image = null;
        System.gc();
    }

    /**
     * Adds 6 pixels of width and 4 of height as padding, so a 30-pixel caption makes a
     * 36-pixel-wide button.
     */
    public final void setCommand(final MenuCommand command, final String caption) {
        this.caption = caption;
        this.command = command;
        this.captionWidth = BaseConfig.boldFont.stringWidth(caption) + 6;
        this.captionHeight = BaseConfig.boldFont.getHeight() + 4;
    }

    /**
     * Paints in order: the background, the image, the wrapped rows, the button, and last the
     * scrollbar rows and header at full clip, so the header covers content scrolled above it.
     */
    public final void drawContent(final Graphics graphics) {
        this.fillContentBackground(graphics, this.colors4[0]);
        if (this.backgroundImage != null) {
            // Anchor 40 is BOTTOM|RIGHT. The image sits just above the footer at the right screen
            // edge, or left of the scrollbar once layoutDone is set.
            graphics.drawImage(this.backgroundImage, (!super.layoutDone) ? FormScreen.screenWidth : (FormScreen.screenWidth - FormScreen.scrollbarWidth), FormScreen.screenHeight - FormScreen.footerHeight, 40);
        }
        // The clip keeps scrolled content out of the title area above maxScroll.
        graphics.setClip(0, this.maxScroll + 2, this.width, FormScreen.screenHeight - this.maxScroll - 2);
        int y = this.scrollY;
        if (0 == 0) {
            if (this.image != null) {
                try {
                    if (this.image == null) {
                        final Object[] array = null;
                        final int length = array.length;
                    }
                }
                catch (Exception ex) {}
                if (this.image != null) {
                    // Anchors 24 (TOP|RIGHT) and 20 (TOP|LEFT) pin the image to a side. Otherwise
                    // 17 (TOP|HCENTER) centres it above the text, and with no text 3 centres it on
                    // the screen.
                    switch (this.alignment) {
                        case 1: {
                            graphics.drawImage(this.image, this.width, y, 24);
                            break;
                        }
                        case 0: {
                            graphics.drawImage(this.image, 0, y, 20);
                            break;
                        }
                        default: {
                            if (this.textLines != null) {
                                graphics.drawImage(this.image, this.width / 2, y, 17);
                                y += this.image.getHeight();
                                break;
                            }
                            graphics.drawImage(this.image, this.width / 2, (FormScreen.screenHeight + FormScreen.lineHeight) / 2, 3);
                            break;
                        }
                    }
                }
            }
        }
        else if (this.textLines != null) {
            StringUtil.drawImageFrame(graphics, this.image, this.width / 2 - this.image.getWidth() / 0 / 2, y, 0, 0);
            y += this.image.getHeight();
        }
        else {
            StringUtil.drawImageFrame(graphics, this.image, this.width / 2, FormScreen.screenHeight / 2, 0, 0);
        }
        graphics.setColor(this.colors4[4]);
        final int size = this.lines.size();
        int lineY = y + 2;
        for (int i = 0; i < size; ++i) {
            // Rows beside a left image start at imageWidth + 6, for example 86 for an 80-pixel
            // image. Beside a right image x stays 3, and the narrower wrap width keeps the text
            // clear of the image.
            int x = (i < this.lineCount && this.alignment == 0) ? (this.imageWidth + 6) : 3;
            this.currentItem = this.lines.elementAt(i);
            if (this.currentItem instanceof Image) {
                final Image image = (Image)this.currentItem;
                // Image rows are centred, are never placed left of 0, and advance by their height
                // plus 2.
                int imageX = (this.width - image.getWidth()) / 2;
                if (imageX < 0) {
                    imageX = 0;
                }
                graphics.drawImage(image, imageX, lineY, 20);
                lineY += image.getHeight();
                lineY += 2;
            }
            else if (this.currentItem instanceof String) {
                final String line = (String)this.currentItem;
                // Only the first colon splits the label from the value.
                final int index = line.indexOf(":");
                graphics.setFont(FormScreen.bodyFont);
                if (index != -1) {
                    // the part up to and including ':' is drawn as a label in its own color
                    graphics.setColor(this.colors4[6]);
                    int labelX = 0;
                    int labelEnd;
                    // When centred, the whole line is centred, and the value part is drawn right
                    // after the label's width.
                    if (this.textAlign2 == 1) {
                        labelEnd = index + 1;
                        labelX = (this.width - FormScreen.bodyFont.stringWidth(line)) / 2;
                    }
                    else {
                        labelEnd = index + 1;
                        labelX = x;
                    }
                    graphics.drawSubstring(line, 0, labelEnd, labelX, lineY, 20);
                    graphics.setColor(this.colors4[4]);
                    if (this.textAlign2 == 1) {
                        graphics.drawSubstring(line, index + 1, line.length() - index - 1, (this.width - FormScreen.bodyFont.stringWidth(line)) / 2 + FormScreen.bodyFont.substringWidth(line, 0, index + 1), lineY, 20);
                    }
                    else {
                        graphics.drawSubstring(line, index + 1, line.length() - index - 1, x + FormScreen.bodyFont.substringWidth(line, 0, index + 1), lineY, 20);
                    }
                }
                else {
                    graphics.setColor(this.colors4[4]);
                    // Any textAlign2 other than 4 or 1 keeps anchor 24 (TOP|RIGHT) at width − x.
                    int anchor = 24;
                    int textX = this.width - x;
                    switch (this.textAlign2) {
                        case 4: {
                            anchor = 20;
                            textX = x;
                            break;
                        }
                        case 1: {
                            anchor = 17;
                            textX = x + (this.width - x) / 2;
                            break;
                        }
                    }
                    graphics.drawString(line, textX, lineY, anchor);
                }
                lineY += FormScreen.lineHeight;
            }
            // Drawing stops before a line would cross the footer. Rows scrolled above the top are
            // still drawn but clipped.
            if (lineY + FormScreen.lineHeight > FormScreen.screenHeight - FormScreen.footerHeight) {
                break;
            }
        }
        // The button is drawn only if a full line of room remains below the text. It is centred
        // horizontally, so a 36-pixel button on a 240-pixel screen starts at x 102.
        if (this.command != null && lineY + FormScreen.lineHeight < FormScreen.screenHeight - FormScreen.footerHeight) {
            final int buttonY = lineY + 4;
            final int buttonX = FormScreen.screenWidth - this.captionWidth >> 1;
            this.frame.setDisplayMode(true, 5, FormScreen.colors[3]);
            this.frame.paintGradient(buttonX + 1, buttonY + 1, this.captionWidth - 2, this.captionHeight - 2, graphics);
            // Focus is shown by two nested rectangles in colors4[9].
            if (this.focused) {
                graphics.setColor(this.colors4[9]);
                graphics.drawRect(buttonX, buttonY, this.captionWidth - 1, this.captionHeight);
                graphics.drawRect(buttonX + 1, buttonY + 1, this.captionWidth - 2, this.captionHeight - 2);
            }
            graphics.setColor(FormScreen.colors[4]);
            graphics.drawString(this.caption, buttonX + this.captionWidth / 2, buttonY + 3, 17);
        }
        int titleHeight = 0;
        // The clip is restored so the scrollbar rows and header can paint over the top, and
        // drawHeader gets the scrollbar's lineCount, or 0 without one.
        graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
        if (this.scrollBar != null) {
            this.scrollBar.paintItems(graphics);
            titleHeight = this.scrollBar.lineCount;
        }
        this.drawHeader(graphics, titleHeight);
    }
}
