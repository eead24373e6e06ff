package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;

/**
 * The chat's size limit: the compose field holds 256 characters, an emoticon chosen for a full
 * field is left out, and a message of the full length reaches bob whole.
 */
public class MessageSizeLimitTest {
	@Test
	public void fullMessageSentWhole() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		StringBuilder text = new StringBuilder();
		while (text.length() < 256)
			text.append("0123456789abcdef");
		assertEquals(256, Chat.field(e).getMaxSize());
		Chat.field(e).setString(text.toString());
		e.command(e.command("Emoticons"));
		Chat.shows(e, 1014);
		e.key(Emulator.FIRE);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals(text.toString(), Chat.field(e).getString());
		e.command(e.command("Send"));
		e.waitFor("the message at the server", 10000, () -> e.servers.queued("bob").size() > 0);
		assertEquals(Arrays.asList("alice", text.toString()), Arrays.asList(e.servers.queued("bob").get(0)));
	}
}
