package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;
import org.junit.Test;
import unnamed.ByteReader;
import unnamed.ChatController;
import unnamed.Component;
import unnamed.Contact;

/**
 * Job 34: texts on the push port WAP_PUSH_PORT (one UDP datagram a text through the JSR-120
 * stand-in), read by ChatClient's poll thread: "WVLR UI=... CO=msn" shows the signed-out account's
 * sign-in form for another user id (password cleared) and signs in the same one (password
 * remembered), any other text shows as a notice (200), and "WVCI 1.2 msn" makes the signed-in
 * account poll (request 33) and fetch the message waiting at the server.
 */
public class PushWakeUpTest {
	private static int port;

	private static void text(String text) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			byte[] b = text.getBytes("UTF-8");
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	private static String field(int n) {
		Component item = Account.form().itemAt(n);
		return item == null ? "" : item.getText();
	}

	@Test
	public void pushTextsReachTheAccount() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Account.start(e.property("WAP_PUSH_PORT", "sms://:" + port));
		Contact msn = ChatController.getInstance().findContactByName("msn");
		text("WVLR UI=carol CO=msn");
		// built by the poll thread: the password field takes the focus last
		e.waitFor("the form for the pushed user", 5000, () -> field(1).startsWith("carol") && Account.form().focusedItem == Account.form().itemAt(2));
		assertEquals("carol", msn.userName);
		assertEquals("", field(2));
		text("Plan renewed");
		e.waitFor("the notice", 5000, () -> Account.prompt() == 200);
		assertEquals("Plan renewed", Account.promptText());
		e.waitFor("the notice to go", 5000, () -> Account.prompt() == 0);

		Account.signInRemembered(e, "alice@hotmail.com", "wonder");
		e.waitFor("the contact list", 10000, () -> Account.screen() == 1022 && msn.state >= 9);
		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002 && !msn.hasIcon());
		text("WVLR UI=alice@hotmail.com CO=msn");
		e.waitFor("the sign-in by the push", 10000, () -> Account.screen() == 1022 && msn.state >= 9);
		Account.stopPolling(e);
		e.servers.send("bob", "alice", "are you there?");
		Thread.sleep(2000);
		assertEquals("nothing fetched before the wake-up", 1, e.servers.queued("alice").size());
		text("WVCI 1.2 msn");
		e.waitFor("the poll", 5000, () -> e.servers.queued("alice").isEmpty());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
