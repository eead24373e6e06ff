package harness;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppController;
import unnamed.ChatCanvas;
import unnamed.ChatCanvas2;
import unnamed.ChatController;
import unnamed.Component;
import unnamed.DropDownList;
import unnamed.FormScreen;
import unnamed.MessageList;
import unnamed.ScreenStack;

/**
 * The steps a user takes to reach the account screens and sign in: the app started behind the
 * subscription check (its start-up store filled as the app writes it), the where-to-find hint
 * dismissed, the login form filled by keys (multi-tap) and its sign-in item fired.
 */
public final class Account {
	private static final String[] KEYS = {" 0", ".,-@?!'1:/()", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

	private Account() {
	}

	/** Starts the app as on a later launch and returns at the sign-in form (1002) with no prompt up. */
	public static Emulator start(Emulator e) throws Exception {
		byte[] launched = "FirstTimeLaunched".getBytes();
		e.store("chekFirstTime", launched, launched, launched).start();
		// the hint shows during the splash (ChatClient.start) and again at the end of start-up
		e.waitFor("the end of start-up", 10000, () -> ChatController.getInstance() != null
				&& ChatController.getInstance().inPlatform && !AppController.showSplash);
		e.waitFor("where-to-find hint", 10000, () -> prompt() == 1012);
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("its second page", 5000, () -> prompt() == 1013);
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("sign-in form", 5000, () -> screen() == 1002 && !MessageList.isAnimating() && !FormScreen.popupShown);
		return e;
	}

	/** The id of the app's current screen, or 0. */
	public static int screen() {
		Object s = ScreenStack.getExisting().current;
		return s instanceof FormScreen ? ((FormScreen) s).screenId : 0;
	}

	/** The id of the prompt on the screen, or 0 (a notice of kind 0 too: MessageList.isAnimating() tells). */
	public static int prompt() {
		return MessageList.isAnimating() ? MessageList.getSharedInstance().textX : 0;
	}

	/** The text of the prompt on the screen, its wrapped lines joined by spaces. */
	public static String promptText() throws Exception {
		java.lang.reflect.Field f = MessageList.class.getDeclaredField("subItems");
		f.setAccessible(true);
		StringBuilder text = new StringBuilder();
		for (Object line : (java.util.Vector<?>) f.get(MessageList.getSharedInstance()))
			text.append(text.length() > 0 ? " " : "").append(line);
		return text.toString();
	}

	/** The items of the current form (a ChatCanvas). */
	public static ChatCanvas form() {
		return (ChatCanvas) ScreenStack.getExisting().current;
	}

	/** Moves the focus of the current form to its item n by UP and DOWN, as the user does. */
	public static void focus(Emulator e, int n) {
		for (int i = 0; i < 20 && form().items.indexOf(form().focusedItem) != n; i++)
			e.key(form().items.indexOf(form().focusedItem) > n ? Emulator.UP : Emulator.DOWN);
	}

	/** Clears the focused text field with the clear key and types text with multi-tap keys. */
	public static void type(Emulator e, String text) {
		for (int i = 0; i < 100 && form().focusedItem.getText().length() > 0; i++)
			e.key(Emulator.CLEAR);
		press(e, text);
	}

	/** Types text with multi-tap keys at the focused text field's cursor. */
	public static void press(Emulator e, String text) {
		int last = -1;
		for (char c : text.toCharArray())
			for (int k = 0; k < KEYS.length; k++) {
				int presses = KEYS[k].indexOf(Character.toLowerCase(c)) + 1;
				if (presses == 0)
					continue;
				if (k == last)
					e.key(Emulator.RIGHT); // ends the letter before on the same key
				for (int p = 0; p < presses; p++)
					e.key('0' + k);
				last = k;
				break;
			}
	}

	/**
	 * Fills the sign-in form (1002): the user name typed, its domain (the part of id from '@')
	 * chosen in the form's domain list, the password typed. Choosing a domain clears the password
	 * and the three check boxes (another account), so check them after this.
	 */
	public static void fill(Emulator e, String id, String password) {
		int at = id.indexOf('@');
		focus(e, 1);
		type(e, at < 0 ? id : id.substring(0, at));
		focus(e, 0);
		DropDownList domains = (DropDownList) form().focusedItem;
		for (int i = 0; at >= 0 && i < 8 && !id.substring(at).equals(domains.getSelectedItem()); i++) {
			e.key(Emulator.FIRE); // opens the list; down goes one entry down it, up one up
			e.key(i < 4 ? Emulator.DOWN : Emulator.UP);
			e.key(Emulator.FIRE);
		}
		focus(e, 2);
		type(e, password);
	}

	/** Fills the sign-in form (see fill) and fires its Sign in item. */
	public static void signIn(Emulator e, String id, String password) {
		fill(e, id, password);
		focus(e, 3);
		e.key(Emulator.FIRE);
	}

	/** Fills the sign-in form (see fill), checks Remember password (its notice closed) and fires Sign in. */
	public static void signInRemembered(Emulator e, String id, String password) {
		fill(e, id, password);
		focus(e, 5);
		e.key(Emulator.FIRE);
		if (MessageList.isAnimating())
			e.key(Emulator.SOFT_LEFT); // the form's notice about staying signed in
		focus(e, 3);
		e.key(Emulator.FIRE);
	}

	/** Signs in from the form and waits for the contact list (1022) with the account online. */
	public static void signInToRoster(Emulator e, String id, String password) throws Exception {
		signIn(e, id, password);
		e.waitFor("contact list", 10000, () -> screen() == 1022 && roster().account.state >= 9);
	}

	/** The contact list on the screen. */
	public static ChatCanvas2 roster() {
		return (ChatCanvas2) ScreenStack.getExisting().current;
	}

	/** The rows of the contact list: EntryTable (a group), MenuEntry (a contact) or String (a note). */
	public static List<Object> rows() {
		synchronized (roster().conversation.visibleItems) {
			return new ArrayList<Object>(roster().conversation.visibleItems);
		}
	}

	/** The text of the focused item of the current form. */
	public static String focused() {
		Component c = form().focusedItem;
		return c == null ? null : c.getText();
	}

	/** Turns off the polls at the server's interval and waits until the request queue is quiet. */
	public static void stopPolling(Emulator e) throws InterruptedException {
		unnamed.ByteReader.setLimit(0);
		java.util.Vector<?> queue = unnamed.ByteReader.getRequestQueue(unnamed.ChatController.getInstance().contactStore);
		long[] busy = {System.currentTimeMillis()};
		e.waitFor("the sign-in requests to end", 10000, () -> {
			if (!queue.isEmpty())
				busy[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - busy[0] > 1000;
		});
	}
}
