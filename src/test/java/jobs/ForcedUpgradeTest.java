package jobs;

import static org.junit.Assert.assertEquals;

import harness.Account;
import harness.Emulator;
import org.junit.Test;

/**
 * Job 13 with an upgrade of type Forced: the server answers dave's sign-in with the page 1046, whose
 * only commands are Install and Exit; the clear key leaves it up. (UpgradeTest's Install ends its
 * MIDlet, and a JVM starts one.)
 */
public class ForcedUpgradeTest {
	@Test
	public void clearKeyLeavesThePageUp() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/upgrade-forced.txt"));
		Account.signIn(e, "dave@hotmail.com", "diver");
		e.waitFor("the upgrade page", 10000, () -> Account.screen() == 1046);
		e.key(Emulator.CLEAR);
		assertEquals(1046, Account.screen());
	}
}
