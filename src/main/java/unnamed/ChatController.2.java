/*
 * Coordinates the chat client's screens and its saved state. The constructor registers itself as
 * the shared instance, takes the client's resource store and display navigator, and builds the
 * color arrays that later screens receive. Most show methods take a pair of parallel vectors:
 * tokens in the first, and in the second the value at the same index. They turn recognised tokens
 * into text lines, list items or commands on a form, then hand it to the navigator. The header
 * menu, community list and contact editor are built once and cached in fields, so later calls only
 * reopen them; persistState writes settings and contacts and then drops the loaded contact list.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The constructor overwrites the static instance, so getInstance, getController and every form's
 * owner field refer to the most recently constructed controller.
 */
public final class ChatController implements Runnable, ActionListener {
   private static DropDownList aimChoice;
   private static ChatController instance;
   private static DropDownList buddyGroups;
   public static String[] menuItems;
   public static ChatClient settings;
   public static String clientId;
   public static String language = null;
   public static String pendingText;
   public static boolean started;
   private InactivityTimer connectionHandler;
   private MessageList notifier;
   private TextInputItem backButton;
   private TextBox inputBox;
   private int[] barColors;
   private MenuEntry contactEntry;
   private MenuCommand resourceLoader;
   private int[] commandIds;
   private TextInputItem currentItem;
   private ChatController parent;
   private int[] listColors;
   private MessageList activeNotifier;
   /**
    * Stays -1 until persistState stores the position of the current contact.
    */
   private int lastCommunityIndex = -1;
   private Animator confirmForm;
   private ListItem2 autoLoginToggle;
   private ChatCanvas accountMenu;
   private int elapsed;
   /**
    * While non-null, persistState saves every sorted contact and then sets it back to null.
    */
   private Vector contactVector;
   private String lastError;
   /**
    * Starts empty and is replaced by the value of the last URL token that showInfo handles.
    */
   private String helpUrl;
   private ChatCanvas connectMenu;
   private String recordStoreName;
   private boolean busy;
   private boolean archiveChecked;
   public ChatCanvas2 accountRecovery;
   public Animator activeForm;
   public ByteReader contactStore;
   public Messenger messenger;
   public ChatController owner;
   public ScreenStack navigator;
   public OptionList bag;
   public MessengerClient chatStore;
   public Vector[] itemFields;
   public Contact currentContact;
   public Vector[] buckets;
   public MessengerClient ownStore;
   public MessageList alertBox;
   public MessengerClient historyStore;
   public Vector communities;
   public boolean inPlatform;
   /**
    * showTypes refills this with the values of DSC tokens, in token order, and clears it first on
    * every call.
    */
   public Vector actors;
   /**
    * showTypes refills this with the values of TYP tokens, in token order, and clears it first on
    * every call.
    */
   public Vector descriptions;
   public int combo;
   public boolean busy2;

   /**
    * Displays the info form built from token/value pairs.
    * 
    * @param actors two vectors: the tokens and their values
    */
   public final void showInfo(Vector[] actors) {
	   // Create new animator for info display
	   confirmForm = new Animator(2008);
	   // Set the color scheme for the info form
	   confirmForm.setColors(commandIds);
	   // Set the size using display dimensions
	   confirmForm.setSize(ChatClient.resources.parseRadixInt(116, 16), ChatClient.resources.parseRadixInt(116, 16));
	   // Handled tokens: TTL, EXP, REC, DSC and URL
	   for (int i = 0; i < actors[0].size(); i++) {
	       // actors[1] must hold at least as many elements as actors[0], because each value is
	       // read at its token's index.
	       String token = (String) actors[0].elementAt(i);
	       String content;
	       // Handle different token types
	       if (!token.equals("TTL")) {
	           if (token.equals("EXP")) {
	               // Value holds two parts separated by a space
	               content = (String) actors[1].elementAt(i);
	               // The EXP value must contain a space, or indexOf returns -1 and substring
	               // throws StringIndexOutOfBoundsException. Only the first space splits it: "a b
	               // c" gives "a" on the first line and "b c" on the second.
	               String date = content.substring(0, content.indexOf(' '));
	               confirmForm.setText(new StringBuffer().append(chatStore.getLocalString(86)).append(" ").append(date).toString());
	               // Reuses the same variable for the text after the first space, which becomes
	               // the second labelled line.
	               date = content.substring(content.indexOf(' ') + 1);
	               confirmForm.setText(new StringBuffer().append(chatStore.getLocalString(87)).append(" ").append(date).toString());
	           } else if (!token.equals("REC")) {
	               if (!token.equals("DSC")) {
	                   if (token.equals("URL")) {
	                       // Remember the URL and offer a command for it
	                       helpUrl = (String) actors[1].elementAt(i);
	                       // Create URL command if needed
	                       if (Constants.urlCommand == null) {
	                           // The command is created lazily and kept in a static field, so
	                           // every later form shares the same object and label.
	                           Constants.urlCommand = new MenuCommand(chatStore.getLocalString(215), 1, 5);
	                       }
	                       confirmForm.setCommand(Constants.urlCommand, 0);
	                   }
	               } else {
	                   // Display description
	                   String content2 = (String) actors[1].elementAt(i);
	                   confirmForm.setText(content2);
	               }
	           } else {
	               // Handle REC token, "T" selects the other label
	               String mode = actors[1].elementAt(i).equals("T") ? chatStore.getLocalString(228) : chatStore.getLocalString(134);
	               String receiptText = new StringBuffer().append(chatStore.getLocalString(48)).append(" ").append(mode).toString();
	               confirmForm.setText(receiptText);
	               // Adds an empty line after the receipt text, which separates it from the next
	               // entry.
	               confirmForm.setText("");
	           }
	       } else {
	           // Handle title
	           content = new StringBuffer().append(chatStore.getLocalString(190)).append(" ").append((Object) actors[1].elementAt(i)).toString();
	           confirmForm.setText(content);
	       }
	   }
	   // Set up the form's appearance and commands
	   if (BaseConfig.okCommand == null) {
	       // Created on first use only, so its label comes from the string table as it was at that
	       // time.
	       BaseConfig.okCommand = new MenuCommand(chatStore.getLocalString(145), 1, 5);
	   }
	   confirmForm.setCommands(instance, BaseConfig.okCommand);
	   confirmForm.setCommand(BaseConfig.helpCommand, 1);
	   confirmForm.setHeaderText((Image) null, chatStore.getLocalString(130));
	   // Layout and show the form
	   confirmForm.layout();
	   // The owner is assigned after layout and before the form is opened, so the owner is already
	   // set when the form is first shown.
	   confirmForm.owner = instance;
	   alertBox.resumeFromPause();
	   navigator.openScreen(confirmForm);
   }

   /**
    * Shows the description text
    * @param dscVector two vectors: the tokens and their values
    */
   public final void showDescription(Vector[] dscVector) {
	  // Create new animator for description display
      this.activeForm = new Animator(1053);
      this.activeForm.setHeaderText((Image) null, this.chatStore.getLocalString(53));
      // Set the color scheme for the form
      this.activeForm.setColors(this.commandIds);
      this.activeForm.setSize(ChatClient.resources.parseRadixInt(116, 16), ChatClient.resources.parseRadixInt(116, 16));
      // Iterate through Vector to find description
      for (int i = 0; i < dscVector[0].size(); i++) {
         String token = (String)dscVector[0].elementAt(i);
         // Every DSC token adds its own text block, so several descriptions appear in token order;
         // other tokens are ignored.
         if (token.equals("DSC")) {
            String description = (String)dscVector[1].elementAt(i);
            this.activeForm.setText(description);
         }
      }
      // Initialize open command if needed
      if (BaseConfig.openCommand == null) {
         // Created lazily and shared through a static field, like the help command below.
         BaseConfig.openCommand = new MenuCommand(this.chatStore.getLocalString(52), 1, 5);
      }
      // Append open command to description form
      this.activeForm.setCommands(instance, BaseConfig.openCommand);
      // Initialize help command if needed
      if (BaseConfig.helpCommand == null) {
         BaseConfig.helpCommand = new MenuCommand(this.chatStore.getLocalString(49), 1, 5);
      }
      // Append help command to description form
      this.activeForm.setCommand(BaseConfig.helpCommand, 1);
      // Layout and show the form
      this.activeForm.layout();
      this.activeForm.owner = instance;
      // Display the form
      this.navigator.openScreen(this.activeForm);
   }

   /**
    * Method for displaying the types menu
    * @param token two vectors: the tokens and their values
    */
   public final void showTypes(Vector[] token) {
	  // Create the menu canvas
      this.connectMenu = new ChatCanvas(this, 1049);
      this.connectMenu.palette = this.listColors;
      this.connectMenu.setSize(ChatClient.resources.parseRadixInt(116, 16), ChatClient.resources.parseRadixInt(116, 16));
      this.connectMenu.owner = this;
      // Set menu title 
      this.connectMenu.setHeaderText(null, this.chatStore.getLocalString(179));
      // First item of the menu
      ListItem quitItem = new ListItem(-1, 1, this.chatStore.getLocalString(191));
      // Clear description and type vectors
      this.actors.removeAllElements();        
      this.descriptions.removeAllElements();
      this.connectMenu.addItem(quitItem);
      // Iterate vector for tokens
      for (int i = 0; i < token[0].size(); i++) {
         String value = (String)token[0].elementAt(i);
         // Only TTL tokens add borderless text items to the menu; DSC and TYP values go only into
         // the vectors.
         if (!value.equals("TTL")) {
            if (!value.equals("DSC")) {
               if (value.equals("TYP")) {
            	  // Read type
                  value = (String)token[1].elementAt(i);
                  this.descriptions.addElement(value);
               }
            } else {
               // Read description
               value = (String)token[1].elementAt(i);
               this.actors.addElement(value);
            }
         } else {
             // Read title
            value = (String)token[1].elementAt(i);
            TextInputItem label = new TextInputItem(value, 17);
            label.setBorderHidden(true);
            this.connectMenu.addItem(label);
         }
      }
      // Initialize help command if needed
      if (BaseConfig.helpCommand == null) {
         BaseConfig.helpCommand = new MenuCommand(this.chatStore.getLocalString(49), 1, 5);
      }
      // Append help command to the menu
      this.connectMenu.setCommand(BaseConfig.helpCommand, 1);
      this.connectMenu.owner = this;
      // Open up the menu
      this.navigator.openScreen(this.connectMenu);
   }

   /**
    * Method for showing the header menu
    */
   public final void showHeader() {
	  // Build the menu only once
      if (this.accountMenu == null) {
         this.accountMenu = new ChatCanvas(this, 1047);
         this.accountMenu.palette = this.listColors;
         this.accountMenu.setSize(ChatClient.resources.parseRadixInt(116, 16), ChatClient.resources.parseRadixInt(116, 16));
         this.accountMenu.owner = this;
         this.accountMenu.setHeaderText(this.chatStore.getImage("/im_header"), this.chatStore.getLocalString(221));
         this.accountMenu.setTitleImage(Constants.titleImage);
         Constants.laterPreset.setLabel(this.chatStore.getLocalString(188));
         this.accountMenu.setCommand(Constants.laterPreset, 1);
         // Create list item for the language text
         ListItem languageItem = new ListItem(-1, 1, language);
   
         this.autoLoginToggle = new ListItem2(4, this.chatStore.getLocalString(74));
         this.accountMenu.addItem(languageItem);
         this.accountMenu.addItem(this.autoLoginToggle);
      }
      this.accountMenu.setCursor(this.accountMenu.itemCount, -1);
      // Open up the header window
      this.navigator.openScreen(this.accountMenu);
   }
   
   /**
    * Shows the stored communities
    */
   private void showCommunityList() {
      int i;

      // The list is filled only when it is first created; later calls just reopen the cached list.
      if (this.bag == null) {
         this.bag = new OptionList(1044);
         this.bag.setColors(this.barColors);
         this.bag.setSize(ChatClient.resources.parseRadixInt(116, 16), ChatClient.resources.parseRadixInt(116, 16));
         this.bag.clear();
         this.bag.owner = this;
         this.bag.setHeaderText(this.chatStore.getImage(buildPath("/im_header")), this.chatStore.getLocalString(155));
         this.bag.setTitleHeight(this.bag.defaultTitleHeight);
         this.bag.setNavigation(this, Constants.presetDefault);
         this.bag.setCommand(BaseConfig.helpCommand, 1);
         // The old vector is emptied and then replaced by the result of loadPhoneContacts.
         this.communities.removeAllElements();
         // Get stored community list from LinkedCatalog
         this.communities = LinkedCatalog.getInstance().loadPhoneContacts(false);
         // With no communities, an alert is shown and the method returns without opening the list.
         // The list field stays non-null, so the next call skips loading and opens an empty list.
         if (this.communities.size() <= 0) {
            // If community list is empty show an alert
            BaseConfig.selectCommand.setLabel(this.chatStore.getLocalString(174));
            this.alertBox.showAlert(this.chatStore.getLocalString(136), 2147483647L, 1040, 0);
            return;
         }

         this.alertBox.resumeFromPause();
         this.alertBox.resetView();

         for(i = 0; i < this.communities.size(); ++i) {
            // Each element must be a ByteReader, or the cast throws ClassCastException.
            String buddyName = ((ByteReader)this.communities.elementAt(i)).getName();
            this.bag.appendItem(buddyName);
         }
      }

      this.navigator.openScreen(this.bag);
   }
   
   /**
    * Show community details 
    * @param summary two vectors: the tokens and their values
    */
   public final void showSummary(Vector[] summary) {
      Animator tempAlert = new Animator(2011);
      for (int i = 0; i < summary[0].size(); i++) {
         String key = (String)summary[0].elementAt(i);
         // Only DSC tokens contribute; TTL and every other token are skipped.
         if (!key.equals("TTL")) {
            String value;
            if (!key.equals("DSC")) {
            	continue;
            }
            // Show community description
            value = (String)summary[1].elementAt(i);
            tempAlert.setText(value);
            // The empty text adds a blank line after each description.
            tempAlert.setText("");
         }
      }
      // Passes null as the primary command, so this form gets only the help command added on the
      // next line.
      tempAlert.setCommands(instance, null);
      tempAlert.setCommand(BaseConfig.helpCommand, 1);
      tempAlert.setHeaderText(this.chatStore.getImage("/im_header"), this.chatStore.getLocalString(130));
      tempAlert.layout();
      tempAlert.owner = instance;
      this.alertBox.resumeFromPause();
      this.navigator.openScreen(tempAlert);
   }

   /**
    * Saves the client settings and the pending contact changes.
    */
   public final void persistState() {
      // The flag is set before any saving, whether or not the later writes succeed.
      ChatClient.initialized = true;
      // Find index for last community contact selected
      this.lastCommunityIndex = indexOfContact(this.currentContact);
      // Save it for client use
      this.chatStore.putSetting("LAST_COMMUNITY_INDEX", new StringBuffer().append("").append(this.lastCommunityIndex).toString());
      saveCustomMessages(this.currentContact);
      // Try saving client settings records
      if (!this.chatStore.saveSettingsRecords()) {
         MessengerClient.flushSettingsStore();
         if (0 != 0) {
            Alert error = new Alert("Error!", "Settings store failed", null, AlertType.ERROR);
            this.navigator.showAlert(error);
            try {
               Thread.sleep(10000L);
            } catch (Exception unused) {
            	;
            }
         }
         
      }
      
      // Requires contactStore to be set whenever contactVector is non-null, because each contact
      // is saved through it below.
      if (this.contactVector != null) {
    	 // Flush pending updates
         for (int i = 0; i < getContactCount(); i++) {
            Contact contact = getSortedContactAt(i);
            // Contacts whose protocol is "tspeed" skip the settings and history saves, but they
            // are still written to contactStore and marked clean.
            if (!contact.protocol.equals("tspeed")) {
            	// At state 9 or above the contact is refreshed through its own store; below 9 its
            	// edited fields go back to the saved copies.
            	if (contact.state >= 9) {
                    contact.getOwnStore().refresh(contact);
                } else {
                    // Restore the saved values
                    contact.userName = contact.prefix;
                    contact.note = contact.suffix;
                    contact.choiceIndex = contact.fallbackName;
                    contact.fallbackNote = contact.savedFallbackNote;
                }
                // Runs after the refresh or restore, so the values it writes are the ones left
                // after either branch.
                saveSettings(contact);
                contact.getHistoryStore(false).saveContact(contact);
            }
            this.contactStore.saveContact(contact);
            // Clearing the flag marks the contact as saved.
            contact.dirty = false;
         }
         this.contactVector = null;
      }
      
      if (this.contactStore != null) {
         this.contactStore = null;
      }
   }

   /**
    * Method for displaying the contact editor
    * @param c input contact
    * @param onlyIfCurrent when true, the editor opens only for the current contact's protocol
    */
   private void showItemEditor(Contact c, boolean onlyIfCurrent) {
      // Falls back to the shared MessageList when no notifier has been set yet.
      if (this.activeNotifier == null) {
         this.activeNotifier = MessageList.getInstance();
      }
      // Create the editor only once
      if (this.accountRecovery == null) {
         this.accountRecovery = new ChatCanvas2();
         this.accountRecovery.parent = this;
         this.accountRecovery.setAccount(c);
         BaseConfig.setScreenWidth(FormScreen.getDisplayWidth());
         BaseConfig.setScreenHeight(FormScreen.getDisplayHeight());
         this.accountRecovery.layoutSoftKeys();
      }
      
      // The editor's popup is shown first; the popup flag and submenu flag are then cleared.
      this.accountRecovery.showAlert(this, null);
      
      if (this.accountRecovery != null) {
         FormScreen.popupShown = false;
      }
      if (this.activeNotifier != null) {
         this.activeNotifier.subMenuOpen = false;
      }
      
      // The background color comes from parseRadixInt; the other colors come from named hex fields
      // in the resource store.
      int colorBG = this.chatStore.parseRadixInt(18, 16);
      int colorHL = this.chatStore.parseHexField("BLCDYK");
      
      this.accountRecovery.setColors(this.chatStore.parseHexField("HCBG"), this.chatStore.parseHexField("HCF"), this.chatStore.parseHexField("BLCBG"), colorBG, this.chatStore.parseHexField("BLCSIF"), this.chatStore.parseHexField("BLCUSIF"), colorHL, this.chatStore.parseHexField("BLCST"));
      this.accountRecovery.highlightColor2 = this.chatStore.parseHexField("ESC");

      // The same state threshold of 9 used in persistState chooses between the clear command and
      // the done soft key; below 9 the done command is added, otherwise the slots are cleared.
      if (c.state >= 9) {
         this.accountRecovery.setCommands(BaseConfig.clearCommand);
      } else {
         this.accountRecovery.setCommands((MenuCommand)null);
      }
      if (c.state < 9) {
         this.accountRecovery.setCommand(BaseConfig.doneCommand, 1);
      } else {
         this.accountRecovery.clearSlots();
      }

      setPresetLabels(c);
      // Passing true to getHistoryStore differs from the false that persistState passes.
      historyStore = c.getHistoryStore(true);
      ownStore = c.getOwnStore();
      // The new scroll start is the sum of the notifier's scrollFinished and labelY.
      activeNotifier.scrollStart = notifier.scrollFinished + notifier.labelY;
      this.accountRecovery.setAccount(c);
      // currentContact must be non-null here. When onlyIfCurrent is false the editor always opens;
      // when it is true it opens only for a contact with the same protocol as the current one.
      if (c.protocol.equals(this.currentContact.protocol) || !onlyIfCurrent) {
         this.navigator.openScreen(this.accountRecovery);
         this.accountRecovery.resumeFromPause();
         this.accountRecovery.onTick();
         // When there is only one contact, the editor also becomes the navigator's current item.
         if (this.getContactCount() == 1 && this.accountRecovery != null) {
            this.navigator.currentItem = this.accountRecovery;
         }
      }
   }
   
   /**
    * Method for returning instance.
    * @return instance
    */
   public static ChatController getInstance() {
      return instance;
   }

   /**
    * Returns the same shared instance as getInstance, which is null until a controller has been
    * constructed.
    */
   public static ChatController getController() {
      return instance;
   }

   public ChatController(Messenger messenger) {
      // The lastError field starts with this marker text.
      this.lastError = "chekFirstTime";
      this.communities = new Vector();   
      this.elapsed = -1;
      this.archiveChecked = false;
      this.helpUrl = "";
      this.actors = new Vector();
      this.descriptions = new Vector();
      this.combo = -1;
      this.busy2 = true;
      this.itemFields = new Vector[2];
      this.buckets = new Vector[2];
      // Each color array reads ChatClient.resources before chatStore is assigned, so the resources
      // must already be loaded when the constructor runs.
      int[] defaultColors = {ChatClient.resources.getColor(159), 16777215, ChatClient.resources.getColor(160), 16777215, 0, ChatClient.resources.getColor(162), 0, ChatClient.resources.getColor(137), ChatClient.resources.getColor(135), ChatClient.resources.getColor(136), ChatClient.resources.getColor(161), 16777215, ChatClient.resources.getColor(139), 16777215, 13421772, 12303291, 16777215, ChatClient.resources.getColor(142), ChatClient.resources.getColor(143), ChatClient.resources.getColor(138), ChatClient.resources.getColor(138), ChatClient.resources.getColor(140)};
      this.barColors = new int[]{ChatClient.resources.getColor(144), 16777215, ChatClient.resources.getColor(154), 16777215, ChatClient.resources.getColor(145), ChatClient.resources.getColor(146), ChatClient.resources.getColor(147), ChatClient.resources.getColor(149), ChatClient.resources.getColor(148), ChatClient.resources.getColor(150), ChatClient.resources.getColor(151), ChatClient.resources.getColor(152), ChatClient.resources.getColor(153), 16777215};
      this.commandIds = new int[]{ChatClient.resources.getColor(155), 16777215, ChatClient.resources.getColor(165), 16777215, ChatClient.resources.getColor(156), 13421772, ChatClient.resources.getColor(157), 0, 13421772, ChatClient.resources.getColor(149), 16777113, 0, 16744960, 16777215, 13421772, 12303291, 16777215};
      this.listColors = new int[]{ChatClient.resources.getColor(159), 16777215, ChatClient.resources.getColor(160), 16777215, ChatClient.resources.getColor(166), ChatClient.resources.getColor(162), ChatClient.resources.getColor(158), ChatClient.resources.getColor(137), ChatClient.resources.getColor(135), ChatClient.resources.getColor(136), ChatClient.resources.getColor(161), 0, ChatClient.resources.getColor(139), 16777215, 13421772, ChatClient.resources.getColor(141), 16777215, ChatClient.resources.getColor(142), ChatClient.resources.getColor(143), 0, ChatClient.resources.getColor(138), ChatClient.resources.getColor(140)};     
      this.owner = this;
      this.messenger = messenger;
      this.inPlatform = false;
      this.contactStore = null;
      this.accountRecovery = null;
      // The static instance is set before ChatClient.getInstance and MessageList.getInstance are
      // called, so code reached through them can already see this controller.
      instance = this;
      settings = ChatClient.getInstance();
      this.chatStore = ChatClient.resources;
      this.navigator = settings.displayManager;
      // Registers this controller as the shared message list's listener, replacing any earlier
      // one.
      this.activeNotifier = MessageList.getInstance();
      this.activeNotifier.listener = this;
      this.parent = this;
   }

   /**
    * Uses currentContact as the contact for the three-argument overload.
    */
   private void handleCommand(String token, Command command) {
      this.handleCommand(token, command, this.currentContact);
   }
   
   /**
    * Stores a new name for the contact under a key derived from its index.
    * @param s the new name
    * @param contact the contact to rename
    */
   public final void getIndexedLabelHook(String s, Contact contact) {
      // The settings key comes from the contact's one-based position: parseRadixInt is applied to
      // it with radix 10, and one is added to the result.
      int indexPlusOne = 1 + this.indexOfContact(contact);
      int key = this.chatStore.parseRadixInt(indexPlusOne, 10) + 1;
      // The name is set on the contact first and then written to the settings store under the
      // derived key.
      contact.realName = s;
      this.chatStore.putSettingSync(key, s);
   }
}
