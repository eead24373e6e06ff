/*
 * Signs alice in on the contacts.txt fixture and opens carol's details from her row's menu. It
 * then checks the texts on the details form and waits for her picture, which reaches her row after
 * the form is already shown.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Account;
import harness.Emulator;
import harness.Roster;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import unnamed.Component;
import unnamed.MenuEntry;

/**
 * Job 21: carol's details (1059) from her menu show her status, name and address, and the
 * picture the server holds for her arrives with the details' presence request (1042).
 */
public class ContactDetailsTest {
	@Test
	public void showsDetailsAndPicture() throws Exception {
		Emulator e = Account.start(new Emulator("com.oz.mobile.libraries.application.Messenger",
				"src/test/resources/jobs/contacts.txt"));
		Account.signInToRoster(e, "alice@hotmail.com", "wonder");
		Roster.select(e, "carol");
		// The row is held before the menu opens, so the wait below keeps polling this same object
		// once the details screen is up.
		MenuEntry carol = (MenuEntry) Roster.row("carol");
		Roster.menu(e, "Contact", "Contact details");
		assertEquals(1059, Account.screen());
		// Gathering every item's text lets a failed check print all the texts the form shows.
		List<String> texts = new ArrayList<>();
		for (Object item : Account.form().items)
			texts.add(((Component) item).text);
		assertTrue(texts.toString(), texts.contains("Busy"));
		assertTrue(texts.toString(), texts.contains("Carol"));
		assertTrue(texts.toString(), texts.contains("carol"));

		// The picture comes in after the form, so the size checks wait here for up to 5 s.
		e.waitFor("carol's picture", 5000, () -> carol.icon != null);
		assertEquals(4, carol.icon.getWidth());
		assertEquals(3, carol.icon.getHeight());
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
