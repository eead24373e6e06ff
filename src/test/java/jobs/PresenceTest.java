package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;

/** Job 12: own presence from the contact list's menu (My status, request 1052), as the server shows it to her contacts. */
public class PresenceTest {
	@Test
	public void busyIsSeenByOthers() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contacts' presence", 10000, () -> Roster.row("carol") != null);
		assertEquals("available", e.servers.presence("alice")[0]);
		Roster.menu(e, "My status", "Busy");
		e.waitFor("the server to hear it", 10000, () -> e.servers.presence("alice")[0].equals("busy"));
		assertEquals(11, Account.roster().account.state);
	}
}
