/*
 * A multi-tap text field for a 240x320 keypad screen, holding at most six characters. pressKey
 * either inserts a new character from the pressed key or cycles the last one through that key's
 * letters, and handleKey, called for the held key, adds long-press actions. Both paths end in
 * updateScroll, which picks the visible slice of text and the cursor's pixel offset that paint
 * then draws. The cursor is a character index in which -1 means before the first character.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextInput {
    public int y;
    public int x;
    public int width;
    public int textX;
    /**
     * Parallel to keyCodes: index i lists the characters that multi-tap cycles through for
     * keyCodes[i].
     */
    public String[] keyChars = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "-", " "};
    public final int[] keyCodes;
    /**
     * The single character a long press on keyCodes[i] places in the field.
     */
    public final String[] keyLabels;
    public int cursor = 0;
    public StringBuffer text = new StringBuffer();
    public int scrollOffset = 0;
    private String visibleText = "";
    /**
     * Index of the key being multi-tapped, or -1 when none is; typing is true while further
     * presses of that key still cycle.
     */
    public int keyIndex = -1;
    public int charIndex = 0;
    public int cursorOffset = 0;
    public boolean typing = false;
    public int holdCount = 0;
    public byte blinkTick = 0;
    /**
     * -100 is the value before any key has been seen, and checkHold treats -100 as ending the
     * current multi-tap.
     */
    public int lastKey = -100;
    public boolean longPressed = false;
    public boolean focused = true;

    public TextInput(int y) {
        this.keyCodes = new int[]{Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4,
                Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND};
        this.keyLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", " "};
        this.y = y;
        this.x = 43;
        this.textX = this.x + 5;
        // With x at 43 this gives width 240 - 86 - 20 = 134 pixels for the text, and textX is 48.
        this.width = (240 - (this.x * 2)) - 20;
    }

    public void paint(Graphics graphics) {
        drawBox(graphics, 1, 6);
        drawHint(graphics);
        // blinkTick is a byte, so it wraps from 127 to -128. The cursor shows only when the
        // remainder is exactly 0, one paint in four.
        int blink = ++blinkTick % 4;
        GameData.drawString(this.visibleText, this.textX, this.y, 0, 2, graphics, 0);
        if (focused) {
            drawCursor(this.textX, blink, graphics);
        }
    }

    /**
     * The box is rows * (gap + font height) tall. When focused it is width + 20 wide with separate
     * fill and outline colours. When unfocused it is width + 15 wide, with fill and outline in one
     * colour.
     */
    public final void drawBox(Graphics graphics, int rows, int gap) {
        graphics.setClip(0, 0, 240, 320);
        if (focused) {
            graphics.setColor(16052146);
            graphics.fillRect(this.x, (this.y - 2), (this.width + 15) + 5, rows * (gap + GameData.getFontHeight(0)));
            graphics.setColor(16750080);
            graphics.drawRect(this.x, this.y - 2, this.width + 15 + 5, rows * (gap + GameData.getFontHeight(0)));
            return;
        }
        graphics.setColor(13421772);
        graphics.fillRect(this.x, (this.y - 2), this.width + 15, rows * (gap + GameData.getFontHeight(0)));
        graphics.setColor(13421772);
        graphics.drawRect(this.x, this.y - 2, this.width + 15, rows * (gap + GameData.getFontHeight(0)));
    }

    public final void drawHint(Graphics graphics) {
        if (this.text.length() == 0) {
            // The second argument switches on whether the field is empty.
            GameCanvas.drawSoftKeyLabels(graphics, 1, 3);
        } else {
            GameCanvas.drawSoftKeyLabels(graphics, 1, 0);
        }
    }

    public void drawCursor(int x, int blink, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (blink == 0) {
            if (this.cursor == -1) {
                this.cursorOffset = 0;
            }
            graphics.setColor(0);
            graphics.drawLine((x - 2) + this.cursorOffset, this.y, (x - 2) + this.cursorOffset, this.y + GameData.getFontHeight(0));
        }
    }

    /**
     * Codes found in keyCodes go to multi-tap entry; any other code is handled as delete or cursor
     * movement.
     */
    public void pressKey(int key) {
        int length = this.keyCodes.length;
        boolean isKey = false;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            } else if (this.keyCodes[index] == key) {
                isKey = true;
                break;
            } else {
                index++;
            }
        }
        if (!isKey) {
            handleSpecial(key);
        } else {
            selectKey(key);
        }
        updateScroll();
    }

    public final void handleSpecial(int key) {
        // Matches on the absolute value, so a code and its negation act alike: 7 or 8 deletes, 3
        // moves left, 4 moves right, and each ends the current multi-tap.
        if (Math.abs(key) == 7 || Math.abs(key) == 8) {
            this.typing = false;
            deleteChar();
            this.keyIndex = -1;
        } else if (Math.abs(key) == 3) {
            this.typing = false;
            moveLeft();
        } else if (Math.abs(key) == 4) {
            this.typing = false;
            moveRight();
        }
    }

    /**
     * A press starts a new character when no key is active, when the key differs from the last
     * one, or when typing has ended. Otherwise it cycles. Example: pressing the 2 key three times
     * gives A, then B, then C. Characters for which GameData.indexOfChar returns -1 are skipped
     * while cycling.
     */
    public final void selectKey(int key) {
        if (this.keyIndex == -1 || this.keyCodes[this.keyIndex] != key || !this.typing) {
            this.keyIndex = -1;
            // The key was already found by pressKey, so this search stops within the table.
            do {
                this.keyIndex++;
            } while (this.keyCodes[this.keyIndex] != key);
            this.charIndex = 0;
            insertChar(this.keyChars[this.keyIndex].charAt(this.charIndex));
            return;
        }
        // same key pressed again: cycle to the next usable character of that key
        while (true) {
            this.charIndex++;
            if (this.charIndex == this.keyChars[this.keyIndex].length()) {
                this.charIndex = 0;
            }
            if (GameData.indexOfChar(this.keyChars[this.keyIndex].charAt(this.charIndex), 0) != -1) {
                replaceChar(this.keyChars[this.keyIndex].charAt(this.charIndex));
                return;
            }
        }
    }

    public void handleKey(int key) {
        // While longPressed is set, each call for a held arrow moves the cursor one more step.
        if (this.longPressed) {
            if (Math.abs(key) == 3) {
                moveLeft();
            }
            if (Math.abs(key) == 4) {
                moveRight();
            }
            updateScroll();
        }
        if (this.lastKey == key) {
            if (checkHold(key) && key != -100) {
                updateScroll();
                return;
            }
        } else {
            this.longPressed = false;
            this.lastKey = key;
            this.holdCount = 0;
        }
    }

    /**
     * Each of the three tests pre-increments holdCount, so a call that does not return early
     * advances it by three. A held 7 clears the field and a held 8 deletes one character, each
     * resetting the count. A held arrow sets longPressed. A held digit key while typing replaces
     * the last character with its keyLabels entry, so a long press on 2 gives 2.
     */
    public final boolean checkHold(int key) {
        if (++this.holdCount > 15 && (Math.abs(key) == 7 || Math.abs(key) == 8)) {
            if (Math.abs(key) == 7) {
                clear();
            } else {
                deleteChar();
            }
            this.holdCount = 0;
            return true;
        }
        if (++this.holdCount > 8 && (Math.abs(key) == 3 || Math.abs(key) == 4)) {
            this.longPressed = true;
            this.holdCount = 0;
        }
        if (++this.holdCount <= 15 || !this.typing) {
            return false;
        }
        if (key == -100) {
            this.typing = false;
            this.holdCount = 0;
            return false;
        }
        replaceChar(this.keyLabels[this.keyIndex].charAt(0));
        return true;
    }

    public final void resetHold() {
        this.holdCount = 0;
        this.longPressed = false;
    }

    public void updateScroll() {
        // At cursor -1 the cursor is drawn at the left edge and the scroll is left unchanged.
        if (this.cursor == -1) {
            this.cursorOffset = 0;
            this.visibleText = computeVisible();
            return;
        }
        String textString = this.text.toString();
        if (textString.length() == 0) {
            this.cursorOffset = 0;
            this.visibleText = "";
            return;
        }
        // Finds the smallest start index whose text up to the cursor is narrower than the field,
        // so the cursor stays visible while the most text is kept on its left.
        int i = 0;
        while (true) {
            if (i >= this.text.length()) {
                break;
            } else if (GameData.getStringWidth(textString.substring(i, this.cursor), 0, 2) < this.width) {
                this.scrollOffset = i;
                break;
            } else {
                i++;
            }
        }
        this.visibleText = computeVisible();
        if (this.cursor <= textString.length()) {
            // One pixel is added so the cursor line sits just past the last glyph before it.
            this.cursorOffset = GameData.getStringWidth(this.visibleText.substring(0, this.cursor - this.scrollOffset), 0, 2) + 1;
        }
    }

    /**
     * Grows the slice from scrollOffset until its width exceeds the field width, then returns it
     * ending at one index before that end.
     */
    public final String computeVisible() {
        String textString = this.text.toString();
        for (int i = this.scrollOffset; i < textString.length(); i++) {
            if (GameData.getStringWidth(textString.substring(this.scrollOffset, i), 0, 2) > this.width) {
                return textString.substring(this.scrollOffset, i - 1);
            }
        }
        return textString.substring(this.scrollOffset, textString.length());
    }

    public final void moveRight() {
        if (this.cursor < this.text.length()) {
            this.cursor++;
        }
    }

    /**
     * From 0 the cursor can reach -1, the before-start state that insertChar and deleteChar
     * handle.
     */
    public final void moveLeft() {
        if (this.cursor >= 0) {
            this.cursor--;
        }
    }

    public final void clear() {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.text = new StringBuffer();
        // -1 holds until the next updateScroll resets the offset.
        this.cursorOffset = -1;
    }

    /**
     * Overwrites the character just before the cursor, so at least one character must lie to its
     * left.
     */
    public final void replaceChar(char c) {
        this.typing = true;
        this.cursor--;
        this.text.setCharAt(this.cursor, c);
        this.cursor++;
    }

    public final void deleteChar() {
        if (this.text.length() > 0) {
            // At position 0 or -1 the first character is removed and the cursor stays where it is;
            // elsewhere this acts as backspace.
            if (this.cursor == 0 || this.cursor == -1) {
                this.text.deleteCharAt(0);
                return;
            }
            this.cursor--;
            this.text.delete(this.cursor, this.cursor + 1);
        }
    }

    public final void insertChar(char c) {
        // Refuses input once six characters exist, so the text never exceeds six.
        if (this.text.length() > 5) {
            return;
        }
        this.typing = true;
        if (this.cursor == this.text.length()) {
            this.text.append(c);
        } else {
            // A cursor at -1 is moved to 0 first, so the character goes in at the front.
            if (this.cursor == -1) {
                this.cursor++;
            }
            this.text.insert(this.cursor, c);
        }
        this.cursor++;
    }
}
