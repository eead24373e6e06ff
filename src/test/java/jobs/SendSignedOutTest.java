package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import org.junit.Test;

/**
 * Job 23's error path: a message sent after the server ended the session (604 on request 1559)
 * reaches nobody; the chat is left for the sign-in form with the signed-out notice.
 */
public class SendSignedOutTest {
	@Test
	public void sendAfterSessionEnded() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		e.servers.endSessions("alice");
		Chat.send(e, "anyone there?");
		e.waitFor("the signed-out notice", 15000, () -> Account.prompt() == 600);
		assertEquals(1002, Account.screen());
		assertTrue(e.servers.queued("bob").isEmpty());
	}
}
