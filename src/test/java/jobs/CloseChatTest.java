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

/**
 * Job 26: an open chat listed on the contact list is closed there with the clear key and prompt
 * 1041 (Yes / No), also after a first launch, whose start-up closes the hint 1012 itself.
 */
public class CloseChatTest {
	@Test
	public void chatClosed() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.servers.setPresence("bob", "available", "");
		e.start();
		e.waitFor("the offer 2009", 10000, () -> Account.screen() == 2009);
		e.key(Emulator.FIRE);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("bob on the contact list", 5000, () -> Roster.row("bob") != null);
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
