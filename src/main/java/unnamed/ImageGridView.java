/*
 * A screen that shows a paged grid of images decoded from byte arrays, each with an optional text
 * label, and moves a highlighted cell through them with the direction keys; in a second mode it
 * shows one image split into a grid of cells with a movable frame. addItem appends labels and
 * bytes, setGridSize derives cell sizes from the screen, and setItemsData builds the hidden flags
 * and the map from visible position to item index. The key handlers wrap scrollOffset and call
 * adjustScroll, which keeps scrollOffset2 on the first item of the shown page. drawContent works
 * out the scroll position and paints through paintGrid and paintSelection, caching decoded images
 * until clearItems empties the grid.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageGridView extends FormScreen {  

    /**
     * Text drawn over each cell; kept parallel to imageData, and both are indexed by item index.
     */
    private Vector labels;
    /**
     * Gradient box painted behind each cell when showSelector is set; background fills the whole
     * screen each frame.
     */
    private MessageList frameBox;
    private MessageList background;
    /**
     * Encoded image bytes per item, decoded on demand in paintGrid.
     */
    public Vector imageData;
    private int boxWidth;
    private int boxHeight;
    /**
     * When non-null the screen is in single-image mode, set up by setImageLayout.
     */
    private Image image;
    /**
     * One byte per item, with 0 marking a hidden item; setItemsData fills it with ones.
     */
    public byte[] hiddenFlags;
    private int itemSpacing;
  
    /**
     * Static, so it is shared by every grid; compared with BaseConfig.roundedSelectionMode.
     */
    public static int mode;
    public Font font;

    public int itemCount = 0;
    public int lastSelected;
    /**
     * While 0, drawContent clears commands and shows the loading header on every frame.
     */
    public int loadState;
    public int columns, rows;
    /**
     * Cells per page, columns times rows.
     */
    public int pageSize = 0;
    public int cellWidth, cellHeight;
    public int hiddenCount;
    public boolean hasMorePages;
    public boolean showSelector;
    public int selectColor;
    public int borderColor;
    
    public Vector cells;
    /**
     * Maps a visible position to an index in labels and imageData.
     */
    public int[] indexMap;
    /**
     * In multi-select mode, items whose index is below this share one wide frame in place of
     * separate ones.
     */
    public int columnCount;
    private int imageHeightLimit;
    private int imageWidthLimit;
    /**
     * In image mode, how many cell rows fit on screen.
     */
    private int visibleRows;
    private int imageX;
    private int imageY;
    /**
     * Index of the first item on the shown page; adjustScroll keeps it a multiple of columns.
     */
    public int scrollOffset2 = 0;
    /**
     * Decoded images keyed by the decimal string of the item index.
     */
    public Hashtable imageCache;
    public boolean multiSelect;
    public int itemColor;

    private int[] colors2;

    public ImageGridView(int screenId, boolean flag) {
        super(screenId);
        this.hasMorePages = false;
        this.lastSelected = 0;
        this.hiddenCount = 0;
        this.selectColor = 0xff0000;
        this.borderColor = 0xffffff;
        this.itemColor = 0xffffff;
        this.font = BaseConfig.boldFont;
        this.loadState = 0;
        this.imageData = new Vector();
        // Assigns 2 to both fields, then derives cell sizes from them.
        this.setGridSize(columns=2, rows=2);
        FormScreen.listBar = MessageList.getSharedInstance();
    }
    
    public static void setMode(int g) {
        mode = g;
    }

    public ImageGridView(int screenId) {
        this(screenId, false);
        this.imageX = this.imageY = 0;
        // Box sizes come from settings, with 16 when no setting is found.
        this.boxWidth = ChatClient.resources.parseSettingByKey("FCUSLY", 16);
        this.boxHeight = ChatClient.resources.parseSettingByKey("FCUSDY", 16);
        this.showSelector = true;
        this.multiSelect = false;
        this.columnCount = 5;
        this.itemSpacing = 4;
        this.imageHeightLimit = this.imageWidthLimit = this.visibleRows = 0;
        this.labels = new Vector();
        this.colors2 = new int[] {
                ChatClient.resources.getColor(95), 
                0xffffff, 
                ChatClient.resources.getColor(96), 
                0xffffff, 
                0X0, 
                ChatClient.resources.getColor(101),
                0X0, 
                ChatClient.resources.getColor(21), 
                ChatClient.resources.getColor(19),
                ChatClient.resources.getColor(20),
                ChatClient.resources.getColor(98),
                0xffffff,
                ChatClient.resources.getColor(23),
                0xffffff,
                0xcccccc,
                0xbbbbbb,
                0xffffff,
                ChatClient.resources.getColor(26),
                ChatClient.resources.getColor(27),
                ChatClient.resources.getColor(22),
                ChatClient.resources.getColor(22),
                ChatClient.resources.getColor(24)
        };
        // The inherited palette is replaced so drawing code that reads palette uses these colours;
        // paintSelection uses entry 20.
        palette = colors2;
        this.frameBox = new MessageList(boxWidth, boxHeight, 0, true, false);
        frameBox.setDisplayMode(true, 5, 10987431);
        this.background = new MessageList(boxWidth, boxWidth, 0, true, false);
        ChatClient.resources.getImage("/chkbox-sel");
        ChatClient.resources.getImage("/chkbox");

    }

    /**
     * Title height changes the space left for cells, so the grid is recomputed.
     */
    public final void setHeaderImage(Image image) {
        this.headerImage = image;
        this.titleHeight = (short) (this.headerImage == null ? 0 : this.headerImage.getHeight());
        this.setGridSize(columns, rows);
    }

    public final void setHeaderText(Image image, String pageTitle) {
        super.setHeaderText(image, pageTitle);
        this.setGridSize(columns, rows);
    }

    /**
     * Zero rows or columns fall back to 2x2, keeping the divisions below non-zero. Example: width
     * 240, scroll bar 6, 3 columns, gap 2 give (240-6-8)/3 = 75 px cells; height 320 with 30 px
     * title and footer and 2 rows gives (320-30-30-6)/2 = 127.
     */
    public final void setGridSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        if (this.rows == 0 || this.columns == 0) {
            this.columns = 2;
            this.rows = 2;
        }
        this.pageSize = this.columns * this.rows;
        this.cellWidth = (FormScreen.screenWidth - FormScreen.scrollbarWidth - (this.columns + 1) * ImageGridView.gap)
                / this.columns;
        this.cellHeight = FormScreen.screenHeight
                        - titleHeight
                        - FormScreen.footerHeight
                        - (this.rows + 1) * ImageGridView.gap;
        this.cellHeight /= this.rows;
        // Created once at the first call, with room for one page.
        if (cells == null) {
            cells = new Vector(pageSize, 1);
        }
    }

    /**
     * Static, so setImageLayout changing it affects every grid.
     */
    public static int gap = 2;

    public final void setItemsData(int w, int h) {
        // Every item is marked visible, so hiddenCount stays 0 and indexMap becomes 0, 1, 2 and so
        // on; items must be added first, because the arrays are sized by itemCount.
        this.setGridSize(w, h);
        byte[] states = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            states[i] = 1;
        }
        this.hiddenCount = 0;
        this.hiddenFlags = new byte[states.length];
        for (int i = 0; i < states.length; i++) {
            this.hiddenFlags[i] = states[i];
            if (states[i] == 0)
                this.hiddenCount++;
        }
        // Lists the indices of items that are not hidden, in order.
        this.indexMap = new int[states.length - this.hiddenCount];
        for (int i = 0, j = 0; i < states.length; i++)
            if (states[i] != 0)
                indexMap[j++] = i;
        this.setGridSize(this.columns, this.rows);
    }

    

    public final void onFire() {
        if (popupShown) {
            // While a popup is shown, the popup fire command goes to the navigator before the base
            // handling.
            this.navigator.handleCommand(BaseConfig.popupFireCommand, this);
        }
        super.onFire();
    }

    public void onLeave() {}

    public final int columnX(int globalIndex) {
        // Column of the index times the cell pitch, e.g. 3 columns and index 7 give column 1, so x
        // = cellWidth + gap.
        return (globalIndex - globalIndex / this.columns * this.columns)
                * (this.cellWidth + gap);
    }

    public final void onShown() {}
    
    
    /* vertical offset of a cell within the visible page */
    public final int rowY(int globalIndex) {
        // Rows scrolled off the top are subtracted, e.g. 3 columns, scrollOffset2 6 and index 7
        // give row 2 - 2 = 0.
        int cellY = globalIndex / this.columns;
        if (this.scrollOffset2 > 0)
            cellY -= this.scrollOffset2 / this.columns;
        return cellY * (this.cellHeight + gap);
    }

    /* maps the selected visible position to its index among all items, hidden ones included */
    public final int getScrollOffset() {
        // Counts visible flags until the count passes scrollOffset, e.g. flags 1,0,1,1 and
        // scrollOffset 1 stop with j at 3 and return 2; with no flags array, hiddenCount is forced
        // to 0 and scrollOffset is returned as is.
        int i = this.scrollOffset;
        if (this.hiddenFlags == null)
            this.hiddenCount = 0;
        if (this.hiddenCount > 0) {
            int j = 0;
            for (int cnt = 0; cnt <= this.scrollOffset; j++)
                if (this.hiddenFlags[j] != 0)
                    cnt++;
            return j - 1;
        }
        return i;
    }       

    /*remove all image frames from the display*/
    public final void clearItems() {
        // The cache and selection are reset as well, so images are decoded again after new items
        // arrive.
        this.itemCount = 0;
        this.labels.removeAllElements();
        this.imageData.removeAllElements();
        if (cells != null)
            this.cells.removeAllElements();
        super.ready = false;
        this.lastSelected = 0;
        this.scrollOffset = 0;
        this.image = null;
        this.imageCache = null;
    }

    public final void addItem(String label, byte[] cim) {
        ++this.itemCount;
        // More than one page of items turns on the scroll bar in drawContent.
        this.hasMorePages = this.itemCount > this.pageSize;
        this.labels.addElement(label);
        this.imageData.addElement(cim);
    }

    public final void onRight() {
        // The step wraps around the count of visible items; ready asks drawContent to clear the
        // flag after the next repaint.
        this.lastSelected = this.scrollOffset;
        this.scrollOffset = StringUtil.wrapIndex(
                this.scrollOffset + 1,
                itemCount - hiddenCount);
        super.ready = true;
        this.adjustScroll();
    }

    public final void onLeft() {
        this.lastSelected = this.scrollOffset;
        this.scrollOffset = StringUtil.wrapIndex(this.scrollOffset - 1,
                itemCount - hiddenCount);
        super.ready = true;
        this.adjustScroll();
    }

    public final void onDown() {
        this.lastSelected = this.scrollOffset;
        this.scrollOffset = StringUtil.wrapIndex(
                this.scrollOffset + this.columns,
                itemCount - hiddenCount);
        super.ready = true;
        this.adjustScroll();
    }

    public final void onUp() {
        this.lastSelected = this.scrollOffset;
        // Steps back one row; the step is capped at itemCount when there are fewer items than
        // columns.
        this.scrollOffset = StringUtil
                .wrapIndex(
                        this.scrollOffset - (this.columns > itemCount ? itemCount
                                : this.columns),
                        itemCount - hiddenCount);
        super.ready = true;
        this.adjustScroll();
    }

    public final void adjustScroll() {
        // An out-of-range offset returns to the first item; moving past the page slides the page
        // so the selection sits on its last row. Example: 3 columns, pageSize 6, page at 0,
        // selection 6 gives scrollOffset2 = 6 + 3 - 6 = 3.
        if ((int) (scrollOffset + 1) > (int) (itemCount - hiddenCount)) {
            this.scrollOffset = 0;
        } else if (scrollOffset >= pageSize) {
            if (scrollOffset - scrollOffset2 >= pageSize) {
                this.scrollOffset2 = scrollOffset / this.columns
                        * this.columns + this.columns - pageSize;
            }
        }
        // Moving above the page makes the selection's row the first row, e.g. selection 2 with the
        // page at 3 gives 0.
        if (scrollOffset < scrollOffset2)
            this.scrollOffset2 = scrollOffset / this.columns * this.columns;
    }

    /**
     * Single-image mode: the image is centred across, centred down if it fits and otherwise placed
     * under the title, cut into columns by rows cells with one item per cell.
     */
    public final void setImageLayout(Image pageImage, int padding) {
        gap = (int) (padding);
        this.image = pageImage;
        int screenHeight = FormScreen.screenHeight - titleHeight
                - FormScreen.footerHeight - (rows + 1) * gap;
        this.imageX = (FormScreen.screenWidth - image.getWidth()) / 2;
        if (image.getHeight() < screenHeight)
            this.imageY = (FormScreen.screenHeight - image.getHeight()) / 2;
        else
            this.imageY = titleHeight + gap;
        this.cellWidth = this.image.getWidth() / this.columns;
        this.cellHeight = this.image.getHeight() / this.rows;
        this.itemCount = this.columns * rows;
        this.contentSize = this.cellHeight * this.rows;
        this.visibleRows = screenHeight / this.cellHeight;
        this.scrollPosition = 0;
    }

    public final void drawContent(Graphics g) {
        if (image == null) {
            // Rows needed for the visible items, rounded up, e.g. 7 items in 3 columns give 3
            // rows.
            int itemRows = (itemCount - hiddenCount) / columns;
            if ((itemCount - hiddenCount) % columns > 0)
                itemRows++;
            this.contentSize = itemRows * (cellHeight + gap);

            this.scrollPosition = (this.scrollOffset2 / this.columns)
                    * (this.cellHeight + gap);
        } else {
            this.scrollPosition = 0;

            // In image mode the view scrolls only once the selected row passes the last row that
            // fits.
            int itemRows = scrollOffset / columns;
            ++itemRows;
            if (itemRows * cellHeight + cellHeight > visibleRows * cellHeight)
                this.scrollPosition = (itemRows - visibleRows) * cellHeight;
        }

        if (0 == this.loadState) {
            this.clearCommands();
            // The second call replaces the image set by the first one.
            this.setHeaderImage(BaseConfig.loadingHeaderImage);
        
            this.setHeaderImage(BaseConfig.loadingHeaderImage2);
        }
        // Both branches paint the same; the first also clears the ready flag set by the key
        // handlers.
        if (super.ready && FormScreen.titleImage == null) {
            this.paintGrid(g);
            if (this.hasMorePages)
                this.drawScrollbar(g);
            super.ready = false;
        } else {
            this.paintGrid(g);
            if (this.hasMorePages)
                this.drawScrollbar(g);
        }
        // In single-select mode the highlight is drawn after the cells, over them; paintGrid draws
        // it before the cells in multi-select mode.
        if (!this.multiSelect && this.itemCount != 0 && this.image == null) {
            this.paintSelection(g);
        }
    }
     
    public final void paintSelection(Graphics g) {
        // Cell position on the shown page, offset by the title and one gap.
        int selY = this.rowY(this.scrollOffset) + this.titleHeight
                + ImageGridView.gap;
        int selX = this.columnX(this.scrollOffset) + ImageGridView.gap;
        int selectionW, selectionH;
        selectionH = this.cellHeight;
        selectionW = this.cellWidth;
        g.setColor(this.colors2[20]);
        if(!multiSelect)
        g.setClip(selX, selY, selectionW, selectionH);
        // Rounded mode draws two outline rounds; any other mode fills the cell.
        if (ImageGridView.mode == BaseConfig.roundedSelectionMode) {
            g.drawRoundRect(selX - 1, selY, selectionW, selectionH - 1, 10, 10);
            g.drawRoundRect(selX, selY + 1, selectionW, selectionH - 3, 10, 10);
        } else {
            g.fillRect(selX + 1, selY + 1, selectionW, selectionH);
        }
        // Clip reset to the whole screen for later drawing.
        g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
    }

    public final void paintGrid(Graphics g) {
        this.background.paintGradient(0, 0, FormScreen.screenWidth,
                FormScreen.screenHeight, g);
        if (multiSelect && this.itemCount != 0 && this.image == null) this.paintSelection(g);   
        this.drawHeader(g);
        if (this.image == null) {
            if (itemCount != 0) {
                int imageY = ImageGridView.gap + titleHeight;
                int imageX = ImageGridView.gap;
                int selectFrameX = ImageGridView.gap;
                int counter = 0;
                int reflectionY = ImageGridView.gap + titleHeight;
                int itemIndex = this.scrollOffset2;
                // With nothing hidden and no map, or a map shorter than the item count, an
                // identity map is built so each item can be reached.
                if (hiddenCount == 0
                        && (this.indexMap == null || indexMap.length < this.itemCount)) {
                    this.indexMap = new int[itemCount];
                    for (int k = 0; k < itemCount; k++) {
                        this.indexMap[k] = k;
                    }
                }
                // Draws at most one page, starting at scrollOffset2, and stops at the last visible
                // item.
                while (counter < itemCount - hiddenCount - this.scrollOffset2
                        && counter < pageSize) {
                    if (FormScreen.titleImage == null)
                        g.setColor(this.itemColor);
                    if (indexMap[itemIndex] < imageData.size()) {
                        Image outImage = null;
                        byte[] imageBytes = (byte[]) this.imageData
                                .elementAt(indexMap[itemIndex]);
                        String imageKey = String.valueOf(indexMap[itemIndex]);
                        // The cache is created on first use; a decode that throws leaves the cell
                        // without an image and stores nothing, so it is attempted again on the
                        // next paint.
                        if (imageCache != null) {
                            outImage = (Image) imageCache.get(imageKey);
                        } else {
                            imageCache = new Hashtable(0);
                        }
                        if (outImage == null) {
                            try {
                                outImage = Image.createImage(imageBytes, 0,
                                        imageBytes.length);
                                imageCache.put(imageKey, outImage);
                            } catch (Exception e) {
                            }
                        }

                        g.setClip(imageX, imageY, this.cellWidth,
                                this.cellHeight);

                        if (showSelector && this.image == null)
                            if (this.itemCount != 0) {
                                frameBox.paintGradient(imageX, imageY, this.cellWidth,
                                        this.cellHeight, g);
                            }
                        if (outImage != null)
                            g.drawImage(outImage, imageX + this.cellWidth / 2,
                                    imageY + (this.cellHeight / 2), Graphics.HCENTER
                                            | Graphics.VCENTER);
                    }

                    if (indexMap[itemIndex] < labels.size()) {
                        String label = (String) this.labels
                                .elementAt(indexMap[itemIndex]);
                        if (label != null) {
                            g.setFont(font);
                            g.setColor(0X0);
                            // Label centred in the cell, its top half a font height above the
                            // middle.
                            g.drawString(label, imageX + cellWidth/2, imageY + cellHeight/2
                                    - (this.font.getHeight() >> 1),
                                    Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    imageX += cellWidth + ImageGridView.gap;
                    ++counter;
                    // Multi-select frames: items below columnCount share one black frame spanning
                    // columnCount cells, while later items get a grey frame each.
                    if (multiSelect) {
                        g.setClip(0, 0, FormScreen.screenWidth,
                                FormScreen.screenHeight);
                        int width = this.cellWidth;
                        int height = this.cellHeight;
                        int x, y, w;
                        if (itemIndex < columnCount) {
                            g.setColor(0X0);    
                            g.drawRect(ImageGridView.gap - 1, reflectionY - 1,
                            (width + 2) * columnCount, height + 2);              
                            x = ImageGridView.gap;
                            y = reflectionY;
                            w = (width + 2) * columnCount - 2;
                        } else {
                            x = selectFrameX;
                            y = reflectionY;
                            w = width + 1;
                            height++;
                            g.setColor(0xb2b2b2);
                        }        
                        
                        g.drawRect(x, y, w, height);
                        selectFrameX += this.cellWidth + ImageGridView.gap;
                    }

                    // After each full row x returns to the left edge and y moves down one cell,
                    // e.g. with 3 columns this happens when counter reaches 3, 6 and so on.
                    int currentRow = (int) counter / columns;
                    if (currentRow > 0 && currentRow * columns == counter) {
                        if (multiSelect) {
                            selectFrameX = ImageGridView.gap;
                            reflectionY += this.cellHeight + ImageGridView.gap;
                        }
                        imageX = ImageGridView.gap;
                        imageY += this.cellHeight + ImageGridView.gap;
                    }
                    ++itemIndex;
                }
            } else {
                // With no items, a centred no-matches text is shown instead.
                String text2 = FormScreen.noMatchesText;
                g.setFont(BaseConfig.boldFont);
                g.setColor(0X0);
                g.drawString(text2, FormScreen.screenWidth / 2,
                        FormScreen.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // A tall image is clipped to the rows that fit and shifted up so the selected row
            // stays visible; a shorter one is centred in the space left.
            int imageContentHeight = FormScreen.screenHeight - titleHeight
                    - FormScreen.footerHeight - (rows + 1) * gap;
            int imageY;
            if (image.getHeight() > imageContentHeight) {
                imageY = ImageGridView.gap + titleHeight;
                int itemRows = scrollOffset / columns + 1;
                g.setClip(0, imageY, FormScreen.screenWidth, this.visibleRows
                        * this.cellHeight);
                if (itemRows * cellHeight + cellHeight > visibleRows
                        * cellHeight)
                    imageY -= (itemRows - visibleRows) * cellHeight;
                g.drawImage(image, FormScreen.screenWidth / 2, imageY,
                        Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
            } else {
                imageY = titleHeight
                        + (imageContentHeight - image.getHeight()) / 2;
                g.drawImage(image, FormScreen.screenWidth / 2, imageY,
                        Graphics.TOP | Graphics.HCENTER);
            }
            int gap = ImageGridView.gap;
            int selX = this.imageX + columnX(scrollOffset);
            int selY = this.imageY + rowY(scrollOffset);
            int allowed = FormScreen.screenHeight - titleHeight
                    - FormScreen.footerHeight - (rows + 1) * gap;
            // Inside the visible rows the frame follows the selection; past them it stays on the
            // last visible row.
            if (selY - this.imageY <= (visibleRows - 1) * cellHeight) {
                if (image.getHeight() < allowed)
                    selY = titleHeight + (allowed - image.getHeight()) / 2
                            + rowY(scrollOffset);
            } else
                selY = this.imageY + (visibleRows - 1) * cellHeight;
            
            g.setColor(selectColor);
            // Two nested rectangles give a 2 px frame in selectColor.
            g.drawRect(selX, selY, cellWidth + gap - 1, cellHeight + gap - 1);
            g.drawRect(selX + 1, selY + 1, cellWidth + gap - 2, cellHeight + gap - 2);
        
        }
        g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
    }

}
