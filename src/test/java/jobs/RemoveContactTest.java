package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;

/**
 * Job 17: remove a contact from the contact list's contact menu: prompt 1005 asks, the msn
 * follow-up 1022 (block too?) is answered no, and the contact leaves the group at the server
 * (request 1046 op 3) and on the list. Answered yes, it blocks the contact too (request 1542). A
 * group the server no longer has answers with an error code, which the app shows.
 */
public class RemoveContactTest {
	@Test
	public void removesContact() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/contacts.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		remove(e, "carol", false);
		e.waitFor("carol removed at the server", 5000, () -> !e.servers.contacts("alice").get("Friends").containsKey("carol"));
		e.waitFor("the removal notice", 5000, () -> Account.prompt() == 200);
		assertNull(Roster.row("carol"));
		assertFalse(e.servers.blocked("alice").contains("carol"));

		assertTrue(e.servers.removeGroup("alice", "Work"));
		e.waitFor("popup gone", 5000, () -> Account.prompt() == 0);
		remove(e, "dave", true);
		e.waitFor("the server's error shown", 5000, () -> Account.prompt() == 500);
		assertTrue("dave blocked", e.servers.blocked("alice").contains("dave"));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static void remove(Emulator e, String id, boolean block) throws Exception {
		Roster.select(e, id);
		Roster.menu(e, "Contact", "Delete contact");
		assertEquals(1005, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1022, Account.prompt());
		e.key(block ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
	}
}
