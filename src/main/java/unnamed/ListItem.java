/*
 * Draws one form item whose look depends on its kind code: wrapped text (-1), a button (8), an
 * image (9), an animated item (10), an invisible spacer (11), an image-or-ellipsis box (13) and a
 * separator line (15). layout sizes the item from the screen width minus any scrollbar and clears
 * the cached content width. paint then recomputes that width lazily and uses it for center or
 * right alignment and for the pressed-state border.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single item within a form screen
 */
public final class ListItem extends Component {
	/**
	 * Caches the content width used for alignment; -1 means paint must recompute it, and layout
	 * resets it.
	 */
	private int selectedIndex;
	private Image image;
	private Image icon;
	/**
	 * Number of ticks per animation frame for kind 10.
	 */
	private int frameDelay;
	private int tickCount;
	private int frameCounter;

	public ListItem(int type, int alignment, String text) {
		super(type);
		frameDelay = 5;
		selectedIndex = -1;
		tickCount = 0;

		this.alignment = alignment;
		this.text = text;

		switch (type) {
		// Kind 11 takes the icon's height and falls through, so kinds 11, 9, 15 and -1 are all
		// non-focusable.
		case 11:
			height = BaseConfig.iconImage.getHeight();

		case 9:
		case 15:
		case -1:
			focusable = false;
			break;
		}

		layout();
	}

	/**
	 * Sets the image for this item
	 */
	public final void setImage(Image img) {
		// Images are kept only for kinds 9 and 13; other kinds ignore the call.
		if (kind == 9 || kind == 13) {
			image = img;
			layout();
		}
	}

	/**
	 * Sets the icon image; the second image is ignored
	 */
	public final void setBackground(Image img, Image bg) {
		icon = img;
		layout();
	}

	public final void onEnter() {
		if (kind != 8) {
		}

		super.onEnter();
	}

	public final void layout() {
		int w = FormScreen.screenWidth;

		if (hasScrollbar) {
			w -= FormScreen.scrollbarWidth;
		}

		switch (kind) {
		case -1:
			// The default font gets an 18-pixel margin, other fonts 6; e.g. 3 wrapped lines of a
			// 12-pixel font give a height of 45.
			int effectiveWidth = w - (font == BaseConfig.defaultFont ? 18 : 6);
			lines = StringUtil.wrapString(text, font, effectiveWidth);
			height = (font.getHeight() + 3) * lines.size();
			break;

		case 8:
			Image bgImage = icon;
			// Buttons are the font height plus 6 pixels tall and span the full usable width.
			height = font.getHeight() + 6;
			width = w;
			break;

		case 9:
			if (image != null) {
				height = image.getHeight();
			}
			width = w;
			break;

		case 10:
			width = w;
			break;

		case 13:
			if (image == null) {
				width = font.stringWidth("...") + 6;
				height = font.getHeight();
			} else {
				width = image.getWidth() + 6;
				height = image.getHeight();
			}
			break;

		case 15:
			width = w - 3;
			height = font.getHeight();
			break;
		}

		// Clears the cached content width so the next paint measures it again after any size
		// change.
		selectedIndex = -1;
	}

	/**
	 * Increments the animation frame counter
	 */
	public final void onTick() {
		if (kind == 10) {
			tickCount++;

			// With frameDelay 5, the frame counter advances at ticks 5, 10, 15 and so on.
			if (tickCount % frameDelay == 0) {
				frameCounter++;
			}
		}
	}

	public final void paint(Graphics g, int x, int y) {
		int[] palette = navigator.getColors();

		// Spacers only reserve height and draw nothing.
		if (kind == 11) {
			return;
		}

		// The clip is 2 pixels taller than the item.
		g.setClip(x, y, width, height + 2);

		// The content width defaults to the item width; kind 9 uses its image width, or text width
		// plus 6 without an image; kind 8 uses text width plus 6, raised to the navigator's
		// minWidth.
		if (selectedIndex == -1) {
			selectedIndex = width;

			switch (kind) {
			case 9:
				if (image == null) {
					selectedIndex = font.stringWidth(text) + 6;
				} else {
					selectedIndex = image.getWidth();
				}
				break;

			case 8:
				Image bgImage = icon;
				selectedIndex = font.stringWidth(text) + 6;
				break;

			case 13:
			case 15:
				break;
			}

			if (kind == 8 && selectedIndex < navigator.minWidth) {
				selectedIndex = navigator.minWidth;
			}
		}
		if (kind == 13 || kind == 15) {
			x += 3;
		}

		// Alignment 1 centers and 8 right-aligns the content; e.g. width 200 and content 80 shift
		// x by 60 or 120.
		if (alignment == 1) {
			int centerOffset = width / 2;
			int textOffset = selectedIndex / 2;
			x += centerOffset - textOffset;
		} else if (alignment == 8) {
			int rightOffset = width;
			int textOffset = selectedIndex;
			x += rightOffset - textOffset;
		}

		switch (kind) {
		case -1:
			x += 3;
			paintContent(y, x, g);
			break;

		case 8:
			Image bgImage = icon;
			boolean isSelected = pressed ? true : false;
			// Buttons ignore x and are centered on the screen, minus the scrollbar once layout is
			// done; e.g. (240 - 80 - 6) / 2 = 77.
			int baseWidth = ((FormScreen) navigator).layoutDone ? (BaseConfig.screenWidth
					- selectedIndex - FormScreen.scrollbarWidth)
					: (BaseConfig.screenWidth - selectedIndex);
			baseWidth >>= 1;
			navigator.drawButton(g, baseWidth, y, selectedIndex, height, text,
					isSelected, palette[20]);
			break;

		case 9:
			if (image != null) {
				g.drawImage(image, x, y + height / 2,
						Graphics.LEFT | Graphics.VCENTER);

				// A pressed image gets a two-pixel border as wide as the content width, centered
				// vertically on the image.
				if (pressed) {
					int borderH = image.getHeight();
					int borderY = y + (height - borderH) / 2;
					y = borderY;
					g.setColor(palette[20]);
					g.drawRect(x, y, selectedIndex, borderH);
					g.drawRect(x + 1, y + 1, selectedIndex - 2,
							borderH - 2);
				}
			}
			break;

		case 13:
			if (image == null) {
				g.setColor(navigator.palette[8]);
				g.fillRect(x, y, width, height);
				g.setColor(0);
				g.drawString("...", x + 2, y + height, Graphics.LEFT
						| Graphics.BOTTOM);
			} else {
				g.drawImage(image, x, y + height / 2,
						Graphics.LEFT | Graphics.VCENTER);
			}

			if (pressed) {
				g.setColor(palette[20]);
				g.drawRoundRect(x, y, width - 6, height - 1, 5, 5);
			}
			break;

		case 15:
			// The separator is two black lines, 6 pixels below the item's top.
			y += 6;
			g.setColor(0);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 1, x + width, y + 1);
			break;
		}

		// Kinds without their own pressed highlight get a plain inset rectangle.
		if (kind != 8 && kind != 13 && kind != 9 && pressed) {
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
		}
	}
}
