package jobs;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import harness.Chat;
import harness.Emulator;
import org.junit.Test;
import com.oz.mobile.libraries.application.Messenger;

/**
 * Job 31, first half: when the phone ends the app while signed in (destroyApp), the chat history
 * is written to msnconversations and the contact lists to listsmsn (HistoryRestoreTest reads them).
 */
public class HistorySaveTest {
	@Test
	public void historyAndListsStored() throws Exception {
		Emulator e = Chat.signedIn("bob");
		Chat.open(e, "bob");
		Chat.send(e, "hello bob");
		Chat.receive(e, "bob", "ok bye");
		e.onEventThread(() -> ((Messenger) e.midlet).destroyApp(true));
		e.waitFor("the end", 5000, e::closed);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.records("msnconversations").get(0)));
		List<String> record = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			record.add(in.readUTF());
		in.readLong();
		in.readLong();
		in.readByte();
		while (in.available() > 0)
			record.add(in.readUTF());
		assertEquals(Arrays.asList("alice@hotmail.com", "@hotmail.com", "bob", "bob", "<", "hello bob", ">", "ok bye"), record);
		String lists = new String(e.records("listsmsn").get(0), "UTF-8");
		assertEquals(true, lists.contains("Friends") && lists.contains("bob") && lists.contains("carol"));
	}
}
