package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.lang.reflect.Field;
import org.junit.Test;
import unnamed.MessageList;

/**
 * Job 12: own presence from the contact list's menu (My status, request 1052), as the server shows
 * it to her contacts and as the own icon in the contact list's header shows it after the reply.
 */
public class PresenceTest {
	@Test
	public void busyIsSeenByOthers() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contacts' presence", 10000, () -> Roster.row("carol") != null);
		assertEquals("available", e.servers.presence("alice")[0]);
		Account.stopPolling(e); // no other reply redraws the list
		Roster.menu(e, "My status", "Busy");
		e.waitFor("the server to hear it", 10000, () -> e.servers.presence("alice")[0].equals("busy"));
		assertEquals(11, Account.roster().account.state);
		e.waitFor("the own busy icon", 5000, () -> headerIcon() == Account.roster().loadStatusIcon("/status_busy"));
	}

	private static Object headerIcon() {
		try {
			Field icon = MessageList.class.getDeclaredField("icon");
			icon.setAccessible(true);
			return icon.get(Account.roster().headerPanel);
		} catch (ReflectiveOperationException x) {
			throw new AssertionError(x);
		}
	}
}
