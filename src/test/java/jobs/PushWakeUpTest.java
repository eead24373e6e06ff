package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;
import org.junit.Test;
import unnamed.ByteReader;
import unnamed.ChatController;
import unnamed.Contact;

/**
 * Job 34: texts on the push port WAP_PUSH_PORT (one UDP datagram a text through the JSR-120
 * stand-in), read by ChatClient's poll thread: "WVLR UI=... CO=msn" gives the signed-out account
 * that user id, any other text shows as a notice (200), and "WVCI 1.2 msn" makes the signed-in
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

	@Test
	public void pushTextsReachTheAccount() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Account.start(e.property("WAP_PUSH_PORT", "sms://:" + port));
		Contact msn = ChatController.getInstance().findContactByName("msn");
		text("WVLR UI=carol CO=msn");
		e.waitFor("the user id from the push", 5000, () -> "carol".equals(msn.userName));
		text("Plan renewed");
		e.waitFor("the notice", 5000, () -> Account.prompt() == 200);
		assertEquals("Plan renewed", Account.promptText());
		e.waitFor("the notice to go", 5000, () -> Account.prompt() == 0);

		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Account.stopPolling(e);
		e.servers.send("bob", "alice", "are you there?");
		Thread.sleep(2000);
		assertEquals("nothing fetched before the wake-up", 1, e.servers.queued("alice").size());
		text("WVCI 1.2 msn");
		e.waitFor("the poll", 5000, () -> e.servers.queued("alice").isEmpty());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
