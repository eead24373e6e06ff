/*
 * A form control that shows one chosen string and, when activated, opens a list of all its strings
 * below or above itself so a cursor can be moved and a choice confirmed. layout() derives height,
 * width and shortened labels from the fonts and screen size, and paint() draws the closed box and
 * records where it was drawn. The first notifyListener() call opens the list, works out how many
 * rows fit and registers the control as the navigator's open sub-menu; paintList() then draws
 * those rows and a scroll bar, and the next notifyListener() call commits the cursor. setItems()
 * must run before layout or painting, since both index the items array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DropDownList extends Component {

    // Selected Dropdown index
    public int selectedIndex = 0;
    /**
     * Full item strings; selectedIndex, cursor and firstVisible all index this array.
     */
    private String[] items;
    // Item labels shortened to fit beside the arrow
    private String[] displayItems;
    /**
     * Row highlighted while the list is open; it is copied into selectedIndex only when
     * notifyListener closes the list.
     */
    private int cursor; 
    /**
     * Shared by every instance; while null, labels are not shortened and no arrow is drawn.
     */
    private static Image arrowImage;
    /**
     * Highlighted label too wide for the box; textScrollPos is its character offset, advanced by 3
     * on each paintList call and reset to 0 once it passes the end.
     */
    public String scrollText;
    public int textScrollPos = 0;
    /**
     * Index of the top shown row; visibleCount is how many rows are drawn from there.
     */
    public int firstVisible = 0;
    public int visibleCount;
    public boolean expanded;
    /**
     * Height of the wrapped label lines above the box, left at zero when there is no label text.
     */
    private int headerHeight;
    /**
     * Set by paint on every frame; notifyListener and paintList position the list from these, so
     * paint must have run before the list opens.
     */
    public int anchorY;
    public int anchorX;
    private int scrollBarY = 0;
    private int itemTotal = 0;
    private int scrollBarHeight = 0;
    private int scrollBarOffset = 0;
    private int scrollUnit = 0;
    /**
     * Pixels between the title bar and the top of the control, or -1 once notifyListener finds
     * that every row fits underneath; paintList opens the list upward whenever this exceeds
     * availableHeight.
     */
    public int spaceBelow;
    public boolean scrollable = false;
    public int availableHeight;
    public int itemHeight;

    /**
     * Set this before layout, because the label shortening there depends on the arrow's width.
     */
    public static void setArrowImage(Image image) {
        arrowImage = image;
    }


    /**
     * Create a new DropDownList instance with the specified title.
     * @param labelText label
     */
    public DropDownList(String labelText) {
        super(7);
        this.text = labelText;
        super.font = BaseConfig.plainFont;
    }

    /**
     * Resets the selection to the first item and re-runs layout so displayItems matches the new
     * array; layout reads its length, so the array must not be null.
     */
    public final void setItems(String[] listArray) {
        this.items = listArray;
        this.selectedIndex = 0;
        this.layout();
    }

    /**
     * Returns null when no items are set or selectedIndex is past the end.
     */
    public final String getSelectedItem() {
        int index = this.selectedIndex;
        if ((this.items == null) || (index >= this.items.length)) {
            return null;
        }

        return this.items[index];
    }

    /**
     * Acts only while the list is open; the window slides one row when the cursor passes its last
     * row, e.g. firstVisible 0, visibleCount 4, cursor 3 to 4 gives 0+4 <= 4, so firstVisible
     * becomes 1.
     */
    public final void selectNextItem() {
        if ((this.expanded) && (this.cursor < (this.items.length - 1))) {
            ++this.cursor;
            if (this.firstVisible + this.visibleCount <= this.cursor) {
                ++this.firstVisible;
            }
        }
    }

    /**
     * Mirror of selectNextItem: the window slides up one row when the cursor moves above
     * firstVisible.
     */
    public final void selectPreviousItem() {
        if ((this.expanded) && (this.cursor > 0)) {
            --this.cursor;
            if (this.firstVisible > this.cursor) {
                --this.firstVisible;
            }
        }
    }

    public final void notifyListener() {
        if (!this.expanded) {
            this.expanded = true;
            this.firstVisible = 0;
            this.scrollable = false;
            this.cursor = this.selectedIndex;
            // Room above the control, measured from the bottom of the title bar.
            this.spaceBelow = (this.anchorY - this.navigator.titleHeight);
            // Room below the control, down to the footer.
            this.availableHeight = ((FormScreen.screenHeight - this.anchorY)
                    - super.height - FormScreen.footerHeight);
            this.itemHeight = (super.font.getHeight() + 4);
            // When all rows fit below, -1 makes every later comparison with availableHeight choose
            // the downward list.
            if (this.availableHeight >= (this.items.length * this.itemHeight)) {
                this.spaceBelow = -1;
            }
            this.visibleCount = this.items.length;
            // Scrolling is needed only when neither side holds all rows; rows then fit the space
            // below, e.g. 10 items of 20 px (200), availableHeight 130 and 90 above give
            // visibleCount 6.
            if ((this.spaceBelow < (this.items.length * this.itemHeight))
                    && (this.availableHeight < (this.items.length * this.itemHeight))) {
                this.scrollable = true;
                this.visibleCount = (this.availableHeight / this.itemHeight);
            }
            // If there is more room above, rows are counted from that side instead: 150 px above
            // gives 7 rows.
            if ((this.spaceBelow > this.availableHeight) && (this.scrollable)) {
                this.visibleCount = (this.spaceBelow / this.itemHeight);
            }
            // Moves the window so the current selection is its last row, e.g. cursor 8 with 6 rows
            // gives firstVisible 3, showing rows 3 to 8.
            if ((this.scrollable)
                    && (this.firstVisible + this.visibleCount <= this.cursor)) {
                this.firstVisible = (this.cursor - this.visibleCount + 1);
            }
            this.navigator.subMenuOpen = true;
            this.navigator.subMenu = this;
        } else {
            // Second activation: commit the cursor, close, drop the navigator's sub-menu
            // reference, then let the base class notify.
            this.selectedIndex = this.cursor;
            this.expanded = false;
            this.navigator.subMenuOpen = false;
            this.navigator.subMenu = null;
            super.notifyListener();
        }
    }

    /**
     * Draws the open rows; the 3 px x offset matches the box drawn by paint.
     */
    public final void paintList(Graphics g) { int startX = (int) (this.anchorX + 3);
        int startY = (int) (this.anchorY + super.height);
        // Upward list: start above the anchor by the rows' total height, shifted down by the label
        // height, e.g. anchorY 200, 6 rows of 20 and header 15 give 200-120+15 = 95.
        if (this.spaceBelow > this.availableHeight) {
            startY = (int) (this.anchorY - (this.scrollable ? this.visibleCount
                    : this.items.length) * this.itemHeight);
            if (super.text != null) {
                startY += this.headerHeight;
            }
        }
        // The clip spans the height of every item, not only the shown rows.
        int columnHeight = (int) (this.items.length * this.itemHeight + 1);
        g.setClip(startX, startY, super.width, columnHeight);
        g.setFont(super.font);
        // startY advances per row in the loop header, while i is advanced in the body after the
        // label is chosen.
        for (int i = this.firstVisible; (i < this.items.length)
                && (i < this.firstVisible + this.visibleCount); startY += this.itemHeight) {
            String label = this.items[i];
            if (this.cursor == i) {
                g.setColor(this.navigator.palette[12]);
                if (super.font.stringWidth(this.items[i]) > super.width) {
                    // Compares references, so the marquee continues only while the same array
                    // element stays highlighted; a newly highlighted long label first shows from
                    // its start.
                    if (this.scrollText == this.items[i]) {
                        label = this.items[i].substring(this.textScrollPos,
                                this.items[i].length());
                        this.textScrollPos += 3;
                        if (this.textScrollPos >= this.items[i].length()) {
                            this.textScrollPos = 0;
                        }
                    } else {
                        label = this.items[i];
                        this.scrollText = this.items[i];
                        this.textScrollPos = 0;
                    }
                }
            } else {
                // Rows other than the cursor show the shortened label when one exists.
                label = this.displayItems == null ? this.items[i]
                        : this.displayItems[i];
                g.setColor(this.navigator.getColors()[5]);
            }
            i++;
            g.fillRect(startX + 1, startY, super.width - 2, this.itemHeight);
            g.setColor(0);
            g.drawString(label, startX + 2, startY + this.itemHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        // After the loop startY sits just below the last drawn row, so an upward box starts
        // visibleCount rows above it.
        int boxY = this.spaceBelow > this.availableHeight ? startY
                - this.itemHeight * this.visibleCount : 0;
        int boxHeight = this.spaceBelow > this.availableHeight ? startY + 1 : startY;
        g.drawRect(startX, boxY, super.width - 1, boxHeight);
        this.itemTotal = this.items.length;
        // A scroll bar appears only when some items are not shown.
        if (this.itemTotal > this.visibleCount) {
            int barY = this.anchorY + super.height;
            if (this.spaceBelow > this.availableHeight) {
                barY = this.anchorY - (this.scrollable ? this.visibleCount
                        : this.items.length) * this.itemHeight;
                if (super.text != null) {
                    barY += this.headerHeight;
                }
            }
            // Track height is the shown rows plus 1 px; thumb length and offset are the shown and
            // skipped shares of it, e.g. 10 items, 6 rows of 20 give track 121, thumb 72, and
            // firstVisible 3 gives offset 36.
            scrollUnit = (this.visibleCount * this.itemHeight + 1);
            scrollBarY = barY;
            scrollBarHeight = this.visibleCount * this.scrollUnit / this.itemTotal;

            this.scrollBarOffset = this.firstVisible * this.scrollUnit
                    / this.itemTotal;
            // Three fills in turn: outer track, inner track, then the thumb at its offset, with
            // colours read from resources.
            g.setColor(ChatClient.resources.getColor("CSB"));
            g.fillRect((int) ((super.width + 3 - FormScreen.scrollbarWidth) - 1),
                    scrollBarY, (int) FormScreen.scrollbarWidth,
                    scrollUnit - 1);
            g.setColor((int) (ChatClient.resources
                    .getColor("CST")));
            g.fillRect((int) (super.width + 3 - FormScreen.scrollbarWidth),
                    scrollBarY, (int) (FormScreen.scrollbarWidth - 2),
                    scrollUnit - 1);
            g.setColor((int) (ChatClient.resources
                    .getColor("CSC")));
            g.fillRect((int) (super.width + 3 - FormScreen.scrollbarWidth),
                    scrollBarY + this.scrollBarOffset, (int) (FormScreen.scrollbarWidth - 2),
                    scrollBarHeight);
        }
    }

    /**
     * Stores the draw position so notifyListener and paintList can place the open list against it.
     */
    public final void paint(Graphics g, int x, int y) {
        this.anchorY = y;
        this.anchorX = x;

        int startX = (int) (x + 3);
        g.setClip(startX, y, super.width, super.height);
        // The label is drawn above the box and the box is pushed down by its height.
        if (super.text != null) {
            super.paintText(y + this.headerHeight, startX + 3, g,
                    BaseConfig.boldFont, 0);
            y += this.headerHeight;
        }
        // Pressed state switches the fill and border colours and adds a second, offset border.
        g.setColor(super.pressed ? this.navigator.palette[10]
                : this.navigator.palette[5]);
        g.fillRect(startX + 1, y + 1, (int) (super.width - 2 - 3),
                super.font.getHeight() + 3);
        g.setColor(super.pressed ? this.navigator.palette[20]
                : 0);
        g.drawRect(startX, y, (int) (super.width - 3),
                super.font.getHeight() + 3);
        if (super.pressed) {
            g.drawRect(startX + 1, y - 1, (int) (super.width - 3),
                    super.font.getHeight() + 3);
        }

        g.setFont(super.font);
        if (this.kind != 14) {
            String text = this.items[this.selectedIndex];
            g.setColor(this.navigator.palette[6]);
            g.drawString(text, startX + 2, (int) (y
                    + (super.font.getHeight() + 4 - 2)),
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setColor(this.navigator.palette[0]);
        // The arrow sits in a box two arrow-widths wide at the right edge; drawing it centred at
        // width minus one arrow-width puts it in that box's middle.
        if (arrowImage != null) {
            g.fillRect(startX + super.width - 2 * arrowImage.getWidth(),
                    y + 1, 2 * arrowImage.getWidth(),
                    super.font.getHeight() + 3);
            g.drawImage(arrowImage, startX + super.width
                    - arrowImage.getWidth(),
                    y + (super.font.getHeight() + 4) / 2, Graphics.VCENTER
                    | Graphics.HCENTER);
            g.setColor(0);
            g.drawRect(startX + super.width - 2 * arrowImage.getWidth(),
                    y, (2 * arrowImage.getWidth() - 1),
                    super.font.getHeight() + 3);
        }
    }

    public final void layout() {
        // One row tall, plus one font line plus 3 px for each wrapped label line.
        super.height = (super.font.getHeight() + 4);
        if (super.text != null) {
            // Wrap width leaves the 6 px side margins and the scroll bar width.
            int wrapWidth = FormScreen.screenWidth - 6
                    - FormScreen.scrollbarWidth;
            super.lines = StringUtil.wrapString(super.text, BaseConfig.boldFont,
                    wrapWidth);
            super.height += (super.font.getHeight() + 3) * 
            super.lines.size();
            this.headerHeight = (super.font.getHeight() + 3) * 
            super.lines.size();
        }
        // Narrowed by the scroll bar width when the form shows one.
        super.width = (super.hasScrollbar ? FormScreen.screenWidth
                - FormScreen.scrollbarWidth : FormScreen.screenWidth) - 6;
        // The array is reused when the length matches; the copy resets every entry to the full
        // string before shortening.
        if ((this.displayItems == null)
                || (this.displayItems.length != this.items.length)) this.displayItems = new String[this.items.length];
        System.arraycopy(this.items, 0, this.displayItems, 0, this.items.length);

            // Each label too wide to sit beside the arrow loses one character at a time until it
            // fits, then its last three characters are replaced by "...".
            if (arrowImage != null) {
                int maxWidth = super.width - arrowImage.getWidth();
                for (int i = 0; i < this.items.length; i++) {
                    String name = this.items[i];
                    if ((name != null) && (super.font.stringWidth(name) > maxWidth)) {
                        while (super.font.stringWidth(name) > maxWidth) {

                        name = name.substring(0, name.length() - 1);
                        }
                        name = name.substring(0, name.length() - 3) + "...";

                    }
                    this.displayItems[i] = name;
                }
            }
    }
      
}
