package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.MessengerClient;

/**
 * Job 15: typing on the contact list filters it (input bar 1055): "c" keeps carol and drops dave;
 * clearing the typed text brings the whole list back, also after a filter that keeps no row.
 */
public class FilterContactsTest {
	@Test
	public void typingFilters() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/contacts.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "dave");
		assertNotNull(Roster.row("carol"));

		for (int i = 0; i < 3; i++)
			e.key('2'); // multi-tap: a, b, c
		assertEquals("c", Account.roster().inputField.getText());
		assertNotNull(Roster.row("carol"));
		assertNull(Roster.row("dave"));

		e.key(Emulator.CLEAR);
		e.key(Emulator.CLEAR);
		assertNotNull(Roster.row("carol"));
		assertNotNull(Roster.row("dave"));

		// a filter that keeps no row, cleared on the first row: Up goes round to the last row
		e.key(Emulator.SOFT_RIGHT); // Back on the prompt (1005) of the second clear, to remove dave
		Roster.select(e, MessengerClient.defaultGroupName);
		e.key('9'); // w
		assertEquals(0, Account.rows().size());
		e.key(Emulator.CLEAR);
		e.key(Emulator.UP);
		assertEquals(Account.rows().size() - 1, Account.roster().getScrollOffset());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
