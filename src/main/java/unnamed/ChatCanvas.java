/*
 * Holds a vertical list of Component items with one focused item, routes keys to it and scrolls
 * the list one item at a time. firstVisible is the top drawn item and scrollY the summed height
 * above it; adjustScroll, updateScrollOffset, fitsOnScreen and drawContent all measure an item as
 * its height plus a 5-pixel gap. Focus moves through onUp, onDown and focusItem, which report
 * moves through navigateFor and the controller. An open drop-down submenu takes over the arrow and
 * soft keys, and '1' or the menu key opens a SymbolScreen for the focused input. Key handlers
 * stamp lastActivity so onTick can flag an idle timeout.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatCanvas extends FormScreen 
{
	/**
	 * Components whose onTick runs each time the screen ticks.
	 */
	private Vector updatables = new Vector();
	public Vector items;
	public DropDownList subMenu;
	public Component focusedItem;
	public boolean subMenuOpen = false;
	private ChatController parentScreen;
	public SymbolScreen symbolScreen;
	public long lastActivity;
	// Index of the first item drawn on screen.
	public int firstVisible = 0;
	public boolean visible = false,
			idleTimerEnabled = false,
			drawBorder = true;
	/**
	 * Static, so the flag is shared by all canvases; onTick sets it when more than 30000 ms have
	 * passed since the last stamped key.
	 */
	public static boolean idleTimedOut = false;

	public final Component itemAt(int index) {
		// Returns null instead of throwing for an index outside 0..size-1.
		return index < items.size() && index >= 0 ? (Component) items
				.elementAt(index) : null;
	}

	public final void dispatchKey(int key) {
		super.dispatchKey(key);
		// After the base screen has handled the key, digit keys other than '#' (35) and '*' (42)
		// also go once to a focused text input.
		if (focusedItem != null)
			if (focusedItem instanceof TextInputItem)
				if (key != 35 && key != 42 && isDigit(key))
					((TextInputItem) focusedItem).handleKeyOnce(key);
	}

	public final void onKeyReleased(int key) {
		// For a focused text input, a held digit unlocks its keys instead of repeating; any other
		// key repeats through the base screen.
		if (focusedItem==null||!(focusedItem instanceof TextInputItem)) super.onKeyReleased(key);
		else if (key!=35&&key!=42&&isDigit(key)) ((TextInputItem)focusedItem).unlockKeys();
	}
	public final void onShown() {
		if (focusedItem!=null&&focusedItem instanceof TextInputItem) {
			TextInputItem tii = (TextInputItem) focusedItem;
			// Only kind 3 inputs are touched here; onLeave locks masking on the same kind.
			if (tii.kind==3) tii.checkPendingRedraw();
		}
	}
	public final void onLeave() {
		for (int i = 0; i < items.size(); ++i) {
			Component it = (Component) items.elementAt(i);
			if (it instanceof TextInputItem) {
				TextInputItem tii = ((TextInputItem) it);
				if (tii.kind == 3)
					tii.lockMasking();
			}
		}
				
		// Clears the multi-tap timing and owner kept in StringUtil so they do not carry into the
		// next screen.
		StringUtil.markKeyTime();
		StringUtil.resetMultiTapOwner();
	}
	public final void onTick() {
		if (idleTimerEnabled) {
			// Because lastActivity starts at 0, this reports a timeout on entry until some key
			// handler has stamped the time.
			idleTimedOut = System.currentTimeMillis() - lastActivity > 30000;            
		}
		for ( int i = 0; i < updatables.size(); ++i )
            ((Component) updatables.elementAt(i)).onTick();
		if ((focusedItem instanceof TextInputItem)) {
			focusedItem.onTick();
		}
    }

	public final void onRight() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		// While a drop-down's submenu is open, right is ignored here.
		if (!(focusedItem instanceof DropDownList) || !subMenuOpen) {
			// Moves the cursor only when it is before the end of the text, or when the field
			// scrolls and holds text; otherwise the key goes to the scroll bar if one is set.
			if (focusedItem instanceof TextInputItem
					&& (focusedItem.enabled
							&& ((TextInputItem) focusedItem).cursor < ((TextInputItem) focusedItem).getText().length()
							|| focusedItem.wrap && ((TextInputItem) focusedItem).getText().length() > 0)) {
				((TextInputItem) focusedItem).handleRightKey();
			} else {
				if (scrollBar != null) {
					super.onRight();
					return;
				}
				if (focusedItem instanceof TextInputItem) {
					int mode = ((TextInputItem) focusedItem).inputMode;
					if (0 != 0) {
						onDown();
						return;
					}
				}
			}
		}
	}

	public final void onLeft() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		if (!(focusedItem instanceof DropDownList) || !subMenuOpen) {
			if (focusedItem instanceof TextInputItem
					&& (focusedItem.enabled && ((TextInputItem) focusedItem).cursor > 0
							|| focusedItem.wrap && ((TextInputItem) focusedItem).getText().length() > 0)) {
				((TextInputItem) focusedItem).handleLeftKey();
				return;
			}
			if (scrollBar != null) {
				super.onLeft();
				return;
			}
			// A focused kind 13 HiddenItem treats left as up.
			if (focusedItem instanceof ListItem && focusedItem.kind == 13)
				onUp();
		}
	}

	public final void onLeftSoftKey() {
		// Pending text input is committed first; with the submenu open the key then picks its
		// highlighted entry instead of running the base soft-key command.
		if (idleTimerEnabled || focusedItem instanceof TextInputItem) {
			if (idleTimerEnabled)
				lastActivity = System.currentTimeMillis();
			if (focusedItem instanceof TextInputItem)
				((TextInputItem) focusedItem).commitPending();
		}
		if (!subMenuOpen) {
			super.onLeftSoftKey();
			return;
		}
		subMenu.notifyListener();
	}

	public final void onRightSoftKey() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		if (!subMenuOpen) {
			super.onRightSoftKey();
			return;
		}
		// Closes the submenu; drawSoftKeys labels this key as done while it is open.
		subMenu.expanded = false;
		subMenuOpen = false;
	}

	public final void onBack() {
		if (screenId == 1049) { // the plans are left as the other subscription pages are (Animator)
			navigator.handleCommand(BaseConfig.backCommand, this);
			return;
		}
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		// Disabled items ignore the action key.
		if (focusedItem != null && focusedItem.enabled)
			focusedItem.onClearKey();
	}

	private void layoutItems() {
		// contentHeight sums each item's height plus the gap (three 20-pixel items give 75) before
		// updateScrollRange uses it; each item then gets the content width and lays itself out.
		contentSize = 0;
		for (int i = 0; i < items.size(); ++i) {
			Component item = (Component) items.elementAt(i);
			contentSize += item.getItemHeight() + 5;
		}
		int i = 0;
		contentSize = contentSize;
		computeLayout();
		for (; i < items.size(); ++i) {
			Component item = (Component) items.elementAt(i);
			item.width = screenWidth;
			item.layout();
		}
	}

	private void updateScrollOffset() {
		int index = items.indexOf(focusedItem);
		for (int i = firstVisible; i <= index; ++i)
			((Component) items.elementAt(i)).getItemHeight();
		// scrollY is the height above firstVisible: items of 20, 30 and 25 with firstVisible 2
		// give (20+5)+(30+5) = 60.
		int h = 0;
		for (int i = 0; i < firstVisible; ++i)
			h += ((Component) items.elementAt(i)).getItemHeight() + 5;
		scrollPosition = h;
	}

	// Whether the item at the given index is fully visible below firstVisible.
	private boolean fitsOnScreen(int index, int step) {
		// Sums items from firstVisible + step (always +1 when firstVisible is 0) up to, but not
		// including, index. It fails when that sum plus title, footer and margin exceeds the
		// screen minus the first item. Example: screen 200, title and footer 20, first item 15,
		// others 25, step 0 (margin 5): index 5 gives 120 + 45 = 165 ≤ 180 and fits; index 6 gives
		// 195 and fails.
		if (index > items.size())
			index = items.size();
		int h = 0;
		int margin;
		if (step != 0)
			margin = 0;
		else
			margin = 5;
		if (firstVisible <= 0)
			step = 1;
		for (int i = firstVisible + step; i < index; ++i)
			h += ((Component) items.elementAt(i)).getItemHeight() + 5;
		int firstHeight = ((Component) items.elementAt(firstVisible)).getItemHeight() + 5;
		if (firstHeight != h && h + titleHeight + footerHeight + margin > screenHeight - firstHeight)
			return false;
		return true;
	}

	private void resetCursors() {
		for (int i = 0; i < items.size(); ++i) {
			Component item = (Component) items.elementAt(i);
			if (item instanceof TextInputItem) {
				// When the focus shows a cursor, other non-kind-3 inputs rewind theirs to 0. Every
				// input drops its pending key and the shared tapIndex restarts; the focused
				// input's cursor then moves to the end of its text.
				// The address fields, whose wrapping handleItemEvent turns off, keep their cursor.
				if (((TextInputItem) item).kind != 3 && focusedItem != null && item != focusedItem
						&& focusedItem.wrap)
					((TextInputItem) item).setCursor(0);
				((TextInputItem) item).pendingDelete = false;
				TextInputItem.idleTicks = 0;
			}
		}
		if (focusedItem instanceof TextInputItem && focusedItem.wrap)
			((TextInputItem) focusedItem).setCursor(((TextInputItem) focusedItem).getText().length());
	}

	public final void focusItem(Component item) {
		if (items.contains(item)) {
			int index = items.indexOf(item);
			if (index < items.size()) {
				Component target = (Component) items.elementAt(index);
				// The old focus is reset only when focus actually changes, which expects a current
				// focus to exist.
				if (target != focusedItem)
					focusedItem.resetPressed();
				if (target != null) {
					focusedItem = target;
					focusedItem.select();
				}
			}
			adjustScroll();
		}
	}

	public final void addItem(Component item) {
		// The condition is always true, so items are always appended at the end.
		if (-1 < 0)
			items.addElement(item);
		else
			items.insertElementAt(item, -1);
		item.navigator = this;
		// The first focusable item added becomes the focus, but takeFocus runs only if it fits on
		// screen.
		if (focusedItem == null && item.focusable) {
			focusedItem = item;
			if (fitsOnScreen(items.indexOf(focusedItem), 0))
				focusedItem.select();
		}
		if (parentScreen != null)
			item.app = parentScreen;
		layoutItems();
		updateScrollOffset();
		// Adding any kind 3 item turns on the idle timer for the whole canvas.
		if (item.kind == 3)
			idleTimerEnabled = true;
	}

	public final void onUp() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		if (!subMenuOpen) {
			Component previous = focusedItem;
			int index = 0;
			if (focusedItem != null) {
				index = items.indexOf(focusedItem);
				// The current focus keeps its focus state if it fits and is reset otherwise,
				// before the upward search.
				if (fitsOnScreen(index, 0))
					focusedItem.select();
				else
					focusedItem.resetPressed();
			}
			int i = index - 1;
			// With no focus (index -1) the search is skipped.
			if (index < 0)
				i = -1;
			for (; i >= 0; --i) {
				Component item = (Component) items.elementAt(i);
				// Takes the nearest focusable item above that fits; the previous item is reset
				// only when one is found.
				if (item != null && item.focusable && fitsOnScreen(items.indexOf(item), 0)) {
					focusedItem = item;
					focusedItem.pressed = true;
					previous.resetPressed();
					break;
				}
			}
			if (focusedItem != null && parentScreen != null) {
				navigateFor(focusedItem, 3);
				parentScreen.handleItemEvent(focusedItem, 3);
			}
			int scrolled = 0;
			// With no candidate above, the list scrolls up one item instead, unless it is already
			// at the top.
			if (i == -1) {
				items.elementAt(0);
				if (firstVisible <= 0)
					return;
				scrolled = 1;
				--firstVisible;
				updateScrollOffset();
			}
			// A single-item list skips adjustScroll and the cursor reset.
			if (items.size() > 1) {
				if (scrolled == 0)
					adjustScroll();
				resetCursors();
				return;
			}
			return;
		}
		subMenu.selectPreviousItem();
	}

	public final void onDown() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		if (subMenuOpen) {
			subMenu.selectNextItem();
			return;
		}
		int index = 0;
		int count = itemCount();
		boolean fits = false;
		Component previous = focusedItem;
		if (focusedItem != null)
			fits = fitsOnScreen(items.indexOf(focusedItem), 1);
		if (focusedItem != null && focusedItem.focusable) {
			// When the focus does not fit, index stays 0, so the search starts at item 1 rather
			// than after the focus.
			if (fits) {
				index = items.indexOf(focusedItem);
				focusedItem.select();
			} else {
				focusedItem.resetPressed();
			}
		}
		int i = index + 1;
		while (i < count) {
			Component item = (Component) items.elementAt(i);
			if (item == null || !item.focusable || !fitsOnScreen(items.indexOf(item), 1)) {
				++i;
				continue;
			}
			focusedItem = item;
			focusedItem.pressed = true;
			previous.resetPressed();
			index = i;
			break;
		}
		if (focusedItem != null && parentScreen != null) {
			navigateFor(focusedItem, 4);
			parentScreen.handleItemEvent(focusedItem, 4);
		}
		int h = 0;
		// h is the height of everything from firstVisible to the end of the list.
		for (int j = 0; j < count; ++j) {
			Component item = (Component) items.elementAt(j);
			if (j >= firstVisible)
				h += item.getItemHeight() + 5;
		}
		int scrolled = 0;
		// Scrolls down one item only when no focusable item was reached, the focus was not the
		// last item and the remaining items overflow the viewport.
		if (i == count && index != count - 1 && h > scrollbarLength) {
			if (firstVisible < count)
				++firstVisible;
			scrolled = 1;
			updateScrollOffset();
		}
		if (items.size() > 1) {
			if (scrolled == 0)
				adjustScroll();
			resetCursors();
		}
	}

	public final void onFire() {
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		if (focusedItem != null) {
			// A non-focusable focus first jumps to the next focusable item after it, if any.
			if (!focusedItem.focusable) {
				int count = itemCount();
				for (int i = items.indexOf(focusedItem) + 1; i < count; ++i) {
					Component item = (Component) items.elementAt(i);
					if (item.focusable) {
						focusedItem = item;
						break;
					}
				}
			}
			// When fire shares the left soft key's command and a kind 1, 2, 3 or 5 item has focus,
			// fire acts as the left soft key; otherwise the item activates.
			if (leftCommand != null && middleCommand == leftCommand
					&& (focusedItem.kind == 2 || focusedItem.kind == 1 || focusedItem.kind == 5 || focusedItem.kind == 3))
				onLeftSoftKey();
			else
				focusedItem.notifyListener();
			navigateFor(focusedItem, 5);
			// A command item (kind 8, e.g. sign in) runs its command, which navigateFor made the
			// fire command.
			if (focusedItem.kind == 8)
				super.onFire();
		}
	}

	private void adjustScroll() {
		int index = items.indexOf(focusedItem);
		int h = 0;

		// Determine height at current firstVisible.
		for (int i = firstVisible; i <= index; ++i)
			h += ((Component) items.elementAt(i)).getItemHeight() + 5;

		int available = screenHeight - titleHeight - footerHeight - 5;
		if (scrollBar != null)
			available -= scrollBar.lineCount;
		// A focus above firstVisible snaps firstVisible to it. Otherwise the method recurses one
		// item at a time until the items from firstVisible through the focus fit. Example:
		// available 150, 40-pixel items (45 with gap), focus 3, firstVisible 0: 180 > 150, so
		// firstVisible becomes 1, 135 fits, and scrollY is 45.
		if (firstVisible > index && index != -1)
			firstVisible = index;
		else if (h > available) {
			++firstVisible;
			adjustScroll();
		}

		h = 0;
		for (int i = 0; i < firstVisible; ++i)
			h += ((Component) items.elementAt(i)).getItemHeight() + 5;
		scrollPosition = h;
	}

	public final void drawContent(Graphics g) {
		enabled = false;
		if (drawBorder)
			fillContentBackground(g, palette[0]);
		int topPadding = 0;
		if (scrollBar != null) {
			// The scroll bar is marked clean while the submenu is open or the focused input holds
			// text, and dirty otherwise.
			scrollBar.dirty = (focusedItem instanceof DropDownList)
					&& subMenuOpen == true
					|| (focusedItem instanceof TextInputItem)
					&& ((TextInputItem) focusedItem).getText().length() > 0 ? false : true;
			scrollBar.paintItems(g);
			topPadding += scrollBar.lineCount;
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		drawHeader(g, topPadding);
		topPadding += titleHeight + 5;

		final int available = screenHeight - topPadding - footerHeight;
		int height = 0;
		Component item;
		// An item that starts inside the space above the footer is painted even if it runs past
		// it; the clip is reset afterwards.
		for (int i = firstVisible, count = items.size(); i < count
					&& height <= available; topPadding += item
					.getItemHeight() + 5) {

			item = (Component) items.elementAt(i);
			// Kind 13 items are not painted but still take up their height.
			if (item.kind != 13)
				item.paint(g, 0, topPadding);
			height += item.getItemHeight() + 5;

			++i;
		}
		// The submenu is drawn last so it overlays the items.
		if (subMenuOpen)
			subMenu.paintList(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final int[] getColors() {
		// Returns the palette array itself, so changes made through it show up in drawing.
		return palette;
	}

	public final void clearItems() {
		items.removeAllElements();
		if (focusedItem != null)
		    focusedItem.resetPressed();
		focusedItem = null;
		firstVisible = 0; 
		subMenuOpen = false;
		subMenu = null;
		// With no items, contentHeight becomes 0 and the scroll range is recomputed.
		layoutItems();
	}
	public final void onMenu() {
		// When highlightColor equals BaseConfig.keyRepeat, the menu key cycles the focused input's
		// mode; otherwise it opens the symbol screen.
		if (highlightColor==BaseConfig.keyRepeat) {
			if (focusedItem!=null&&(focusedItem instanceof TextInputItem)) ((TextInputItem)focusedItem).cycleInputMode();
			return;
		}
		openSymbolScreen();
	}
	public final void onPause() {
		if (focusedItem!=null&&(focusedItem instanceof TextInputItem)) ((TextInputItem)focusedItem).insertChar(' ');
	}
	public final int getScrollOffset()
	{
		// Returns -1 when nothing is focused.
		return indexOfFocus();
	}

	private int itemCount() {
		return items.size();
	}

	public final int indexOfFocus() {
		return items.indexOf(focusedItem);
	}

	public ChatCanvas(int id) {
		super(id);
		lastActivity = 0;
		drawBorder = true;
		items = new Vector();
		active = true;
		timeoutMs = 50;

		initColors2();
	}
	
	public final boolean handleCustomKey(int key) {		
		if (idleTimerEnabled)
			lastActivity = System.currentTimeMillis();
		// Always returns true, so every key reaching here counts as handled. A '1' on a TextInputItem
		// reads its mode; other digits, and a '1' on another item, go to handleKey.
		if (focusedItem != null && focusedItem.enabled)
			if (isDigit(key)) {
				// '1' opens the symbol screen unless the input mode is 3.
				if (key == '1' && focusedItem instanceof TextInputItem && ((TextInputItem) focusedItem).inputMode != 3) {
					openSymbolScreen();
					return true;
				}
				focusedItem.handleKey(key);
			}
		return true;
	}
	
	private void openSymbolScreen() {
		if (focusedItem!=null) {
			// Only kinds 1, 2, 3, 5 and 14 open the picker, and a new SymbolScreen is built each
			// time so it shows the latest recent-symbol order.
			switch (focusedItem.kind) {
			case 1:
			case 2:
			case 3:
			case 5:
			case 14:
				symbolScreen = new SymbolScreen( this );
				focusedItem.onEnter();
				ImageGridView.setMode(0);
				symbolScreen.showSelector = false;
				ChatClient.getInstance().displayManager.openScreen( symbolScreen );
			}
		}
	}
	public final void drawSoftKeys(Graphics g) {
		// With the submenu open, the soft keys read select and done, matching onLeftSoftKey
		// picking the entry and onRightSoftKey closing the list.
		if (subMenuOpen) {
			if (footerEnabled)
				drawFooterBar( g );
			drawSoftKey( g, 0, leftY, leftWidth, leftHeight, BaseConfig.selectCommand.label, 4 );
			drawSoftKey( g, rightX, rightY, rightWidth, rightHeight,
					BaseConfig.doneCommand.label, 8 );
			return;
		}
		super.drawSoftKeys(g);
	}

	public final void navigateFor(Component item, int op) {
		ActionListener al = navigator;
		MenuCommand cmd = null;
		// Op is 3 from onUp, 4 from onDown and 5 from onFire. Kinds 1–3 pass a null command unless
		// firing or the list has one item, which changes nothing. Kind 4 uses menu when checked
		// and back otherwise, kinds 6 and 7 use select, and kind 8 uses its own command.
		switch (item.kind) {
		case 1:
		case 2:
		case 3:
			if (op == 5 || items.size() <= 1)
				return;
			break;
		case 4:
			al = navigator;
			if (!((ListItem2) item).checked)
				cmd = BaseConfig.backCommand;
			else
				cmd = BaseConfig.menuCommand;
			break;
		case 6:
		case 7:
			cmd = BaseConfig.selectCommand;
			break;
		case 8:
			cmd = item.command;
			break;
		default:
			return;

		}

		setNavigation(al, cmd);
	}

	private void initColors2() {
		// Entry 0 fills the content background in drawContent; callers read the rest through
		// getColors.
		palette = new int[]{ChatClient.resources.getColor(95),
				0xffffff,
				ChatClient.resources.getColor(96),
				0xffffff,
				ChatClient.resources.getColor(202),
				ChatClient.resources.getColor(101),
				ChatClient.resources.getColor(64),
				ChatClient.resources.getColor(21),
				ChatClient.resources.getColor(19),
				ChatClient.resources.getColor(20),
				ChatClient.resources.getColor(98),
				0x000000,        
				ChatClient.resources.getColor(23),
				0xffffff,
				0xcccccc,
				ChatClient.resources.getColor(25),
				0xffffff,
				ChatClient.resources.getColor(26),
				ChatClient.resources.getColor(27),
				0x000000,        
				ChatClient.resources.getColor(22),
				ChatClient.resources.getColor(24)};
	}

	public ChatCanvas(ChatController parent, int id) {
		this(id);
		parentScreen = parent;
		initColors2();
	}
	
	public final void setScrollBar( MessageList msgList, Messenger msger ) {
		// The message list draws above the title, and its lineCount is taken from the item space
		// in adjustScroll and drawContent.
		scrollBar = msgList;
		messenger = msger;
	}
}
