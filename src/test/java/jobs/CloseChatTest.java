package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.EntryTable;
import unnamed.MenuEntry;

/** Job 26: an open chat listed on the contact list is closed there with the clear key and prompt 1041. */
public class CloseChatTest {
	@Test
	public void chatClosed() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		Chat.send(e, "bye");
		Chat.leave(e, "Contacts");
		assertEquals("the chat heads the list", "bob", ((MenuEntry) Account.rows().get(1)).label);
		Roster.select(e, "bob"); // the first row of bob: the chat's
		assertEquals(1, Account.roster().getScrollOffset());
		e.key(Emulator.CLEAR);
		assertEquals(1041, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals(0, Account.prompt());
		assertNull(ChatController.getInstance().activeStore.getConversation("bob"));
		assertEquals(0, ((EntryTable) Account.rows().get(0)).getCount());
	}
}
