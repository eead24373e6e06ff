package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ListItem2;

/**
 * Job 20: another user's add request (1049, on the poll) shows prompt 1047; View opens the answer
 * screen 1003. erin's request is put off (Later) to a row of the contact list, whose Open brings
 * it back: erin is allowed and added too (answer 1050, request 1046 op 2); dave, whom alice has
 * already, is denied.
 */
public class AddRequestTest {
	@Test
	public void allowsAndDenies() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/contacts.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");

		e.servers.addContact("erin", "Friends", "alice");
		e.waitFor("add request", 15000, () -> Account.prompt() == 1047);
		e.key(Emulator.SOFT_RIGHT);
		Roster.select(e, unnamed.ChatController.getInstance().chatStore.getLocalString(45) + " - erin");
		e.key(Emulator.FIRE);
		answer(e, false);
		e.waitFor("erin allowed", 5000, () -> e.servers.watchers("alice").contains("erin"));
		e.waitFor("erin added", 5000, () -> e.servers.contacts("alice").get("Friends").containsKey("erin"));

		e.servers.addContact("dave", "Friends", "alice");
		answer(e, true);
		Thread.sleep(1000);
		assertFalse("dave denied", e.servers.watchers("alice").contains("dave"));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	/** Views the request's prompt, if it is up, and answers on screen 1003 (Allow checked at first). */
	private static void answer(Emulator e, boolean deny) throws Exception {
		if (Account.screen() != 1003) {
			e.waitFor("add request", 15000, () -> Account.prompt() == 1047);
			e.key(Emulator.SOFT_LEFT);
		}
		assertEquals(1003, Account.screen());
		if (deny) {
			e.key(Emulator.DOWN);
			e.key(Emulator.FIRE);
			assertTrue("deny checked", ((ListItem2) Account.form().focusedItem).checked);
		}
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1022, Account.screen());
	}
}
