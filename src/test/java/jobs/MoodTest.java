package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * Job 12: own status message from the contact list's menu (form 1005): sent with the status
 * (request 1052), seen at the server, and kept with the account in settingsmsn, where the next
 * start reads it back.
 */
public class MoodTest {
	@Test
	public void moodIsSentAndKept() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contacts' presence", 10000, () -> Roster.row("carol") != null);
		Roster.menu(e, "My status", "Status message");
		assertEquals(1005, Account.screen());
		Account.type(e, "fishing");
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("the server to hear it", 10000, () -> "fishing".equals(e.servers.presence("alice")[2]));
		assertEquals(1022, Account.screen());
		assertEquals("available", e.servers.presence("alice")[0]);
		for (int i = 0; i < 50 && !kept(e); i++)
			Thread.sleep(100);
		assertTrue("kept in settingsmsn", kept(e));
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	private static boolean kept(Emulator e) throws Exception {
		return !e.records("settingsmsn").isEmpty()
				&& new String(e.records("settingsmsn").get(0), StandardCharsets.UTF_8).endsWith("fishing");
	}
}
