package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.MenuEntry;

/**
 * Job 18: rename a contact from its menu: the name editor (1034) starts with the contact's name,
 * the new name goes to the server (request 1046 op 7) and onto the contact's row.
 */
public class RenameContactTest {
	@Test
	public void renamesContact() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "carol");
		Roster.menu(e, "Contact", "Rename");
		assertEquals(1034, Account.screen());
		assertEquals("carol", Account.focused());
		Account.type(e, "caro");
		e.key(Emulator.FIRE);
		e.waitFor("renamed at the server", 5000, () -> "caro".equals(e.servers.contacts("alice").get("Friends").get("carol")));
		assertEquals(1022, Account.screen());
		e.waitFor("renamed on the list", 5000, () -> "caro".equals(((MenuEntry) Roster.row("carol")).summary));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
