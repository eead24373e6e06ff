package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;

/** Job 9, a session the server no longer knows (604): the account is signed out, back at the form. */
public class SessionExpiredTest {
	@Test
	public void expiredSessionSignsOut() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.servers.endSessions("alice");
		e.waitFor("the signed-out notice", 15000, () -> Account.prompt() == 600);
		assertEquals("Error: You are signed out of Messenger. Please sign in again.", Account.promptText().replaceAll(" +", " "));
		assertEquals(1002, Account.screen());
		assertEquals(1, ChatController.getInstance().currentContact.state);
	}
}
