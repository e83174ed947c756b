/*
 * A menu entry that either opens another MenuScroller screen or holds a value the player cycles
 * through. The first constructor links a target screen, and refresh measures the label and asks
 * that target to rebuild its items. The second constructor makes a valued entry with no target, so
 * activate declines it and next and previous step its value instead, re-measuring the label each
 * time. paint sizes the selection animation to match the label it then draws, and lays a tiled
 * overlay over disabled entries.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionItem {
    public MenuScroller target = null;
    public int labelWidth;
    public int labelHeight;
    public int textId;
    public boolean enabled = true;
    public boolean hasValue = false;
    public int valueCount;
    public int value = 0;
    public boolean toggleState = true;
    public int baseValue;
    
    public OptionItem(int textId, MenuScroller target) {
        this.textId = textId;
        this.target = target;
        // One pixel is added to the text height, presumably as spacing between entries.
        this.labelHeight = GameData.getTextHeight(this.textId) + 1;
        refresh();
    }

    public OptionItem(int textId, int baseValue, int valueCount) {
        this.textId = textId;
        this.labelHeight = GameData.getTextHeight(this.textId) + 1;
        // refresh runs while target is still null, so here it only measures the label width.
        refresh();
        this.baseValue = baseValue;
        this.valueCount = valueCount;
        // Marks the entry as valued, which makes paint take the drawLabel branches instead of
        // plain drawText.
        this.hasValue = true;
    }

    /**
     * Returns false for entries without a target, such as valued ones, so the caller can handle
     * the key itself.
     */
    public final boolean activate(MenuScroller screen) {
        if (this.target != null) {
            // The calling screen is passed along with the target, then the new screen is reset to
            // its top and refreshed.
            GameCanvas.setCurrentScreen(this.target, screen, 0);
            GameCanvas.currentScreen.scrollOffset = 0;
            GameCanvas.currentScreen.refresh();
            return true;
        } else {
            return false;
        }
    }
    
    public final void refresh() {
        this.labelWidth = GameData.getTextWidth(this.textId, 0);
        if (this.target != null) {
            this.target.updateItems();
        }
    }
    
    /**
     * Wraps forward within 0 to valueCount - 1: with valueCount 5, value 4 becomes 5, fails the
     * bound and resets to 0.
     */
    public final void next() {
        this.value++;
        if (this.value >= this.valueCount) {
            this.value = 0;
        }
        // The width is the label text plus the text whose id is textId offset by the current
        // value.
        this.labelWidth = GameData.getTextWidth(this.textId, 0) + GameData.getTextWidth(this.textId + this.value, 0);
    }
    
    /**
     * Wraps backward: with valueCount 5, value 0 becomes -1 and is set to 4.
     */
    public final void previous() {
        this.value--;
        if (this.value < 0) {
            this.value = this.valueCount - 1;
        }
        this.labelWidth = GameData.getTextWidth(this.textId, 0) + GameData.getTextWidth(this.textId + this.value, 0);
    }
    
    public final void paint(Graphics g, boolean selected, int align) {
        int lblW;
        // When selected, the highlight width copies the suffix choice made by the drawing code
        // below: the first and last values add a fixed text, a middle value adds the width of its
        // digits, and toggles add an on or off text.
        if (selected) {
            int textWidth = GameData.getTextWidth(this.textId, 0);
            if(this.textId == 16){
                    lblW = textWidth + GameData.getStringWidth("", 0, 1);
                    if(value == 0 || value == valueCount - 1){
                        if(value == valueCount - 1){
                            lblW+= GameData.getTextWidth(40,0);
                        }else{
                            lblW+=GameData.getTextWidth(19,0);
                        }
                    }else{
                        lblW += GameData.getStringWidth(Integer.toString(value),0,1);
                    }
            }else if(this.textId == 93){

                    lblW = textWidth + GameData.getStringWidth("", 0, 1);
                    if(value == 0 || value == valueCount - 1){
                        if(value == valueCount - 1){
                            lblW+= GameData.getTextWidth(104,0);
                        }else{
                            lblW+=GameData.getTextWidth(95,0);
                        }
                    }else{
                        lblW += GameData.getStringWidth(Integer.toString(value),1,1);
                    }
            }else if(this.textId == 83){
                lblW = textWidth + GameData.getStringWidth("", 0, 1);
                if(toggleState){
                    lblW+=GameData.getTextWidth(18,0);
                }else{
                    lblW+=GameData.getTextWidth(19,0);
                }
            }else if(this.textId == 103){
                lblW = textWidth + GameData.getStringWidth("", 0, 1);
                if(toggleState){
                    lblW+=GameData.getTextWidth(94,0);
                }else{
                    lblW+=GameData.getTextWidth(95,0);
                }
            }else{
                lblW = textWidth;
            }
            // The animation is positioned from the computed width, shifted left by 100 pixels.
            GameCanvas.drawMenuAnimation(g, lblW - 100, 5);
        }
        if(!hasValue){
            GameData.drawText(this.textId, 0, 0, 0, g, align);
        }else{
             if(this.textId == 83){
                if(toggleState){
                    GameData.drawLabel(this.textId, 0, "", 18, 0, 0, 1, 0,0, g, align);
                }else{
                    GameData.drawLabel(this.textId, 0, "", 19, 0, 0, 1, 0,0, g, align);
                }
             }else if(this.textId == 103){
                if(toggleState){
                    GameData.drawLabel(this.textId, 0, "", 94, 0, 0, 1, 1, 0, g, align);
                }else{
                    GameData.drawLabel(this.textId, 0, "", 95, 0, 0, 1, 1, 0, g, align);
                }
             }else if(this.textId == 16){
                // For the two ranged entries, the last value shows a fixed text, value 0 shows
                // text baseValue + value, and any value in between is drawn as ": n".
                if(value == 0 || value == valueCount - 1){
                    if(value == valueCount - 1){
                        GameData.drawLabel(this.textId, 0, "", 40, 0, 0, 0, 0, 0, g, align);
                    }else{
                        GameData.drawLabel(this.textId, 0, "", baseValue + value, 0, 0, 0, 0, 0, g, align);
                    }
                }else{
                    GameData.drawTextWithSuffix(this.textId, 0, new StringBuffer().append(": ").append(value).toString(), 0, 0, 0, 0, g, align);
                }
             }else if(this.textId == 93){
                if(value == 0 || value == valueCount - 1){
                    if(value == valueCount - 1){
                        GameData.drawLabel(this.textId, 0, "", 104, 0, 0, 0, 1,0, g, align);
                    }else{
                        GameData.drawLabel(this.textId, 0, "", baseValue + value, 0, 0, 0, 1,0, g, align);
                    }
                }else{
                    GameData.drawTextWithSuffix(this.textId, 0, new StringBuffer().append(": ").append(value).toString(), 0, 0, 1, 0, g, align);
                }
            }
        }
        // tile image 7 across the label width
        if (!this.enabled) {
            // The overlay width comes from the bare label text, not from labelWidth. For example,
            // a width of 50 with a 16-pixel tile draws 50 / 16 + 1 = 4 tiles, covering 64 pixels,
            // which the clip then trims.
            lblW = GameData.getTextWidth(this.textId, 0);
            g.setClip(-this.labelWidth, -this.labelHeight, this.labelWidth + lblW, this.labelHeight * 3);
            for (int x = 0; x < lblW / GameCanvas.uiImages[7].getWidth() + 1; x++) {
                g.drawImage(GameCanvas.uiImages[7], x * GameCanvas.uiImages[7].getWidth(), 0, 0);
            }
        }
    }
}
