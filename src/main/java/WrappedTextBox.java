/*
 * A multi-line text entry box built on TextInput that rewraps its whole text to the box width
 * whenever a line is needed. scrollOffset is the wrapped line holding the cursor. lineStartOffset
 * and lineLength convert between a line number and character positions in the text. Every key goes
 * through pressKey or handleKey and ends in updateScroll, which keeps the cursor line on screen,
 * refills the visible lines array and recomputes the cursor's pixel offset. paint only draws what
 * updateScroll prepared.
 */
import javax.microedition.lcdui.Graphics;

public final class WrappedTextBox extends TextInput {
    public String[] lines;
    public int lineCount = 1;

    public WrappedTextBox(int y, int lineCount) {
        super(y);
        this.lineCount = lineCount;
        // Moves the box up one pixel at a time until its bottom clears the bottom image by 5
        // pixels on the 320-pixel-high screen. If y reaches 3 first, one line is dropped and the
        // loop stops, so the box may still overrun.
        while ((this.y + this.lineCount * GameData.getTextHeight(0)) > (320 - GameCanvas.uiImages[3].getHeight()) - 5) {
            if (this.y == 3) {
                this.lineCount--;
                break;
            }
            this.y--;
        }
        this.lines = new String[this.lineCount];
        this.keyChars = new String[] { "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int line = 0; line < this.lineCount; line++) {
            this.lines[line] = "";
        }
    }

    public final void paint(Graphics g) {
        drawBox(g, this.lineCount, this.lineCount);
        drawHint(g);
        // blinkTick advances on every paint, and drawCursor draws only when frame is 0, so the
        // cursor shows in one paint out of four.
        int frame = ++this.blinkTick % 4;
        for (int y = 0; y < this.lines.length; y++) {
            GameData.drawString(this.lines[y], this.textX, this.y + y * GameData.getTextHeight(0), 0, 2, g, 0);
        }
        if (this.focused) {
            drawCursor(this.textX, frame, g);
        }
    }

    public final void drawCursor(int x, int blinkOff, Graphics g) {
        // Resets the clip to the full 240 by 320 screen, because earlier drawing may have narrowed
        // it.
        g.setClip(0, 0, 240, 320);
        if (blinkOff == 0) {
            if (this.cursor == -1) {
                this.cursorOffset = 0;
            }
            g.setColor(0);
            // The cursor sits on row scrollOffset while that line is among the first lineCount
            // lines. Past that, updateScroll slides the window so the cursor line is always the
            // last row.
            if (this.scrollOffset < this.lineCount) {
                x = x - 2 + this.cursorOffset;
                g.drawLine(x, this.y + this.scrollOffset * GameData.getTextHeight(0), x, this.y + (this.scrollOffset + 1) * GameData.getTextHeight(0));
            } else {
                x = x - 2 + this.cursorOffset;
                g.drawLine(x, this.y + (this.lineCount - 1) * GameData.getTextHeight(0), x, this.y + this.lineCount * GameData.getTextHeight(0));
            }
        }
    }
    
    public final void pressKey(int key) {
        boolean isLetter = false;
        int index = 0;
        while (index < this.keyCodes.length) {
            if (this.keyCodes[index] == key) {
                isLetter = true;
                break;
            }
            index++;
        }
        // A key that is not in keyCodes is first given to handleSpecial, and then up and down move
        // between wrapped lines.
        if (!isLetter) {
            handleSpecial(key);
            if (key == -1) {
                if (this.scrollOffset != 0) {
                    // Subtracting and re-adding the line start keeps the cursor's column when
                    // changing line. Down is allowed only onto a non-empty line, and the cursor is
                    // clamped to the text end when that line is shorter.
                    this.cursor -= lineStartOffset();
                    this.scrollOffset--;
                    this.cursor += lineStartOffset();
                }
            } else if (key == -2 && lineLength(this.scrollOffset + 1) > 0) {
                this.cursor -= lineStartOffset();
                this.scrollOffset++;
                this.cursor += lineStartOffset();
                if (this.cursor > this.text.length()) {
                    this.cursor = this.text.length();
                }
            }
        } else {
            selectKey(key);
        }
        updateScroll();
    }

    public final void handleKey(int key) {
        // While a key is long-pressed, each repeated call moves the cursor left or right once.
        if (this.longPressed) {
            if (key == -3) {
                moveLeft();
            }
            if (key == -4) {
                moveRight();
            }
            updateScroll();
        }
        if (this.lastKey == key) {
            if (checkHold(key) && key != -100) {
                updateScroll();
            }
        } else {
            // A different key restarts hold detection from zero.
            this.longPressed = false;
            this.lastKey = key;
            this.holdCount = 0;
        }
    }

    public final void updateScroll() {
        // scrollOffset moves by at most one line per call, so a jump of several lines needs
        // several calls.
        if (this.cursor > lineStartOffset() + lineLength(this.scrollOffset)) {
            this.scrollOffset++;
        }
        if (this.scrollOffset > 0 && this.cursor <= lineStartOffset()) {
            this.scrollOffset--;
        }
        for (int line = 0; line < this.lineCount; line++) {
            int index = (this.scrollOffset < 0 || this.scrollOffset >= this.lineCount) ? this.scrollOffset + line - (this.lineCount - 1) : line;
            this.lines[line] = getLine(index);
        }
        if (this.cursor > this.text.length() || this.cursor == -1) {
            this.cursorOffset = 0;
        } else {
            int lineStart = lineStartOffset();
            // The offset is the number of characters before the cursor on its line plus their
            // pixel width. For example, with the line starting at 5 and the cursor at 8, it is 3
            // plus the width of those three characters.
            this.cursorOffset = (this.cursor - lineStart) + GameData.getStringWidth(this.text.toString().substring(lineStart, this.cursor), 0, 1);
        }
    }

    private int lineLength(int lineNumber) {
        return getLine(lineNumber).length();
    }

    private int lineStartOffset() {
        int totalLength = 0;
        // Each lineLength call rewraps the whole text, so this costs one full wrap per line above
        // the cursor.
        for (int line = this.scrollOffset - 1; line >= 0; line--) {
            totalLength += lineLength(line);
        }
        return totalLength;
    }

    // Wraps the text into lines no wider than the box and returns the requested one.
    private String getLine(int index) {
        if (this.text.length() > 0) {
            String textString = this.text.toString();
            // The array allows one line per box width of text plus lineCount + 1 spare slots, so
            // unused slots stay null and read as empty.
            String[] lines = new String[(GameData.getStringWidth(textString, 0, 2) / this.width) + this.lineCount + 1];
            int lineNumber = 0;
            int startIndex = 0;
            for (int i = 0; i <= textString.length(); i++) {
                lines[lineNumber] = textString.substring(startIndex, i);
                // Once a line grows wider than the box, its last character is moved to start the
                // next line, and i is stepped back so that character is measured again.
                if (GameData.getStringWidth(lines[lineNumber], 0, 2) > this.width) {
                    lines[lineNumber] = textString.substring(startIndex, i - 1);
                    lineNumber++;
                    startIndex = i - 1;
                    i--;
                }
            }
            return lines[index] == null ? "" : lines[index];
        }
        return "";
    }
}
