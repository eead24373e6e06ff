/*
 * Keeps application-wide static settings: small system fonts, screen size, UI labels, shared
 * MenuCommand instances, multi-tap key letters and a base palette. The static initializer builds
 * them when the class is first used. screenWidth and screenHeight stay 0 until setScreenWidth and
 * setScreenHeight run, so code that lays out from them, such as Animator.layout, must run
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BaseConfig
{
    public static final Font boldFont;
    public static final Font plainFont;
    public static final Font underlinedFont;
    public static final MenuCommand updateCommand;
    public static final int[] palette;
    /**
     * Also read directly as a field by other classes rather than through getScreenWidth.
     */
    public static int screenWidth;
    /**
     * Starts equal to defaultMode, which is 1.
     */
    public static int currentMode;
    public static int screenHeight;
    public static MenuCommand clearCommand = new MenuCommand("Clear", 2, 1);
    public static MenuCommand deleteCommand;
    public static String yesLabel;
    public static String noLabel;
    public static String okLabel;
    public static MenuCommand selectCommand;
    public static MenuCommand backCommand;
    public static MenuCommand menuCommand;
    public static MenuCommand helpCommand;
    public static MenuCommand doneCommand;
    public static MenuCommand exitCommand;
    public static MenuCommand quitCommand;
    public static MenuCommand testCommand;
    public static MenuCommand retryCommand;
    public static MenuCommand cancelCommand;
    public static MenuCommand saveCommand;
    public static MenuCommand okCommand;
    public static MenuCommand yesCommand;
    public static MenuCommand noCommand;
    public static MenuCommand openCommand;
    public static MenuCommand homeCommand;
    public static MenuCommand nextCommand;
    public static MenuCommand installCommand;
    public static MenuCommand closeCommand;
    public static MenuCommand settingsCommand;
    // Contact-list menu entries: the preferences entry and the parent of the help submenu.
    public static MenuCommand preferencesCommand;
    public static MenuCommand helpMenuCommand;
    // Form items: the default font of text inputs and their labels, and the row image of kind 11.
    public static final Font defaultFont = Font.getDefaultFont();
    public static Image iconImage;
    // Sent to the current screen's listener on the side key (-11); none is set.
    public static MenuCommand sideKeyCommand;
    // Read by ImageGridView and never set: the fire command while a popup is open, the header
    // images of a grid that has not loaded, and the grid mode that selects with a rounded frame.
    public static MenuCommand popupFireCommand;
    public static Image loadingHeaderImage;
    public static Image loadingHeaderImage2;
    public static int roundedSelectionMode;
    /**
     * Terms-of-use text of the subscription service, shown by SubscriptionThread.
     */
    public static String touText;
    public static int defaultMode;
    /**
     * Indexed by digit key, so index 2 holds "ABC2". Each entry lists the letters in cycling order
     * with the digit last.
     */
    public static final String[] keyLetters;
    public static int ratio;
    public static int keyRepeat;
    
    public static void setScreenHeight(final int screenHeight) {
        BaseConfig.screenHeight = screenHeight;
    }
    
    public static void setScreenWidth(final int screenWidth) {
        BaseConfig.screenWidth = screenWidth;
    }
    
    public static int getScreenWidth() {
        return BaseConfig.screenWidth;
    }
    
    public static int getScreenHeight() {
        return BaseConfig.screenHeight;
    }
    
    static {
        BaseConfig.yesLabel = "Yes";
        BaseConfig.noLabel = "No";
        BaseConfig.okLabel = "Ok";
        BaseConfig.selectCommand = new MenuCommand("Select", 2, 1);
        BaseConfig.exitCommand = new MenuCommand("Exit", 2, 1);
        BaseConfig.quitCommand = new MenuCommand("Exit", 2, 1);
        new MenuCommand("Test", 4, 1);
        BaseConfig.testCommand = new MenuCommand("Test", 4, 1);
        // The labels are assigned above so these commands receive them rather than null.
        BaseConfig.okCommand = new MenuCommand(BaseConfig.okLabel, 2, 1);
        BaseConfig.yesCommand = new MenuCommand(BaseConfig.yesLabel, 2, 1);
        BaseConfig.noCommand = new MenuCommand(BaseConfig.noLabel, 2, 2);
        // Font.getFont(face, style, size) with FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL. The plain
        // and underlined fonts use the same face and size.
        boldFont = Font.getFont(0, 1, 8);
        plainFont = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 0);
        Font.getFont(0, 1, 16);
        BaseConfig.screenWidth = 0;
        BaseConfig.screenHeight = 0;
        BaseConfig.defaultMode = 1;
        BaseConfig.keyRepeat = 3;
        BaseConfig.currentMode = BaseConfig.defaultMode;
        final String[] audioMimeTypes = { "audio/midi", "audio/wav", "audio/mpeg", "video/3gpp", "video/mpeg" };
        BaseConfig.ratio = 1;
        new MenuCommand("Check for updates", 1, 9);
        updateCommand = new MenuCommand("Update", 2, 1);
        new MenuCommand("Search", 2, 1);
        keyLetters = new String[] { "0+", ".,-@?!'1:/()", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
        palette = new int[] { 3109806, 10666203, 673145, 0, 16777215 };
        underlinedFont = Font.getFont(0, 4, 8);
        final String[] imageMimeTypes = { "image/jpeg", "image/gif", "image/png" };
    }
}
