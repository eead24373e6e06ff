/*
 * Drives one emulated Messenger session through the harness (sign-in, pause, a message sent at the
 * server, resume, then the roster's right soft key), using alice's queue at the server to show
 * whether the app has fetched.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import org.junit.Test;

/** Job 5: pauseApp disconnects (nothing is fetched while paused), startApp again reconnects; the roster's Hide keeps the app signed in. */
public class PauseResumeTest {
	@Test
	public void pauseResumeHide() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.pause();
		e.servers.send("bob", "alice", "while paused");
		// Five seconds lets any poll run; a queue still holding the one message shows nothing was
		// fetched while paused.
		Thread.sleep(5000);
		assertEquals("not fetched while paused", 1, e.servers.queued("alice").size());
		e.resume();
		// Polls for up to ten seconds; an empty queue means the resumed app fetched the message.
		e.waitFor("the message fetched", 10000, () -> e.servers.queued("alice").isEmpty());
		assertEquals("Hide", Account.roster().rightCommand.getLabel());
		e.key(Emulator.SOFT_RIGHT);
		// Gives the Hide key time to act before checking that the app stayed open.
		Thread.sleep(500);
		assertFalse(e.closed());
		assertTrue(e.servers.signedIn("alice"));
		assertEquals(1022, Account.screen());
	}
}
