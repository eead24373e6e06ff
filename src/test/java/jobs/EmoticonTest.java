/*
 * Opens a chat with bob, types a prefix, and picks an emoticon from the grid. It then checks the
 * field's text and sends it, and finally reads the sender and text that the server queued for bob.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.FormScreen;
import unnamed.ScreenStack;

/** Job 28: an emoticon chosen in the grid (1014) goes into the message, which bob receives. */
public class EmoticonTest {
	@Test
	public void emoticonJoinsTheMessage() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		Chat.field(e).setString("hi ");
		e.command(e.command("Emoticons"));
		Chat.shows(e, 1014);
		assertEquals("Emoticons", ((FormScreen) ScreenStack.getExisting().current).text);
		// One step right, then Fire, picks the cell that the field then shows as ":D" after the
		// typed "hi ".
		e.key(Emulator.RIGHT);
		e.key(Emulator.FIRE);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals("hi :D", Chat.field(e).getString());
		e.command(e.command("Send"));
		e.waitFor("the message at the server", 10000, () -> e.servers.queued("bob").size() > 0);
		// Each queued entry holds the sender's name, then the text.
		assertEquals(Arrays.asList("alice", "hi :D"), Arrays.asList(e.servers.queued("bob").get(0)));
	}
}
