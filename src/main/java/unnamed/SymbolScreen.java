/*
 * Shows a 5x5 grid of symbol characters and inserts the chosen one into the owning canvas's
 * focused text input. Recently used symbols are listed first, then the full set. On select,
 * handleCommand maps the grid position back to one of the two arrays, moves the character to the
 * front of the recent list and returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SymbolScreen extends ImageGridView implements ActionListener {
	private ChatCanvas owner;
	private ChatClient app;
	private ScreenStack display;
	/**
	 * Static, so both arrays are read from resources only once and the recent order carries over
	 * to every later SymbolScreen.
	 */
	private static char symbols[], recentSymbols[];
	// Number of recently used symbols shown ahead of the full symbol set.
	public static int recentCount;

	public SymbolScreen(ChatCanvas parent) {
		super(101);
		owner = parent;
		app = ChatClient.getInstance();
		display = app.displayManager;
		loadState = 1;
		setGridSize(5, 5);
		if (symbols == null) {
			final String symbolString = ChatClient.resources
					.getSettingByKey("SYMBOL_ARRAY");
			symbols = new char[symbolString.length()];
			for (int i = 0; i < symbols.length; ++i)
				symbols[i] = symbolString.charAt(i);
		}
		if (recentSymbols == null) {
			final String recentSymbolString = ChatClient.resources
					.getSettingByKey("RECENT_SYMB_ARRAY");
			recentSymbols = new char[recentSymbolString.length()];
			for (int i = 0; i < recentSymbols.length; ++i)
				recentSymbols[i] = recentSymbolString.charAt(i);
		}
		recentCount = recentSymbols.length;
		// Position i below recentCount shows recentSymbols[i]; later positions show symbols[i -
		// recentCount], so with 4 recent symbols position 6 is symbols[2].
		for (int i = 0, count = recentCount + symbols.length; i < count; ++i)
			super.addItem(String.valueOf(i < recentCount ? recentSymbols[i]
					: symbols[i - recentCount]), null);
		super.setItemsData(5, 5);

		setCommand(BaseConfig.helpCommand, 1);
		setNavigation(this, BaseConfig.selectCommand);
		setHeaderImage(ChatClient.resources.getImage("/im_header"));		
		setBannerImage(ChatClient.resources.getImage("/downarrow"),
				ChatClient.resources.getImage("/uparrow"));
		navigator = this;
		multiSelect = true;
		columnCount = recentCount;
		needsRedraw = true;
	}

	public final void onLeave() {
		needsRedraw = false;
	}

	public final void handleCommand(Command command, Object caller) {
		// Any command other than select, such as help, closes the picker without inserting.
		if (command != BaseConfig.selectCommand) {
			needsRedraw = false;
			display.goBack();
			return;
		}

		// Get the selected character.
		char result;
		if (getScrollOffset() >= recentCount)
			result = symbols[getScrollOffset() - recentCount];
		else
			result = recentSymbols[getScrollOffset()];

		// Move the selected character to the front of the recent symbols.
		if (recentSymbols[0] != result) {
			// Searches from the end; a miss leaves i at -1, which becomes 0 so the whole list
			// shifts and the last entry drops out.
			int i = recentCount - 1;
			for (; i >= 0; --i) {
				if (recentSymbols[i] == result)
					break;
			}
			if (i < 0)
				i = 0;
			int count = recentCount;
			if (i > 0)
				count = i + 1;
			// Shifts slots 0..count-2 one place right and writes the pick to slot 0: recent
			// [a,b,c,d] with pick c (count 3) becomes [c,a,b,d], and pick e becomes [e,a,b,c].
			while (count > 0) {
				recentSymbols[(count > 1 ? count - 1 : 0)] = (count > 1 ? recentSymbols[count - 2]
						: result);
				--count;
			}
		}
		((TextInputItem) owner.focusedItem).insertText(String.valueOf(result));
		display.goBack();
		needsRedraw = false;
	}
}
