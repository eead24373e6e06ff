package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a single item within a form screen
 */
public final class ListItem extends Component {
	private int selectedIndex;
	private Image image;
	private Image icon;
	private int frameDelay;
	private int tickCount;
	private int frameCounter;

	public ListItem(int type, int alignment, String text) {
		super(type);
		frameDelay = 5;
		selectedIndex = -1;
		tickCount = 0;

		this.alignment = alignment;
		label = text;

		switch (type) {
		case 11:
			height = BaseConfig.iconImage.getHeight();

		case 9:
		case 15:
		case -1:
			selectable = false;
			break;
		}

		layout();
	}

	/**
	 * Sets the image for this item
	 */
	public final void setIcon(Image img) {
		if (type == 9 || type == 13) {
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

	public final void hideItem() {
		if (type != 8) {
		}

		super.hideItem();
	}

	public final void layout() {
		int w = FormScreen.screenWidth;

		if (scrollbarVisible) {
			w -= FormScreen.scrollbarWidth;
		}

		switch (type) {
		case -1:
			int effectiveWidth = w - (font == BaseConfig.defaultFont ? 18 : 6);
			lines = StringUtil.wrapText(label, font, effectiveWidth);
			height = (font.getHeight() + 3) * lines.size();
			break;

		case 8:
			Image bgImage = icon;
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

		selectedIndex = -1;
	}

	/**
	 * Increments the animation frame counter
	 */
	public final void tick() {
		if (type == 10) {
			tickCount++;

			if (tickCount % frameDelay == 0) {
				frameCounter++;
			}
		}
	}

	public final void paint(Graphics g, int x, int y) {
		int[] palette = parent.getColors();

		if (type == 11) {
			return;
		}

		g.setClip(x, y, width, height + 2);

		if (selectedIndex == -1) {
			selectedIndex = width;

			switch (type) {
			case 9:
				if (image == null) {
					selectedIndex = font.stringWidth(label) + 6;
				} else {
					selectedIndex = image.getWidth();
				}
				break;

			case 8:
				Image bgImage = icon;
				selectedIndex = font.stringWidth(label) + 6;
				break;

			case 13:
			case 15:
				x += 3;
				break;
			}

			if (type == 8 && selectedIndex < parent.minWidth) {
				selectedIndex = parent.minWidth;
			}
		}

		if (alignment == 1) {
			int centerOffset = width / 2;
			int textOffset = selectedIndex / 2;
			x += centerOffset - textOffset;
		} else if (alignment == 8) {
			int rightOffset = width;
			int textOffset = selectedIndex;
			x += rightOffset - textOffset;
		}

		switch (type) {
		case -1:
			x += 3;
			drawLines(y, x, g);
			break;

		case 8:
			Image bgImage = icon;
			boolean isSelected = selected ? true : false;
			int baseWidth = ((FormScreen) parent).layoutDone ? (BaseConfig.contentWidth
					- selectedIndex - FormScreen.scrollbarWidth)
					: (BaseConfig.contentWidth - selectedIndex);
			baseWidth >>= 1;
			parent.drawButton(g, baseWidth, y, selectedIndex, height, label,
					isSelected, palette[20]);
			break;

		case 9:
			if (image != null) {
				g.drawImage(image, x, y + height / 2,
						Graphics.LEFT | Graphics.VCENTER);

				if (selected) {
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
				g.setColor(parent.palette[8]);
				g.fillRect(x, y, width, height);
				g.setColor(0);
				g.drawString("...", x + 2, y + height, Graphics.LEFT
						| Graphics.BOTTOM);
			} else {
				g.drawImage(image, x, y + height / 2,
						Graphics.LEFT | Graphics.VCENTER);
			}

			if (selected) {
				g.setColor(palette[20]);
				g.drawRoundRect(x, y, width - 6, height - 1, 5, 5);
			}
			break;

		case 15:
			y += 6;
			g.setColor(0);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 1, x + width, y + 1);
			break;
		}

		if (type != 8 && type != 13 && type != 9 && selected) {
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
		}
	}
}
