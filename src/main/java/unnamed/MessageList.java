package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class serves as the chat message view, the command menu, the popup, the
 * tab bar and the gradient painter; the instance fields are reused by each role.
 */
public final class MessageList implements Runnable {

	private static final int POPUP_KIND_EXCLUSIVE = 1007;

	private static final int TICK_MILLIS = 300;

	private static Hashtable subCommands;

	private static ScreenStack display;

	private static Hashtable subCommandIcons;

	private static int[] colors;

	private static Image commandIcon;

	private static Vector currentSubCommands;

	private static MessageList instance;

	private static Image defaultIcon;

	private static MessageList listInstance;

	private static MessageList sharedInstance;

	private static boolean animating;

	private static int menuY;

	private static int subMenuY;

	private static int maxVisibleRows;

	private static int subScrollOffset;

	private static int textScrollOffset;

	private static int menuWidth;

	private static int scrollBarWidth = 1;

	private static int digitWidth;

	private static int subMenuWidth;

	private static int subMenuSize;

	private static int menuHeight;

	private static int menuScrollOffset;

	private static int textScrollStep;

	private static int subMenuHeight;

	private static int menuX;

	private static int itemHeight;

	private static int subMenuLeft;

	public static boolean needsRedraw;

	public static boolean needsLayout = true;

	public static int selectedIndex;

	private int[] gradientColors;

	private Font font;

	private Contact contact;

	private MenuCommand leftCommand;

	private Thread updateThread;

	private Image topImage;

	private MessageList scrollPainter;

	private ThemeManager lastItem;

	private Vector commands;

	private Image icon;

	private long idleTicks;

	private Vector subItems;

	private long startTime;

	private String sourceText;

	private Image popupImage;

	private int bgColorNormal;

	private boolean lastLineFlag;

	private int scrollOffset;

	private int padding;

	private int frameOffset;

	private int fgColor;

	public String titleText;

	public ActionListener listener;

	public Object payload;

	public long lastActivity;

	public int itemCount;

	public Vector items;

	public boolean pendingRedraw;

	public boolean dirty;

	public int itemWidth;

	public MenuCommand rightCommand;

	public MessageList selectionPainter;

	public String lastTitle;

	public boolean scrollable;

	public String subtitleText;

	public MessageList separatorPainter;

	public int cursor;

	public int listWidth;

	public MessageList normalPainter;

	public boolean subMenuOpen;

	public boolean repaintNeeded;

	public int rowHeight;

	public int scrollPos;

	public int wrapWidth;

	public int topY;

	public int lineCount;

	public int labelY;

	public int rowCount;

	public int textX;

	public int visibleRows;

	public int itemTotal;

	/**
	 * Ticks of the roster's blinking new-message icon for this conversation.
	 */
	public int blinkCounter;

	public void invalidate() {
		this.dirty = true;
	}

	public void invalidateAll() {
		this.dirty = true;
	}

	public void clearDirty() {
		this.dirty = false;
	}

	public void resetItemCount() {
		this.itemCount = 0;
	}

	public void scrollUp() {
		this.scrollable = false;
		moveCursor(-1);
	}

	public void scrollDown() {
		this.scrollable = false;
		moveCursor(1);
	}

	public void clearHandlers() {
		this.leftCommand = null;
		this.rightCommand = null;
	}

	public void setHandlers(MenuCommand leftSoftKey, MenuCommand rightSoftKey) {
		this.leftCommand = leftSoftKey;
		this.rightCommand = rightSoftKey;
	}

	public void setImages(Image topImage, Image icon) {
		this.topImage = topImage;
		this.icon = icon;
	}

	public void setFlags(boolean subMenuOpen, boolean lastLineFlag) {
		this.subMenuOpen = subMenuOpen;
		this.lastLineFlag = lastLineFlag;
	}

	public final void setPosition(int itemWidth, int cursor) {
		this.itemWidth = itemWidth;
		this.cursor = cursor;
	}

	private MessageList(int startColor, int endColor, int strokeStyle, int startPercent, int endPercent,
			boolean dirty, boolean pendingRedraw, boolean scrollable) {
		this.lineCount = 2;
		this.itemCount = 4;
		this.visibleRows = 5;

		this.itemWidth = startColor;
		this.cursor = endColor;
		this.listWidth = strokeStyle;
		this.bgColorNormal = startPercent;
		this.rowHeight = endPercent;
		this.dirty = dirty;
		this.pendingRedraw = pendingRedraw;
		this.scrollable = scrollable;
	}

	public MessageList(boolean first, boolean second, boolean third) {
		this.rowHeight = 2;
		this.visibleRows = 5;
		this.fgColor = 16777215;
		this.bgColorNormal = 16777215;
		this.labelY = 16777215;

		this.padding = 16711680;
		this.font = FormScreen.bodyFont;
		this.dirty = true;
		this.cursor = 0;
		this.textX = 0;
		this.scrollPos = 0;
		this.itemCount = 0;
		this.scrollable = false;
		this.pendingRedraw = false;
		this.subMenuOpen = false;
		this.lastLineFlag = false;
		this.frameOffset = 0;

		this.items = new Vector(this.visibleRows, 1);

		ChatClient.resources.getColor("CTUS");
		this.labelY = ChatClient.resources.getColor("CTBF");
		this.fgColor = ChatClient.resources.getColor("CTBGF");
		this.bgColorNormal = ChatClient.resources.getColor("CTBGNF");
		this.padding = ChatClient.resources.getColor("CTBR");

		this.rowCount = 3;

		this.selectionPainter = new MessageList(ChatClient.resources.getColor("TABFDG"),
				ChatClient.resources.getColor("TABFLG"), 0, false, false);
		this.selectionPainter.setDisplayMode(true, this.rowCount, this.padding);

		this.normalPainter = new MessageList(ChatClient.resources.getColor("TABDG"),
				ChatClient.resources.getColor("TABLG"), 0, false, false);
		this.normalPainter.setDisplayMode(true, this.rowCount, this.padding);

		this.separatorPainter = new MessageList(ChatClient.resources.getColor("CTBL"),
				ChatClient.resources.getColor("CTBL"), 0, false, false);
		this.separatorPainter.setDisplayMode(true, this.rowCount, this.padding);

		this.itemCount = ChatClient.resources.getIntValue(187, 10);
		this.listWidth = FormScreen.screenWidth;

		this.wrapWidth = this.font.getHeight();
	}

	private MessageList(boolean listMode) {
		this.font = FormScreen.bodyFont;

		this.rowCount = 0;
		this.scrollOffset = 0;
		this.dirty = true;
		this.wrapWidth = 0;
		this.padding = 0;
		this.itemWidth = 0;
		this.scrollPos = 0;
		this.rowHeight = 0;
		this.cursor = 0;
		this.listWidth = 0;
		this.repaintNeeded = true;
		this.scrollable = true;
		this.frameOffset = 0;
		this.lineCount = 0;
		this.visibleRows = 0;
		this.commands = new Vector(9, 1);
		this.items = new Vector(9, 1);
		this.subItems = new Vector();

		colors = new int[] { ChatClient.resources.getColor(43), ChatClient.resources.getColor(48),
				ChatClient.resources.getColor(49), ChatClient.resources.getColor(51), ChatClient.resources.getColor(54),
				ChatClient.resources.getColor(56), ChatClient.resources.getColor(58), ChatClient.resources.getColor(59),
				ChatClient.resources.getColor(60), ChatClient.resources.getColor(53), ChatClient.resources.getColor(46),
				ChatClient.resources.getColor(45), ChatClient.resources.getColor(44), ChatClient.resources.getColor(52),
				ChatClient.resources.getColor(55), ChatClient.resources.getColor(57) };

		layoutMetrics();
	}

	private MessageList(boolean first, boolean second) {
		this.subItems = new Vector();
		this.textX = 0;
		this.startTime = 0L;
		this.idleTicks = 0L;
		this.lastActivity = 0L;
		this.pendingRedraw = false;
		this.leftCommand = BaseConfig.yesCommand;
		this.rightCommand = BaseConfig.noCommand;
		this.wrapWidth = 0;
		this.topY = 0;
		this.scrollPos = 0;
		this.lineCount = 0;
		this.visibleRows = 0;
		this.listWidth = 0;
		this.font = BaseConfig.boldFont;
		this.rowHeight = 0;
		this.scrollable = false;
		this.scrollOffset = 0;
		this.rowCount = 0;
		this.cursor = 0;
		this.labelY = 0;
		this.itemCount = 0;
		this.itemWidth = 0;
		this.padding = 0;
		this.frameOffset = 0;

		this.visibleRows = FormScreen.screenWidth * 8 / 10;
		this.scrollPos = (FormScreen.screenWidth - this.visibleRows) / 2 - 3;
		this.wrapWidth = this.visibleRows - 20;

		resetHandlers();
		this.scrollPainter = new MessageList(16777215, 13421772, 0, false, false);

		this.gradientColors = new int[] { ChatClient.resources.getColor("CPTB"), ChatClient.resources.getColor("CPIB"),
				ChatClient.resources.getColor(73), ChatClient.resources.getColor(74), ChatClient.resources.getColor("CPF"),
				0, 16777215, ChatClient.resources.getColor("CPB") };

		this.scrollPainter.setPosition(this.gradientColors[2], this.gradientColors[3]);
		scrollBarWidth = ChatClient.resources.getIntValue(181, 10);
		this.padding = ChatClient.resources.getIntValue(169, 10);
		this.padding = FormScreen.screenHeight * this.padding / 100;
	}

	public void appendMessage(String text, String direction, Contact contact) {
		try {
			synchronized (this.items) {
				int scrollToBottom = 0;
				if (this.lineCount == 0) {
					this.lineCount = FormScreen.screenWidth;
				}
				String sender = "";
				if (!direction.equals("<")) {
					if (direction.equals(">")) {
						sender = this.titleText;
					}
				} else {
					sender = contact.getDisplayName();
					scrollToBottom = 1;
				}
				String fittedSender = StringUtil.truncateWithEllipsis(sender, FormScreen.bodyFont, ChatController.maxNameWidth);
				String prefix = new StringBuffer().append(fittedSender).append(": ").toString();
				int prefixWidth = FormScreen.bodyFont.stringWidth(prefix);
				this.wrapWidth = this.lineCount - prefixWidth;
				this.itemWidth = this.lineCount - this.rowHeight;
				int removedItems = 0;
				int removedLines = 0;
				try {
					// drop the oldest messages while more than 100 lines are kept
					while (this.topY > 100) {
						int firstLine = ((ThemeManager) this.items.elementAt(0)).width;
						int firstLines = ((ThemeManager) this.items.elementAt(0)).messageLines;
						this.items.elementAt(0);
						new StringBuffer();
						while (0 < this.items.size()) {
							ThemeManager item = (ThemeManager) this.items.elementAt(0);
							int line = item.width;
							String itemDirection = item.direction;
							if (itemDirection == null) {
								itemDirection = " ";
							}
							if (firstLine < line && (itemDirection.compareTo("<") == 0 || itemDirection.compareTo(">") == 0)) {
								break;
							}
							removedItems++;
							this.items.removeElementAt(0);
						}
						removedLines += firstLines;
						this.topY -= firstLines;
					}
					this.labelY -= removedItems;
					if (this.labelY < 0) {
						this.labelY = 0;
					}
					this.cursor -= removedItems;
					if (this.cursor < 0) {
						this.cursor = 0;
					}
					this.scrollPos -= removedItems;
					if (this.scrollPos < 0) {
						this.scrollPos = 0;
					}
					this.items.elementAt(0);
					int size = this.items.size();
					for (int i = 0; i < size; i++) {
						((ThemeManager) this.items.elementAt(i)).width -= removedLines;
					}
				} catch (Exception e) {
				}
				if (direction.equals(">")) {
					if (ChatController.getInstance().contactStore2 != null) {
						ChatController.getInstance().contactStore2.connectionOpen = true;
					}
					contact.getHistoryStore(false).markDirty();
				}
				if (this.items.size() == 0 || this.cursor == this.items.size()
						|| this.cursor >= this.items.size() - 1 && this.repaintNeeded) {
					scrollToBottom = 1;
				}
				int savedItemWidth = this.itemWidth;
				int savedWrapWidth = this.wrapWidth;
				this.rowCount = 0;
				this.itemTotal = 0;
				this.lastLineFlag = false;
				this.itemWidth = savedItemWidth;
				this.wrapWidth = savedWrapWidth;
				int tokenIndex = 0;
				this.sourceText = direction;
				this.commands = new Vector();
				int startLine = this.topY;
				Vector scratch = new Vector();
				Vector tokenTypes = new Vector();
				Vector links = StringUtil.extractUrls(text, scratch);
				for (; links.size() > tokenIndex; tokenIndex++) {
					tokenTypes.addElement("4");
				}
				StringUtil.resetParser();
				Vector tokens = StringUtil.extractPhoneNumbers(text.trim(), links);
				StringUtil.addPendingToken(tokens);
				while (tokens.size() > tokenIndex) {
					tokenIndex++;
					tokenTypes.addElement("16");
				}
				int[] offsets = new int[tokens.size()];
				int[] lengths = new int[tokens.size()];
				int[] types = new int[tokens.size()];
				for (int i = 0; i < tokens.size(); i++) {
					String token = (String) tokens.elementAt(i);
					offsets[i] = text.indexOf(token);
					lengths[i] = token.length();
					types[i] = Integer.parseInt((String) tokenTypes.elementAt(i));
				}
				for (int i = 0; i < offsets.length; i++) {
					for (int j = i + 1; j < offsets.length; j++) {
						if (offsets[i] > offsets[j]) {
							int offset = offsets[i];
							int length = lengths[i];
							int type = types[i];
							offsets[i] = offsets[j];
							offsets[j] = offset;
							lengths[i] = lengths[j];
							lengths[j] = length;
							types[i] = types[j];
							types[j] = type;
						}
					}
				}
				int tokenCount = tokens.size();
				int index = 0;
				int position = 0;
				if (tokenCount <= 0) {
					position = 0;
					layoutText(contact, text.substring(position, text.length()), 1);
				} else {
					for (; index < tokenCount; index++) {
						int length = lengths[index];
						int offset = offsets[index];
						if (position < offset) {
							String part = text.substring(position, offset);
							char[] chars = part.toCharArray();
							if ('\u0002' != chars[0] && '\u0001' != chars[0] || chars.length != 1) {
								layoutText(contact, part, 1);
							}
						} else if (position > offset + 1) {
							continue;
						}
						layoutText(contact, text.substring(offset, offset + length), types[index]);
						position = offset + length;
					}
					if (position < text.length()) {
						layoutText(contact, text.substring(position, text.length()), 1);
					}
				}
				if (this.rowCount > 0) {
					this.topY++;
				}
				Vector added = this.commands;
				int lines = this.topY - startLine;
				for (int i = 0; i < added.size(); i++) {
					((ThemeManager) added.elementAt(i)).messageLines = lines;
				}
				this.commands = null;
				if (scrollToBottom != 0) {
					scrollToEnd();
					this.cursor = this.items.size() - 1;
				}
			}
			this.lastActivity = System.currentTimeMillis();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public void moveSelection(int direction) {
		ChatItem renderer = ChatController.getInstance().chatRenderer;
		this.scrollable = false;
		if (renderer != null) {
			int selectedLine = 0;
			int count = getItemCount();
			if (count > 0) {
				this.scrollOffset = ((ThemeManager) this.items.elementAt(count - 1)).width;
				if (this.labelY > count - 1) {
					this.labelY = count - 1;
				}
				selectedLine = ((ThemeManager) this.items.elementAt(this.labelY)).width;
			}
			if (direction < 0) {
				if (this.cursor >= 0) {
					if (selectedLine < this.scrollPos || selectedLine > this.scrollPos + ChatItem.visibleLines) {
						this.labelY = count - 1;
					}
					int previous = this.labelY;
					int index = this.labelY;
					if (this.repaintNeeded) {
						this.labelY = count;
					}
					while (index >= 0) {
						ThemeManager item = (ThemeManager) this.items.elementAt(index);
						int kind = item.kind;
						int line = item.width;
						if (line <= this.scrollPos + ChatItem.visibleLines && kind != 1 && kind != 2 && this.labelY > index
								&& line >= this.scrollPos) {
							int total = getItemCount();
							Vector items = this.items;
							ThemeManager current = (ThemeManager) items.elementAt(index);
							if (index >= 0 && index < total && (current.kind & 0x1c) == current.kind) {
								// step back to the first part of a wrapped item
								int next = index;
								ThemeManager part;
								do {
									index = next;
									if (index < 0) {
										break;
									}
									next = index - 1;
									part = (ThemeManager) items.elementAt(index);
								} while (part.parentNode != null && part.parentNode.width >= this.scrollPos);
							}
							this.cursor = index;
							this.labelY = index;
							if (!isLinked(previous, index) || this.repaintNeeded) {
								return;
							}
						} else if (--index >= 0 && line >= this.scrollPos - 1) {
							continue;
						}
						if (this.scrollPos >= 1) {
							this.scrollPos--;
						}
						if (this.labelY > count - 1) {
							this.labelY = count - 1;
							return;
						}
						return;
					}
				}
			} else {
				if (selectedLine < this.scrollPos || selectedLine > this.scrollPos + ChatItem.visibleLines) {
					this.labelY = 0;
				}
				if (this.cursor < count) {
					int index = this.labelY;
					int previous = this.labelY;
					int line;
					do {
						ThemeManager item = (ThemeManager) this.items.elementAt(index);
						int kind = item.kind;
						line = item.width;
						if (line >= this.scrollPos) {
							if (kind != 1 && kind != 2 && this.labelY < index && line < this.scrollPos + ChatItem.visibleLines) {
								int total = getItemCount();
								Vector items = this.items;
								ThemeManager current = (ThemeManager) items.elementAt(index);
								int target;
								if (index >= 0 && index < total) {
									if ((current.kind & 0x1c) == current.kind) {
										// step forward to the last visible part of a wrapped item
										ThemeManager part;
										do {
											target = index;
											if (target >= total) {
												break;
											}
											index = target + 1;
											part = (ThemeManager) items.elementAt(target);
										} while (part.nextNode != null
												&& part.nextNode.width < this.scrollPos + ChatItem.visibleLines);
									} else {
										target = index;
									}
								} else {
									target = index;
								}
								this.cursor = target;
								this.labelY = target;
								if (isLinked(previous, target)) {
									break;
								}
								return;
							}
							if (index >= count - 1 && this.scrollPos + ChatItem.visibleLines > this.scrollOffset) {
								this.cursor = index;
								this.scrollable = true;
								this.labelY = this.items.size() - 1;
								this.scrollPos = this.scrollOffset - ChatItem.visibleLines + 1;
								if (this.scrollPos < 0) {
									this.scrollPos = 0;
								}
								return;
							}
						}
					} while (++index < count && this.scrollPos + ChatItem.visibleLines >= line);
					if (this.scrollPos + ChatItem.visibleLines <= this.scrollOffset) {
						this.scrollPos++;
						return;
					}
					return;
				}
			}
		}
	}

	public String getSelectedText() {
		Vector items = this.items;
		int size = items.size();
		StringBuffer buffer = new StringBuffer();
		if (this.labelY >= 0 && this.labelY < size) {
			buffer.append(((ThemeManager) items.elementAt(this.labelY)).label.trim());
			int back = this.labelY;
			while (true) {
				int index = back;
				if (index < 0) {
					break;
				}
				back = index - 1;
				if (((ThemeManager) items.elementAt(index)).parentNode == null) {
					break;
				}
				buffer.insert(0, ((ThemeManager) items.elementAt(back)).label.trim());
			}
			int forward = this.labelY;
			while (true) {
				int index = forward;
				if (index >= size) {
					break;
				}
				forward = index + 1;
				if (((ThemeManager) items.elementAt(index)).nextNode == null) {
					break;
				}
				buffer.append(((ThemeManager) items.elementAt(forward)).label.trim());
			}
		}
		return buffer.toString();
	}

	public boolean isLinked(int from, int to) {
		int count = getItemCount();
		Vector items = this.items;
		if (from >= 0 && from < count && to >= 0 && to < count) {
			items.elementAt(from);
			int next = from;
			while (true) {
				int index = next;
				if (index >= count) {
					break;
				}
				next = index + 1;
				if (((ThemeManager) items.elementAt(index)).nextNode == null) {
					break;
				}
				if (next == to) {
					return true;
				}
			}
			while (true) {
				int index = from;
				if (index < 0) {
					return false;
				}
				from = index - 1;
				if (((ThemeManager) items.elementAt(index)).parentNode == null) {
					break;
				}
				if (from == to) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
		this.scrollPainter = new MessageList(ChatClient.resources.getColor("SBLC"), ChatClient.resources.getColor("SBDC"),
				0, false, false);
		int iconHeight = 0;
		if (this.icon != null) {
			iconHeight = this.icon.getHeight();
		}
		this.itemCount = this.topY + (this.labelY - iconHeight) / 2;
	}

	public void addCommand(Command command) {
		this.commands.addElement(command);
		this.items.addElement(null);

		String label = command.getLabel();
		int labelWidth = this.font.stringWidth(label);

		if (labelWidth > this.scrollOffset) {
			this.scrollOffset = labelWidth;
		}

		this.rowCount = this.commands.size();
		this.dirty = true;
		this.topY = -1;
	}

	public synchronized void removeCommand(Command command) {
		int index = this.commands.indexOf(command);
		this.commands.removeElement(command);
		if (index != -1) {
			this.items.removeElementAt(index);
		}
		if (subCommands != null) {
			subCommands.remove(command);
		}
		this.dirty = true;
		this.topY = -1;
		this.rowCount = this.commands.size();
	}

	private void layoutText(Contact contact, String text, int type) {
		Font bodyFont = FormScreen.bodyFont;
		char[] chars = text.toCharArray();
		this.lastItem = null;
		int start = 0;
		int lineStart = 0;
		if (chars[0] == '\0') {
			chars[0] = ' ';
			text = new String(chars);
		}

		int margin = ChatClient.resources.getIntValue(67, 10);
		int maxWidth = this.itemWidth;
		int wordStart = 0;

		for (int i = 0; i < text.length(); i++) {
			int width;
			if (!this.lastLineFlag) {
				width = this.wrapWidth;
			} else {
				width = this.itemWidth;
			}
			maxWidth = width - margin - 3 * FormScreen.scrollbarWidth;

			if (!contact.protocol.equals("gtlk")) {
				// length of the longest smiley code starting here, minus one
				int smileyLength;
				if (chars[i] == ':' || chars[i] == '8' || chars[i] == '>' || chars[i] == ';' || chars[i] == 'O'
						|| chars[i] == '=' || chars[i] == '(' || chars[i] == '@' || chars[i] == 'B' || chars[i] == 'X'
						|| chars[i] == '~' || chars[i] == '3' || chars[i] == '%' || chars[i] == '*' || chars[i] == 'L'
						|| chars[i] == '<' || chars[i] == '[' || chars[i] == '$' || chars[i] == '0' || chars[i] == '8'
						|| chars[i] == '|' || chars[i] == '^' || chars[i] == '+' || chars[i] == ')' || chars[i] == ']'
						|| chars[i] == '#' || chars[i] == '/' || chars[i] == '}' || chars[i] == '-' || chars[i] == 'Q'
						|| chars[i] == 'P') {
					if (i + 10 < chars.length && contact.indexOfSmiley(new String(chars, i, 11)) >= 0) {
						smileyLength = 10;
					} else if (i + 9 < chars.length && contact.indexOfSmiley(new String(chars, i, 10)) >= 0) {
						smileyLength = 9;
					} else if (i + 8 < chars.length && contact.indexOfSmiley(new String(chars, i, 9)) >= 0) {
						smileyLength = 8;
					} else if (i + 7 < chars.length && contact.indexOfSmiley(new String(chars, i, 8)) >= 0) {
						smileyLength = 7;
					} else if (i + 6 < chars.length && contact.indexOfSmiley(new String(chars, i, 7)) >= 0) {
						smileyLength = 6;
					} else if (i + 5 < chars.length && contact.indexOfSmiley(new String(chars, i, 6)) >= 0) {
						smileyLength = 5;
					} else if (i + 4 < chars.length && contact.indexOfSmiley(new String(chars, i, 5)) >= 0) {
						smileyLength = 4;
					} else if (i + 3 < chars.length && contact.indexOfSmiley(new String(chars, i, 4)) >= 0) {
						smileyLength = 3;
					} else if (i + 2 < chars.length && contact.indexOfSmiley(new String(chars, i, 3)) >= 0) {
						smileyLength = 2;
					} else if (i + 1 < chars.length && contact.indexOfSmiley(new String(chars, i, 2)) >= 0) {
						smileyLength = 1;
					} else {
						smileyLength = 0;
					}
				} else {
					smileyLength = 0;
				}

				if (smileyLength != 0) {
					if (this.rowCount + contact.getCellWidth() <= maxWidth) {
						if (start != i) {
							linkItem(new ThemeManager(text.substring(start, i), this.sourceText, this.topY,
									this.itemTotal, type));
							this.itemTotal += bodyFont.substringWidth(text, start, i - start);
						}

						int smiley = contact.indexOfSmiley(new String(chars, i, smileyLength + 1));
						String smileyName = contact.smileyTable[smiley];
						ThemeManager item = new ThemeManager(smiley, smileyName, this.sourceText, this.topY, this.itemTotal);
						this.items.addElement(item);
						this.commands.addElement(item);
						this.itemTotal += contact.getCellWidth();
						this.rowCount += contact.getCellWidth();
						wordStart = i + smileyLength + 1;
						start = i + smileyLength + 1;
						i += smileyLength;
						continue;
					}
					if (start != i) {
						linkItem(new ThemeManager(text.substring(start, i), this.sourceText, this.topY, this.itemTotal,
								type));
					}

					this.itemTotal = 0;
					this.topY++;

					if (this.sourceText != null && !this.sourceText.equals("/")) {
						this.sourceText = null;
					}

					start = i;
					this.lastLineFlag = true;
					this.rowCount = 0;

					i -= smileyLength;
					continue;
				}
			}
			int lineWidth;
			if (text.charAt(i) != '\n' && text.charAt(i) != '\r') {
				int charWidth;
				if (text.charAt(i) != ' ') {
					charWidth = bodyFont.substringWidth(text, i, 1);
					if (this.rowCount + charWidth >= maxWidth) {
						if (lineStart == wordStart) {
							linkItem(new ThemeManager(text.substring(start, i), this.sourceText, this.topY,
									this.itemTotal, type));
							this.itemTotal += bodyFont.substringWidth(text, start, i - start);
						} else {
							i = wordStart;
							linkItem(new ThemeManager(text.substring(start, wordStart), this.sourceText, this.topY,
									this.itemTotal, type));
							this.itemTotal += bodyFont.substringWidth(text, start, wordStart - start);
						}

						this.itemTotal = 0;
						lineStart = i;
						this.topY++;

						if (this.sourceText != null && !this.sourceText.equals("/")) {
							this.sourceText = null;
						}

						this.lastLineFlag = true;
						wordStart = lineStart;
						lineWidth = 0;
						i = lineStart;
						start = lineStart;
					} else {
						lineWidth = this.rowCount + charWidth;
					}
				} else {
					wordStart = i + 1;
					charWidth = bodyFont.stringWidth(" ");
					lineWidth = this.rowCount + charWidth;
				}
			} else {
				if (start != i) {
					if (start != i) {
						linkItem(new ThemeManager(text.substring(start, i), this.sourceText, this.topY, this.itemTotal,
								type));
						this.itemTotal += bodyFont.substringWidth(text, start, wordStart - start);
					}
				} else {
					linkItem(new ThemeManager(" ", this.sourceText, this.topY, this.itemTotal, 1));
				}

				if (1 + i < text.length() && text.charAt(1 + i) == '\n' && text.charAt(i) == '\r') {
					i++;
				}

				start = i + 1;
				this.itemTotal = 0;
				this.topY++;

				if (this.sourceText != null && !this.sourceText.equals("/")) {
					this.sourceText = null;
				}

				wordStart = i + 1;
				lineWidth = 0;
				lineStart = i + 1;
				this.lastLineFlag = true;
			}
			this.rowCount = lineWidth;
		}

		if (lineStart < text.length()) {
			if (start < text.length()) {
				String rest = text.substring(start, text.length());
				linkItem(new ThemeManager(rest, this.sourceText, this.topY, this.itemTotal, type));
				this.itemTotal += bodyFont.stringWidth(rest);
			}

			if (this.sourceText != null && !this.sourceText.equals("/")) {
				this.sourceText = null;
			}

			if (this.rowCount + bodyFont.stringWidth(" ") < maxWidth) {
				this.rowCount += bodyFont.stringWidth(" ");
				if (type != 1) {
					this.itemTotal += bodyFont.stringWidth(" ");
					return;
				}
			} else {
				this.itemTotal = 0;
				this.rowCount = 0;
				this.topY++;
				this.lastLineFlag = true;
			}
		}
	}

	public boolean handleKey(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
			byte index;
			if (this.rightCommand != null && !this.subMenuOpen) {
				if (keyCode != 42) {
					if (keyCode != 35) {
						if (keyCode != 48) {
							index = (byte) FormScreen.digitValue(keyCode);
						} else {
							index = 10;
						}
					} else {
						index = 0;
					}
				} else {
					index = 11;
				}
			} else {
				if (keyCode != 42) {
					if (keyCode != 48) {
						index = (byte) (FormScreen.digitValue(keyCode) - 1);
					} else {
						index = 9;
					}
				} else {
					index = 10;
				}
				if (index < 0) {
					return false;
				}
			}

			if (!this.subMenuOpen) {
				if (index < this.commands.size()) {
					if (!hasSubCommands(index)) {
						selectedIndex = index;
						return executeCurrent();
					}
					selectedIndex = index;
					if (!isDisabled((Command) this.commands.elementAt(index))) {
						moveCursor(0);
						this.subMenuOpen = true;
						needsLayout = true;
						this.scrollable = true;
						this.repaintNeeded = true;
						subScrollOffset = 0;
						this.wrapWidth = 0;
					}
				}
			} else if (index < currentSubCommands.size()) {
				this.wrapWidth = index;
				return runSelected();
			}
			return false;
		}
		return true;
	}

	public boolean handleSelect() {
		if (this.subMenuOpen) {
			return runSelected();
		}
		if (hasSubCommands(selectedIndex)) {
			if (!isDisabled((Command) this.commands.elementAt(selectedIndex))) {
				this.subMenuOpen = true;
				markRedraw();
				this.scrollable = true;
				subScrollOffset = 0;
				this.wrapWidth = 0;
			}
			return false;
		}
		return executeCurrent();
	}

	public void activateSelected() {
		if (hasSubCommands(selectedIndex) && !isDisabled((Command) this.commands.elementAt(selectedIndex))) {
			this.subMenuOpen = true;
			this.scrollable = true;
			this.repaintNeeded = true;
			subScrollOffset = 0;
			this.wrapWidth = 0;
		}
	}

	private boolean runSelected() {
		Command command = (Command) ((Vector) subCommands.get(this.commands.elementAt(selectedIndex)))
				.elementAt(this.wrapWidth);
		if (!isDisabled(command)) {
			this.listener.handleCommand(command, ScreenStack.getExisting().current);
			return true;
		}
		return false;
	}

	private boolean executeCurrent() {
		Command command = (Command) this.commands.elementAt(selectedIndex);
		if (this.listener != null && !isDisabled(command)) {
			this.listener.handleCommand(command, ScreenStack.getExisting().current);
			return true;
		}
		return false;
	}

	public void scrollToEnd() {
		int count = getItemCount();
		if (count > 0) {
			this.scrollPos = ((ThemeManager) this.items.elementAt(count - 1)).width - ChatItem.visibleLines + 1;
			if (this.scrollPos < 0) {
				this.scrollPos = 0;
			}
		}
	}

	public void scrollBackIfDirty() {
		if (this.dirty) {
			int count = getItemCount();
			int lastLine;
			int position;
			if (count > 0 && (lastLine = ((ThemeManager) this.items.elementAt(count - 1)).width) > ChatItem.visibleLines) {
				position = lastLine - ChatItem.visibleLines + 1;
			} else {
				position = 0;
			}
			this.scrollPos = position;
			this.dirty = false;
		}
	}

	public int getCurrentItemType() {
		if (this.items.size() > 0) {
			int index = this.labelY > getItemCount() - 1 ? getItemCount() - 1 : this.labelY;
			return ((ThemeManager) this.items.elementAt(index)).kind;
		}
		return 0;
	}

	public int getCursorIndex() {
		return this.labelY > getItemCount() - 1 ? 0 : this.labelY;
	}

	public String getSubtitle() {
		return this.subtitleText == null ? "" : this.subtitleText;
	}

	public synchronized void reset() {
		FormScreen.popupShown = false;
		this.commands.removeAllElements();
		this.items.removeAllElements();
		if (this.subItems != null) {
			this.subItems.removeAllElements();
		}
		if (subCommands != null) {
			subCommands.clear();
			subCommandIcons.clear();
		}
		resetState();
		this.dirty = true;
	}

	private void addSubCommand(Command command, Command parent, int position, Image icon) {
		if (subCommands == null) {
			subCommands = new Hashtable(5);
			subCommandIcons = new Hashtable(5);
		}

		Vector children = (Vector) subCommands.get(parent);
		this.subItems = (Vector) subCommandIcons.get(parent);

		if (children == null) {
			children = new Vector(5);
			subCommands.put(parent, children);
			this.subItems = new Vector(5);
			subCommandIcons.put(parent, this.subItems);
			position = 0;
		}

		if (position >= 0) {
			children.insertElementAt(command, position);
			this.subItems.insertElementAt(icon, position);
		} else {
			children.addElement(command);
			this.subItems.addElement(icon);
		}

		this.topY = -1;
		layoutSubMenu(children);
	}

	private Vector getSubCommands(int index) {
		try {
			Command command = (Command) this.commands.elementAt(index);
			if (command != null && subCommands != null) {
				Vector children = (Vector) subCommands.get(command);
				if (children != null && children.size() != 0) {
					this.subItems = (Vector) subCommandIcons.get(command);
					return children;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private boolean hasSubCommands(int index) {
		if (subCommands != null) {
			Vector children = (Vector) subCommands.get(this.commands.elementAt(index));
			if (children != null && children.size() != 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDisabled(Command command) {
		if (command instanceof MenuCommand && ((MenuCommand) command).active) {
			return true;
		}
		return false;
	}

	private boolean canUpdate() {
		if (animating && this.textX == POPUP_KIND_EXCLUSIVE) {
			return false;
		}
		return true;
	}

	private boolean isRoundUp(int percent) {
		if (this.itemWidth * percent % 100 <= 49) {
			return false;
		}
		return true;
	}

	public Component getItem(int index) {
		if (index < this.itemTotal) {
			return (Component) this.items.elementAt(index);
		}
		return null;
	}

	public Component getCurrentItem() {
		if (this.cursor < this.itemTotal) {
			return (Component) this.items.elementAt(this.cursor);
		}
		return null;
	}

	public int getCurrentItemY() {
		if (this.items.size() > 0) {
			return ((ThemeManager) this.items.elementAt(this.cursor)).width;
		}
		return 0;
	}

	private void notifyListener() {
		if (this.rightCommand != null && this.listener != null) {
			this.listener.handleCommand(this.rightCommand, this);
		}
	}

	public void dismissSubMenu() {
		if (this.subMenuOpen) {
			this.dirty = true;
			needsRedraw = true;
			this.subMenuOpen = false;
		}
	}

	public void moveUpSubMenu() {
		this.subMenuOpen = true;
		this.frameOffset = 0;
		if (this.itemTotal > 1) {
			this.cursor = StringUtil.wrapIndex(--this.cursor, this.itemTotal);
		}
	}

	public void moveDownSubMenu() {
		this.lastLineFlag = true;
		this.frameOffset = 0;
		if (this.itemTotal > 1) {
			this.cursor = StringUtil.wrapIndex(++this.cursor, this.itemTotal);
		}
	}

	private void startAnimation() {
		Object current = ScreenStack.getExisting().current;
		if (!(current instanceof FormScreen) && !(current instanceof AppController)) {
			ScreenStack.getExisting().openScreen(ScreenStack.getExisting().homeScreen);
			this.pendingRedraw = false;
			FormScreen.setTiled(false);
		}
		this.dirty = true;
		this.lastActivity = this.startTime / TICK_MILLIS;
		this.idleTicks = 0L;
		animating = true;
		if (this.updateThread == null) {
			this.updateThread = new Thread(this);
			this.updateThread.start();
		}
		AppController.repaintCanvas();
	}

	public void handleGameKey(int keyCode) {
		if (!FormScreen.isFireKey(keyCode)) {
			if (FormScreen.isRightSoftKey(keyCode)) {
				notifyListener();
				return;
			}
			if (!FormScreen.isLeftSoftKey(keyCode)) {
				switch (((Canvas) ScreenStack.getExisting().homeScreen).getGameAction(keyCode)) {
				case 1:
					if (this.scrollOffset > 0 && this.scrollable) {
						this.scrollOffset--;
						return;
					}
					break;
				case 6:
					if (this.scrollOffset + this.cursor < this.subItems.size() && this.scrollable) {
						this.scrollOffset++;
						return;
					}
					break;
				default:
					break;
				}
			} else if (this.rowHeight != 0 && this.rowHeight != 1) {
				if (this.rowHeight != 1) {
					notifyListener();
				}
			} else if (this.leftCommand != null && this.listener != null) {
				this.listener.handleCommand(this.leftCommand, this);
				return;
			}
		}
	}

	private void moveCursor(int step) {
		textScrollOffset = 0;
		textScrollStep = 0;
		if (!this.subMenuOpen) {
			selectedIndex += step;
			selectedIndex = StringUtil.wrapIndex(selectedIndex, this.rowCount);
			if (menuScrollOffset + maxVisibleRows <= selectedIndex) {
				menuScrollOffset = selectedIndex - maxVisibleRows + 1;
				this.repaintNeeded = true;
			}
			if (selectedIndex >= menuScrollOffset) {
				return;
			}
			menuScrollOffset = selectedIndex;
		} else {
			this.wrapWidth += step;
			this.wrapWidth = StringUtil.wrapSubtract((byte) this.wrapWidth, (byte) subMenuSize);
			if (subScrollOffset + maxVisibleRows <= this.wrapWidth) {
				subScrollOffset = this.wrapWidth - maxVisibleRows + 1;
				this.scrollable = true;
				this.repaintNeeded = true;
			}
			if (this.wrapWidth >= subScrollOffset) {
				return;
			}
			subScrollOffset = this.wrapWidth;
			this.scrollable = true;
		}
		this.repaintNeeded = true;
	}

	public void setCursor(byte value) {
		int index = value;
		if (index < 0) {
			index = 0;
		}
		if (index >= this.itemTotal) {
			index = this.itemTotal - 1;
		}
		this.cursor = index;
	}

	public void setLabel(String label) {
		if (StringUtil.equalsIgnoreCase(this.titleText, this.lastTitle)) {
			this.lastTitle = label;
		}
		this.titleText = label;
	}

	public void setDefaultCommand(MenuCommand command) {
		if (this.leftCommand != null) {
			if (this.rightCommand == null) {
				this.rightCommand = command;
				return;
			}
		} else {
			this.leftCommand = command;
		}
	}

	public void setTitleFor(String text, Contact contact) {
		if (contact == this.contact) {
			this.sourceText = text;
		}
		if (this.contact != null) {
			contact.group = text;
		}
	}

	public void setSubtitleFor(String text, Contact contact) {
		if (this.contact == contact) {
			this.subtitleText = text;
		}
	}

	public void restartIfAnimating() {
		if (this.pendingRedraw) {
			AppController.repaintCanvas();
		}
	}

	public void layoutMetrics() {
		itemHeight = this.font.getHeight() + 4;
		updateBounds();
		this.scrollPos = ChatClient.resources.getIntValue(123, 10) * FormScreen.screenWidth / 100;
		this.rowHeight = this.scrollPos - 3;
		menuX = (FormScreen.screenWidth - this.scrollPos) / 2;
		digitWidth = this.font.stringWidth("0");
		this.itemWidth = 4 + digitWidth + 4 + 4;
		this.padding = 4 + digitWidth / 2 + 1;

		this.normalPainter = new MessageList(colors[11], colors[12], 0, false, true);
		this.selectionPainter = new MessageList(colors[3], colors[13], 0, false, true);
		this.separatorPainter = new MessageList(colors[4], colors[14], 0, false, true);
		this.scrollPainter = new MessageList(colors[5], colors[15], 0, false, true);
	}

	private MessageList() {
		this.wrapWidth = 16777215;
		this.visibleRows = 1;
		this.dirty = true;
		this.subItems = new Vector(2);
		this.icon = null;
		this.font = FormScreen.bodyFont;

		this.wrapWidth = ChatClient.resources.getIntValue(171, 16);
		this.cursor = ChatClient.resources.getIntValue(173, 16);
		this.scrollPos = this.cursor;
		ChatClient.resources.getIntValue(175, 16);
		ChatClient.resources.getIntValue(176, 16);
		this.rowHeight = ChatController.getState().getIntValue(67, 10);
	}

	public MessageList(String title) {
		this.rowHeight = 2;
		this.subMenuOpen = true;
		this.dirty = true;
		this.titleText = title;
		this.lastTitle = title;
		this.lineCount = BaseConfig.screenWidth;
		this.items = new Vector(15, 1);
		FormScreen.bodyFont.stringWidth("<");
	}

	private void releaseResources() {
		if (this.subMenuOpen) {
			this.subMenuOpen = false;
			display.goBack();
		}

		synchronized (this) {
			this.topImage = null;
		}

		this.updateThread = null;
		animating = false;
		this.payload = null;
		this.subItems.removeAllElements();
		this.labelY = 0;
		this.textX = 0;
		this.idleTicks = 0L;
		this.lastActivity = 0L;
		this.popupImage = null;
		System.gc();
	}

	private void linkItem(ThemeManager item) {
		this.items.addElement(item);
		this.commands.addElement(item);

		if (this.lastItem != null) {
			this.lastItem.nextNode = item;
			item.parentNode = this.lastItem;
		}

		this.lastItem = item;
	}

	private synchronized void paintPopup(Graphics graphics) {
		if (this.topImage != null) {
			graphics.setColor(this.gradientColors[1]);
			if (this.topImage == null) {
				this.scrollPainter.paintGradient(0, 0, BaseConfig.getScreenWidth(), BaseConfig.getScreenHeight(),
						graphics);
			}
			graphics.drawImage(this.topImage, FormScreen.screenWidth / 2, FormScreen.screenHeight / 2, 3);
		}
	}

	public void showPopup(String text, long duration, int kind, int style) {
		if (canUpdate()) {
			if (style == 4) {
				this.icon = ChatClient.resources.findImage("/popanim", false);
			}
			openPopup(null, text, duration, kind, style, null, null, null);
			startAnimation();
		}
	}

	public void showPopupWithPayload(String text, long duration, int kind, int style, Object payload) {
		if (canUpdate()) {
			openPopup(null, text, duration, kind, style, payload, null, null);
			startAnimation();
		}
	}

	public void showTextPopup(String text, long duration, int kind) {
		if (canUpdate()) {
			openPopup(null, text, duration, kind, 0, null, null, null);
			startAnimation();
		}
	}

	public void showImagePopup(Image image, long duration, int kind) {
		if (canUpdate()) {
			openPopup(image, null, duration, kind, 3, null, null, null);
			startAnimation();
		}
	}

	public void showImageTextPopup(Image image, String text, long duration, int kind, int style) {
		if (canUpdate()) {
			openPopup(image, text, duration, kind, style, null, null, null);
			startAnimation();
		}
	}

	public static MessageList getListInstance() {
		if (listInstance == null) {
			listInstance = new MessageList(false);
		}
		return listInstance;
	}

	public static MessageList getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new MessageList(false, false);
			display = ScreenStack.getExisting();
		}
		return sharedInstance;
	}

	public static MessageList getDefaultInstance() {
		if (instance == null) {
			instance = new MessageList();
		}
		return instance;
	}

	public Component findItem(Object key) {
		for (int i = 0; i < this.itemTotal; i++) {
			Component component = (Component) this.items.elementAt(i);
			if (component.tag.equals(key)) {
				return component;
			}
		}
		return null;
	}

	public void setHandlers(Command command, Command parent, Image icon) {
		if (icon != null && (icon.getWidth() > 16 || icon.getHeight() > 16) && itemHeight <= icon.getHeight()) {
			itemHeight = icon.getHeight();
			updateBounds();
		}
		addSubCommand(command, parent, -1, icon);
	}

	public void setHandlers(Command command, Command parent) {
		addSubCommand(command, parent, -1, null);
	}

	public void appendSavedMessage(String text, String direction, String contactName) {
		appendMessage(text, direction, ChatController.getInstance().findContactByName(contactName));
		this.lastActivity = System.currentTimeMillis();
	}

	public void setContact(Contact contact) {
		this.contact = contact;
		MessengerClient state = ChatController.getState();
		String path = new StringBuffer().append("/").append(contact.protocol).toString();
		this.subItems.removeAllElements();
		this.subItems.addElement(state.getImage(new StringBuffer().append(path).append("/nw_activity2").toString()));
		this.subItems.addElement(state.getImage(new StringBuffer().append(path).append("/nw_activity1").toString()));
		this.sourceText = this.contact.group;
		relayout();
	}

	public void setCommand(Command command, int position) {
		this.commands.insertElementAt(command, position);
		this.items.insertElementAt(null, position);
		this.rowCount = this.commands.size();
		this.dirty = true;
		this.topY = -1;
	}

	public void setSelectionColors(int startColor, int endColor) {
		this.selectionPainter.setPosition(startColor, endColor);
	}

	public void setStrokeWidth(int value) {
		this.selectionPainter.itemCount = value;
		this.normalPainter.itemCount = value;
		this.separatorPainter.itemCount = value;
	}

	public void setOffset(int offset) {
		this.topY = offset;
		relayout();
	}

	public void setRepaintNeeded(boolean value) {
		this.repaintNeeded = value;
		this.pendingRedraw = value;
		FormScreen.setTiled(value);
	}

	public void resetHandlers() {
		this.leftCommand = BaseConfig.yesCommand;
		this.rightCommand = BaseConfig.noCommand;
	}

	public void resumeFromPause() {
		this.pendingRedraw = this.repaintNeeded;
		FormScreen.setTiled(this.repaintNeeded);
		releaseResources();
		animating = false;
		needsRedraw = true;
		AppController.repaintCanvas();
	}

	public void markRedraw() {
		needsLayout = true;
		this.repaintNeeded = true;
		needsRedraw = true;
	}

	public void clearItems() {
		this.items.removeAllElements();
		this.itemTotal = 0;
	}

	public void resetState() {
		textScrollOffset = 0;
		textScrollStep = 0;
		selectedIndex = 0;
		menuScrollOffset = 0;
		subScrollOffset = 0;
		this.subMenuOpen = false;
		this.wrapWidth = 0;
		markRedraw();
	}

	public void scrollBack(int amount) {
		moveSelection(-1);
	}

	public void scrollForward(int amount) {
		moveSelection(1);
	}

	public void applyColor(Graphics graphics) {
		graphics.setColor(this.wrapWidth);
	}

	public static void setCommandIcons(Image subMenuIcon, Image disabledSubMenuIcon) {
		defaultIcon = subMenuIcon;
		commandIcon = disabledSubMenuIcon;
	}

	private void drawScrollbar(Graphics graphics, int total, int offset, int x, int y) {
		this.visibleRows = maxVisibleRows * itemHeight;
		this.frameOffset = maxVisibleRows * this.visibleRows / total;
		this.lineCount = offset * this.visibleRows / total;

		graphics.setColor(ChatClient.resources.getColor("CST"));
		graphics.fillRect(x - FormScreen.scrollbarWidth, y + 1, FormScreen.scrollbarWidth, this.visibleRows - 1);

		graphics.setColor(ChatClient.resources.getColor("CSC"));
		graphics.fillRect(x - FormScreen.scrollbarWidth, this.lineCount + y + 1, FormScreen.scrollbarWidth,
				this.frameOffset - 1);

		graphics.setColor(ChatClient.resources.getColor("CSB"));
		graphics.drawLine(x - FormScreen.scrollbarWidth, y + 1, x - FormScreen.scrollbarWidth, y + this.visibleRows - 1);
		graphics.drawLine(x - 1, y + 1, x - 1, y + this.visibleRows - 1);
	}

	public final void setDisplayMode(boolean subMenuOpen, int visibleRows, int itemTotal) {
		this.subMenuOpen = subMenuOpen;
		this.itemTotal = itemTotal;
		this.visibleRows = visibleRows;

		switch (visibleRows) {
		case 1:
		case 3:
			this.repaintNeeded = true;
			break;
		case 5:
			this.repaintNeeded = true;
		case 2:
		case 4:
			this.lastLineFlag = true;
			return;
		default:
			break;
		}
	}

	private void drawItemBackground(Component item, Graphics graphics, int x, int y, int width, int height) {
		MessageList painter;
		if (!item.pressed) {
			if (0 != 0) {
				this.normalPainter.setDisplayMode(true, this.rowCount, this.padding);
			}
			painter = this.normalPainter;
		} else {
			if (0 != 0) {
				this.separatorPainter.setDisplayMode(true, this.rowCount, this.padding);
			}
			painter = this.separatorPainter;
		}
		painter.paintGradient(x, y, width, height, graphics);
	}

	public void run() {
		try {
			do {
				this.idleTicks += 1L;
				Thread.sleep(300);
			} while (Thread.currentThread() == this.updateThread && this.idleTicks < this.lastActivity);
		} catch (Exception e) {
		}
		if (Thread.currentThread() == this.updateThread) {
			this.listener.handleCommand(BaseConfig.backCommand, this);
		}
	}

	public void updateBounds() {
		this.cursor = itemHeight;
		maxVisibleRows = (FormScreen.screenHeight - this.listWidth - (6 + FormScreen.footerHeight)) / itemHeight;
	}

	public void doNothing() {
	}

	private void openPopup(Image topImage, String text, long duration, int kind, int style, Object payload,
			Image popupImage, String caption) {
		getListInstance().reset();
		releaseResources();
		this.popupImage = popupImage;
		this.topImage = topImage;
		this.payload = payload;
		this.textX = kind;
		this.rowHeight = style;
		this.startTime = duration;

		if (text != null) {
			this.itemWidth = FormScreen.footerHeight;
			this.scrollOffset = 0;
			this.scrollable = false;
			this.rowCount = BaseConfig.boldFont.getHeight() + 3;
			Vector lines = StringUtil.wrapString(text, this.font, this.wrapWidth);
			this.itemCount = lines.size();

			this.listWidth = this.itemCount * FormScreen.lineHeight + this.itemCount * 3 + 0 + FormScreen.lineHeight * 3;
			if (this.listWidth < this.padding) {
				this.listWidth = this.padding;
			}

			int titleHeight = FormScreen.lineHeight + 0 + 6;
			int textY;
			if (this.listWidth > FormScreen.screenHeight - this.itemWidth - titleHeight) {
				this.listWidth = FormScreen.screenHeight - this.itemWidth - titleHeight - FormScreen.lineHeight + 6;
				this.lineCount = titleHeight + 0;
				this.cursor = (this.listWidth - 0 - 12) / this.rowCount;
				if (0 == 0) {
					this.scrollable = true;
				}
				if (this.startTime == 4000) {
					this.startTime = 12000;
					this.lastActivity = this.startTime / TICK_MILLIS;
				}
				textY = this.lineCount + FormScreen.lineHeight + 3;
			} else {
				this.lineCount = FormScreen.screenHeight - this.itemWidth - this.listWidth - 6;
				if (this.lineCount < 20) {
					this.lineCount = 5;
				}
				textY = this.lineCount + this.listWidth / 2 - this.itemCount * FormScreen.lineHeight / 2
						- 3 * this.itemCount / 2;
			}

			this.topY = textY;
			this.subItems = lines;
			this.labelY = this.subItems.size() * this.rowCount;
		}

		if (style == 0) {
			this.rightCommand = null;
			this.leftCommand = BaseConfig.backCommand;
			return;
		}
		MenuCommand right;
		if (style == 1) {
			if (this.leftCommand == null) {
				this.leftCommand = BaseConfig.yesCommand;
			}
			if (this.rightCommand != null) {
				return;
			}
			right = BaseConfig.noCommand;
		} else {
			if (style != 3 && style != 4) {
				return;
			}
			this.leftCommand = null;
			right = null;
		}
		this.rightCommand = right;
	}

	public void paint(Graphics graphics, FormScreen formScreen) {
		if (0 == 0) {
			if (this.pendingRedraw) {
				if (this.dirty && formScreen != null) {
					formScreen.drawContent(graphics);
					FormScreen.drawTiles(graphics);
				}
				this.dirty = false;
			} else {
				graphics.setColor(this.gradientColors[0]);
				graphics.fillRect(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
			}

			if (!StringUtil.isEmpty(null)) {
				graphics.setColor(this.gradientColors[5]);
				graphics.fillRect(0, 0, FormScreen.screenWidth, 0);
				graphics.setFont(BaseConfig.boldFont);
				graphics.setColor(this.gradientColors[6]);
				int titleY = (0 - BaseConfig.boldFont.getHeight()) / 2;
				graphics.drawString(null, FormScreen.screenWidth / 2, titleY, 17);
			}

			graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight + 20);

			if (this.rowHeight != 2 && this.topImage == null) {
				if (this.subItems.size() > 0) {
					graphics.setColor(this.gradientColors[7]);
					graphics.fillRect(this.scrollPos + 2, this.lineCount + 2, this.visibleRows + 2, this.listWidth + 2);
					graphics.setClip(this.scrollPos, this.lineCount, this.visibleRows, this.listWidth);
					graphics.setColor(this.gradientColors[2]);
					this.scrollPainter.paintGradient(this.scrollPos, this.lineCount, this.visibleRows, this.listWidth,
							graphics);

					int textY = this.topY;
					graphics.setColor(this.gradientColors[4]);
					graphics.setFont(this.font);
					int centerX = (FormScreen.screenWidth - 5) / 2;

					if (this.rowHeight == 4) {
						int blockHeight = this.font.getHeight() + 3 + this.icon.getHeight();
						int captionY = this.lineCount + (this.listWidth - blockHeight) / 2;
						String caption = null;
						if (this.subItems != null && this.subItems.size() > 0) {
							caption = (String) this.subItems.elementAt(0);
							graphics.drawString(caption, (BaseConfig.getScreenWidth() - this.font.stringWidth(caption)) / 2,
									captionY, 20);
						}
						int imageY = this.lineCount + (this.listWidth - this.icon.getHeight() >> 1);
						if (caption != null && caption.length() > 0) {
							imageY = captionY + this.font.getHeight() + 3;
						}
						// the animation strip holds square frames side by side
						graphics.setClip(BaseConfig.getScreenWidth() - this.icon.getHeight() >> 1, imageY,
								this.icon.getHeight(), this.icon.getHeight());
						graphics.drawImage(this.icon, (BaseConfig.getScreenWidth() - this.icon.getHeight() >> 1)
								- this.frameOffset * this.icon.getHeight(), imageY, 20);
						graphics.setClip(0, 0, BaseConfig.getScreenWidth(), BaseConfig.getScreenHeight());
						int frame;
						if (++this.frameOffset > this.icon.getWidth() / this.icon.getHeight() - 1) {
							frame = 0;
						} else {
							frame = this.frameOffset;
						}
						this.frameOffset = frame;
					} else {
						int lineY = textY + FormScreen.lineHeight;
						for (int index = this.scrollOffset; index < this.subItems.size(); index++) {
							graphics.drawString((String) this.subItems.elementAt(index), centerX, lineY, 33);
							lineY = lineY + FormScreen.lineHeight + 3;
						}
					}

					graphics.setColor(this.gradientColors[3]);
					graphics.drawRect(this.scrollPos, this.lineCount, this.visibleRows - 1, this.listWidth - 1);
					graphics.drawRect(this.scrollPos + 1, this.lineCount + 1, this.visibleRows - 3, this.listWidth - 3);

					if (this.scrollable && this.subItems.size() > this.cursor) {
						int barX = this.scrollPos + this.visibleRows - scrollBarWidth;
						int barY = this.lineCount + 2;
						int offset = this.scrollOffset * this.rowCount;
						int barHeight = this.listWidth - 4;
						int ratio = barHeight * 1000 / this.labelY;
						int thumbHeight = barHeight * ratio / 1000;
						int thumbY = barY + offset * ratio / 1000;

						graphics.setClip(barX, barY, scrollBarWidth, barHeight);
						graphics.setColor(ChatClient.resources.getColor("CST"));
						graphics.fillRect(barX, barY, scrollBarWidth, barHeight);
						graphics.setColor(ChatClient.resources.getColor("CSC"));
						graphics.fillRect(barX, thumbY, scrollBarWidth, thumbHeight);
						graphics.setColor(ChatClient.resources.getColor("CSB"));
						graphics.drawLine(barX, barY, barX, barY + barHeight);
						graphics.drawLine(barX + scrollBarWidth - 1, barY, barX + scrollBarWidth - 1, barY + barHeight);
						graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
					}
				}
			} else {
				paintPopup(graphics);
			}

			graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);

			if (this.rowHeight != 2 && this.rowHeight != 3 && formScreen != null) {
				FormScreen.drawFooterBar(graphics);
			}
		}

		if (this.rowHeight != 3) {
			if (this.leftCommand != null) {
				int x = FormScreen.midX;
				int width = FormScreen.midWidth;
				FormScreen.drawSoftKey(graphics, x, FormScreen.midY, width, FormScreen.midHeight, this.leftCommand.label, 1);
			}
			if (this.rightCommand != null) {
				FormScreen.drawSoftKey(graphics, FormScreen.rightX, FormScreen.rightY, FormScreen.rightWidth,
						FormScreen.rightHeight, this.rightCommand.label, 8);
			}
		}
	}

	public synchronized void paintFrame(Graphics graphics, FormScreen formScreen) {
		if (this.dirty) {
			this.repaintNeeded = true;
			this.rowCount = this.commands.size();
			int rows;
			if (this.rowCount <= maxVisibleRows) {
				rows = this.rowCount;
			} else {
				rows = maxVisibleRows;
			}
			menuHeight = itemHeight * rows;
			menuY = FormScreen.screenHeight - (menuHeight + 3 + FormScreen.footerHeight);
			if (menuY < 0) {
				menuY = 0;
			}
			this.scrollOffset = this.rowHeight - (this.itemWidth + 4);
			menuWidth = this.rowHeight;
			this.dirty = false;
			needsLayout = true;
		}

		if (needsRedraw) {
			formScreen.drawContent(graphics);
			formScreen.drawScrollbar(graphics);
			graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
			needsRedraw = false;
		}

		if (!this.subMenuOpen) {
			drawCommandList(graphics, this.commands, menuX, menuY, menuWidth, menuHeight, true, selectedIndex,
					menuScrollOffset, this.items);
			if (this.rowCount > maxVisibleRows) {
				drawScrollbar(graphics, this.rowCount, menuScrollOffset, menuX + menuWidth, menuY);
			}
		}

		if (this.subMenuOpen) {
			if (needsLayout) {
				drawCommandList(graphics, this.commands, menuX, menuY, menuWidth, menuHeight, true, selectedIndex,
						menuScrollOffset, this.items);
				if (this.rowCount > maxVisibleRows) {
					drawScrollbar(graphics, this.rowCount, menuScrollOffset, menuX + menuWidth, menuY);
				}
			}
			Vector children = getSubCommands(selectedIndex);
			if (this.topY != selectedIndex || 0 != 0) {
				layoutSubMenu(children);
				this.topY = selectedIndex;
			}
			drawCommandList(graphics, children, subMenuLeft, subMenuY, subMenuWidth, subMenuHeight, false,
					this.wrapWidth, subScrollOffset, this.subItems);
			if (subMenuSize > maxVisibleRows) {
				drawScrollbar(graphics, subMenuSize, subScrollOffset, subMenuLeft + subMenuWidth, subMenuY);
			}
		}

		FormScreen.drawFooterBar(graphics);
		int x = FormScreen.midX;
		int width = FormScreen.midWidth;
		FormScreen.drawSoftKey(graphics, x, FormScreen.midY, width, FormScreen.midHeight, BaseConfig.selectCommand.label, 1);
		FormScreen.drawSoftKey(graphics, FormScreen.rightX, FormScreen.rightY, FormScreen.rightWidth,
				FormScreen.rightHeight, BaseConfig.doneCommand.label, 8);
		this.repaintNeeded = false;
		needsLayout = false;
	}

	public int getItemCount() {
		return this.items.size();
	}

	public static boolean isAnimating() {
		return animating;
	}

	public MessageList(int startColor, int endColor, int strokeStyle, boolean pendingRedraw, boolean scrollable) {
		this(startColor, endColor, strokeStyle, 0, 0, false, pendingRedraw, scrollable);
	}

	public void relayout() {
		if (!this.subItems.isEmpty()) {
			this.rowCount = ((Image) this.subItems.elementAt(0)).getWidth();
			this.textX = BaseConfig.getScreenWidth();
			ChatController controller = ChatController.getController();
			if (controller.navigator.current == controller.form) {
				this.textX = BaseConfig.screenWidth - this.rowHeight;
			}
			this.itemWidth = this.textX - this.rowCount;
			this.font = FormScreen.bodyFont;
			int fontHeight = this.font.getHeight();
			int imageHeight = ((Image) this.subItems.elementAt(0)).getHeight();
			if (fontHeight > imageHeight) {
				imageHeight = fontHeight;
			}
			this.labelY = imageHeight;
			this.labelY += 4;

			int iconHeight = 0;
			if (this.icon != null) {
				iconHeight = this.icon.getHeight();
			}

			this.itemCount = this.topY + (this.labelY - iconHeight) / 2;
			this.padding = this.topY + (this.labelY - fontHeight) / 2;
			int above = this.padding - this.topY;
			int below = this.labelY - (this.padding + fontHeight);
			if (above < below) {
				this.padding += below - above >> 1;
			}
			this.frameOffset = this.itemWidth - 2 - 2;

			if (this.listWidth == 0) {
				this.listWidth = this.textX;
			}
		}
	}

	public void addItem(Component item) {
		this.items.addElement(item);
		this.itemTotal = this.items.size();
		if (this.itemTotal != 0) {
			int maxHeight = 0;
			for (int i = 0; i < this.itemTotal; i++) {
				Component other = (Component) this.items.elementAt(i);
				if (other.getMinHeight() > maxHeight) {
					maxHeight = other.getMinHeight();
				}
			}
			int width;
			int margin;
			if (this.topImage != null) {
				this.textX = this.topImage.getWidth() + 4;
				width = this.listWidth;
				margin = 2 * this.topImage.getWidth() + 8;
			} else {
				this.textX = 4;
				margin = 8;
				width = this.listWidth;
			}
			this.itemWidth = width - (margin + this.itemCount);
			this.scrollPos = this.textX;
			if (maxHeight < this.wrapWidth) {
				maxHeight = this.wrapWidth;
			}
			if (maxHeight < 0) {
				maxHeight = 0;
			}
			this.topY = 6 + this.rowHeight;
			this.lineCount = maxHeight + this.topY;
		}
		int half;
		if (this.itemTotal > this.visibleRows) {
			this.scrollOffset = this.itemTotal - this.visibleRows;
			if (this.scrollOffset % 2 != 0) {
				half = this.scrollOffset / 2 + 1;
			} else {
				half = this.scrollOffset / 2;
			}
		} else {
			half = 0;
		}
		this.scrollOffset = half;
	}

	private void layoutSubMenu(Vector children) {
		subMenuSize = children.size();
		currentSubCommands = children;
		int rows;
		if (subMenuSize > maxVisibleRows) {
			rows = maxVisibleRows;
		} else {
			rows = subMenuSize;
		}
		int widest = 0;
		subMenuHeight = itemHeight * rows;
		for (int i = 0; i < subMenuSize; i++) {
			Command command = (Command) children.elementAt(i);
			int labelWidth = this.font.stringWidth(command.getLabel());
			if (labelWidth > widest) {
				widest = labelWidth;
			}
		}

		subMenuWidth = this.itemWidth + widest + 4;

		if (this.subItems != null && this.subItems.size() > 0) {
			Image image = (Image) this.subItems.firstElement();
			if (image != null) {
				subMenuWidth += 4 + image.getHeight() + 4;
			}
		}

		if (subMenuWidth > FormScreen.screenWidth) {
			subMenuWidth = FormScreen.screenWidth - 6;
		}

		int left;
		if (menuWidth + subMenuWidth > FormScreen.screenWidth) {
			left = FormScreen.screenWidth - subMenuWidth - 3;
		} else {
			left = menuWidth;
		}
		subMenuLeft = left;

		int bottom = (selectedIndex - menuScrollOffset + 1) * itemHeight + menuY;
		int top;
		if (bottom - subMenuHeight <= 0) {
			top = 0;
		} else {
			top = bottom - subMenuHeight;
		}
		subMenuY = top;
	}

	public void paintHeader(Graphics graphics) {
		if (!ChatClient.exiting) {
			graphics.setColor(16777215);
			graphics.fillRect(0, this.topY, this.textX, this.labelY);

			graphics.setColor(this.wrapWidth);
			this.scrollPainter.paintGradient(0, this.topY, this.itemWidth - 0 + this.rowCount, this.labelY, graphics);

			int textLeft = 2;
			graphics.setFont(FormScreen.bodyFont);
			if (this.icon != null) {
				graphics.drawImage(this.icon, 2, this.itemCount + 1, 20);
				textLeft = 2 + this.icon.getWidth() + 2;
			}

			if (StringUtil.isEmpty(this.subtitleText)) {
				this.subtitleText = "";
			}
			graphics.setColor(this.scrollPos);
			graphics.setFont(this.font);

			String name;
			if (this.sourceText == null) {
				name = this.subtitleText;
			} else {
				name = this.sourceText;
			}

			int available = this.frameOffset - 0 - textLeft;
			int centerX = textLeft + available / 2 + 2;
			String line;
			if (!StringUtil.isEmpty(this.titleText) && this.sourceText == null) {
				if (!this.contact.isProtocol("aim") && !this.contact.isProtocol("icq")) {
					String head = StringUtil.truncateWithEllipsis(name, this.font, available / 2);
					line = new StringBuffer().append(head)
							.append(StringUtil.truncateWithEllipsis(new StringBuffer().append(" - ").append(this.titleText).toString(),
									this.font, available / 2))
							.toString();
				} else {
					line = StringUtil.ellipsizeMiddle(this.font,
							new StringBuffer().append(name).append(" - ").append(this.titleText).toString(), available,
							"...");
				}
			} else if (!this.contact.isProtocol("aim") && !this.contact.isProtocol("icq")) {
				line = StringUtil.truncateWithEllipsis(name, this.font, available);
			} else {
				line = StringUtil.ellipsizeMiddle(this.font, name, available, "...");
			}
			graphics.drawString(line, centerX, this.padding, 17);

			if (ChatController.getInstance().currentContact.inFlight >= 1) {
				paintHeaderIcon(graphics);
			}
			int contactNumber = 1 + ChatController.getInstance().indexOfContact(this.contact);
			int colorKey = ChatController.getState().getIntValue(contactNumber, 10) + 5;
			this.lineCount = ChatController.getState().getIntValue(colorKey, 16);
			graphics.setColor(this.lineCount);
			graphics.drawLine(0, this.topY + this.labelY - this.visibleRows, this.textX,
					this.topY + this.labelY - this.visibleRows);
		}
	}

	public void paintHeaderIcon(Graphics graphics) {
		if (this.dirty) {
			this.scrollOffset = 1;
			this.itemTotal = 0;
		}

		int frame;
		if (this.itemTotal++ > 3) {
			if (this.itemTotal++ <= 7) {
				frame = 1;
			} else {
				this.itemTotal = 0;
				frame = 0;
			}
		} else {
			frame = 0;
		}
		this.scrollOffset = frame;

		graphics.setColor(this.wrapWidth);
		if (this.subItems.elementAt(this.scrollOffset) != null) {
			graphics.drawImage((Image) this.subItems.elementAt(this.scrollOffset), this.textX - 2 - 0, this.itemCount, 24);
		}

		graphics.setColor(this.lineCount);
		graphics.drawLine(0, this.topY + this.labelY - this.visibleRows, this.textX,
				this.topY + this.labelY - this.visibleRows);
	}

	public void paintItems(Graphics graphics) {
		int background;
		if (this.scrollable && this.dirty) {
			background = this.bgColorNormal;
		} else {
			background = this.fgColor;
		}
		graphics.setColor(background);
		graphics.fillRect(0, 0, FormScreen.screenWidth, this.lineCount);

		if (this.itemTotal > 1 && this.dirty) {
			if (this.topImage != null && !this.subMenuOpen) {
				graphics.drawImage(this.topImage, 2, (this.lineCount >> 1) - (0 >> 1), 20);
			} else {
				if (this.frameOffset >= 2) {
					this.frameOffset = 0;
					this.subMenuOpen = false;
				}
				((FormScreen) AppController.getCurrentScreen()).enabled = true;
				this.frameOffset++;
			}

			if (this.icon != null && !this.lastLineFlag) {
				graphics.drawImage(this.icon, this.itemWidth + 6 + this.icon.getWidth(), (this.lineCount >> 1) - (0 >> 1),
						20);
			} else {
				if (this.frameOffset >= 2) {
					this.frameOffset = 0;
					this.lastLineFlag = false;
				}
				((FormScreen) AppController.getCurrentScreen()).enabled = true;
				this.frameOffset++;
			}
		}

		int selectedX = this.textX;
		int selectedWidth = 0;

		if (this.itemTotal > 0) {
			this.textX = this.scrollPos;
			switch (this.itemTotal) {
			case 1:
				drawSelectedItem((Component) this.items.elementAt(this.cursor), graphics, this.textX, this.rowHeight,
						this.itemWidth, this.lineCount - this.rowHeight);
				break;
			case 2: {
				int other;
				if (this.cursor != 0) {
					other = 0;
				} else {
					other = 1;
				}
				Component current = (Component) this.items.elementAt(this.cursor);
				selectedWidth = this.itemWidth * 70 / 100;
				drawSelectedItem(current, graphics, this.textX, this.rowHeight, selectedWidth,
						this.lineCount - this.rowHeight);
				drawItemLabel((Component) this.items.elementAt(other), graphics, this.textX + selectedWidth,
						2 * this.rowHeight, this.itemWidth - selectedWidth - 1, this.lineCount - 2 * this.rowHeight);
				break;
			}
			case 3: {
				int previous = StringUtil.wrapIndex(this.cursor - 1, this.itemTotal);
				int next = StringUtil.wrapIndex(this.cursor + 1, this.itemTotal);
				Component previousItem = (Component) this.items.elementAt(previous);
				int sideWidth = this.itemWidth * 20 / 100;
				if (!isRoundUp(20)) {
				}
				drawItemLabel(previousItem, graphics, this.textX, 2 * this.rowHeight, sideWidth,
						this.lineCount - 2 * this.rowHeight);
				this.textX += sideWidth;
				selectedWidth = this.itemWidth * 60 / 100;
				drawSelectedItem((Component) this.items.elementAt(this.cursor), graphics, this.textX, this.rowHeight,
						selectedWidth, this.lineCount - this.rowHeight);
				selectedX = this.textX;
				this.textX += selectedWidth;
				drawItemLabel((Component) this.items.elementAt(next), graphics, this.textX, 2 * this.rowHeight, sideWidth,
						this.lineCount - 2 * this.rowHeight);
				break;
			}
			default: {
				int previous = StringUtil.wrapIndex(this.cursor - 1, this.itemTotal);
				int farPrevious = StringUtil.wrapIndex(this.cursor - 2, this.itemTotal);
				int next = StringUtil.wrapIndex(this.cursor + 1, this.itemTotal);
				int farNext = StringUtil.wrapIndex(this.cursor + 2, this.itemTotal);
				int edgeWidth = this.itemWidth * 4 / 100;
				if (!isRoundUp(4)) {
				}
				if (this.itemTotal > this.visibleRows + 1 && !((Component) this.items.elementAt(farPrevious)).pressed) {
					for (int i = 0; i < this.scrollOffset; i++) {
						farPrevious = StringUtil.wrapIndex(farPrevious - 1, this.itemTotal);
						if (((Component) this.items.elementAt(farPrevious)).pressed) {
							break;
						}
					}
				}
				drawItemBackground((Component) this.items.elementAt(farPrevious), graphics, this.textX, 3 * this.rowHeight,
						edgeWidth, this.lineCount - 3 * this.rowHeight);
				this.textX += edgeWidth;
				int sideWidth = this.itemWidth * 16 / 100;
				if (!isRoundUp(60)) {
				}
				drawItemLabel((Component) this.items.elementAt(previous), graphics, this.textX, 2 * this.rowHeight,
						sideWidth, this.lineCount - 2 * this.rowHeight);
				this.textX += sideWidth;
				selectedWidth = this.itemWidth * 60 / 100;
				drawSelectedItem((Component) this.items.elementAt(this.cursor), graphics, this.textX, this.rowHeight,
						selectedWidth, this.lineCount - this.rowHeight);
				selectedX = this.textX;
				this.textX += selectedWidth;
				drawItemLabel((Component) this.items.elementAt(next), graphics, this.textX, 2 * this.rowHeight, sideWidth,
						this.lineCount - 2 * this.rowHeight);
				this.textX += sideWidth;
				if (this.itemTotal > this.visibleRows && !((Component) this.items.elementAt(farNext)).pressed) {
					for (int i = 0; i < this.scrollOffset; i++) {
						farNext = StringUtil.wrapIndex(farNext + 1, this.itemTotal);
						if (((Component) this.items.elementAt(farNext)).pressed) {
							break;
						}
					}
				}
				drawItemBackground((Component) this.items.elementAt(farNext), graphics, this.textX, 3 * this.rowHeight,
						edgeWidth, this.lineCount - 3 * this.rowHeight);
				break;
			}
			}

			if (this.itemTotal > 1) {
				graphics.setColor(this.padding);
				graphics.drawLine(0, this.lineCount - 1, selectedX, this.lineCount - 1);
				graphics.drawLine(selectedX + selectedWidth, this.lineCount - 1, FormScreen.screenWidth, this.lineCount - 1);
			}
		}
	}

	public final void paintGradient(int x, int y, int width, int height, Graphics graphics) {
		this.labelY = x;
		this.rowCount = y;
		this.padding = width;
		this.frameOffset = height;
		this.scrollOffset = height / 2;

		graphics.setStrokeStyle(this.listWidth);

		this.textX = this.wrapWidth;
		this.fgColor = this.topY;

		if (this.gradientColors == null || this.scrollPos != this.scrollOffset) {
			int steps = this.scrollOffset;
			int end;
			if (this.bgColorNormal != this.rowHeight) {
				steps = this.rowHeight - this.bgColorNormal;
				if (this.dirty) {
					this.wrapWidth = this.bgColorNormal * this.scrollOffset / 100;
					this.topY = this.rowHeight * this.scrollOffset / 100;
					steps = this.topY - this.wrapWidth;
				} else {
					this.wrapWidth = this.bgColorNormal;
					this.topY = this.rowHeight;
				}
				this.textX = this.wrapWidth;
				end = this.topY;
			} else {
				this.topY = this.scrollOffset;
				end = this.scrollOffset;
			}
			this.fgColor = end;

			int startColor = this.itemWidth;
			int[] shades = new int[steps];
			int length = shades.length;
			int endColor = this.cursor;

			// interpolate each ARGB channel in 8.8 fixed point
			if (length != 0) {
				if (length != 1) {
					int i = 1;
					int alpha = startColor >>> 24;
					int alphaStep = ((endColor >>> 24) - alpha << 8) / (length - 1);
					int alphaValue = alpha << 8;
					int red = startColor >>> 16 & 0xff;
					int redStep = ((endColor >>> 16 & 0xff) - red << 8) / (length - 1);
					int redValue = red << 8;
					int green = startColor >>> 8 & 0xff;
					int greenStep = ((endColor >>> 8 & 0xff) - green << 8) / (length - 1);
					int greenValue = green << 8;
					int blue = startColor & 0xff;
					int blueStep = ((endColor & 0xff) - blue << 8) / (length - 1);
					int blueValue = blue << 8;

					shades[0] = startColor;

					for (; i < length; i++) {
						blueValue += blueStep;
						alphaValue += alphaStep;
						greenValue += greenStep;
						redValue += redStep;
						shades[i] = alphaValue << 16 & ~0xffffff | redValue << 8 & 0xff0000 | greenValue & 0xff00
								| blueValue >>> 8;
					}
				} else {
					shades[0] = startColor;
				}
			}

			this.gradientColors = shades;
			this.scrollPos = this.scrollOffset;
		}

		graphics.setColor(this.itemWidth);

		if (this.scrollable) {
			if (this.pendingRedraw) {
				switch (this.lineCount) {
				case 1:
					paintRowsPlain(graphics);
					break;
				default:
					paintRowsTop(graphics);
					break;
				}
			} else {
				paintRowsPlain(graphics);
			}

			int color = this.cursor;
			int row = this.scrollOffset;
			while (row > 0) {
				if (row >= this.textX && row < this.fgColor) {
					color = this.gradientColors[row - this.textX];
				}
				int x1;
				int lineY;
				int x2;
				if (row < this.itemCount + 1 && this.pendingRedraw && this.lineCount != 0) {
					if (this.subMenuOpen) {
						graphics.setColor(this.itemTotal);
						graphics.drawLine(this.labelY + (this.itemCount - row) - 1, this.rowCount,
								this.labelY + this.padding - (this.itemCount - row), this.rowCount);
						graphics.setColor(color);
						x1 = this.labelY + (this.itemCount - row) + 1;
						lineY = this.rowCount;
						x2 = this.labelY + this.padding - (this.itemCount - row) - 2;
					} else {
						graphics.setColor(color);
						x1 = this.labelY + (this.itemCount - row);
						lineY = this.rowCount;
						x2 = this.labelY + this.padding - (this.itemCount - row);
					}
				} else if (this.subMenuOpen && this.visibleRows != 2 && this.visibleRows != 1) {
					graphics.setColor(this.itemTotal);
					graphics.drawLine(this.labelY - 1, this.rowCount, this.labelY + this.padding, this.rowCount);
					graphics.setColor(color);
					x1 = this.labelY + 1;
					lineY = this.rowCount;
					x2 = this.labelY + this.padding - 2;
				} else {
					graphics.setColor(color);
					x1 = this.labelY;
					lineY = this.rowCount;
					x2 = this.labelY + this.padding;
				}
				row--;
				graphics.drawLine(x1, lineY, x2, this.rowCount);
				this.rowCount++;
			}
		} else if (this.pendingRedraw) {
			switch (this.lineCount) {
			case 0:
				paintRowsTop(graphics);
				paintRowsTail(graphics);
				break;
			case 1:
				paintRowsPlain(graphics);
				paintRowsBottom(graphics);
				break;
			default:
				paintRowsTop(graphics);
				paintRowsBottom(graphics);
				break;
			}
		} else {
			paintRowsPlain(graphics);
			paintRowsTail(graphics);
		}

		graphics.setStrokeStyle(0);
	}

	private void paintRowsPlain(Graphics graphics) {
		int color = this.itemWidth;
		int row = 0;
		boolean drawRow;
		if (this.repaintNeeded) {
			graphics.setColor(this.itemTotal);
			graphics.drawLine(this.labelY, this.rowCount, this.labelY + this.padding, this.rowCount);
			drawRow = false;
		} else {
			drawRow = true;
		}

		while (true) {
			if (drawRow) {
				if (row < this.scrollOffset) {
					if (row >= this.textX && row < this.fgColor) {
						color = this.gradientColors[row - this.textX];
					}
					int x1;
					int lineY;
					int x2;
					if (this.subMenuOpen && this.visibleRows != 2 && this.visibleRows != 1) {
						graphics.setColor(this.itemTotal);
						graphics.drawLine(this.labelY, this.rowCount, this.labelY + this.padding, this.rowCount);
						graphics.setColor(color);
						x1 = this.labelY + 1;
						lineY = this.rowCount;
						x2 = this.labelY + this.padding - 1;
					} else {
						graphics.setColor(color);
						x1 = this.labelY;
						lineY = this.rowCount;
						x2 = this.labelY + this.padding;
					}
					graphics.drawLine(x1, lineY, x2, this.rowCount);
					drawRow = false;
					continue;
				}
				return;
			}
			this.rowCount++;
			row++;
			drawRow = true;
		}
	}

	private void paintRowsTail(Graphics graphics) {
		int color = this.cursor;
		int row = this.scrollOffset;
		while (row < this.frameOffset) {
			if (row >= this.textX && row < this.fgColor) {
				color = this.gradientColors[row - this.textX];
			}
			int x1;
			int lineY;
			int x2;
			if (this.subMenuOpen && this.visibleRows != 2 && this.visibleRows != 1) {
				graphics.setColor(this.itemTotal);
				graphics.drawLine(this.labelY, this.rowCount, this.labelY + this.padding, this.rowCount);
				graphics.setColor(color);
				x1 = this.labelY + 1;
				lineY = this.rowCount;
				x2 = this.labelY + this.padding - 1;
			} else {
				graphics.setColor(color);
				x1 = this.labelY;
				lineY = this.rowCount;
				x2 = this.labelY + this.padding;
			}
			row++;
			graphics.drawLine(x1, lineY, x2, this.rowCount);
			this.rowCount++;
		}

		if (this.lastLineFlag) {
			this.rowCount--;
			graphics.setColor(this.itemTotal);
			graphics.drawLine(this.labelY, this.rowCount, this.labelY + this.padding, this.rowCount);
		}
	}

	private void paintRowsBottom(Graphics graphics) {
		int color = this.cursor;
		int row = this.scrollOffset;
		while (row < this.frameOffset) {
			if (row >= this.textX && row < this.fgColor) {
				color = this.gradientColors[row - this.textX];
			}
			int x1;
			int lineY;
			int x2;
			if (this.itemCount + 1 >= this.frameOffset - row && this.pendingRedraw) {
				if (this.subMenuOpen) {
					graphics.setColor(this.itemTotal);
					graphics.drawLine(this.labelY + (this.itemCount + 1) - (this.frameOffset - row), this.rowCount,
							this.labelY + this.padding - (this.itemCount + 1 - (this.frameOffset - row)), this.rowCount);
					graphics.setColor(color);
					x1 = this.labelY + (this.itemCount + 1) - (this.frameOffset - row) + 1;
					lineY = this.rowCount;
					x2 = this.labelY + this.padding - (this.itemCount + 1 - (this.frameOffset - row)) - 2;
				} else {
					graphics.setColor(color);
					x1 = this.labelY + (this.itemCount + 1) - (this.frameOffset - row);
					lineY = this.rowCount;
					x2 = this.labelY + this.padding - (this.itemCount + 1 - (this.frameOffset - row));
				}
			} else if (this.subMenuOpen) {
				graphics.setColor(this.itemTotal);
				graphics.drawLine(this.labelY - 1, this.rowCount, this.labelY + this.padding, this.rowCount);
				graphics.setColor(color);
				x1 = this.labelY + 1;
				lineY = this.rowCount;
				x2 = this.labelY + this.padding - 2;
			} else {
				graphics.setColor(color);
				x1 = this.labelY;
				lineY = this.rowCount;
				x2 = this.labelY + this.padding;
			}
			row++;
			graphics.drawLine(x1, lineY, x2, this.rowCount);
			this.rowCount++;
		}

		if (this.lastLineFlag) {
			this.rowCount--;
			graphics.setColor(this.itemTotal);
			graphics.drawLine(this.labelY + (this.itemCount + 1), this.rowCount,
					this.labelY + this.padding - (this.itemCount + 1), this.rowCount);
		}
	}

	private void paintRowsTop(Graphics graphics) {
		int color = this.itemWidth;
		int row = 0;
		boolean drawRow;
		if (this.repaintNeeded) {
			if (0 < this.itemCount + 1 && this.pendingRedraw) {
				graphics.setColor(this.itemTotal);
				graphics.drawLine(this.labelY + (this.itemCount - 0), this.rowCount,
						this.labelY + this.padding - (this.itemCount - 0), this.rowCount);
				drawRow = false;
			} else {
				drawRow = false;
			}
		} else {
			drawRow = true;
		}

		while (true) {
			if (drawRow) {
				if (row < this.scrollOffset) {
					if (row >= this.textX && row < this.fgColor) {
						color = this.gradientColors[row - this.textX];
					}
					int x1;
					int lineY;
					int x2;
					if (row < this.itemCount + 1 && this.pendingRedraw) {
						if (this.subMenuOpen) {
							graphics.setColor(this.itemTotal);
							graphics.drawLine(this.labelY + (this.itemCount - row), this.rowCount,
									this.labelY + this.padding - (this.itemCount - row), this.rowCount);
							graphics.setColor(color);
							x1 = this.labelY + (this.itemCount - row) + 1;
							lineY = this.rowCount;
							x2 = this.labelY + this.padding - (this.itemCount - row) - 2;
						} else {
							graphics.setColor(color);
							x1 = this.labelY + (this.itemCount - row);
							lineY = this.rowCount;
							x2 = this.labelY + this.padding - (this.itemCount - row);
						}
					} else if (this.subMenuOpen) {
						graphics.setColor(this.itemTotal);
						graphics.drawLine(this.labelY - 1, this.rowCount, this.labelY + this.padding, this.rowCount);
						graphics.setColor(color);
						x1 = this.labelY + 1;
						lineY = this.rowCount;
						x2 = this.labelY + this.padding - 2;
					} else {
						graphics.setColor(color);
						x1 = this.labelY;
						lineY = this.rowCount;
						x2 = this.labelY + this.padding;
					}
					graphics.drawLine(x1, lineY, x2, this.rowCount);
					drawRow = false;
					continue;
				}
				return;
			}
			row++;
			this.rowCount++;
			drawRow = true;
		}
	}

	private void drawItemLabel(Component item, Graphics graphics, int x, int y, int width, int height) {
		drawItemBackground(item, graphics, x, y, width, height);

		String text = item.text;

		x++;
		width--;

		if (!StringUtil.isEmpty(text) && this.repaintNeeded) {
			if (this.font.stringWidth(text) + 2 > width) {
				text = StringUtil.truncateText(text, this.font, width - 4, false);
			}
			int textLeft = x + (width - (this.font.stringWidth(text) + 2) >> 1);
			graphics.setFont(this.font);
			graphics.setColor(this.labelY);
			graphics.drawString(text, textLeft, y + (height - this.wrapWidth) / 2, 20);
		}
	}

	private void drawSelectedItem(Component item, Graphics graphics, int x, int y, int width, int height) {
		if (0 != 0) {
			this.selectionPainter.setDisplayMode(true, this.rowCount, this.padding);
		}
		this.selectionPainter.paintGradient(x, y, width, height, graphics);

		int textLeft = x + 1;
		String text = item.text;

		item.prepare();
		item.setFont(this.font);

		width--;

		if (!StringUtil.isEmpty(text) && this.repaintNeeded) {
			int textWidth = this.font.stringWidth(text) + 2;
			if (textWidth > width) {
				if (!this.pendingRedraw) {
					text = StringUtil.truncateWithEllipsis(text, this.font, width - 2);
				} else {
					text = StringUtil.ellipsizeMiddle(this.font, text, width - 2, "...");
				}
				textWidth = this.font.stringWidth(text) + 2;
			}
			graphics.setFont(this.font);
			graphics.setColor(this.labelY);
			graphics.drawString(text, textLeft + (width - textWidth >> 1), y + (height - this.wrapWidth) / 2, 20);
		}
	}

	private void drawCommandList(Graphics graphics, Vector list, int x, int y, int width, int height, boolean numbered,
			int selected, int first, Vector icons) {
		int size = list.size();
		Image image = null;
		int hasSeparator = 0;

		if (height > FormScreen.screenHeight - FormScreen.footerHeight) {
			height = FormScreen.screenHeight - FormScreen.footerHeight;
		}

		if (this.repaintNeeded || this.subMenuOpen && this.scrollable) {
			graphics.setColor(colors[8]);
			graphics.fillRect(x + 3, y + 3, width, height);
			graphics.setColor(colors[0]);
			graphics.fillRect(x, y, width, height);
		}

		int index = first;
		int labelX = this.itemWidth + x;
		graphics.setFont(this.font);
		int numberX = x + this.padding;
		int rowY = y;
		int separatorIndex = 0;

		while (index < size && index - first < maxVisibleRows) {
			if (icons != null && icons.size() > index) {
				image = (Image) icons.elementAt(index);
			}

			Command command = (Command) list.elementAt(index);
			boolean isMenuCommand = command instanceof MenuCommand;

			MessageList rowPainter;
			if (index == selected) {
				rowPainter = this.selectionPainter;
			} else {
				rowPainter = this.normalPainter;
			}
			rowPainter.paintGradient(x, rowY + 1, width, itemHeight, graphics);

			MessageList numberPainter;
			if (index != selected) {
				numberPainter = this.separatorPainter;
			} else {
				numberPainter = this.scrollPainter;
			}
			numberPainter.paintGradient(x, rowY + 1, digitWidth + 8, itemHeight, graphics);

			int numberColor;
			if (isMenuCommand && ((MenuCommand) command).active) {
				numberColor = 10;
			} else if (index == selected) {
				numberColor = 6;
			} else {
				numberColor = 7;
			}
			graphics.setColor(colors[numberColor]);

			int numberY = rowY + itemHeight - 2 - (itemHeight - this.cursor >> 1);
			String number;
			if (this.rightCommand != null && numbered) {
				if (index == 0) {
					number = "#";
					graphics.drawString(number, numberX, numberY, 33);
				} else if (index <= 9) {
					number = String.valueOf(index);
					graphics.drawString(number, numberX, numberY, 33);
				} else if (index == 10) {
					number = "0";
					graphics.drawString(number, numberX, numberY, 33);
				} else if (index == 11) {
					number = "*";
					graphics.drawString(number, numberX, numberY, 33);
				}
			} else if (index < 9) {
				number = String.valueOf(index + 1);
				graphics.drawString(number, numberX, numberY, 33);
			} else if (index == 9) {
				number = "0";
				graphics.drawString(number, numberX, numberY, 33);
			} else if (index == 10) {
				number = "*";
				graphics.drawString(number, numberX, numberY, 33);
			}

			int labelColor;
			if (isMenuCommand && ((MenuCommand) command).active) {
				labelColor = 10;
			} else if (index == selected) {
				labelColor = 2;
			} else {
				labelColor = 1;
			}
			graphics.setColor(colors[labelColor]);

			String label = command.getLabel();
			if (numbered && hasSubCommands(index)) {
				getSubCommands(index);
			}

			int arrowWidth = 0;
			int imageWidth;
			if (image != null) {
				imageWidth = image.getWidth() + 4;
			} else {
				imageWidth = 0;
			}
			int imageY = rowY + (itemHeight >> 1);

			if (numbered && hasSubCommands(index)) {
				Image arrow;
				if (!isDisabled((Command) this.commands.elementAt(index))) {
					arrow = defaultIcon;
				} else {
					arrow = commandIcon;
				}
				if (arrow != null) {
					arrowWidth = arrow.getWidth();
					graphics.drawImage(arrow, x + menuWidth - (arrow.getWidth() + 3) - FormScreen.scrollbarWidth,
							rowY + itemHeight / 2, 6);
				}
			}

			int labelWidth = this.font.stringWidth(label);
			int room = width + x - (numberX + 3 + 8 + (arrowWidth << 1) + imageWidth) - FormScreen.scrollbarWidth;

			if (index == selected && labelWidth > room) {
				// the selected label is too long: scroll it horizontally
				if (image != null) {
					graphics.drawImage(image, labelX, imageY, 6);
				}
				graphics.setClip(labelX + imageWidth, rowY + 1,
						width - (numberX + 3) + x - 4 - 4 - arrowWidth - imageWidth - FormScreen.scrollbarWidth, itemHeight);
				graphics.drawString(label, labelX + imageWidth - textScrollOffset, rowY + itemHeight - 2, 36);
				graphics.setClip(x, y, width, height);
				int step;
				if (textScrollOffset > labelWidth - width + (numberX + 3) - x + 12 + arrowWidth + imageWidth + 8) {
					if (textScrollStep <= 0) {
						textScrollOffset = 0;
						step = 0;
					} else {
						step = textScrollStep - 1;
					}
					textScrollStep = step;
				} else if (textScrollStep > 10) {
					textScrollOffset += 3;
				} else {
					step = textScrollStep + 1;
					textScrollStep = step;
				}
				this.pendingRedraw = true;
			} else {
				int textY;
				int textLeft;
				if (labelWidth <= width - (numberX + 3) + x - 12 - arrowWidth) {
					if (index == selected) {
						this.pendingRedraw = false;
					}
					textY = rowY + itemHeight - 2 - (itemHeight - this.cursor >> 1);
					if (image != null) {
						graphics.drawImage(image, labelX, imageY, 6);
					}
					textLeft = labelX + imageWidth;
				} else {
					if (image != null) {
						graphics.drawImage(image, labelX, imageY, 6);
					}
					label = StringUtil.truncateWithEllipsis(label, this.font, width - (numberX + 3) + x - 8 - arrowWidth - imageWidth);
					textY = rowY + itemHeight - 2;
					textLeft = labelX + imageWidth;
				}
				graphics.drawString(label, textLeft, textY, 36);
			}

			rowY += itemHeight;

			if (index != size - 1) {
				MenuCommand nextCommand = null;
				Command following = (Command) list.elementAt(index + 1);
				if (following instanceof MenuCommand) {
					nextCommand = (MenuCommand) following;
				}
				if (nextCommand != null && nextCommand.selected) {
					hasSeparator = 1;
					separatorIndex = index;
				}
			}

			int lineEnd;
			if (hasSeparator != 0 && index == separatorIndex) {
				colors[9] = ChatClient.resources.getColor(50);
				graphics.setColor(colors[9]);
				if (numbered) {
					graphics.drawLine(x, rowY - 1, width + x, rowY - 1);
					lineEnd = width + x;
				} else {
					graphics.drawLine(x, rowY - 1, FormScreen.screenWidth - 3 - 1, rowY - 1);
					lineEnd = FormScreen.screenWidth - 3 - 1;
				}
			} else {
				colors[9] = ChatClient.resources.getColor(53);
				graphics.setColor(colors[9]);
				if (numbered) {
					lineEnd = width + x;
				} else {
					lineEnd = FormScreen.screenWidth - 3 - 1;
				}
			}
			index++;
			graphics.drawLine(x, rowY, lineEnd, rowY);
		}

		graphics.setClip(0, 0, FormScreen.screenWidth, FormScreen.screenHeight);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}
}
