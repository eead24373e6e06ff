package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;

/** Job 2's error path: an error code of the first-launch check shows the exit prompt 2012; its Exit ends the app, settings saved (job 6). */
public class SubscriptionErrorTest {
	@Test
	public void errorCodeLeadsToExit() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger", "src/test/resources/jobs/fp-error.txt").start();
		e.waitFor("the end of start-up", 10000, () -> ChatController.getInstance().inPlatform);
		Thread.sleep(500);
		assertEquals("the prompt stays", 2012, Account.prompt());
		assertEquals("Error: Subscription error 5000.", Account.promptText().replaceAll(" +", " "));
		e.key(Emulator.SOFT_LEFT); // Exit
		e.waitFor("the exit", 5000, e::closed);
		assertEquals(0, e.records("chekFirstTime").size());
		assertTrue(e.records("updatedSettings").size() > 0);
	}
}
