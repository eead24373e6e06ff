package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.ChatController;

/** Job 10: Sign out from the contact list's menu (request 287): the server ends the session, the sign-in form is back. */
public class SignOutTest {
	@Test
	public void signOutReturnsToTheForm() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contacts' presence", 10000, () -> Roster.row("carol") != null);
		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		assertFalse(e.servers.signedIn("alice"));
		assertEquals(1, ChatController.getInstance().currentContact.state);
		Thread.sleep(500); // nothing of the account is left to ask the server
		assertEquals(0, Account.prompt());
	}
}
