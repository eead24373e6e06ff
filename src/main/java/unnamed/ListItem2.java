/*
 * Represents one row of a list form: a wrapped text or image caption, optionally preceded by a
 * checkbox (kind 4) or radio icon (kind 6) and followed by a suffix image. The constructors and
 * setters store the caption and call layout, which works out the row height and wrapped lines from
 * the screen width, indent, check size and suffix. paint then draws the row in the same
 * left-to-right order. The icon images, box images and checkSize are static, so every item shares
 * them, and layout can grow checkSize for all items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem2 extends Component {
    /**
     * Shared by all items and 12 by default; layout raises it to a text row's height once box
     * images are set.
     */
    public static int checkSize;

    public static Image iconImage;

    public static Image iconImageSelected;

    public static Image boxImage;

    public static Image boxImageSelected;

    /**
     * Holds what is drawn; the constructors store a String, though layout and paint also handle an
     * Image.
     */
    private Object content;

    /**
     * Drawable width: the screen width, less the scrollbar when one is shown. Unlike super.width
     * it is recomputed on every layout.
     */
    private int width;

    private int indent;

    private boolean active;

    public Image suffixImage;

    public boolean checked;

    public static void setIcons(Image image1, Image image2) {
        iconImage = image1;
        iconImageSelected = image2;
    }

    public static void setBoxImages(Image image1, Image image2) {
        boxImage = image1;
        boxImageSelected = image2;
    }

    public ListItem2(int i, String s) {
        super(i);
        checked = false;
        width = 0;
        active = true;
        suffixImage = null;
        content = s;
        text = s;
        layout();
    }

    public ListItem2(int i, String s, Image image1) {
        super(i);
        checked = false;
        width = 0;
        active = true;
        suffixImage = null;
        content = s;
        text = s;
        suffixImage = image1;
        layout();
    }

    public final void setCaption(String s) {
        content = s;
        text = s;
        layout();
    }

    public final void setIndent(int i) {
        indent = i;
        layout();
    }

    /**
     * Only 1 checks the item; any other value unchecks it.
     */
    public final void setChecked(int i) {
        checked = i == 1;
    }

    /**
     * An inactive item ignores the event entirely; the navigator is enabled before the parent
     * listener runs.
     */
    public final void notifyListener() {
        if (active) {
            // A selected radio item (type 6) stays selected; checkboxes toggle
            boolean flag = true;
            if (super.kind == 6 && checked) {
                flag = false;
            }
            if (flag) {
                checked = !checked;
            }
            if (navigator != null) {
                navigator.enabled = true;
            }
            super.notifyListener();
        }
    }

    public final void layout() {
        // super.width gets the screen width only the first time; later layouts keep it.
        if (super.width == 0) {
            super.width = FormScreen.screenWidth;
        }
        width = hasScrollbar ? FormScreen.screenWidth - FormScreen.scrollbarWidth : FormScreen.screenWidth;
        // Image captions get 3 pixels of padding above and below, and radio rows are at least as
        // tall as the icon.
        if (content instanceof Image) {
            height = ((Image) content).getHeight() + 6;
            if (super.kind == 6 && iconImage != null && height < iconImage.getHeight()) {
                height = iconImage.getHeight();
            }
        } else if (content instanceof String) {
            height = font.getHeight() + 6;
            // With box images set, checkSize grows to the text row height; for example, a 14-pixel
            // font gives 20. This height is then replaced by the line count below, so the lasting
            // effect is the new checkSize.
            if (checkSize <= height) {
                if (boxImage != null) {
                    checkSize = height;
                }
            } else {
                height = checkSize;
            }
            // i is the space taken before and beside the text. With indent 0, no suffix, a
            // checkbox and checkSize 12 it is 3 + 15 = 18, so a 240-pixel screen wraps at 216.
            int i = indent + 3;
            if (suffixImage != null) {
                i += suffixImage.getWidth() + 3;
            }
            if (super.kind == 4 || super.kind == 6) {
                i += checkSize + 3;
            }
            lines = StringUtil.wrapString(content.toString(), font, FormScreen.screenWidth - i - 6);
            // Each wrapped line takes the font height plus 3, so two lines of a 14-pixel font give
            // 34.
            height = (font.getHeight() + 3) * lines.size();
        }
        // A suffix image taller than the row sets the height to the suffix height plus 6.
        if (suffixImage != null && height < suffixImage.getHeight()) {
            height = suffixImage.getHeight() + 6;
        }
    }

    public final void paint(Graphics graphics, int i, int j) {
        // k is the highlight width, the drawable width less 3.
        int k = width - 3;
        graphics.setClip(i, j, super.width, height);
        // l is the running x position, moved right past the box or icon before the text is drawn.
        int l = indent + 3;
        if (super.kind == 4) {
            if (super.pressed) {
                graphics.setColor(navigator.palette[17]);
                graphics.fillRect(l, j, k, height);
            }
            // Without box images, a square is drawn centred vertically and filled according to
            // pressed; a checked box gets a cross made of three parallel lines per diagonal.
            if (boxImage == null) {
                graphics.setColor(super.pressed ? navigator.palette[10] : navigator.palette[5]);
                graphics.fillRect(l, j + height / 2 - checkSize / 2, checkSize, checkSize);
                graphics.setColor(navigator.palette[7]);
                graphics.drawRect(l, j + height / 2 - checkSize / 2, checkSize, checkSize);
                graphics.setColor(super.pressed ? navigator.palette[17] : navigator.palette[18]);
                if (checked) {
                    // Draw a thick cross inside the box
                    graphics.drawLine(l + 2, j + height / 2 - checkSize / 2 + 2, (l + checkSize) - 2, (j + height / 2 - checkSize / 2 + checkSize) - 2);
                    graphics.drawLine(l + 2 + 1, j + height / 2 - checkSize / 2 + 2, (l + checkSize) - 2, ((j + height / 2 - checkSize / 2 + checkSize) - 2) - 1);
                    graphics.drawLine(l + 2, (j + height / 2 - checkSize / 2 + 2) + 1, ((l + checkSize) - 2) - 1, (j + height / 2 - checkSize / 2 + checkSize) - 2);
                    graphics.drawLine((l + checkSize) - 2, j + height / 2 - checkSize / 2 + 2, l + 2, (j + height / 2 - checkSize / 2 + checkSize) - 2);
                    graphics.drawLine((l + checkSize) - 2, (j + height / 2 - checkSize / 2 + 2) + 1, (l + 2) + 1, (j + height / 2 - checkSize / 2 + checkSize) - 2);
                    graphics.drawLine(((l + checkSize) - 2) - 1, j + height / 2 - checkSize / 2 + 2, l + 2, ((j + height / 2 - checkSize / 2 + checkSize) - 2) - 1);
                }
            } else {
                Image image1 = boxImage;
                int j2 = height;
                Image image2 = boxImage;
                int i3 = l + 2;
                if (checked) {
                    image1 = boxImageSelected;
                    j2 = height;
                    image2 = boxImageSelected;
                    i3 = l + 2;
                }
                // Anchor 20 is TOP|LEFT, so the image is centred vertically by hand.
                graphics.drawImage(image1, i3, j + (j2 - image2.getHeight()) / 2, 20);
            }
            l += checkSize;
        } else if (super.kind == 6) {
            if (super.pressed) {
                graphics.setColor(navigator.palette[17]);
                graphics.fillRect(l, j, k, height);
            }
            // Anchor 6 is VCENTER|LEFT; the text shift uses the unselected icon's width for both
            // states.
            graphics.drawImage(checked ? iconImageSelected : iconImage, l, j + height / 2, 6);
            l += iconImage.getWidth();
        }
        if (content instanceof String) {
            if (suffixImage != null) {
                int k2 = j + height - 2;
                content.toString();
                paintText(k2, l + 3, graphics, font, navigator.palette[6]);
            } else {
                int l2 = j + 1;
                int i1 = l2 + height - 2;
                content.toString();
                paintText(i1, l + 3, graphics, font, navigator.palette[6]);
            }
        } else if (content instanceof Image) {
            graphics.drawImage((Image) content, l + 3, j + height / 2, 6);
        }
        if (suffixImage != null) {
            int l1 = suffixImage.getWidth();
            // By default the suffix sits at the right edge, at width - 6 minus its own width.
            int j1 = (width - 6) - l1;
            // For example, with width 240, a 16-pixel suffix and checkSize 12, k is 237 and i2 is
            // 224. The suffix then follows the text when the text is at most 212 pixels wide, but
            // text wrapped to more than one line still puts it at the right edge.
            int i2 = k - (suffixImage.getWidth() - 3);
            // Place the suffix image right after the label if it fits, else at the right edge
            if (i2 >= (checkSize + font.stringWidth(text))) {
                j1 = l + 3 + font.stringWidth(text);
                if (lines != null && lines.size() > 1) {
                    j1 = (width - 6) - l1;
                }
                graphics.drawImage(suffixImage, j1, j + height / 2, 6);
                return;
            }
            // The fallback draws the suffix at width - 3 minus the suffix width.
            int k1 = j1 + 3;
            graphics.setColor(navigator.palette[6]);
            graphics.drawImage(suffixImage, k1, j + height / 2, 6);
        }
    }

    static {
        checkSize = 12;
    }
}
