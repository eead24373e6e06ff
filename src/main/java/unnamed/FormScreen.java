/*
 * Base class for full-screen forms drawn on a MIDP Canvas. It places soft-key labels along the
 * bottom, draws a title header, a scrollbar on the right edge and a popup menu, and turns raw key
 * codes into calls on overridable hooks. Layout metrics, colours, the footer image and the popup
 * MessageList are static, so all screens share them; the constructor refills them from
 * ChatClient.resources, so screenWidth and screenHeight must be set before the first screen is
 * built. Keys flow dispatchKey → routeKey → handleKey, which sends keys to popupManager while
 * popupShown is set and to the on* hooks otherwise, then falls back to handlePopupKey. Commands
 * picked by soft keys or fire go to the ActionListener set through setNavigation or
 * setHomeNavigation.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses paint through drawContent and react to input by overriding the empty hooks; render,
 * handleKey and the command setters are final, so the order of painting and key dispatch stays
 * fixed for every screen.
 */
public abstract class FormScreen {

    public MenuCommand homeCommand;
    /**
     * Receives every command picked by fire or a soft key; onFire, onLeftSoftKey and
     * onRightSoftKey call it without a null check, so it must be set before those keys can arrive.
     */
    public ActionListener navigator;
    public boolean enabled;
    /**
     * Key codes that isLeftSoftKey accepts; dispatchKey drops these keys unless the right command
     * is the home command.
     */
    public static final int[] leftSoftKeys;
    /**
     * Fired by onFire and drawn as the centred soft-key label; the constructor gives it localized
     * string 174 and setNavigation replaces it.
     */
    public MenuCommand middleCommand;
    public static final Font bodyFont;
    /**
     * When set, its lineCount shortens the scrollbar in computeLayout and shifts the header text
     * in drawHeader, and its itemTotal decides whether onLeft and onRight do anything.
     */
    public MessageList scrollBar;
    public static final int[] rightSoftKeys;
    public Messenger messenger;
    /**
     * A third of screenWidth as it was when this screen was built; drawButton widens narrower
     * buttons to this width.
     */
    public final int minWidth;
    /**
     * Per-screen colours built in the constructor; drawHeader uses entry 1 behind the header image
     * and entry 2 for the title text.
     */
    public int[] palette;
    /**
     * Shared gradient painter for the footer, soft-key backgrounds and buttons. It stays null
     * until the first constructor or drawSoftKey call, and drawButton and drawFooterBar use it
     * without checking.
     */
    private static MessageList softKeyPainter;
    /**
     * Pixels kept free at the bottom of the screen: the footer image height if one loaded, else
     * softKeyHeight, as set by layoutSoftKeys.
     */
    public static int footerHeight;
    public static int rightX;
    public static int leftY;
    public static int rightY;
    public static int leftWidth;
    public static int rightWidth;
    public static int leftHeight;
    public static int rightHeight;
    public static int softKeyHeight;
    /**
     * Width of one soft-key cell, screenWidth / 3; for example a 240-pixel screen gives 80, so the
     * middle cell starts at 80 and the right one at 160.
     */
    public static int thirdWidth;
    public static int midX;
    public static int midY;
    public static int midWidth;
    public static int midHeight;
    /**
     * Width of the scrollbar strip at the right edge; it is 1 until a constructor reads resource
     * 181, with 10 as the fallback.
     */
    public static int scrollbarWidth;
    public static String noMatchesText;
    public static Image titleImage;
    /**
     * Refers to the same array as BaseConfig.palette, so the writes in initColors show up here;
     * entry 3 is the soft-key and button gradient colour and entry 4 is the label colour.
     */
    public static int[] colors;
    private MessageList headerBar;
    public String text;
    public int titleHeight;
    public int scrollOffset;
    /**
     * Shared list fetched once, by whichever screen is constructed first.
     */
    public static MessageList listBar;
    /**
     * Shared popup menu; while popupShown is true it takes navigation keys and render paints only
     * its frame.
     */
    public static MessageList popupManager;
    private boolean pendingRepaint;
    /**
     * Optional per-screen storage created by setSlotCount; it stays null until then, and setSlot
     * and getSlot ignore indexes at or above its length.
     */
    private Object[] slots;
    public static Image tileImage;
    public Image headerImage;
    public Image leftIcon;
    public static Image footerImage;
    /**
     * Set only by setLeftCommand; onLeftSoftKey compares it with leftCommand to decide between
     * opening the popup menu and firing the left command.
     */
    public static MenuCommand lastCommand;
    public static Image bannerImage;
    /**
     * Global for all screens; handleKey, render and the soft-key handlers all branch on it.
     */
    public static boolean popupShown;
    public MenuCommand leftCommand;
    public MenuCommand rightCommand;
    public static boolean tiled;
    public static boolean footerEnabled;
    private int thumbTop;
    public static boolean needsRedraw;
    /**
     * Defaults to 2500 in the constructor.
     */
    public int timeoutMs;
    private int thumbHeight;
    /**
     * scrollPosition, contentSize and scrollbarLength use the same units; drawScrollbar scales the
     * first two onto the last.
     */
    public int scrollPosition;
    public int contentSize;
    public int screenId;
    public int scrollbarLength;
    public boolean layoutDone;
    /**
     * drawHeader reads 1 as centred, 4 as left-aligned after the icon, and any other value as
     * right-aligned.
     */
    public int textAlign;
    public boolean ready;
    /**
     * While set, AppController ticks the screen through onTick every timeoutMs.
     */
    public boolean active;
    public static int screenWidth;
    public static int screenHeight;
    public boolean layoutDirty;
    public static int lineHeight;
    public boolean cancelAllowed;
    public static int labelFontHeight;
    public static int highlightColor;
    public boolean scrollbarVisible;
    public int scrollbarTop;

    /**
     * The constructor builds headerBar from the HBARLG/HBARDG colours, so calling this afterwards
     * is what replaces those colours for drawHeader.
     */
    public final void setHeaderColors(int lightColor, int darkColor) {
        this.headerBar = new MessageList(lightColor, darkColor, 0, false, false);
    }

    static {
        // Fixed key-code tables for isLeftSoftKey and isRightSoftKey.
        leftSoftKeys = (new int[]{-6, -21, 21});
        rightSoftKeys = (new int[]{-7, -22, 22});
        // the array is discarded right away
        (new int[1])[0] = -999;
        FormScreen.noMatchesText = "No matches found";
        bodyFont = BaseConfig.plainFont;
        // Font heights are cached once, when the class loads; the title-height arithmetic in
        // setHeaderText and drawHeader uses these cached values.
        lineHeight = BaseConfig.plainFont.getHeight();
        labelFontHeight = BaseConfig.boldFont.getHeight();
        FormScreen.footerHeight = 0;
        FormScreen.footerImage = null;
        // Sets up the alias to BaseConfig.palette noted on the field; scrollbarWidth starts at 1
        // until a constructor overwrites it.
        colors = BaseConfig.palette;
        FormScreen.rightX = 0;
        FormScreen.leftY = 0;
        FormScreen.rightY = 0;
        FormScreen.leftWidth = 0;
        FormScreen.rightWidth = 0;
        FormScreen.leftHeight = 0;
        FormScreen.rightHeight = 0;
        FormScreen.softKeyHeight = 0;
        FormScreen.thirdWidth = 0;
        FormScreen.scrollbarWidth = 1;
        bannerImage = null;
        footerEnabled = false;
        highlightColor = BaseConfig.currentMode;
        FormScreen.needsRedraw = false;
    }

    /**
     * Builds a new shared painter each time it is called; every constructor calls it, so the
     * latest screen's resource colours win.
     */
    private static void initFooterBar() {
        FormScreen.softKeyPainter = new MessageList(ChatClient.resources.getColor("FBARLG"), ChatClient.resources.getColor("FBARDG"), 0, false, false);
    }

    /**
     * Fills palette entries 0 to 4 from resources; entry 4 becomes the soft-key label colour used
     * by drawSoftKey and drawButton.
     */
    private static void initColors() {
        BaseConfig.palette[4] = ChatClient.resources.getColor("SKLC");
        BaseConfig.palette[0] = ChatClient.resources.getColor(178);
        BaseConfig.palette[1] = ChatClient.resources.getColor(180);
        BaseConfig.palette[3] = ChatClient.resources.getColor(177);
        BaseConfig.palette[2] = ChatClient.resources.getColor(179);
    }

    public void onTick() {
    }

    public void onUp() {
    }

    public void onPause() {
    }

    public void onLeave() {
    }

    public void drawContent(Graphics graphics) {
    }

    /**
     * Consulted only for digit keys while no popup is shown; return true to consume the key,
     * otherwise handleKey goes on with its game-action checks.
     */
    public boolean handleCustomKey(int keyCode) {
        return false;
    }

    public final void drawHeader(Graphics graphics) {
        this.drawHeader(graphics, 0);
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onDown() {
    }

    public void onShown() {
    }

    public void onBack() {
    }

    public void onMenu() {
    }

    /**
     * Paints the form, its soft keys and scrollbar in that order, so the labels and scrollbar sit
     * over the content; while a popup is shown only popupManager paints.
     */
    public final void render(Graphics g) {
        if (0 == 0) {
            if (!popupShown) {
                this.drawContent(g);
                this.drawSoftKeys(g);
                this.drawScrollbar(g);
            } else {
                popupManager.paintFrame(g, this);
            }
        } else if (this.pendingRepaint) {
            this.drawContent(g);
            this.pendingRepaint = false;
        }
    }

    /**
     * Soft-key presses reach routeKey only when the right command is BaseConfig.homeCommand; in
     * every other case they are dropped here.
     */
    public void dispatchKey(int keyCode) {
        if (isLeftSoftKey(keyCode) || isRightSoftKey(keyCode)) {
            if (!this.isRightCommandHome()) {
                return;
            }
        }
        this.routeKey(keyCode);
    }

    public static void setHighlightColor(int highlightColor) {
        FormScreen.highlightColor = highlightColor;
    }

    public static void setFooterEnabled(boolean footerEnabled) {
        FormScreen.footerEnabled = footerEnabled;
    }

    public static void setTitleImage(Image titleImage) {
        FormScreen.titleImage = titleImage;
    }

    public int getScrollOffset() {
        return this.scrollOffset;
    }

    public static int getDisplayWidth() {
        return AppController.getInstance().getWidth();
    }

    public static int getDisplayHeight() {
        return AppController.getInstance().getHeight();
    }

    public static int getGameAction(int keyCode) {
        return AppController.getInstance().getGameAction(keyCode);
    }

    /**
     * Uses the shared colors array, whose entry 3 gives the gradient colour.
     */
    public static void drawFooterBar(Graphics g) {
        drawFooterBar(g, FormScreen.colors);
    }

    /**
     * Leaves middleCommand in place, so drawSoftKeys still draws its centred label.
     */
    public final void clearCommands() {
        leftCommand = null;
        rightCommand = null;
    }

    public final void clearSlots() {
        this.slots = null;
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
    }

    /**
     * Override point between dispatchKey and the final handleKey.
     */
    public void routeKey(int keyCode) {
        handleKey(keyCode);
    }

    /**
     * Recording lastCommand makes the next left soft-key press open the popup menu instead of
     * firing this command; addCommand and setCommand leave lastCommand alone, so a command placed
     * by them fires directly.
     */
    public final void setLeftCommand(MenuCommand command) {
        this.leftCommand = command;
        lastCommand = this.leftCommand;
    }

    /**
     * The second argument becomes middleCommand, the command that onFire sends to navigation.
     */
    public final void setNavigation(ActionListener navigation, MenuCommand rightCommand) {
        this.navigator = navigation;
        this.middleCommand = rightCommand;
    }

    /**
     * Stores homeCommand, which the code here does not read again; isRightCommandHome compares
     * against BaseConfig.homeCommand instead.
     */
    public final void setHomeNavigation(ActionListener navigation, MenuCommand homeCmd) {
        this.navigator = navigation;
        this.homeCommand = homeCmd;
    }

    public void setScrollBar(MessageList scrollBar, Messenger messenger) {
        this.scrollBar = scrollBar;
        this.messenger = messenger;
    }

    /**
     * Sets titleHeight to the image height, or to 0 when the image is null, which drops any text
     * height set earlier by setHeaderText.
     */
    public void setHeaderImage(Image image) {
        this.headerImage = image;
        this.titleHeight = ((this.headerImage != null) ? this.headerImage.getHeight() : 0);
    }

    /**
     * Matches by object identity and checks the left slot first; a command found in neither slot
     * leaves both unchanged.
     */
    public final void removeCommand(Command command) {
        if (this.leftCommand == command) {
            this.leftCommand = null;
        } else {
            if (this.rightCommand == command) {
                this.rightCommand = null;
            }
        }
    }

    /**
     * Fills the left slot first, then the right; once both are taken, further commands are
     * ignored. For example, three calls keep only the first two.
     */
    public final void addCommand(MenuCommand command) {
        if (this.leftCommand != null) {
            if (this.rightCommand == null) {
                this.rightCommand = command;
            }
        } else {
            this.leftCommand = command;
        }
    }

    /**
     * Position 0 sets the left command; any other value sets the right.
     */
    public final void setCommand(MenuCommand command, int position) {
        if (position == 0) {
            this.leftCommand = command;
        } else {
            this.rightCommand = command;
        }
    }

    /**
     * Does nothing when setSlotCount has not run or the index is at or past the end.
     */
    public final void setSlot(Object slot, int index) {
        if (this.slots != null && index < this.slots.length) {
            this.slots[index] = slot;
        }
    }

    public final Object getSlot(int index) {
        if (this.slots != null && index < this.slots.length) {
            return this.slots[index];
        }
        return null;
    }

    /**
     * Only code -8 counts; handleKey sends the same code to onBack.
     */
    public static boolean isBackKey(int keyCode) {
        switch (keyCode) {
            case -8: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Turns an ASCII digit into its value, so '7' (55) gives 7. Non-digits also give 0, which
     * can't be told apart from '0', so check isDigit first.
     */
    public static final int digitValue(final int keyCode) {
        return (keyCode >= '0' && keyCode <= '9') ? (keyCode - 48) : 0;
    }

    public static boolean isDigit(final int keyCode) {
        return keyCode >= 48 && keyCode <= 57;
    }

    /**
     * Compares by identity with the shared BaseConfig.homeCommand, not this screen's homeCommand
     * field.
     */
    public final boolean isRightCommandHome() {
        return this.rightCommand == BaseConfig.homeCommand;
    }

    /**
     * Values below 1 keep the current array; any other value replaces it with an empty one,
     * dropping stored slots.
     */
    public final void setSlotCount(int max) {
        if (max >= 1) {
            this.slots = new Object[max];
        }
    }

    /**
     * Has no effect until the first constructor has created popupManager; after that it sets the
     * flag and asks for a canvas repaint.
     */
    public static void setPopupShown(boolean menuShown) {
        if (FormScreen.popupManager != null) {
            FormScreen.popupShown = menuShown;
            AppController.repaintCanvas();
        }
    }

    /**
     * Creates an 8×8 blank tile the first time tiling is turned on. Turning tiling off keeps the
     * image, and drawTiles checks only tileImage.
     */
    public static void setTiled(boolean tiled) {
        FormScreen.tiled = tiled;
        if (FormScreen.tiled && FormScreen.tileImage == null) {
            FormScreen.tileImage = StringUtil.createBlankImage(8, 8);
        }
    }

    /**
     * Paints a gradient band across the full width from screenHeight - footerHeight to the bottom
     * of the screen, using keyColors[3]; it paints nothing when the footer is disabled.
     */
    public static void drawFooterBar(Graphics g, int[] keyColors) {
        if (FormScreen.footerEnabled) {
            FormScreen.softKeyPainter.setDisplayMode(true, 5, keyColors[3]);
            FormScreen.softKeyPainter.paintGradient(0, FormScreen.screenHeight - FormScreen.footerHeight, FormScreen.screenWidth, FormScreen.footerHeight, g);
        }
    }

    /**
     * Creates the shared painter and colours on first use. It paints its own thirdWidth ×
     * softKeyHeight background at (x, y) only when there is neither a footer bar nor a footer
     * image. The label is anchored by its bottom edge at (textX, textY), with the caller's LEFT,
     * HCENTER or RIGHT flag added.
     */
    public static void drawSoftKey(Graphics g, int x, int y, int textX, int textY, String string, int anchor) {
        if (FormScreen.softKeyPainter == null) {
            initColors();
            initFooterBar();
            drawFooterBar(g, FormScreen.colors);
        }
        if (!FormScreen.footerEnabled && FormScreen.footerImage == null) {
            FormScreen.softKeyPainter.setDisplayMode(true, 5, ChatClient.resources.parseSettingByKey("SKBGRD", 16));
            FormScreen.softKeyPainter.paintGradient(x, y, FormScreen.thirdWidth, FormScreen.softKeyHeight, g);
        }
        g.setColor(FormScreen.colors[4]);
        g.setFont(BaseConfig.boldFont);
        if (FormScreen.footerImage != null) {
            // center the label vertically inside the footer image
            textY = FormScreen.screenHeight - (FormScreen.footerHeight >> 1) + (BaseConfig.boldFont.getHeight() >> 1);
        }
        // With a footer image, for example screen 320, footer 30 and a bold font 14 high, textY =
        // 320 - 15 + 7 = 312, so the text spans 298–312 inside the footer band 290–320.
        g.drawString(string, textX, textY, 0x20 | anchor);
    }

    /**
     * Narrower widths are raised to minWidth. A selected button gets two rectangles offset by one
     * pixel, which gives a two-pixel frame, and the label is centred horizontally 3 pixels below
     * the top.
     */
    public final void drawButton(Graphics g, int x, int y, int width, int height, String string, boolean isSelected, int color) {
        if (width < this.minWidth) {
            width = this.minWidth;
        }
        int x2 = width;
        FormScreen.softKeyPainter.setDisplayMode(true, 5, FormScreen.colors[3]);
        FormScreen.softKeyPainter.paintGradient(x, y, x2, height, g);
        if (isSelected) {
            g.setColor(color);
            g.drawRect(x, y, x2 - 1, height);
            g.drawRect(x + 1, y + 1, x2 - 1, height - 1);
        }
        g.setColor(FormScreen.colors[4]);
        g.drawString(string, x + (x2 >> 1), y + 3, 0x1 | 16);
    }

    /**
     * Asks the home screen's Canvas for the game action and compares it with Canvas.FIRE (8). Any
     * exception, such as a missing stack or a home screen that is not a Canvas, gives false.
     */
    public static boolean isFireKey(int keyCode) {
        try {
            if (((Canvas) ScreenStack.getExisting().homeScreen).getGameAction(keyCode) == 8) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Scans the whole table without stopping early and returns true on any match.
     */
    public static boolean isLeftSoftKey(int keyCode) {
        boolean found = false;
        for (int i = 0; i < FormScreen.leftSoftKeys.length; ++i) {
            if (keyCode == FormScreen.leftSoftKeys[i]) {
                found = true;
            }
        }
        return found;
    }

    public static boolean isRightSoftKey(int keyCode) {
        boolean found = false;
        for (int i = 0; i < FormScreen.rightSoftKeys.length; ++i) {
            if (keyCode == FormScreen.rightSoftKeys[i]) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The loops run to cols and rows inclusive so a partial last tile covers the remainder. For
     * example, 8×8 tiles on 244×320 give 31 columns, the last one clipped; on an exact fit, as
     * with 240 pixels, the extra column lands off screen.
     */
    public static void drawTiles(Graphics graphics) {
        if (tileImage != null) {
            int width = tileImage.getWidth();
            int height = tileImage.getHeight();
            int cols = screenWidth / width;
            int rows = screenHeight / height;
            for (int x = 0; x <= cols; x++) {
                for (int y = 0; y <= rows; y++) {
                    graphics.drawImage(tileImage, x * width, y * height, 20);
                }
            }
        }
    }

    /**
     * Only the first image is stored; banner2 is never read.
     */
    public static void setBannerImage(Image banner, Image banner2) {
        bannerImage = banner;
        final int centerX = screenWidth / 2;
        final int bottom = screenHeight;
        bannerImage.getHeight();
    }

    /**
     * Works in per-mille integer steps. With scrollbarLength 200, contentSize 500 and
     * scrollPosition 100: ratio = 200*1000/500 = 400, thumbHeight = 200*400/1000 = 80, thumbTop =
     * 100*400/1000 = 40. It paints the track (CST), the thumb (CSC) and two border lines (CSB)
     * inside a temporary clip, then resets the clip to the whole screen. Nothing is drawn when
     * contentSize is 0 or less, or when the content fits and the position is 0.
     */
    public final void drawScrollbar(Graphics g) {
        computeLayout();
        if (this.contentSize > this.scrollbarLength || this.scrollPosition > 0) {
            if (this.contentSize > 0) {
                int ratio = (this.scrollbarLength * 1000 / this.contentSize);
                this.thumbHeight = this.scrollbarLength * ratio / 1000;
                int scrollPos = this.scrollPosition - 0;
                if (scrollPos < 0) {
                    scrollPos = this.scrollPosition;
                }
                this.thumbTop = scrollPos * ratio / 1000;
                g.setClip(screenWidth - scrollbarWidth, this.scrollbarTop - 0, scrollbarWidth, this.scrollbarLength);
                g.setColor(ChatClient.resources.getColor("CST"));
                g.fillRect(screenWidth - scrollbarWidth, this.scrollbarTop - 0, scrollbarWidth, this.scrollbarLength);
                g.setColor(ChatClient.resources.getColor("CSC"));
                g.fillRect(screenWidth - scrollbarWidth, this.thumbTop + this.scrollbarTop - 0, scrollbarWidth, this.thumbHeight);
                g.setColor(ChatClient.resources.getColor("CSB"));
                g.drawLine(screenWidth - scrollbarWidth, this.scrollbarTop - 0, screenWidth - scrollbarWidth, this.scrollbarTop - 0 + this.scrollbarLength);
                g.drawLine(screenWidth - 1, this.scrollbarTop - 0, screenWidth - 1, this.scrollbarTop - 0 + this.scrollbarLength);
                g.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
        }
        if (0 > screenWidth) {
        }
    }

    /**
     * minWidth is taken from screenWidth at this point, so the screen size must already be set or
     * it becomes 0. The order runs shared soft-key layout, then the shared list instances, then
     * colours, then the header and footer painters, and last the scrollbar width; later screens
     * redo the shared steps.
     */
    public FormScreen(int id) {
        this.enabled = true;
        this.pendingRepaint = true;
        this.middleCommand = new MenuCommand(ChatClient.resources.getLocalString(174), 4, 1);
        this.homeCommand = new MenuCommand("HOME", 4, 1);
        this.leftCommand = null;
        this.rightCommand = null;
        this.timeoutMs = 2500;
        this.scrollOffset = 0;
        this.titleHeight = 0;
        this.cancelAllowed = true;
        this.thumbTop = 0;
        this.thumbHeight = 0;
        this.scrollPosition = 0;
        this.contentSize = 0;
        this.scrollbarLength = 0;
        this.layoutDone = false;
        this.textAlign = 1;
        this.ready = false;
        this.screenId = -1;
        final int width = FormScreen.screenWidth;
        this.minWidth = width / 3;
        this.scrollbarVisible = true;
        this.scrollbarTop = 0;
        this.screenId = id;
        layoutSoftKeys();
        if (FormScreen.listBar == null) {
            FormScreen.listBar = MessageList.getSharedInstance();
        }
        if (FormScreen.popupManager == null) {
            FormScreen.popupManager = MessageList.getListInstance();
        }
        this.palette = new int[]{ChatClient.resources.getColor(95), 16777215, ChatClient.resources.getColor(96), 16777215, 0, ChatClient.resources.getColor(101), 0, ChatClient.resources.getColor(21), ChatClient.resources.getColor(19), ChatClient.resources.getColor(20), ChatClient.resources.getColor(98), 0, ChatClient.resources.getColor(23), 16777215, 13421772, 12303291, 16777215, ChatClient.resources.getColor(26), ChatClient.resources.getColor(27), 0, ChatClient.resources.getColor(22), ChatClient.resources.getColor(24)};
        initColors();
        this.headerBar = new MessageList(ChatClient.resources.getColor("HBARLG"), ChatClient.resources.getColor("HBARDG"), 0, false, false);
        initFooterBar();
        FormScreen.scrollbarWidth = ChatClient.resources.getIntValue(181, 10);
    }

    /**
     * Sends middleCommand to navigation, unless it is the same object as leftCommand; in that case
     * it acts as a left soft-key press, which can open the popup menu.
     */
    public void onFire() {
        if (this.leftCommand == null || this.middleCommand != this.leftCommand || 0 != 0) {
            this.navigator.handleCommand(this.middleCommand, this);
        } else {
            this.onLeftSoftKey();
        }
    }

    /**
     * Ignored while a popup is open. When leftCommand is the one last set by setLeftCommand, it
     * sends BaseConfig.menuCommand and shows the popup only if that left popupManager with rows;
     * otherwise it fires leftCommand.
     */
    public void onLeftSoftKey() {
        if (!FormScreen.popupShown) {
            if (this.leftCommand != null && FormScreen.lastCommand == this.leftCommand) {
                this.navigator.handleCommand(BaseConfig.menuCommand, this);
                if (FormScreen.popupManager.rowCount > 0) {
                    FormScreen.popupShown = true;
                    FormScreen.popupManager.markRedraw();
                }
            } else if (this.leftCommand != null) {
                this.navigator.handleCommand(this.leftCommand, this);
            }
        }
    }

    /**
     * The right key first closes an open popup and resets it; only when no popup is shown does it
     * fire rightCommand.
     */
    public void onRightSoftKey() {
        if (FormScreen.popupShown) {
            FormScreen.popupShown = false;
            FormScreen.popupManager.resetState();
        } else if (this.rightCommand != null) {
            if (0 == 0 || !this.cancelAllowed) {
                this.navigator.handleCommand(this.rightCommand, this);
            } else {
                this.navigator.handleCommand(BaseConfig.cancelCommand, this);
            }
        }
    }

    /**
     * Key -11 is always consumed. With no popup it runs BaseConfig.sideKeyCommand when one is set
     * and no list is animating; with a popup it closes the popup, or, if a sub-menu is open, keeps
     * the popup and dismisses only the sub-menu. The left soft key needs a leftCommand; the right
     * one is handled either way.
     */
    public final boolean handlePopupKey(int keyCode) {
        switch (keyCode) {
            case -11: {
                if (!FormScreen.popupShown) {
                    if (BaseConfig.sideKeyCommand != null && !MessageList.isAnimating()) {
                        this.navigator.handleCommand(BaseConfig.sideKeyCommand, this);
                    }
                    return true;
                }
                if (!FormScreen.popupManager.subMenuOpen) {
                    setPopupShown(false);
                    return true;
                }
                setPopupShown(true);
                FormScreen.popupManager.dismissSubMenu();
                return true;
            }
            default: {
                if (this.leftCommand != null && isLeftSoftKey(keyCode) && 0 == 0) {
                    this.onLeftSoftKey();
                    return true;
                }
                if (isRightSoftKey(keyCode)) {
                    this.onRightSoftKey();
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Digits go to the popup or to handleCustomKey; '*' goes to the popup or onMenu, and then it
     * still falls through to the game-action checks. Up, down, fire, left and right (Canvas codes
     * 1, 6, 8, 2, 5) move within the popup or call the matching hook. Keys that none of these
     * claim, and a '#' the popup consumed, go on to handlePopupKey.
     */
    public final void handleKey(int keyCode) {
        boolean unhandled = false;
        if (0 == 0) {
            if (!isDigit(keyCode)) {
                if (keyCode == 42) {
                    if (FormScreen.popupShown) {
                        // A true result from the popup means it is finished with, so it is closed
                        // and reset.
                        if (FormScreen.popupShown && FormScreen.popupManager.handleKey(keyCode)) {
                            FormScreen.popupShown = false;
                            FormScreen.popupManager.resetState();
                        }
                    } else {
                        this.onMenu();
                    }
                }
            } else {
                // While a popup is shown, digits never reach handleCustomKey, whether or not the
                // popup used them.
                if (FormScreen.popupShown) {
                    if (FormScreen.popupShown && FormScreen.popupManager.handleKey(keyCode)) {
                        FormScreen.popupShown = false;
                        FormScreen.popupManager.resetState();
                        return;
                    }
                    return;
                } else if (this.handleCustomKey(keyCode)) {
                    return;
                }
            }
            if (0 != 0 && this.handlePopupKey(keyCode)) {
                return;
            }
            // Game actions are looked up through the home screen's Canvas, not this object, so the
            // shared ScreenStack must exist.
            switch (((Canvas) ScreenStack.getExisting().homeScreen).getGameAction(keyCode)) {
                case 1: {
                    if (!FormScreen.popupShown) {
                        this.onUp();
                        return;
                    }
                    FormScreen.popupManager.scrollUp();
                    return;
                }
                case 6: {
                    if (!FormScreen.popupShown) {
                        this.onDown();
                        return;
                    }
                    FormScreen.popupManager.scrollDown();
                    return;
                }
                // handleSelect returning true closes the popup; false leaves it open, for example
                // on a sub-menu.
                case 8: {
                    if (!FormScreen.popupShown) {
                        this.onFire();
                        return;
                    }
                    if (FormScreen.popupManager.handleSelect()) {
                        FormScreen.popupShown = false;
                        FormScreen.popupManager.resetState();
                        return;
                    }
                    return;
                }
                case 2: {
                    if (FormScreen.popupShown) {
                        FormScreen.popupManager.dismissSubMenu();
                        return;
                    }
                    this.onLeft();
                    return;
                }
                case 5: {
                    if (FormScreen.popupShown) {
                        FormScreen.popupManager.activateSelected();
                        return;
                    }
                    this.onRight();
                    return;
                }
                default: {
                    switch (keyCode) {
                        // When the popup does not take '#', it toggles case through Component and
                        // then calls onPause.
                        case 35:
                            if (FormScreen.popupShown && FormScreen.popupManager.handleKey(keyCode)) {
                                FormScreen.popupShown = false;
                                FormScreen.popupManager.resetState();
                                unhandled = true;
                                break;
                            }
                            Component.toggleCase();
                            this.onPause();
                            break;
                        case -8: {
                            if (!FormScreen.popupShown) {
                                this.onBack();
                            }
                            break;
                        }
                        default: {
                            unhandled = true;
                            break;
                        }
                    }
                    // Only unclaimed keys leave the switch and reach handlePopupKey; every handled
                    // path returns.
                    if (unhandled) {
                        break;
                    }
                    return;
                }
            }
        }
        if (0 == 0) {
            this.handlePopupKey(keyCode);
        }
    }

    /**
     * The text is cut with an ellipsis to the screen width in the body font, but the emptiness
     * checks use the uncut text. Title height: image and text give labelFontHeight + 4 + image
     * height (font 16, image 20 → 40); image only gives the image height; text only gives
     * labelFontHeight + 4; neither gives 0.
     */
    public void setHeaderText(Image headerImage, String text) {
        this.headerImage = headerImage;
        final int maxWidth = FormScreen.screenWidth;
        this.text = StringUtil.truncateWithEllipsis(text, FormScreen.bodyFont, maxWidth);
        if (this.headerImage != null) {
            if (!StringUtil.isEmpty(text)) {
                this.titleHeight = FormScreen.labelFontHeight + 4 + this.headerImage.getHeight();
            } else {
                if (this.headerImage == null) {
                    if (StringUtil.isEmpty(text)) {
                        this.titleHeight = 0;
                    } else {
                        this.titleHeight = FormScreen.labelFontHeight + 4;
                    }
                } else {
                    this.titleHeight = this.headerImage.getHeight();
                }
            }
        } else {
            if (this.headerImage == null) {
                if (StringUtil.isEmpty(text)) {
                    this.titleHeight = 0;
                } else {
                    this.titleHeight = FormScreen.labelFontHeight + 4;
                }
            } else {
                this.titleHeight = this.headerImage.getHeight();
            }
        }
    }

    /**
     * Same height rules as setHeaderText, with the icon width taken from the text budget. An icon
     * taller than the label font sets titleHeight to icon height + 4 + image height (icon 24, font
     * 16, no image → 28). With both an image and text the method returns before that check, so the
     * icon does not enlarge the title.
     */
    public void setHeaderTextIcon(Image headerImage, String text, Image icon) {
        this.headerImage = headerImage;
        int maxWidth = FormScreen.screenWidth;
        this.leftIcon = icon;
        if (this.leftIcon != null) {
            maxWidth -= this.leftIcon.getWidth();
        }
        this.text = StringUtil.truncateWithEllipsis(text, FormScreen.bodyFont, maxWidth);
        if (this.headerImage != null) {
            if (!StringUtil.isEmpty(text)) {
                this.titleHeight = FormScreen.labelFontHeight + 4 + this.headerImage.getHeight();
                return;
            } else {
                if (this.headerImage == null) {
                    if (!StringUtil.isEmpty(text)) {
                        this.titleHeight = FormScreen.labelFontHeight + 4;
                    } else {
                        this.titleHeight = 0;
                    }
                } else {
                    this.titleHeight = this.headerImage.getHeight();
                }
            }
        } else {
            if (this.headerImage == null) {
                if (!StringUtil.isEmpty(text)) {
                    this.titleHeight = FormScreen.labelFontHeight + 4;
                } else {
                    this.titleHeight = 0;
                }
            } else {
                this.titleHeight = this.headerImage.getHeight();
            }
        }
        if (this.leftIcon != null && this.leftIcon.getHeight() > FormScreen.labelFontHeight) {
            this.titleHeight = this.leftIcon.getHeight() + 4 + (this.headerImage == null ? 0 : this.headerImage.getHeight());
        }
    }

    /**
     * The image is centred on a palette[1] strip. The gradient bar under it is lineHeight + 4
     * tall, or fills titleHeight when there is no image. When y is 0 the text moves down by the
     * image height, or by scrollBar.lineCount - 4, and then 1 more pixel. The icon is clipped at x
     * = 3 and centred vertically in the part of the title below that offset.
     */
    public final void drawHeader(Graphics g, int y) {

        if (this.headerImage != null) {
            g.setColor(this.palette[1]);
            g.fillRect(0, y, FormScreen.screenWidth, this.headerImage.getHeight());
            g.drawImage(this.headerImage, FormScreen.screenWidth / 2, y, 17);
        }
        if (!StringUtil.isEmpty(this.text)) {
            Font font = BaseConfig.plainFont;
            g.setFont(font);
            if (0 != 0) {
                font = BaseConfig.boldFont;
                g.setFont(font);
            }
            final int lineHeight = FormScreen.lineHeight;
            final int barX = 0;
            if (barX == 0) {
                if (this.headerImage != null) {
                    this.headerBar.paintGradient(barX, y + this.headerImage.getHeight(), FormScreen.screenWidth, lineHeight + 4, g);
                } else {
                    this.headerBar.paintGradient(barX, y, FormScreen.screenWidth, this.titleHeight, g);
                }
            }
            int color;
            if (0 != 0) {
                color = ChatClient.resources.getIntValue(28, 16);
            } else {
                color = this.palette[2];
            }
            g.setColor(color);
            int headerOffset = 0;
            if (this.headerImage == null) {
                if (this.scrollBar != null) {
                    headerOffset = this.scrollBar.lineCount - 4;
                }
            } else {
                headerOffset = this.headerImage.getHeight();
            }
            if (y == 0) {
                y += headerOffset;
            }
            ++y;
            int iconWidth = 0;
            if (this.leftIcon != null) {
                iconWidth = this.leftIcon.getWidth();
                g.setClip(3, y, iconWidth, this.leftIcon.getHeight());
                g.drawImage(this.leftIcon, 3, headerOffset + (this.titleHeight - headerOffset - this.leftIcon.getHeight()) / 2, 20);
                g.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
            }
            if (this.textAlign != 4) {
                if (this.textAlign == 1) {
                    g.drawString(this.text, FormScreen.screenWidth / 2, y, 1 | 16);
                } else {
                    g.drawString(this.text, FormScreen.screenWidth - 4, y, 8 | 16);
                }
            } else {
                g.drawString(this.text, iconWidth + 4, y, 4 | 16);
            }
        }
    }

    /**
     * Fills from the bottom of the title down to the footer when a footer image exists, otherwise
     * down to the screen bottom.
     */
    public void fillContentBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        final int variant = 0;
        if (variant == 0 && FormScreen.footerImage != null) {
            graphics.fillRect(0, this.titleHeight, FormScreen.screenWidth, FormScreen.screenHeight - this.titleHeight - FormScreen.footerHeight);
        } else {
            graphics.fillRect(0, this.titleHeight, FormScreen.screenWidth, FormScreen.screenHeight - this.titleHeight);
        }
    }

    /**
     * The footer bar appears when any of the three commands exists, the footer image only when a
     * left or right command exists. Labels use the metrics from layoutSoftKeys: left-anchored,
     * centred and right-anchored; anchor 36 pins the image's bottom-left corner to the screen
     * bottom.
     */
    public void drawSoftKeys(Graphics g) {
        int variant = 0;
        if (variant == 0) {
            if (FormScreen.footerEnabled && (this.leftCommand != null || this.rightCommand != null || this.middleCommand != null)) {
                drawFooterBar(g);
            }
            if (FormScreen.footerImage != null && (this.leftCommand != null || this.rightCommand != null)) {
                g.drawImage(FormScreen.footerImage, 0, FormScreen.screenHeight, 36);
            }
            if (this.leftCommand != null) {
                drawSoftKey(g, 0, FormScreen.leftY, FormScreen.leftWidth, FormScreen.leftHeight, this.leftCommand.label, 4);
            }
            if (this.middleCommand != null) {
                drawSoftKey(g, FormScreen.midX, FormScreen.midY, FormScreen.midWidth, FormScreen.midHeight, this.middleCommand.label, 1);
            }
            if (this.rightCommand == null) {
                return;
            }
            drawSoftKey(g, FormScreen.rightX, FormScreen.rightY, FormScreen.rightWidth, FormScreen.rightHeight, this.rightCommand.label, 8);
        } else if (this.cancelAllowed) {
            if (FormScreen.footerEnabled) {
                drawFooterBar(g);
            }
            drawSoftKey(g, FormScreen.rightX, FormScreen.rightY, FormScreen.rightWidth, FormScreen.rightHeight, "Cancel", 8);
            return;
        }
    }

    /**
     * Fills the shared metrics and loads the footer image once. For a 240×320 screen, a 14-pixel
     * font and no image: thirdWidth 80, softKeyHeight 18, key tops at 302, footerHeight 18, label
     * bottoms at 318, and label x at 5, 120 and 235. With the footer enabled, softKeyHeight drops
     * the +4 only after footerHeight was taken. It ends by having the popup list redo its metrics.
     */
    public static void layoutSoftKeys() {
        if (FormScreen.footerImage == null) {
            FormScreen.footerImage = ChatClient.resources.findImage("/im_footer", false);
        }
        FormScreen.thirdWidth = FormScreen.screenWidth / 3;
        FormScreen.softKeyHeight = BaseConfig.plainFont.getHeight() + 4;
        if (FormScreen.footerImage == null) {
            FormScreen.softKeyHeight = BaseConfig.plainFont.getHeight() + 4;
        } else {
            FormScreen.softKeyHeight = FormScreen.footerImage.getHeight();
        }
        FormScreen.leftY = FormScreen.screenHeight - FormScreen.softKeyHeight;
        FormScreen.rightY = FormScreen.screenHeight - FormScreen.softKeyHeight;
        FormScreen.rightHeight = FormScreen.screenHeight - 2;
        FormScreen.leftHeight = FormScreen.screenHeight - 2;
        FormScreen.midX = FormScreen.thirdWidth;
        FormScreen.rightX = FormScreen.thirdWidth * 2;
        FormScreen.leftWidth = 5;
        FormScreen.midWidth = FormScreen.thirdWidth + FormScreen.thirdWidth / 2;
        FormScreen.rightWidth = FormScreen.screenWidth - 5;
        FormScreen.midY = FormScreen.screenHeight - FormScreen.softKeyHeight;
        FormScreen.midHeight = FormScreen.screenHeight - 2;
        FormScreen.footerHeight = ((FormScreen.footerImage != null) ? FormScreen.footerImage.getHeight() : FormScreen.softKeyHeight);
        final int centerX = FormScreen.screenWidth / 2;
        if (FormScreen.bannerImage != null) {
            if (FormScreen.footerImage != null) {
                final int bottom = FormScreen.screenHeight;
                final int footer = FormScreen.footerHeight;
            } else {
                final int bottom = FormScreen.screenHeight;
                FormScreen.bannerImage.getHeight();
            }
        }
        if (FormScreen.footerEnabled) {
            FormScreen.thirdWidth = FormScreen.screenWidth / 3;
            FormScreen.softKeyHeight = BaseConfig.plainFont.getHeight();
            FormScreen.leftWidth = 5;
            FormScreen.rightHeight = FormScreen.screenHeight - 2;
            FormScreen.leftHeight = FormScreen.screenHeight - 2;
            FormScreen.midWidth = FormScreen.thirdWidth + FormScreen.thirdWidth / 2;
            FormScreen.rightWidth = FormScreen.screenWidth - 5;
            FormScreen.midHeight = FormScreen.screenHeight - 2;
        }
        MessageList.getListInstance().layoutMetrics();
    }

    /**
     * The scrollbar runs from the bottom of the title to the top of the footer, less the
     * scrollBar's lineCount when visible. Screen 320, footer 18, title 20 give length 282 and top
     * 20; a lineCount of 30 gives 252 and 50.
     */
    public final void computeLayout() {
        this.scrollbarLength = FormScreen.screenHeight - FormScreen.footerHeight;
        this.scrollbarTop = this.titleHeight;
        this.scrollbarLength -= this.titleHeight;
        this.scrollbarLength += 0;
        if (this.scrollBar != null && this.scrollbarVisible) {
            this.scrollbarLength -= this.scrollBar.lineCount;
            this.scrollbarTop += this.scrollBar.lineCount;
        }
        this.layoutDone = true;
    }

    /**
     * Does nothing when a scrollBar with one item or fewer is attached; otherwise it moves that
     * bar's sub-menu up and forwards the move to the messenger.
     */
    public void onLeft() {
        if (this.scrollBar == null || this.scrollBar.itemTotal > 1) {
            if (this.scrollBar != null) {
                this.scrollBar.moveUpSubMenu();
            }
            if (this.messenger != null) {
                this.messenger.handleKey(1);
            }
        }
    }

    /**
     * Mirror of onLeft: it moves the sub-menu down and sends the opposite move to the messenger.
     */
    public void onRight() {
        if (this.scrollBar == null || this.scrollBar.itemTotal > 1) {
            if (this.scrollBar != null) {
                this.scrollBar.moveDownSubMenu();
            }
            if (this.messenger != null) {
                this.messenger.handleKey(2);
            }
        }
    }
}
