import javax.microedition.lcdui.Graphics;

public class TextInput {
    public int y;
    public int x;
    public int width;
    public int textX;
    public String[] keyChars = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "-", " "};
    public final int[] keyCodes;
    public final String[] keyLabels;
    public int cursor = 0;
    public StringBuffer text = new StringBuffer();
    public int scrollOffset = 0;
    private String visibleText = "";
    public int keyIndex = -1;
    public int charIndex = 0;
    public int cursorOffset = 0;
    public boolean typing = false;
    public int holdCount = 0;
    public byte blinkTick = 0;
    public int lastKey = -100;
    public boolean longPressed = false;
    public boolean focused = true;

    public TextInput(int y) {
        this.keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};
        this.keyLabels = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "-", " "};
        this.y = y;
        this.x = 43;
        this.textX = this.x + 5;
        this.width = (240 - (this.x * 2)) - 20;
    }

    public void paint(Graphics graphics) {
        drawBox(graphics, 1, 6);
        drawHint(graphics);
        byte byteValue = (byte) (blinkTick + 1);
        blinkTick = byteValue;
        int i = byteValue % 4;
        GameData.drawString(this.visibleText, this.textX, this.y, 0, 2, graphics, 0);
        if (focused) {
            drawCursor(this.textX, i, graphics);
        }
    }

    public final void drawBox(Graphics graphics, int i, int i2) {
        graphics.setClip(0, 0, 240, 320);
        if (focused) {
            graphics.setColor(16052146);
            graphics.fillRect(this.x, (this.y - 2), (this.width + 15) + 5, i * (i2 + GameData.getFontHeight(0)));
            graphics.setColor(16750080);
            graphics.drawRect(this.x, this.y - 2, this.width + 15 + 5, i * (i2 + GameData.getFontHeight(0)));
            return;
        }
        graphics.setColor(13421772);
        graphics.fillRect(this.x, (this.y - 2), this.width + 15, i * (i2 + GameData.getFontHeight(0)));
        graphics.setColor(13421772);
        graphics.drawRect(this.x, this.y - 2, this.width + 15, i * (i2 + GameData.getFontHeight(0)));
    }

    public final void drawHint(Graphics graphics) {
        if (this.text.length() == 0) {
            GameCanvas.drawSoftKeyLabels(graphics, 1, 3);
        } else {
            GameCanvas.drawSoftKeyLabels(graphics, 1, 0);
        }
    }

    public void drawCursor(int i, int i2, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (i2 == 0) {
            if (this.cursor == -1) {
                this.cursorOffset = 0;
            }
            graphics.setColor(0);
            graphics.drawLine((i - 2) + this.cursorOffset, this.y, (i - 2) + this.cursorOffset, this.y + GameData.getFontHeight(0));
        }
    }

    public void pressKey(int i) {
        int length = this.keyCodes.length;
        boolean z = false;
        int i2 = 0;
        while (true) {
            if (i2 >= length) {
                break;
            } else if (this.keyCodes[i2] == i) {
                z = true;
                break;
            } else {
                i2++;
            }
        }
        if (!z) {
            handleSpecial(i);
        } else {
            selectKey(i);
        }
        updateScroll();
    }

    public final void handleSpecial(int i) {
        if (Math.abs(i) == Math.abs(-7) || Math.abs(i) == Math.abs(-8)) {
            this.typing = false;
            deleteChar();
            this.keyIndex = -1;
        } else if (Math.abs(i) == Math.abs(-3)) {
            this.typing = false;
            moveLeft();
        } else if (Math.abs(i) == Math.abs(-4)) {
            this.typing = false;
            moveRight();
        }
    }

    public final void selectKey(int i) {
        if (this.keyIndex == -1 || this.keyCodes[this.keyIndex] != i || !this.typing) {
            this.keyIndex = -1;
            do {
                this.keyIndex++;
            } while (this.keyCodes[this.keyIndex] != i);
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

    public void handleKey(int i) {
        if (this.longPressed) {
            if (Math.abs(i) == Math.abs(-3)) {
                moveLeft();
            }
            if (Math.abs(i) == Math.abs(-4)) {
                moveRight();
            }
            updateScroll();
        }
        if (this.lastKey == i) {
            if (checkHold(i) && i != -100) {
                updateScroll();
                return;
            }
        } else {
            this.longPressed = false;
            this.lastKey = i;
            this.holdCount = 0;
        }
    }

    public final boolean checkHold(int i) {
        int i2 = this.holdCount + 1;
        this.holdCount = i2;
        if (i2 > 15 && (Math.abs(i) == Math.abs(-7) || Math.abs(i) == Math.abs(-8))) {
            if (Math.abs(i) == Math.abs(-7)) {
                clear();
            } else {
                deleteChar();
            }
            this.holdCount = 0;
            return true;
        }
        int i3 = this.holdCount + 1;
        this.holdCount = i3;
        if (i3 > 8 && (Math.abs(i) == Math.abs(-3) || Math.abs(i) == Math.abs(-4))) {
            this.longPressed = true;
            this.holdCount = 0;
        }
        int i4 = this.holdCount + 1;
        this.holdCount = i4;
        if (i4 <= 15 || !this.typing) {
            return false;
        }
        if (i == -100) {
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
        if (this.cursor == -1) {
            this.cursorOffset = 0;
            this.visibleText = computeVisible();
            return;
        }
        String stringBuffer = this.text.toString();
        if (stringBuffer.length() == 0) {
            this.cursorOffset = 0;
            this.visibleText = "";
            return;
        }
        int i = 0;
        while (true) {
            if (i >= this.text.length()) {
                break;
            } else if (GameData.getStringWidth(stringBuffer.substring(i, this.cursor), 0, 2) < this.width) {
                this.scrollOffset = i;
                break;
            } else {
                i++;
            }
        }
        this.visibleText = computeVisible();
        if (this.cursor <= stringBuffer.length()) {
            this.cursorOffset = GameData.getStringWidth(this.visibleText.substring(0, this.cursor - this.scrollOffset), 0, 2) + 1;
        }
    }

    public final String computeVisible() {
        String stringBuffer = this.text.toString();
        for (int i = this.scrollOffset; i < stringBuffer.length(); i++) {
            if (GameData.getStringWidth(stringBuffer.substring(this.scrollOffset, i), 0, 2) > this.width) {
                return stringBuffer.substring(this.scrollOffset, i - 1);
            }
        }
        return stringBuffer.substring(this.scrollOffset, stringBuffer.length());
    }

    public final void moveRight() {
        if (this.cursor < this.text.length()) {
            this.cursor++;
        }
    }

    public final void moveLeft() {
        if (this.cursor >= 0) {
            this.cursor--;
        }
    }

    public final void clear() {
        this.cursor = 0;
        this.scrollOffset = 0;
        this.text = new StringBuffer();
        this.cursorOffset = -1;
    }

    public final void replaceChar(char c) {
        this.typing = true;
        this.cursor--;
        this.text.setCharAt(this.cursor, c);
        this.cursor++;
    }

    public final void deleteChar() {
        if (this.text.length() > 0) {
            if (this.cursor == 0 || this.cursor == -1) {
                this.text.deleteCharAt(0);
                return;
            }
            this.cursor--;
            this.text.delete(this.cursor, this.cursor + 1);
        }
    }

    public final void insertChar(char c) {
        if (this.text.length() > 5) {
            return;
        }
        this.typing = true;
        if (this.cursor == this.text.length()) {
            this.text.append(c);
        } else {
            if (this.cursor == -1) {
                this.cursor++;
            }
            this.text.insert(this.cursor, c);
        }
        this.cursor++;
    }
}
