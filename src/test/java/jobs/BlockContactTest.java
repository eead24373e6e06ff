package jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.MenuEntry;

/**
 * Job 19: the server's block list (request 1547) marks dave blocked on the contact list, with the
 * blocked icon; unblocking him and blocking carol from the contact menu (request 1542) changes
 * the server's list and the rows.
 */
public class BlockContactTest {
	@Test
	public void blocksAndUnblocks() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/blocked.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("dave shown blocked, with his presence", 5000, () -> Roster.row("dave") != null && ((MenuEntry) Roster.row("dave")).hidden
				&& icon("/msn/block_online") == Account.roster().appState.getStatusIcon((MenuEntry) Roster.row("dave"), Account.roster().account));

		Roster.select(e, "dave");
		Roster.menu(e, "Contact", "Unblock");
		e.waitFor("dave unblocked at the server", 5000, () -> !e.servers.blocked("alice").contains("dave"));
		e.waitFor("dave unblocked on the list", 5000, () -> !((MenuEntry) Roster.row("dave")).hidden);

		Roster.select(e, "carol");
		Roster.menu(e, "Contact", "Block");
		e.waitFor("carol blocked at the server", 5000, () -> e.servers.blocked("alice").contains("carol"));
		e.waitFor("carol blocked on the list", 5000, () -> ((MenuEntry) Roster.row("carol")).hidden);
		assertFalse(e.servers.blocked("alice").contains("dave"));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static Object icon(String path) {
		return Account.roster().resources.findImage(path, false);
	}
}
