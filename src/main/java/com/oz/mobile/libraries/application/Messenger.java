/*
 * Serves as the MIDlet entry point that builds the messenger's shared state once and then routes
 * user commands. The first startApp picks the UI language, initializes the ChatClient singleton,
 * and registers this object as the listener on the client, the AppController and both shared
 * MessageList screens. It then fills the global BaseConfig commands from localized strings and
 * creates and starts the ChatController. Later startApp calls only restart that controller.
 * handleCommand either answers popup states itself or forwards commands to the controller by
 * screen id, and pauseApp and destroyApp hand pause and state saving to the controller.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionListener;
import unnamed.AppController;
import unnamed.BaseConfig;
import unnamed.ChatClient;
import unnamed.ChatController;
import unnamed.ConfigData;
import unnamed.FormScreen;
import unnamed.LayoutConstants;
import unnamed.MenuCommand;
import unnamed.MessageList;
import unnamed.MessengerClient;
import unnamed.ScreenStack;
import unnamed.StringUtil;

public class Messenger extends MIDlet implements ActionListener, Runnable {
    private ChatClient chatClient;
    public MessageList chatScreen;
    public ScreenStack displayManager;
    /**
     * Set by the constructor, so getInstance returns null until the platform has constructed the
     * MIDlet.
     */
    private static Messenger instance;
    public ChatController contactList;
    public MessageList mainScreen;
    /**
     * Set true only at the end of startApp; while false, startApp does the full setup, and
     * afterwards it just resumes the controller.
     */
    public static boolean started;
    public MessageList secondaryScreen;
    public MessengerClient resourceStore;
    public Messenger() {
        super();
        instance = this;
    }
    public void pauseApp() {
        // contactList is created late in the first startApp, so a pause before that does nothing.
        if (contactList != null) {
            contactList.pause();
        }
    }
    public void startApp() {
        if (!started) {
            // The language starts as "en" and is replaced by the lowercased LANGUAGE property only
            // when its trimmed length is exactly 2, e.g. "DE" gives "de", but "en-US" is ignored
            // and "en" stays.
            if (!StringUtil.isEmpty(("en"))) {
                ChatClient.language = "en";
                String lang = getAppProperty("LANGUAGE");
                lang = (lang == null) ? null : lang.toLowerCase();
                if (!StringUtil.isEmpty(lang)) {
                    if (lang.trim().length() != 2) {
                    }
                    else {
                        ChatClient.language = lang;
                    }
                }
            }
            // init below sets the client's displayManager, so it must run before that field is
            // copied on the next lines.
            this.chatClient = ChatClient.getInstance();
            ChatClient.exiting = false;
            String[] keys = ConfigData.entries;
            String[] store = LayoutConstants.defaultValues;
            this.chatClient.init(this, "OMC", keys, store);
            this.chatClient.listener = this;
            this.displayManager = this.chatClient.displayManager;
            this.resourceStore = ChatClient.resources;
            // The home screen is shown before the chat screen and the menu commands below exist.
            this.displayManager.showHome();
            AppController.getInstance().commandHandler = this;
            this.mainScreen = MessageList.getSharedInstance();
            this.mainScreen.listener = this;
            this.secondaryScreen = MessageList.getListInstance();
            this.secondaryScreen.listener = this;
            this.chatScreen = new MessageList(false, false, false);
            Image chevron = this.resourceStore.getImage("/leftarrow");
            Image cancel = this.resourceStore.getImage("/rightarrow");
            this.chatScreen.setImages(chevron, cancel);
            this.chatScreen.repaintNeeded = false;
            // Every BaseConfig command is built inside this try, so an exception stops the
            // remaining assignments and skips resetHandlers, but startup still goes on to create
            // the controller.
            try {
                byte cmdType = 2;
                byte priority = 1;
                int labelId = 174;
                // MenuCommand takes a label, a command type byte and a priority; the local
                // variables only carry those three values.
                BaseConfig.backCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), cmdType, priority);
                BaseConfig.doneCommand = new MenuCommand(this.resourceStore.getLocalString(216), 2, 1);
                BaseConfig.okCommand = new MenuCommand(this.resourceStore.getLocalString(49), 1, 1);
                BaseConfig.selectCommand = new MenuCommand(this.resourceStore.getLocalString(55), 2, 2);
                BaseConfig.saveCommand = new MenuCommand(this.resourceStore.getLocalString(95), 1, 2);
                BaseConfig.exitCommand = new MenuCommand(this.resourceStore.getLocalString(96), 1, 2);
                priority = 1;
                cmdType = 1;
                labelId = 103;
                BaseConfig.helpCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), cmdType, priority);
                labelId = 146;
                new MenuCommand(this.resourceStore.getLocalString(labelId), 2, 1);
                labelId = 122;
                BaseConfig.menuCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), 2, 1);
                labelId = 55;
                BaseConfig.closeCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), 2, 2);
                // The home command's label is the literal "HOME" and is not looked up in the
                // localized strings.
                String str = "HOME";
                BaseConfig.homeCommand = new MenuCommand(str, 2, 1);
                cmdType = 2;
                labelId = 145;
                BaseConfig.nextCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), cmdType, 1);
                labelId = 228;
                BaseConfig.installCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), 2, 1);
                labelId = 134;
                BaseConfig.settingsCommand = new MenuCommand(this.resourceStore.getLocalString(labelId), 2, 2);
                this.mainScreen.resetHandlers();
            }
            catch (Exception ex) {
            }
            // The controller is built only after the shared screens and commands are set up.
            this.contactList = new ChatController(this);
            this.contactList.startApp();
            FormScreen.setFooterEnabled(true);
        }
        else {
            this.contactList.startApp();
        }
        started = true;
    }
    public void destroyApp(boolean unconditional) {
        // State is saved only when the controller exists and its inPlatform flag is set;
        // notifyDestroyed runs in every case.
        if ((this.contactList != null) && (this.contactList.inPlatform)) {
            this.contactList.persistState();
        }
        notifyDestroyed();
    }
    public void run() {
    }
    public static Messenger getInstance() {
        return instance;
    }
    /**
     * Reads the chat screen's current item and ignores it, and always reports the key as handled.
     */
    public final boolean handleKey(int keyCode) {
        this.chatScreen.getCurrentItem();
        return true;
    }
    public final void handleCommand(Command cmd, Object sender) {
        int handled;
        int state;
        // While a MessageList animation runs, mainScreen.textX serves as the id of the active
        // popup and decides how the command is routed.
        if (MessageList.isAnimating()) {
            state = this.mainScreen.textX;
            switch (state) {
            // Popup 2001 consumes every command here (handled = 1) without passing it to the
            // controller.
            case 2001: {
                if (cmd == BaseConfig.nextCommand) {
                }
                handled = 1;
            }
            break;
            default:
                handled = 2;
                break;
            }
            // 2 means the command still has to be dispatched to the controller
            if (handled == 2) {
                // The controller returns 0 when it did not handle the command.
                handled = this.contactList.handleCommand2(cmd, sender);
            }
            // Any handled command resets the main screen's handlers and resumes it; when the
            // account recovery screen is the current display, it is also told it was shown and the
            // canvas is repainted.
            if (handled != 0) {
                this.mainScreen.resetHandlers();
                this.mainScreen.resumeFromPause();
                if ((this.contactList.accountRecovery != null) && (this.displayManager.current == this.contactList.accountRecovery)) {
                    this.contactList.accountRecovery.onShown();
                    AppController.repaintCanvas();
                }
                return;
            }
            return;
        }
        // Form screens carry their own id; for any other sender the controller maps the object to
        // an id.
        if (sender instanceof FormScreen) {
            state = ((FormScreen)sender).screenId;
        }
        else {
            state = this.contactList.getScreenId(sender);
        }
        // Only ids 1001 to 1998 go to the controller, e.g. 1007 is forwarded and 2001 is dropped.
        if ((state > 1000) && (state < 1999)) {
            this.contactList.handleCommand(cmd, sender);
        }
    }
}
