package jobs;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;

/**
 * Jobs 9 and 31, the case beside HistoryRestoreTest that needs a MIDlet start of its own: started
 * again with the stores of a run that ended without an exit (the phone lost power: no destroyApp,
 * so nothing was saved at exit), the app resumes the saved session and polls it at the interval
 * its server gave: a message sent after the restart arrives. The chats are written only at exit,
 * so this case checks the message alone.
 */
public class HistoryRestoreAfterKillTest {
	@Test
	public void messageArrivesAfterKill() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		e.earlierRun(HistoryRestoreAfterKillTest.class, "signInAndKill");
		e.start();
		e.waitFor("the session restored", 10000, () -> ChatController.getInstance() != null
				&& Account.screen() == 1022 && Account.roster().account.state >= 9);
		Thread.sleep(2000); // the session's requests at the start are answered
		Chat.receive(e, "bob", "Hello");
	}

	/** The run before: alice signs in, and the run ends there, without an exit. */
	static Emulator signInAndKill() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		return e;
	}
}
