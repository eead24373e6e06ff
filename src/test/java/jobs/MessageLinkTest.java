package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.ThemeManager;

/**
 * Job 32: a phone number and a link inside a received message: with the number selected Call
 * dials it (tel:), with the link selected Open opens it (platformRequest); with nothing selected
 * the chat keeps its Contacts command; a short digit run is no number. MicroEmulator's Form
 * does not hand the up/down keys to a CustomItem, so the chat history's traverse is called as
 * the phone's Form calls it.
 */
public class MessageLinkTest {
	@Test
	public void numberDialledLinkOpened() throws Exception {
		Emulator e = Chat.signedIn("bob", "carol");
		Chat.receive(e, "carol", "5551234567 is mine");
		Chat.open(e, "carol");
		Chat.leave(e, "Contacts"); // nothing is selected, though the history starts with a number
		Chat.open(e, "bob");
		Chat.receive(e, "bob", "call 5551234567 or see www.example.com");
		traverse(e, Canvas.UP);
		traverse(e, Canvas.UP);
		e.command(e.command("Call"));
		traverse(e, Canvas.DOWN);
		e.command(e.command("Open"));
		assertEquals(Arrays.asList("tel:5551234567", "www.example.com"), e.requests);
		Chat.receive(e, "bob", "room 930"); // a digit run shorter than 7 is no number
		for (Object part : ChatController.getInstance().activeStore.getConversation("bob").items)
			assertFalse(((ThemeManager) part).label.trim().equals("930") && ((ThemeManager) part).kind == 16);
	}

	private static void traverse(Emulator e, int direction) {
		e.onEventThread(() -> ChatController.getInstance().chatRenderer.traverse(direction, 200, 200, new int[4]));
	}
}
