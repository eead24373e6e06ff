package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;

/** Job 29: a quick text picked in its list (1043), by fire or by its number, fills the compose box (TextBox 1023), then is sent. */
public class QuickTextTest {
	@Test
	public void quickTextSent() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		e.command(e.command("Quick text"));
		Chat.shows(e, 1043);
		e.key(Emulator.DOWN);
		e.key(Emulator.FIRE);
		e.waitFor("compose box", 5000, () -> e.current() instanceof TextBox);
		assertEquals("How are you?", ((TextBox) e.current()).getString());
		e.command(e.command("Send"));
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals(Arrays.asList("<How are you?"), Chat.lines("bob"));
		e.waitFor("the message at the server", 10000, () -> e.servers.queued("bob").size() > 0);
		assertEquals(Arrays.asList("alice", "How are you?"), Arrays.asList(e.servers.queued("bob").get(0)));
		e.command(e.command("Quick text")); // a row's number picks it as fire does
		Chat.shows(e, 1043);
		e.key('3');
		e.waitFor("compose box with the third text", 5000, () -> e.current() instanceof TextBox);
		assertEquals("Call me.", ((TextBox) e.current()).getString());
	}
}
