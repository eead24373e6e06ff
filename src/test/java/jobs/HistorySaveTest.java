package jobs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import harness.Account;
import harness.Chat;
import harness.Emulator;
import harness.Roster;
import org.junit.Test;
import com.oz.mobile.libraries.application.Messenger;

/**
 * Job 31, first half: an account that remembers its password (the record's first option) keeps
 * its chat history in msnconversations at sign-out; when the phone ends the app while signed in
 * (destroyApp), the history is written there and the contact lists to listsmsn
 * (HistoryRestoreTest reads them).
 */
public class HistorySaveTest {
	@Test
	public void historyAndListsStored() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger"));
		e.servers.setPresence("bob", "available", "");
		Account.signInRemembered(e, "alice@hotmail.com", "wonder");
		e.waitFor("bob on the contact list", 10000, () -> Account.screen() == 1022 && Roster.row("bob") != null);
		Chat.open(e, "bob");
		Chat.send(e, "hello bob");
		Chat.leave(e, "Contacts");
		Roster.menu(e, "Sign out", null);
		e.waitFor("the sign-in form", 10000, () -> Account.screen() == 1002);
		assertEquals(Arrays.asList("alice@hotmail.com", "@hotmail.com", "bob", "bob", "<", "hello bob"), conversation(e));
		Account.focus(e, 3); // Sign in, the password remembered
		e.key(Emulator.FIRE);
		e.waitFor("bob on the contact list", 10000, () -> Account.screen() == 1022 && Roster.row("bob") != null);
		Chat.receive(e, "bob", "ok bye");
		e.onEventThread(() -> ((Messenger) e.midlet).destroyApp(true));
		e.waitFor("the end", 5000, e::closed);
		List<String> record = conversation(e);
		assertEquals(Arrays.asList(">", "ok bye"), record.subList(record.size() - 2, record.size()));
		String lists = new String(e.records("listsmsn").get(0), "UTF-8");
		assertEquals(true, lists.contains("Friends") && lists.contains("bob") && lists.contains("carol"));
	}

	/** The one record of msnconversations: its four names, then the markers and texts. */
	private static List<String> conversation(Emulator e) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.records("msnconversations").get(0)));
		List<String> record = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			record.add(in.readUTF());
		in.readLong();
		in.readLong();
		in.readByte();
		while (in.available() > 0)
			record.add(in.readUTF());
		return record;
	}
}
