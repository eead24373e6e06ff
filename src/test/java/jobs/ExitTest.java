package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.FormScreen;
import unnamed.MessageList;
import unnamed.ScreenStack;

/** Job 6: Exit (label 96) on the sign-in form saves settings and the account (destroyApp, persistState) and ends the app. */
public class ExitTest {
	@Test
	public void exitSavesAndCloses() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] started = "FirstTimeLaunched".getBytes();
		e.store("chekFirstTime", started, started, started);
		e.store("updatedSettings", Emulator.setting("WHERE_TO_FIND_CLIENT", "0")).start(); // the hint was answered before
		e.waitFor("the end of start-up", 10000, () -> ChatController.getInstance().inPlatform);
		Thread.sleep(300);
		assertFalse("no hint", MessageList.isAnimating());
		FormScreen form = (FormScreen) ScreenStack.getExisting().current;
		assertEquals("Exit", form.rightCommand.getLabel());
		e.key(Emulator.SOFT_RIGHT);
		e.waitFor("the exit", 5000, e::closed);
		assertEquals(1, e.records("updatedSettings").stream().filter(r -> new String(r).endsWith("LAST_COMMUNITY_INDEX\0\u00010")).count());
		assertNotNull("account settings", e.records("settingsmsn"));
		assertNotNull("contact lists", e.records("listsmsn"));
	}
}
