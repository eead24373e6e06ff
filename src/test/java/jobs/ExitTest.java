package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.FormScreen;
import unnamed.ScreenStack;

/**
 * Job 6: Exit (label 96) on the sign-in form, after a session, saves settings and the account
 * (destroyApp, persistState) and ends the app; started again on those stores, the app comes back
 * to the form with the saved account.
 */
public class ExitTest {
	@Test
	public void exitSavesAndStartsAgain() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		Map<String, List<byte[]>> kept = e.earlierRun(ExitTest.class, "signInAndExit");
		assertEquals(1, kept.get("updatedSettings").stream().filter(r -> new String(r).endsWith("LAST_COMMUNITY_INDEX\0\u00010")).count());
		assertNotNull("account settings", kept.get("settingsmsn"));
		assertNotNull("contact lists", kept.get("listsmsn"));

		e.start();
		e.waitFor("the sign-in form", 10000, () -> ChatController.getInstance() != null
				&& ChatController.getInstance().inPlatform && Account.screen() == 1002);
		Thread.sleep(500);
		assertEquals("no prompt", 0, Account.prompt());
		assertFalse(e.closed());
		assertEquals("alice@hotmail.com", Account.form().itemAt(1).getText());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}

	/** The run before: alice signs in and out, then leaves by Exit on the sign-in form. */
	static Emulator signInAndExit() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		FormScreen form = (FormScreen) ScreenStack.getExisting().current;
		assertEquals("Exit", form.rightCommand.getLabel());
		e.key(Emulator.SOFT_RIGHT);
		e.waitFor("the exit", 5000, e::closed);
		return e;
	}
}
