/*
 * Boots the Messenger MIDlet in the emulator with LANGUAGE unset and three first-launch records
 * already stored. It waits until the platform is up and the splash is gone. It then checks the
 * English language, the single msn account on the local server, the sign-in form on top, the
 * untouched records and that no errors were logged.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import org.junit.Test;
import unnamed.AppController;
import unnamed.ChatClient;
import unnamed.ChatController;
import unnamed.FormScreen;
import unnamed.ScreenStack;

/**
 * Job 1: start-up with the start-up store filled (a later launch): strings, settings, the msn
 * account, its sign-in form 1002; a JAD without LANGUAGE starts in English.
 */
public class StartTest {
	@Test
	public void laterLaunchOpensTheAccount() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] started = "FirstTimeLaunched".getBytes();
		// Setting the property to null leaves LANGUAGE out of the JAD. The three stored records
		// make this run a later launch, not a first one.
		e.property("LANGUAGE", null).store("chekFirstTime", started, started, started).start();
		e.waitFor("the end of start-up, splash gone", 10000, () -> ChatController.getInstance().inPlatform && !AppController.showSplash);
		ChatController app = ChatController.getInstance();
		assertEquals("en", ChatClient.language);
		assertEquals(1, app.accountList.size());
		assertEquals("msn", app.currentContact.protocol);
		// The expected URL is built from the harness server's port, so it holds whatever port was
		// bound.
		assertEquals("http://127.0.0.1:" + e.servers.getPort() + "/imps", app.currentContact.account);
		FormScreen form = (FormScreen) ScreenStack.getExisting().current;
		assertEquals(1002, form.screenId);
		assertEquals("Exit", form.rightCommand.getLabel());
		assertEquals(3, e.records("chekFirstTime").size());
		assertTrue(e.errors.isEmpty());
	}
}
