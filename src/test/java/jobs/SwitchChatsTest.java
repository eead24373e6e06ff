package jobs;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import unnamed.ChatController;
import unnamed.MessageList;

/**
 * Job 25: two chats open; up moves from the compose field into the history, where left and
 * right switch between the chats (tabs), each keeping its draft. MicroEmulator's Form does not hand the keys to a
 * CustomItem, so the history's traverse is called as the phone's Form calls it.
 */
public class SwitchChatsTest {
	@Test
	public void tabsKeepDrafts() throws Exception {
		Emulator e = Chat.signedIn("bob", "carol");
		Chat.open(e, "bob");
		Chat.send(e, "hello bob");
		Chat.field(e).setString("draft for bob");
		Chat.leave(e, "Contacts");
		Chat.open(e, "carol");
		assertEquals("", Chat.field(e).getString());
		Chat.field(e).setString("draft for carol");
		ChatController app = ChatController.getInstance();
		traverse(e, Canvas.UP); // from the compose field into the history
		traverse(e, Canvas.LEFT);
		MessageList shown = app.chatRenderer.currentChat;
		String other = shown.titleText.equals("bob") ? "carol" : "bob";
		assertEquals("draft for " + shown.titleText, Chat.field(e).getString());
		traverse(e, Canvas.RIGHT);
		assertEquals(other, app.chatRenderer.currentChat.titleText);
		assertEquals(other, app.activeStore.lastConversationRef.titleText);
		assertEquals("draft for " + other, Chat.field(e).getString());
		Chat.leave(e, "Contacts");
		Chat.open(e, "bob");
		assertEquals("draft for bob", Chat.field(e).getString());
		assertEquals(Arrays.asList("<hello bob"), Chat.lines("bob"));
	}

	private static void traverse(Emulator e, int direction) {
		e.onEventThread(() -> ChatController.getInstance().chatRenderer.traverse(direction, 200, 200, new int[4]));
	}
}
