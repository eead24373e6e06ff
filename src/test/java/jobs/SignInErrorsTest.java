package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Account;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.Contact;

/**
 * Job 9, its error paths: an empty ID is stopped by the form itself (nothing is sent); a wrong
 * password (409) and an unknown user (531) show the sign-in error and leave the user at the form.
 */
public class SignInErrorsTest {
	private static final String FAILED = "Error: Sign-in failed. Please check your e-mail address and password.";

	@Test
	public void refusedSignInsStayOnTheForm() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		Contact msn = ChatController.getInstance().currentContact;

		Account.signIn(e, "", "wonder");
		Thread.sleep(500);
		assertEquals(0, Account.prompt());
		assertEquals(1, msn.state); // signed out, no sign-in under way
		assertEquals(1002, Account.screen());

		Account.signIn(e, "alice@hotmail.com", "apple");
		e.waitFor("the sign-in error", 10000, () -> Account.prompt() != 0);
		assertEquals(FAILED, Account.promptText().replaceAll(" +", " "));
		assertEquals(1002, Account.screen());
		assertEquals(1, msn.state);
		assertFalse(e.servers.signedIn("alice"));
		e.key(Emulator.SOFT_LEFT);

		Account.signIn(e, "zoe@hotmail.com", "wonder");
		e.waitFor("the sign-in error", 10000, () -> Account.prompt() != 0);
		assertEquals(FAILED, Account.promptText().replaceAll(" +", " "));
		assertEquals(1002, Account.screen());
		assertEquals(1, msn.state);
	}
}
