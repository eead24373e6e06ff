package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.Test;
import unnamed.ByteReader;
import unnamed.ChatController;
import unnamed.ConnectionThread;
import unnamed.Contact;

/**
 * Job 35: when the ClientCapability reply names a TCP CIR server (TCPAddress, TCPPort), the
 * account's ConnectionThread opens it, says HELO with the session, PINGs every
 * TCP_PING_INTERVAL seconds, and the server's wake-up line "WVCI 1.2 msn" makes the account
 * poll (request 33) and fetch the message waiting for it. Sign out ends the channel.
 */
public class TcpKeepAliveTest {
	@Test
	public void wakeUpLineFetchesMessages() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger", "src/test/resources/jobs/tcp-cir.txt");
		Account.start(e.store("updatedSettings", Emulator.setting("TCP_PING_INTERVAL", "1")));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		byte[] session = Account.roster().account.payload; // the SessionID after its 2-byte length
		String helo = "HELO " + new String(session, 2, (session[0] & 0xff) << 8 | session[1] & 0xff);
		e.waitFor("HELO and PING", 10000, () -> e.servers.cirHeard.contains("PING"));
		assertEquals(helo, e.servers.cirHeard.get(0));

		Account.stopPolling(e);
		e.servers.send("bob", "alice", "are you there?");
		e.waitFor("the poll", 5000, () -> e.servers.queued("alice").isEmpty());

		// a line longer than the channel's 100-char buffer: the line after it is still read
		Vector<String> lines = new Vector<>();
		Contact msn = Account.roster().account;
		try (ServerSocket cir = new ServerSocket(0)) {
			String real = msn.realName;
			msn.realName = "socket://127.0.0.1:" + cir.getLocalPort();
			ConnectionThread channel = new ConnectionThread(new ByteReader() {
				public void handleCirLine(String line) {
					lines.add(line);
				}
			}, msn);
			try (Socket s = cir.accept()) {
				msn.realName = real;
				s.getOutputStream().write((new String(new char[120]).replace((char) 0, 'x') + "\r\nWVCI 1.2 msn\r\n").getBytes());
				e.waitFor("the line after the long one", 5000, () -> lines.contains("WVCI 1.2 msn"));
			}
			channel.running = false;
		}

		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		Thread.sleep(1500); // the channel's last one-second turn
		e.servers.cirHeard.clear();
		Thread.sleep(3000);
		assertEquals("the channel is closed: no PING after sign-out", "[]", e.servers.cirHeard.toString());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
