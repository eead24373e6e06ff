package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Form;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import unnamed.Animator;
import unnamed.ChatController;
import unnamed.OptionList;
import unnamed.ScreenStack;

/**
 * Job 30: a chat saved to the archive (name editor 1034, store TS_IM_ARCHIVE), saved again under
 * the same name (prompt 1057 overwrites), opened from the saved chats (1036) and shown line by
 * line, then deleted there (prompt 1030); Back leaves the saved chats. The archive holds a few
 * hundred chats saved before, out of order; the saved chats list them sorted, also when opened
 * again after one more is saved.
 */
public class ArchiveTest {
	@Test
	public void saveBrowseDelete() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[][] saved = new byte[300][];
		for (int i = 0; i < saved.length; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream record = new DataOutputStream(bytes);
			record.writeUTF("bob");
			record.writeUTF(String.format("chat%03d", i * 7 % saved.length + 1));
			record.writeInt(0); // the account
			record.writeInt(i + 1); // the record's id
			record.writeUTF("alice");
			record.writeInt(0); // no messages
			saved[i] = bytes.toByteArray();
		}
		e.servers.setPresence("bob", "available", "");
		Account.start(e.store("TS_IM_ARCHIVE", saved));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		e.waitFor("bob on the contact list", 5000, () -> Roster.row("bob") != null);
		Chat.open(e, "bob");
		Chat.send(e, "hello bob");
		Chat.receive(e, "bob", "hi alice");
		e.command(e.command("Save chat"));
		Chat.shows(e, 1034);
		String name = "bob_" + new SimpleDateFormat("dd_MM_yyyy").format(new Date());
		assertEquals(name, Account.focused());
		e.key(Emulator.FIRE);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals(301, e.records("TS_IM_ARCHIVE").size());
		e.command(e.command("Save chat")); // the same name again: prompt 1057, overwrite
		Chat.shows(e, 1034);
		e.key(Emulator.FIRE);
		assertEquals(1057, Account.prompt());
		e.key(Emulator.SOFT_LEFT);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		assertEquals(0, Account.prompt());
		assertEquals("the old record deleted, the new one written", null, e.records("TS_IM_ARCHIVE").get(300));
		assertEquals(302, e.records("TS_IM_ARCHIVE").size());
		Chat.leave(e, "Contacts");
		Roster.menu(e, "Saved chats", null);
		assertEquals(1036, Account.screen());
		e.key(Emulator.FIRE);
		assertEquals(1037, Account.screen());
		Field text = Animator.class.getDeclaredField("textLines");
		text.setAccessible(true);
		List<?> lines = (List<?>) text.get(ScreenStack.getExisting().current);
		assertEquals(2, lines.size());
		assertTrue(lines.get(0) + "", lines.get(0).toString().matches("alice.*: hello bob"));
		assertEquals("bob: hi alice", lines.get(1));
		e.key(Emulator.SOFT_RIGHT); // Back
		assertEquals(1036, Account.screen());
		e.key(Emulator.SOFT_LEFT);
		assertEquals(1030, Account.prompt());
		assertTrue(Account.promptText(), Account.promptText().replace("  ", " ").contains(name));
		e.key(Emulator.SOFT_LEFT);
		assertEquals(Arrays.asList(null, null), e.records("TS_IM_ARCHIVE").subList(300, 302));
		assertEquals(300, ChatController.getInstance().archiveRecords.length);
		e.key(Emulator.SOFT_RIGHT); // Back
		assertEquals(1022, Account.screen());
		Chat.open(e, "bob");
		e.command(e.command("Save chat"));
		Chat.shows(e, 1034);
		Account.type(e, "a");
		e.key(Emulator.FIRE);
		e.waitFor("chat form", 5000, () -> e.current() instanceof Form);
		Chat.leave(e, "Contacts");
		Roster.menu(e, "Saved chats", null);
		OptionList list = (OptionList) ScreenStack.getExisting().current;
		assertEquals(301, list.itemCount);
		assertEquals("a", list.getTextAt(0));
		assertEquals("chat001", list.getTextAt(1));
	}
}
