package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import harness.Account;
import harness.Emulator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.Contact;

/**
 * Job 9, its error paths: an empty ID is stopped by the form itself (nothing is sent); a wrong
 * password (409) and an unknown user (531) show the sign-in error and leave the user at the form;
 * so does a server that answers HTTP 503 with no reply in it (error 1503, not sent again).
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
		e.key(Emulator.SOFT_LEFT);

		int port = e.servers.getPort();
		e.servers.stop();
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		busy.createContext("/", x -> {
			x.sendResponseHeaders(503, -1);
			x.close();
		});
		busy.start();
		Account.signIn(e, "alice@hotmail.com", "wonder");
		e.waitFor("the error of the busy server", 10000, () -> Account.prompt() != 0);
		assertEquals("Error: Something went wrong. Please try again.", Account.promptText().replaceAll(" +", " "));
		assertEquals(1002, Account.screen());
		assertEquals(1, msn.state);
		busy.stop(0);
	}
}
