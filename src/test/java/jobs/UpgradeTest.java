package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import java.util.Arrays;
import org.junit.Test;

/** Job 13: the server answers dave's sign-in with an upgrade (490): prompt 1007, Install opens the new version's URL. */
public class UpgradeTest {
	@Test
	public void installOpensTheNewVersion() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signIn(e, "dave@hotmail.com", "diver");
		e.waitFor("the upgrade prompt", 10000, () -> Account.prompt() == 1007);
		assertEquals("Version 2.0.0 is available", Account.promptText().replaceAll(" +", " "));
		e.key(Emulator.SOFT_LEFT); // Install
		assertEquals(Arrays.asList("http://127.0.0.1:8080/Messenger.jad"), e.requests);
		assertTrue("the app closes for the install", e.closed());
	}
}
