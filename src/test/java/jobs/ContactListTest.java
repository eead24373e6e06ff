package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.MenuEntry;
import unnamed.MessengerClient;

/**
 * Job 14: the contact list (1022) shows each contact under its group with its presence icon, and
 * the presence polling (request 1042 from MessengerClient.run) brings changes made at the server
 * onto it: bob comes online and shows up in Friends, carol goes from busy to away, also once no
 * key has been pressed for 90 s (the screen then repaints only when asked).
 */
public class ContactListTest {
	@Test
	public void presenceIconsFollowPolling() throws Exception {
		MessengerClient.RETRY_DELAYS_MS[1] = 3000; // the poll interval of a current account, 60 s in the app
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		// the account polls in single-list mode (MSN_DEF_GRP_METHOD > 0), as a settings update sets it
		e.store("updatedSettings", Emulator.setting("MSN_DEF_GRP_METHOD", "1"));
		Account.start(e);
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "carol");
		assertSame(icon("/msn/status_busy"), icon((MenuEntry) Roster.row("carol")));
		assertEquals("Friends", ((MenuEntry) Roster.row("carol")).parent.name);
		assertNull("bob offline, in the collapsed Offline group", Roster.row("bob"));

		java.lang.reflect.Field keyTime = unnamed.StringUtil.class.getDeclaredField("lastKeyTime");
		keyTime.setAccessible(true);
		keyTime.setLong(null, System.currentTimeMillis() - 100000);
		e.servers.setPresence("bob", "available", "");
		e.servers.setPresence("carol", "away", "Lunch");
		e.waitFor("bob online on the list", 15000, () -> Roster.row("bob") != null);
		e.waitFor("carol away on the list", 5000, () -> ((MenuEntry) Roster.row("carol")).kind == 6);
		assertSame(icon("/msn/status_online"), icon((MenuEntry) Roster.row("bob")));
		assertSame(icon("/msn/status_idle"), icon((MenuEntry) Roster.row("carol")));
		assertEquals("Lunch", ((MenuEntry) Roster.row("carol")).statusText);
		assertTrue(Account.rows().indexOf(Roster.row("bob")) > Account.rows().indexOf(Roster.row("Friends")));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static Object icon(String path) {
		return Account.roster().resources.findImage(path, false);
	}

	private static Object icon(MenuEntry row) {
		return Account.roster().appState.getStatusIcon(row, Account.roster().account);
	}
}
