package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import org.junit.Test;
import unnamed.ChatCanvas;
import unnamed.ChatController;
import unnamed.FormScreen;
import unnamed.ScreenStack;
import unnamed.TextInputItem;

/** Job 27: multi-tap typing, '*' toggling the input mode (PHONE_PLATFORM 3), key '1' inserting a symbol (SymbolScreen 101) after the letter, from a symbol set of more than 128; a full field takes no digit; '1' on the domain list opens nothing. */
public class SymbolTest {
	@Test
	public void multiTapAndSymbol() throws Exception {
		Emulator e = new Emulator("com.oz.mobile.libraries.application.Messenger");
		byte[] started = "FirstTimeLaunched".getBytes();
		String symbols = new String(new char[125]).replace('\0', '-') + "#+=/?"; // more than a byte counts
		e.property("PHONE_PLATFORM", "3").store("chekFirstTime", started, started, started)
				.store("updatedSettings", Emulator.setting("WHERE_TO_FIND_CLIENT", "0"), Emulator.setting("SYMBOL_ARRAY", symbols)).start();
		e.waitFor("the end of start-up", 10000, () -> ChatController.getInstance().inPlatform);
		ChatCanvas form = (ChatCanvas) ScreenStack.getExisting().current;
		e.key(Emulator.DOWN); // the ID field of the sign-in form
		TextInputItem id = (TextInputItem) form.focusedItem;
		for (int i = 0; i < 30 && id.getText().length() > 0; i++)
			e.key(Emulator.CLEAR);
		e.key('2');
		e.key('2');
		e.key('*');
		assertEquals("ABC", id.getModeLabel());
		e.key('3');
		assertEquals("bD", id.getText());
		e.key('1'); // the pending D is closed first
		assertEquals(101, ((FormScreen) ScreenStack.getExisting().current).screenId);
		e.key(Emulator.RIGHT);
		e.key(Emulator.FIRE);
		assertEquals(form, ScreenStack.getExisting().current);
		assertEquals("bD,", id.getText());
		e.key('1');
		e.key(Emulator.UP); // wraps to the last row: position 130 of 135
		e.key(Emulator.FIRE);
		assertEquals("bD,#", id.getText());
		e.key('*');
		e.key('*');
		assertEquals("123", id.getModeLabel());
		id.setContent(new String(new char[id.maxLength]).replace('\0', '7'));
		e.key('5'); // a full field takes no digit
		assertEquals(id.maxLength, id.getText().length());
		e.key(Emulator.UP); // the domain list, no text field: '1' goes to it, and keys still work after
		e.key('1');
		e.key(Emulator.DOWN);
		assertEquals(id, form.focusedItem);
		assertTrue(e.errors.toString(), e.errors.isEmpty());
	}
}
