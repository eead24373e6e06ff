package harness;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import unnamed.ChatController;
import unnamed.MessageList;
import unnamed.ThemeManager;

/**
 * The steps a user takes to chat: alice signed in with some buddies online, a chat opened from
 * the contact list (the chat Form 1021: history above the compose field), text typed and sent.
 * The compose field is a native TextField, so its text is set as the phone's editor would.
 */
public final class Chat {
	private Chat() {
	}

	/** Starts the app and signs alice in, with these buddies online and shown on the contact list. */
	public static Emulator signedIn(String... online) throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		for (String buddy : online)
			e.servers.setPresence(buddy, "available", "");
		Account.start(e);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		for (String buddy : online)
			e.waitFor(buddy + " on the contact list", 5000, () -> Roster.row(buddy) != null);
		return e;
	}

	/** Opens the chat with buddy from the contact list (cursor on the buddy, fire). */
	public static Form open(Emulator e, String buddy) throws Exception {
		Roster.select(e, buddy);
		e.key(Emulator.FIRE);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		return (Form) e.current();
	}

	/** The compose field of the chat form on the screen. */
	public static TextField field(Emulator e) {
		return (TextField) ((Form) e.current()).get(1);
	}

	/** Types text into the compose field and sends it. */
	public static void send(Emulator e, String text) throws Exception {
		field(e).setString(text);
		e.command(e.command("Send"));
	}

	/** Runs a command of the chat form by its label and waits until the app's own screen is up. */
	public static void leave(Emulator e, String label) throws Exception {
		e.command(e.command(label));
		e.waitFor("the app's canvas", 5000, () -> !(e.current() instanceof Form));
	}

	/** Waits until the app's own screen with this id is on the display (after a chat form). */
	public static void shows(Emulator e, int screen) throws Exception {
		e.waitFor("screen " + screen, 5000, () -> Account.screen() == screen && !(e.current() instanceof Form));
	}

	/** The messages of the conversation with buddy: "<" own or ">" the buddy's, then the text. */
	public static List<String> lines(String buddy) {
		List<String> lines = new ArrayList<>();
		MessageList chat = ChatController.getInstance().activeStore.getConversation(buddy);
		if (chat != null)
			synchronized (chat.items) {
				StringBuilder line = null;
				for (Object o : chat.items) {
					ThemeManager part = (ThemeManager) o;
					if ("<".equals(part.direction) || ">".equals(part.direction)) {
						if (line != null)
							lines.add(line.toString().trim());
						line = new StringBuilder(part.direction);
					}
					if (line != null)
						line.append(part.label);
				}
				if (line != null)
					lines.add(line.toString().trim());
			}
		return lines;
	}

	/** Has the server deliver a message from one user to alice and waits until its chat shows it. */
	public static void receive(Emulator e, String from, String text) throws Exception {
		e.servers.send(from, "alice", text);
		e.waitFor("the message from " + from, 20000, () -> lines(from).contains(">" + text));
	}
}
