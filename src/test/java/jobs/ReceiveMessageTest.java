package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.MenuEntry;
import unnamed.MessageList;

/**
 * Job 24: a message from bob (1557) opens its conversation, unread (the contact list's new-message
 * icon); while the saved chats are shown prompt 1067 offers it, Later puts it off until the next
 * message offers it again, and View opens the chat.
 */
public class ReceiveMessageTest {
	@Test
	public void messageShownAndOffered() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.receive(e, "bob", "hi alice");
		MessageList chat = ChatController.getInstance().activeStore.getConversation("bob");
		assertTrue("unread", chat.pendingRedraw);
		e.waitFor("the chat on the contact list", 5000, () -> Account.rows().get(1) instanceof MenuEntry);
		assertEquals("bob", ((MenuEntry) Account.rows().get(1)).label);
		Roster.menu(e, "Saved chats", null);
		assertEquals(1036, Account.screen());
		Chat.receive(e, "bob", "are you there?");
		e.waitFor("prompt 1067", 5000, () -> Account.prompt() == 1067);
		assertEquals("You have a new message.", Account.promptText().replace("  ", " "));
		e.key(Emulator.SOFT_RIGHT); // Later
		assertEquals(0, Account.prompt());
		Chat.receive(e, "bob", "hello?");
		e.waitFor("prompt 1067 again", 5000, () -> Account.prompt() == 1067);
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals(Arrays.asList(">hi alice", ">are you there?", ">hello?"), Chat.lines("bob"));
		e.waitFor("the chat marked read once shown", 5000, () -> !chat.pendingRedraw);
		assertEquals("shown from its first line, not scrolled past its end", 0, chat.scrollPos);
	}
}
