package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.MenuEntry;
import unnamed.MessengerClient;

/**
 * Job 31, second half: started again with the stores the app wrote when the phone closed it
 * signed in (settingsmsn with the session and state 9, msnconversations), the app resumes the
 * session with the chat history shown, and polls it: a message sent after the restart arrives, and
 * a buddy's new presence shows on the contact list.
 */
public class HistoryRestoreTest {
	@Test
	public void historyShownAfterRestart() throws Exception {
		MessengerClient.RETRY_DELAYS_MS[1] = 3000; // the poll interval of a current account, 60 s in the app
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.servers.setPresence("bob", "available", "");
		e.earlierRun(HistoryRestoreTest.class, "chatAndClose");
		e.store("updatedSettings", Emulator.setting("MSN_DEF_GRP_METHOD", "1")).start(); // polls, as ContactListTest
		e.waitFor("the chat restored", 10000, () -> ChatController.getInstance().activeStore != null
				&& Chat.lines("bob").size() == 1 && Account.screen() == 1022);
		assertEquals(Collections.singletonList("<hello bob"), Chat.lines("bob"));
		Thread.sleep(2000); // the session's requests at the start are answered
		Chat.receive(e, "bob", "ok bye");
		assertEquals(Arrays.asList("<hello bob", ">ok bye"), Chat.lines("bob"));
		e.servers.setPresence("carol", "away", "Lunch");
		e.waitFor("carol away on the list", 15000, () -> ((MenuEntry) Roster.row("carol")).kind == 6);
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
