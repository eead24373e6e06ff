package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;

/**
 * Job 23: a chat opened from the contact list (Form 1021), a message sent (request 1559): the line
 * shows in the conversation and reaches bob at the server; an empty message sends nothing.
 */
public class SendMessageTest {
	@Test
	public void messageReachesBuddy() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		Chat.send(e, "");
		Chat.send(e, "hello bob");
		assertEquals("", Chat.field(e).getString());
		assertEquals(Arrays.asList("<hello bob"), Chat.lines("bob"));
		e.waitFor("the message at the server", 10000, () -> e.servers.queued("bob").size() > 0);
		Thread.sleep(500);
		assertEquals(1, e.servers.queued("bob").size());
		assertEquals(Arrays.asList("alice", "hello bob"), Arrays.asList(e.servers.queued("bob").get(0)));
	}
}
