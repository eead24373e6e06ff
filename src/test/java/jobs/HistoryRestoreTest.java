package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;

/**
 * Job 31, second half: started again with the stores the app wrote when the phone closed it
 * signed in (settingsmsn with the session and state 9, msnconversations), the app resumes the
 * session with the chat history shown, and polls it: a message sent after the restart arrives.
 */
public class HistoryRestoreTest {
	@Test
	public void historyShownAfterRestart() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.servers.setPresence("bob", "available", "");
		e.earlierRun(HistoryRestoreTest.class, "chatAndClose");
		e.start();
		e.waitFor("the chat restored", 10000, () -> ChatController.getInstance().activeStore != null
				&& Chat.lines("bob").size() == 1 && Account.screen() == 1022);
		assertEquals(Collections.singletonList("<hello bob"), Chat.lines("bob"));
		Thread.sleep(2000); // the session's requests at the start are answered
		Chat.receive(e, "bob", "ok bye");
		assertEquals(Arrays.asList("<hello bob", ">ok bye"), Chat.lines("bob"));
	}

	/** The run before: alice signs in, writes to bob, and the phone closes the app. */
	static Emulator chatAndClose() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Chat.open(e, "bob");
		Chat.send(e, "hello bob");
		e.waitFor("the line sent", 5000, () -> Chat.lines("bob").contains("<hello bob"));
		e.destroy();
		return e;
	}
}
