/*
 * Implements an editable text field that is drawn on a Graphics canvas and edited through key
 * codes. Keys are turned into characters by multi-tap, taken directly, or, in input mode 4, edited
 * in a native TextBox. The content lives in textBuffer. For kind 3, maskedText is kept the same
 * length and holds either the same characters or asterisks, depending on maskState and on the
 * timers checked in onTick. The cursor indexes textBuffer. pendingDelete and the shared
 * Component.replaceMode together mark a multi-tap character still being cycled: another press of
 * the same key overwrites it, while a new key, a cursor move or a timeout steps past it. layout
 * must set width, height and labelHeight before paint uses them, and static flags in Component,
 * FormScreen and idleTicks are shared with other items.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputItem extends Component implements CommandListener {
   /**
    * Indexed by inputMode, so valid modes are 0 to 4; cycleInputMode only reaches index 4 when
    * caseCycleAllowed is true and the kind is not 3.
    */
   private static final String[] modeNames = {"abc", "ABC", "Abc", "123", "T9"};
   /**
    * Ranges from 0 to textBuffer.length(); while replaceMode is on, it points at the character
    * still being cycled.
    */
   public int cursor;
   public Font textFont;
   /**
    * -1 means no limit; otherwise handleKey refuses new characters at this length but still lets
    * the current character be cycled.
    */
   public int maxLength;
   /**
    * Modes 1 and 2 produce upper case, mode 2 drops back to 0 once a different key is pressed,
    * mode 3 takes key codes as characters, and mode 4 opens the TextBox.
    */
   public int inputMode;
   public boolean caseCycleAllowed;
   public boolean cursorVisible;
   public boolean noFill;
   /**
    * Set after a character is written by handleKey or insertChar while the cursor still sits on
    * it; moveCursorForward later commits it.
    */
   public boolean pendingDelete;
   /**
    * For kind 3, text stays visible until more than 3000 ms have passed since this time; onEnter
    * moves it back 3000 ms so the next tick masks it.
    */
   private long lastKeyTime;
   /**
    * Snapshot of Component.caseToggle; when onTick sees the two differ (cycleInputMode flips the
    * toggle), it reveals the text and restarts the timer.
    */
   private boolean wasUpperCase;
   private boolean multiTapEnabled;
   private StringBuffer textBuffer;
   /**
    * Written in step with textBuffer by writeChar, onClearKey and clearText, so unmaskText can
    * copy characters by index.
    */
   private StringBuffer maskedText;
   // 1 = plain text shown, 2 = masked, 3 = masked and replaced entirely on the next edit
   private int maskState = 1;
   /**
    * Set by handleKeyOnce and cleared by unlockKeys; while it is set, handleKey casts the key code
    * directly instead of using multi-tap.
    */
   private boolean keyLocked;
   /**
    * Puts the label and the field on one row, with the field pushed to the right edge.
    */
   private boolean compactMode;

   /**
    * While true, any command on the TextBox returns to the previous screen through screenStack.
    */
   private boolean firstCommandPending;
   /**
    * Holds -1 until a key is pressed; a change of key ends the single-capital behaviour of mode 2.
    */
   private int lastKey;
   private boolean borderHidden;
   private ScreenStack screenStack;
   private TextBox textBox;
   private ChatClient manager;
   /**
    * Static, so the cursor blinks in step across all instances: visible for ticks 0 to 9, hidden
    * for ticks 10 to 14, then reset at 15.
    */
   public static int idleTicks;

   /**
    * OK copies the TextBox string in through setContent, which also rebuilds maskedText for kind
    * 3. screenStack was set by handleKey before the TextBox opened.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == BaseConfig.okCommand) {
         this.setContent(this.textBox.getString());
      }

      if (this.firstCommandPending) {
         this.screenStack.goBack();
      } else {
         this.firstCommandPending = true;
      }

   }

   /**
    * Publishes to the shared Component.inputActive whether mode 1, 2 or 3 is active; modes 0 and 4
    * give false.
    */
   private void updateFlagState() {
      boolean active = this.inputMode == 1 || this.inputMode == 2 || this.inputMode == 3;
      Component.inputActive = active;
   }

   /**
    * In replace mode it inserts and then removes the next character, overwriting the one under the
    * cursor: "ab", cursor 1, 'c' gives "acb" and then "ac".
    */
   private void writeChar(char ch) {
      try {
         if(Component.replaceMode) {
            this.textBuffer.insert(this.cursor, ch);
            this.textBuffer.deleteCharAt(this.cursor + 1);
            if(this.kind == 3) {
               this.maskedText.insert(this.cursor, ch);
               this.maskedText.deleteCharAt(this.cursor + 1);
            }
         } else {
            this.textBuffer.insert(this.cursor, ch);
            if(this.kind == 3) {
               this.maskedText.insert(this.cursor, ch);
            }
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Consumes the shared redraw flag and restarts the reveal timer, so masked text shows in plain
    * for another 3000 ms.
    */
   public final void checkPendingRedraw() {
      if(FormScreen.needsRedraw) {
         FormScreen.needsRedraw = false;
         this.lastKeyTime = System.currentTimeMillis();
      }

   }

   /**
    * Masks plain kind-3 text when focus arrives, and commits any pending multi-tap character by
    * stepping past it.
    */
   public final void onFocusGained() {
      if(this.kind == 3 && this.maskState == 1) {
         this.maskText();
         this.maskState = 2;
      }

      if(this.pendingDelete) {
         this.pendingDelete = false;
         Component.replaceMode = false;
         this.moveCursorForward();
      }

   }

   /**
    * Unless the text is already fully masked or a redraw is pending, backdating the timer makes
    * the next onTick find more than 3000 ms elapsed and keep it masked.
    */
   public final void onEnter() {
      if(this.kind == 3) {
         this.maskText();
         if(this.maskState != 3 && !FormScreen.needsRedraw) {
            this.maskState = 2;
            this.lastKeyTime -= 3000L;
         }
      }

      super.onEnter();
   }

   /**
    * Only kind 17 can show a border; every other kind is forced to hidden.
    */
   public final void setBorderHidden(boolean hidden) {
      if(this.kind != 17) {
         hidden = true;
      }

      this.borderHidden = hidden;
   }

   /**
    * The masking and commit work waits until 1600 ms have passed since StringUtil last recorded a
    * key; only the blink counter runs on every tick.
    */
   public final void onTick() {
      if(System.currentTimeMillis() - StringUtil.getLastKeyTime() >= 1600L) {
         if(this.kind == 3 && this.maskState != 3) {
            // With the case toggle unchanged, the state is 2 once 3000 ms have passed and 1 before
            // that; a toggle change reveals the text at once.
            if(this.wasUpperCase == Component.caseToggle) {
               this.maskState = System.currentTimeMillis() - this.lastKeyTime > 3000L?2:1;
            } else {
               this.wasUpperCase = Component.caseToggle;
               this.maskState = 1;
               this.lastKeyTime = System.currentTimeMillis();
            }

            if(this.maskState != 1) {
               this.maskText();
            } else {
               this.unmaskText();
            }

            // This runs after the mask step, so with the option set an idle password reaches state
            // 3 and the next key replaces it entirely.
            if(InputConfig.maskIdlePasswordFully && this.maskState != 3) {
               this.maskState = 3;
            }

            this.navigator.enabled = true;
         }

         // The timeout commits the cycled character: the cursor moves past it, mode 2 reverts to
         // 0, and lastKey resets so the next key starts fresh.
         if(this.pendingDelete) {
            this.moveCursorForward();
            this.pendingDelete = false;
            Component.replaceMode = false;
            this.resetCaseMode();
            this.navigator.enabled = true;
            this.lastKey = -1;
         }

         // An empty field has nothing to hide, so it returns to the plain state.
         if(this.maskedText.length() <= 0) {
            this.maskState = 1;
         }
      }

      ++idleTicks;
      if(idleTicks == 10) {
         this.cursorVisible = false;
         this.navigator.enabled = true;
      } else if(idleTicks == 15) {
         this.updateFlagState();
         this.cursorVisible = true;
         this.navigator.enabled = true;
         idleTicks = 0;
      }

   }

   /**
    * In compact mode the field width is the row minus the label or icon and 12 px; with a
    * maxLength it is sized for that many "W" characters, e.g. 8 px each at length 5 gives 46.
    */
   public final void paint(Graphics g, int x, int y) {
      g.setClip(x, y, this.width, this.height);
      int fieldWidth = this.width - 6;
      if(this.compactMode) {
         if(this.maxLength == -1) {
            if(this.text == null) {
               if(this.icon != null) {
                  fieldWidth = this.width - this.icon.getWidth() - 12;
               }
            } else {
               fieldWidth = this.width - this.font.stringWidth(this.text) - 12;
            }
         } else {
            fieldWidth = 6 + this.textFont.stringWidth("W") * this.maxLength;
         }
      }

      int[] colors = this.navigator.getColors();
      int left = x + 3;
      // Kind 3 draws maskedText; an empty textBuffer draws nothing.
      String display = this.kind != 3?this.textBuffer.toString():this.maskedText.toString();
      if(this.textBuffer.length() == 0) {
         display = "";
      }

      // Kind 17 draws a surrounding box, filled when pressed or when the border is shown, and
      // outlined only when the border is shown.
      if(this.kind == 17) {
         int boxY = y - 3;
         int boxWidth = this.width - (left + 3) * 2;
         int boxHeight = this.getItemHeight() + 6;
         int boxX = left + 3;
         if(!this.pressed) {
            if(!this.borderHidden) {
               g.setColor(colors[7]);
               g.fillRect(boxX, boxY, boxWidth, boxHeight + 2);
            }
         } else {
            g.setColor(colors[20]);
            g.fillRect(boxX, boxY, boxWidth, boxHeight + 2);
         }

         if(!this.borderHidden) {
            g.setColor(colors[11]);
            g.drawRect(boxX, y, boxWidth, boxHeight - 1);
         }
      }

      if(!this.compactMode) {
         this.paintText(y + this.labelHeight, left + 3, g, this.font, colors[6]);
         // The mode name goes at the right of the label row; anchor 40 is Graphics.RIGHT|BOTTOM,
         // so the text ends at width - 3.
         if(this.pressed && this.kind != 17 && this.multiTapEnabled) {
            if(this.navigator.drawBorder) {
               int modeWidth = this.font.stringWidth(modeNames[this.inputMode]);
               int modeX = this.width - 6 - modeWidth;
               g.setColor(colors[0]);
               g.fillRect(modeX, y - 3, modeWidth + 6, this.font.getHeight() + 6);
               g.setColor(colors[6]);
            }

            g.setColor(colors[21]);
            g.drawString(modeNames[this.inputMode], this.width - 3, y + this.labelHeight, 40);
         }

         if(this.text != null) {
            y += this.labelHeight;
         }
      } else {
         if(this.text == null) {
            if(this.icon != null) {
               this.paintText(y + 2, left, g, this.font, colors[6]);
            }
         } else {
            this.paintText(y + this.labelHeight - 2, left, g, this.font, colors[6]);
         }

         // Once a label or icon takes the left of the row, the field is moved to the right edge.
         if(this.text != null || this.icon != null) {
            left = this.width - fieldWidth - 3;
         }
      }

      // Kinds 12 and 17 draw no input field; layout gives kind 12 only the label height.
      if(this.kind != 12 && this.kind != 17) {
         int textWidth = 0;
         int border = 1;
         // The frame is 1 px wide normally and 2 px when pressed, and the inner fill is inset by
         // that width.
         if(!this.pressed) {
            g.setColor(colors[this.kind == 16?15:7]);
         } else {
            border = 2;
            g.setColor(colors[20]);
         }

         if(!this.compactMode) {
            if(!this.noFill) {
               g.fillRect(left, y, fieldWidth, this.height - this.labelHeight);
            }
         } else if(!this.noFill) {
            g.fillRect(left, y, fieldWidth, this.height);
         }

         int fillColor;
         if(this.pressed) {
            if(this.noFill) {
               fillColor = 19;
            } else {
               fillColor = 10;
            }
         } else {
            fillColor = 5;
         }

         g.setColor(colors[fillColor]);
         int innerX;
         int innerY;
         int innerWidth;
         int innerHeight;
         if(!this.compactMode) {
            g.fillRect(left + border, y + border, fieldWidth - 2 * border, this.height - 2 * border - this.labelHeight);
            innerX = left + border;
            innerY = y + border;
            innerHeight = this.height - 2 * border - this.labelHeight;
            innerWidth = fieldWidth - 2 * border;
         } else {
            g.fillRect(left + border, y + border, fieldWidth - 2 * border, this.height - 2 * border);
            innerX = left + border;
            innerY = y + border;
            innerHeight = this.height - 2 * border;
            innerWidth = fieldWidth - 2 * border;
         }

         g.setClip(innerX, innerY, innerWidth, innerHeight);
         int textX = left + border;
         g.setFont(this.textFont);
         // Measures the text up to the cursor, including the character being cycled in replace
         // mode: "abc" with cursor 1 measures "ab".
         if(Component.replaceMode) {
            if(this.cursor + 1 != this.textBuffer.length()) {
               if(this.cursor < this.textBuffer.length()) {
                  textWidth = this.textFont.stringWidth(display.substring(0, this.cursor + 1));
               }
            } else {
               textWidth = this.textFont.stringWidth(display);
            }
         } else if(this.cursor < this.textBuffer.length()) {
            textWidth = this.textFont.stringWidth(display.substring(0, this.cursor));
         } else {
            textWidth = this.textFont.stringWidth(display);
         }

         boolean hasText = textWidth > 0;
         int anchor;
         int textY;
         // When the text before the cursor would overflow, it is cut at the cursor and
         // right-anchored (24 is RIGHT|TOP) so the editing point stays visible.
         if(textWidth >= fieldWidth - 6) {
            // text does not fit: cut it at the cursor and align it to the right edge
            if(this.cursor < this.textBuffer.length()) {
               int end = Component.replaceMode?this.cursor + 1:this.cursor;
               display = display.substring(0, end);
            }

            // Fully masked text is drawn on a highlight block in colours 15 and 16, with no
            // cursor.
            if(this.kind == 3 && this.maskState == 3) {
               g.setColor(colors[15]);
               g.fillRect(textX + 1, y + 2, textWidth, this.textFont.getHeight() - 2);
               g.setColor(colors[16]);
               anchor = 24;
               textY = y + 2;
               textX = textX + fieldWidth - 3;
            } else {
               g.setColor(colors[this.kind != 16?4:15]);
               if(this.pressed && !Component.replaceMode) {
                  this.paintCursor(g, textX + fieldWidth - 6, y, hasText);
               }

               if(!this.compactMode) {
                  textX = textX + fieldWidth - 6;
                  textY = y + 2;
                  anchor = 24;
               } else {
                  textY = y + this.labelHeight - 2;
                  textX = textX + fieldWidth - 6;
                  anchor = 40;
               }
            }
         } else {
            // The cursor sits one pixel past the measured text; paintCursor moves it 2 px left
            // when there is text.
            int cursorX = textX + textWidth + 1;
            if(this.kind == 3 && this.maskState == 3) {
               g.setColor(colors[15]);
               g.fillRect(textX + 1, y + 2, textWidth, this.textFont.getHeight() - 2);
               g.setColor(colors[16]);
               ++textX;
               anchor = 20;
               textY = y + 2;
            } else {
               if(this.pressed && !Component.replaceMode) {
                  this.paintCursor(g, cursorX, y, hasText);
               }

               g.setColor(colors[this.kind == 16?15:4]);
               if(this.compactMode) {
                  anchor = 36;
                  textY = y + this.labelHeight - 2;
               } else {
                  anchor = 20;
                  textY = y + 2;
               }
            }
         }

         g.drawString(display, textX, textY, anchor);
      }

   }

   /**
    * Replaces every character with '*' in place, so the length still matches textBuffer.
    */
   private void maskText() {
      int length = this.maskedText.length();
      if(length > 0) {
         for(int index = 0; index < length; ++index) {
            this.maskedText.deleteCharAt(index);
            this.maskedText.insert(index, '*');
         }
      }

   }

   /**
    * Copies the characters of textBuffer back by index, which depends on the two buffers having
    * equal length.
    */
   private void unmaskText() {
      int length = this.maskedText.length();
      if(length > 0) {
         for(int index = 0; index < length; ++index) {
            this.maskedText.deleteCharAt(index);
            this.maskedText.insert(index, this.textBuffer.charAt(index));
         }
      }

   }

   public final void unlockKeys() {
      this.keyLocked = false;
   }

   /**
    * Deletes the character before the cursor: "abc" with cursor 3 moves to 2 and becomes "ab". A
    * pending character is deleted where it sits. Fully masked text is cleared instead, and event 7
    * is sent to app.
    */
   public final void onClearKey() {
      if(this.kind == 3) {
         switch(this.maskState) {
         case 2:
            this.unmaskText();
            this.maskState = 1;
            break;
         case 3:
            this.clearText();
            return;
         default:
            break;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      // From position 0 moveCursorBack wraps to the end, where deleteCharAt is skipped because the
      // cursor equals the length.
      if(!this.pendingDelete) {
         this.moveCursorBack();
      }

      this.pendingDelete = false;
      if(this.textBuffer.length() > 0 && this.cursor < this.textBuffer.length()) {
         this.textBuffer.deleteCharAt(this.cursor);
         if(this.navigator != null) {
            this.navigator.enabled = true;
         }

         if(this.kind == 3) {
            this.maskedText.deleteCharAt(this.cursor);
         }
      }

      StringUtil.markKeyTime();
      if(this.app != null) {
         this.app.handleItemEvent(this, 7);
      }

   }

   /**
    * Ends the one-capital mode 2 by returning to mode 0, then refreshes the shared flag.
    */
   private void resetCaseMode() {
      if(this.inputMode == 2) {
         this.inputMode = 0;
      }

      this.updateFlagState();
   }

   public final void commitPending() {
      if(this.pendingDelete) {
         this.pendingDelete = false;
         this.moveCursorForward();
      }

   }

   /**
    * Replaces all content and puts the cursor at the end. Kind-3 content is shown in plain only
    * when a redraw is pending; otherwise it becomes asterisks in state 3.
    */
   public final void setContent(String content) {
      this.clearText();
      if(content != null) {
         this.textBuffer.append(content);
      }

      if(this.kind == 3) {
         if(content != null && content.length() > 0) {
            if(FormScreen.needsRedraw && this.maskState != 3) {
               FormScreen.needsRedraw = false;
               this.maskState = 1;
               this.maskedText.append(this.textBuffer);
               this.lastKeyTime = System.currentTimeMillis();
            } else {
               this.maskState = 3;

               for(int index = 0; index < content.length(); ++index) {
                  this.maskedText.append('*');
               }
            }
         } else {
            this.maskState = 1;
         }
      }

      this.cursor = this.textBuffer.length();
   }

   /**
    * For a field in state 3, non-empty text replaces everything and is shown in plain. Otherwise
    * the text is spliced in at the cursor: "abc" with cursor 1 and "XY" gives "aXYbc" with cursor
    * 3, while a negative cursor inserts at the start.
    */
   public final void insertText(String insertion) {
      this.commitPending();
      int position = this.cursor;
      if(this.kind == 3 && this.maskState == 3) {
         if(FormScreen.needsRedraw) {
            FormScreen.needsRedraw = false;
         }

         if(!StringUtil.isEmpty(insertion)) {
            this.clearText();
            this.textBuffer.append(insertion);
            this.maskedText.append(insertion);
            this.maskState = 1;
            this.cursor = insertion.length();
         }

      } else {
         StringBuffer buffer = new StringBuffer(this.textBuffer.toString());
         int newCursor;
         if(position >= 0) {
            if(position < buffer.length()) {
               buffer.insert(position, insertion);
               newCursor = position + insertion.length();
            } else {
               buffer.append(insertion);
               newCursor = buffer.length();
            }
         } else {
            buffer.insert(0, insertion);
            newCursor = insertion.length();
         }

         this.setContent(buffer.toString());
         this.setCursor(newCursor);
      }
   }

   /**
    * Lets only one key through until unlockKeys is called; that key skips multi-tap because
    * keyLocked is already set.
    */
   public final void handleKeyOnce(int keyCode) {
      if(!this.keyLocked) {
         this.keyLocked = true;
         this.handleKey(keyCode);
      }

   }

   /**
    * Kind 3 is revealed or cleared first. For kinds other than 1 and modes other than 3, multi-tap
    * picks the character, and a change of key turns replaceMode off so a new character is
    * inserted.
    */
   public final boolean handleKey(int keyCode) {
      if(this.kind == 3) {
         switch(this.maskState) {
         case 2:
            this.unmaskText();
            this.maskState = 1;
            break;
         case 3:
            this.clearText();
            this.maskState = 1;
            break;
         default:
            break;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      if(this.navigator != null) {
         this.navigator.enabled = true;
      }

      if(this.kind == 3 || this.inputMode != 4) {
         char ch;
         if(this.kind != 1 && this.inputMode != 3) {
            if(!this.keyLocked) {
               if(StringUtil.keyChanged(keyCode)) {
                  Component.replaceMode = false;
               }

               // When the field is full, only cycling of the current character is allowed.
               if(!Component.replaceMode && this.textBuffer.length() == this.maxLength) {
                  return false;
               }

               ch = StringUtil.nextMultiTapChar(keyCode, this);
            } else {
               ch = (char)keyCode;
            }
         } else {
            Component.replaceMode = false;
            ch = (char)keyCode;
         }

         if(this.lastKey < 0) {
            this.lastKey = keyCode;
         }

         // The character keeps upper case while the key stays the same; on a key change mode 2
         // drops to 0 and lowers it, so "Abc" capitalises only the first key's letters.
         if(this.inputMode == 2 || this.inputMode == 1) {
            ch = Character.toUpperCase(ch);
            if(this.lastKey != keyCode) {
               this.lastKey = keyCode;
               this.resetCaseMode();
               if(this.inputMode != 1) {
                  ch = Character.toLowerCase(ch);
               }
            }
         } else {
            ch = Character.toLowerCase(ch);
         }

         if(this.maxLength != -1 && this.textBuffer.length() >= this.maxLength && !Component.replaceMode) {
            return false;
         } else {
            // A previous pending character is committed before the new one is written. Turning
            // replaceMode on lets the next press of the same key overwrite the character.
            if(!Component.replaceMode) {
               if(this.pendingDelete) {
                  this.moveCursorForward();
               }

               this.writeChar(ch);
               this.pendingDelete = true;
            } else {
               this.writeChar(ch);
            }

            Component.replaceMode = true;
            if(this.app != null) {
               this.app.handleItemEvent(this, 7);
            }

            this.navigator.enabled = true;
            return true;
         }
      }

      // T9 mode: edit the content in a native TextBox
      if(ChatClient.getInstance().displayManager.current != this.textBox) {
         // The TextBox is created once and reused. Its maximum size is 256, or maxLength when that
         // is positive, and it is opened with the current content and the label as title.
         String title = this.text;
         this.manager = ChatClient.getInstance();
         this.screenStack = this.manager.displayManager;
         if(this.textBox == null) {
            this.textBox = new TextBox("", "", 256, 0);
            this.textBox.setCommandListener(this);
            if(this.maxLength > 0) {
               this.textBox.setMaxSize(this.maxLength);
            }

            this.textBox.addCommand(BaseConfig.okCommand);
         }

         this.textBox.setTitle(title);
         this.textBox.setString(this.getText());
         this.screenStack.openScreen(this.textBox);
         return true;
      }

      return true;
   }

   /**
    * Fully masked text ignores the key. In replace mode the cursor already sits before the cycled
    * character, so only replace mode ends; in every case it returns false.
    */
   public final boolean handleLeftKey() {
      if(this.kind == 3) {
         switch(this.maskState) {
         case 2:
            this.unmaskText();
            this.maskState = 1;
            break;
         case 3:
            return false;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      if(!Component.replaceMode) {
         this.moveCursorBack();
      }

      this.pendingDelete = false;
      Component.replaceMode = false;
      StringUtil.resetMultiTapKey();
      return false;
   }

   /**
    * Ends any cycling and moves right, wrapping from the end to position 0.
    */
   public final boolean handleRightKey() {
      if(this.kind == 3) {
         switch(this.maskState) {
         case 2:
            this.unmaskText();
            this.maskState = 1;
            break;
         case 3:
            return false;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      Component.replaceMode = false;
      this.pendingDelete = false;
      this.moveCursorForward();
      StringUtil.resetMultiTapKey();
      return false;
   }

   /**
    * Wraps around: with length 3 and cursor 3, the cursor becomes 0.
    */
   private void moveCursorForward() {
      if(this.cursor < this.textBuffer.length()) {
         ++this.cursor;
      } else if(this.cursor == this.textBuffer.length()) {
         this.cursor = 0;
      }

   }

   /**
    * Wraps from position 0 to the end of the text.
    */
   private void moveCursorBack() {
      if(this.cursor > 0) {
         --this.cursor;
      } else if(this.cursor == 0) {
         this.cursor = this.textBuffer.length();
      }

   }

   /**
    * Only kinds 2 and 3 change mode, e.g. 3 goes to 4 with 5 modes but to 0 with 4. Kind 3 skips
    * mode 4. Flipping caseToggle makes onTick reveal masked text.
    */
   public final void cycleInputMode() {
      if(this.multiTapEnabled) {
         if(this.kind == 2 || this.kind == 3) {
            int modeCount;
            if(this.caseCycleAllowed) {
               modeCount = modeNames.length;
            } else {
               modeCount = modeNames.length - 1;
            }

            this.inputMode = (this.inputMode + 1) % modeCount;
            Component.caseToggle = !Component.caseToggle;
            if(this.kind == 3 && this.inputMode == 4) {
               this.inputMode = 0;
            }
         }

         this.updateFlagState();
      }

   }

   /**
    * Also drops any pending character flag, which setContent leaves as it was.
    */
   public final void clearContent() {
      this.setContent("");
      this.pendingDelete = false;
   }

   /**
    * Draws a bar 1 px wide and as tall as textFont, but only during the visible part of the blink.
    */
   private void paintCursor(Graphics g, int x, int y, boolean shiftLeft) {
      if(this.cursorVisible) {
         if(shiftLeft) {
            x -= 2;
         }

         int cursorHeight = this.textFont.getHeight();
         g.setColor(this.navigator.getColors()[11]);
         g.fillRect(x, y + 1, 1, cursorHeight);
      }

   }

   /**
    * Returns the real content, never the asterisks.
    */
   public final String getText() {
      if(this.textBuffer.length() != 0) {
         return this.textBuffer.toString();
      }

      return "";
   }

   public final String getModeLabel() {
      return modeNames[this.inputMode];
   }

   public final void setCompactLayout(boolean compact) {
      this.compactMode = compact;
      this.layout();
   }

   /**
    * The label wraps to the screen width minus the mode name and scrollbar. labelHeight is (font
    * height + 3) per line, e.g. 30 for two 12 px lines, and at least the icon height + 2. Height
    * then depends on the kind and compactMode, plus 2.
    */
   public final void layout() {
      int iconHeight;
      if(this.icon != null) {
         iconHeight = this.icon.getHeight() + 2;
      } else {
         iconHeight = 0;
      }

      String labelText = this.text == null?"":this.text;
      int wrapWidth = FormScreen.screenWidth - 6 - this.font.stringWidth(modeNames[this.inputMode]) - FormScreen.scrollbarWidth;
      this.lines = StringUtil.wrapString(labelText, this.font, wrapWidth);
      this.labelHeight = this.text != null?(this.font.getHeight() + 3) * this.lines.size():0;
      if(iconHeight > this.labelHeight) {
         this.labelHeight = iconHeight;
      }

      if(this.kind == 12) {
         this.height = this.labelHeight;
      } else if(this.compactMode) {
         this.height = this.textFont.getHeight() + 4;
         if(this.icon != null && this.height <= this.labelHeight + 2) {
            this.height = this.labelHeight + 2;
         }
      } else {
         this.height = this.labelHeight + 4 + this.textFont.getHeight();
      }

      this.height += 2;
      int scrollbarSpace = 0;
      if(this.hasScrollbar) {
         scrollbarSpace = FormScreen.scrollbarWidth;
      }

      this.width = FormScreen.screenWidth - scrollbarSpace;
   }

   /**
    * Changing kind 2 to kind 1 drops the text, and kind 1 always uses mode 3.
    */
   public final void setState(int newState) {
      if(newState == 1 && this.kind == 2) {
         this.clearText();
      }

      if(newState == 1) {
         this.inputMode = 3;
      }

      this.kind = newState;
   }

   /**
    * Also puts the cursor back to 0; an already empty buffer is left alone.
    */
   private void clearText() {
      if(this.textBuffer.length() > 0) {
         this.textBuffer.delete(0, this.textBuffer.length());
         if(this.kind == 3) {
            this.maskedText.delete(0, this.maskedText.length());
         }

         this.cursor = 0;
      }

   }

   /**
    * Only mode 1 has an effect, and it selects input mode 3.
    */
   public final void selectMode(int mode) {
      if(mode == 1) {
         this.inputMode = 3;
      }

   }

   /**
    * Fully masks kind-3 text so the next key replaces it, unless a redraw is pending.
    */
   public final void lockMasking() {
      if(this.kind == 3 && !FormScreen.needsRedraw) {
         this.maskText();
         this.maskState = 3;
      }

   }

   /**
    * Always inserts the given character as a new pending one, without multi-tap, after committing
    * any earlier pending character.
    */
   public final void insertChar(char ch) {
      if(this.kind == 3) {
         switch(this.maskState) {
         case 2:
            this.unmaskText();
            this.maskState = 1;
            break;
         case 3:
            this.clearText();
            this.maskState = 1;
            break;
         default:
            break;
         }

         this.lastKeyTime = System.currentTimeMillis();
      }

      Component.replaceMode = false;
      if(this.pendingDelete) {
         this.moveCursorForward();
      }

      this.writeChar(ch);
      this.pendingDelete = true;
   }

   /**
    * Kinds 16 and 17 stay unfocusable whatever is passed.
    */
   public final void setSelectable(boolean selectable) {
      if(this.kind != 16 && this.kind != 17) {
         super.focusable = selectable;
      }

   }

   /**
    * Clamps only the upper bound, to the text length.
    */
   public final void setCursor(int position) {
      if(position > this.textBuffer.length()) {
         position = this.textBuffer.length();
      }

      this.cursor = position;
   }

   private TextInputItem(String label, int type, Font font) {
      this(label, type, font, BaseConfig.defaultFont);
   }

   public TextInputItem(String label, int type) {
      this(label, type, BaseConfig.defaultFont);
   }

   /**
    * Fields are set before layout runs, because it reads the fonts, label and input mode. An empty
    * label becomes null, so no label row is reserved; kinds 12, 16 and 17 cannot take focus.
    */
   public TextInputItem(String label, int type, Font font, Font labelFont) {
      super(type);
      this.lastKeyTime = 0L;
      this.wasUpperCase = false;
      this.caseCycleAllowed = true;
      this.multiTapEnabled = true;
      this.textBuffer = new StringBuffer("");
      this.maskedText = new StringBuffer("");
      this.cursor = 0;
      this.cursorVisible = true;
      this.textFont = BaseConfig.defaultFont;
      this.keyLocked = false;
      this.compactMode = false;
      this.noFill = false;
      this.maxLength = -1;
      this.pendingDelete = false;
      this.inputMode = 0;
      this.firstCommandPending = true;
      this.lastKey = -1;
      this.borderHidden = true;
      this.textFont = font;
      if(label != null && label.length() == 0) {
         label = null;
      }

      boolean selectable;
      switch(type) {
      case 12:
      case 16:
         selectable = false;
         super.boxed = false;
         break;
      case 17:
         super.boxed = true;
         selectable = false;
         break;
      default:
         selectable = true;
      }

      super.focusable = selectable;
      if(labelFont != null) {
         super.font = labelFont;
      }

      super.text = label;
      this.layout();
      this.wasUpperCase = Component.caseToggle;
      if(type == 1) {
         this.inputMode = 3;
      }

   }
}
