import javax.microedition.lcdui.Graphics;

public final class OptionItem {
    public MenuScroller target = null;
    public int labelWidth;
    public int labelHeight;
    public int itemType;
    public boolean showBar = true;
    public boolean hasCustomText = false;
    public int cycleCount;
    public int cursor = 0;
    public boolean toggleState = true;
    public int baseValue;
    
    public OptionItem(int type, MenuScroller target) {
        this.itemType = type;
        this.target = target;
        this.labelHeight = GameData.getTextHeight(this.itemType) + 1;
        refresh();
    }

    public OptionItem(int type, int value, int count) {
        this.itemType = type;
        this.labelHeight = GameData.getTextHeight(this.itemType) + 1;
        refresh();
        this.baseValue = value;
        this.cycleCount = count;
        this.hasCustomText = true;
    }

    public final boolean activate(MenuScroller screen) {
        if (this.target != null) {
            GameCanvas.setCurrentScreen(this.target, screen, 0);
            GameCanvas.currentScreen.scrollOffset = 0;
            GameCanvas.currentScreen.refresh();
            return true;
        } else {
            return false;
        }
    }
    
    public final void refresh() {
        this.labelWidth = GameData.getTextWidth(this.itemType, 0);
        if (this.target != null) {
            this.target.updateItems();
        }
    }
    
    public final void next() {
        this.cursor++;
        if (this.cursor >= this.cycleCount) {
            this.cursor = 0;
        }
        this.labelWidth = GameData.getTextWidth(this.itemType, 0) + GameData.getTextWidth(this.itemType + this.cursor, 0);
    }
    
    public final void previous() {
        this.cursor--;
        if (this.cursor < 0) {
            this.cursor = this.cycleCount - 1;
        }
        this.labelWidth = GameData.getTextWidth(this.itemType, 0) + GameData.getTextWidth(this.itemType + this.cursor, 0);
    }
    
    public final void paint(Graphics g, boolean state, int y) {
        int lblW;
        if (state) {
            int tmp = GameData.getTextWidth(this.itemType, 0);
            if(this.itemType == 16){
                    lblW = tmp + GameData.getStringWidth("", 0, 1);
                    if(cursor == 0 || cursor == cycleCount - 1){
                        if(cursor == cycleCount - 1){
                            lblW+= GameData.getTextWidth(40,0);
                        }else{
                            lblW+=GameData.getTextWidth(19,0);
                        }
                    }else{
                        lblW += GameData.getStringWidth(Integer.toString(cursor),0,1);
                    }
            }else if(this.itemType == 93){

                    lblW = tmp + GameData.getStringWidth("", 0, 1);
                    if(cursor == 0 || cursor == cycleCount - 1){
                        if(cursor == cycleCount - 1){
                            lblW+= GameData.getTextWidth(104,0);
                        }else{
                            lblW+=GameData.getTextWidth(95,0);
                        }
                    }else{
                        lblW += GameData.getStringWidth(Integer.toString(cursor),1,1);
                    }
            }else if(this.itemType == 83){
                lblW = tmp + GameData.getStringWidth("", 0, 1);
                if(toggleState){
                    lblW+=GameData.getTextWidth(18,0);
                }else{
                    lblW+=GameData.getTextWidth(19,0);
                }
            }else if(this.itemType == 103){
                lblW = tmp + GameData.getStringWidth("", 0, 1);
                if(toggleState){
                    lblW+=GameData.getTextWidth(94,0);
                }else{
                    lblW+=GameData.getTextWidth(95,0);
                }
            }else{
                lblW = tmp;
            }
            GameCanvas.drawMenuAnimation(g, lblW - 100, 5);
        }
        if(!hasCustomText){
            if(!state){
                GameData.drawIcon(this.itemType,0,0,1,g, y);
            }else{
                GameData.drawIcon(this.itemType, 0, 0, 1, g, y);
            }
        }else{
             if(this.itemType == 83){
                if(toggleState){
                    GameData.drawLabel(this.itemType, 0, "", 18, 0, 0, 1, 0,0, g, y);
                }else{
                    GameData.drawLabel(this.itemType, 0, "", 19, 0, 0, 1, 0,0, g, y);
                }
             }else if(this.itemType == 103){
                if(toggleState){
                    GameData.drawLabel(this.itemType, 0, "", 94, 0, 0, 1, 1, 0, g, y);
                }else{
                    GameData.drawLabel(this.itemType, 0, "", 95, 0, 0, 1, 1, 0, g, y);
                }
             }else if(this.itemType == 16){
                if(cursor == 0 || cursor == cycleCount - 1){
                    if(cursor == cycleCount - 1){
                        GameData.drawLabel(this.itemType, 0, "", 40, 0, 0, 0, 0, 0, g, y);
                    }else{
                        GameData.drawLabel(this.itemType, 0, "", baseValue + cursor, 0, 0, 0, 0, 0, g, y);
                    }
                }else{
                    GameData.drawLabel(this.itemType, 0, new StringBuffer().append(": ").append(cursor).toString(), 0, 0, 0, 0, g, y);
                }
             }else if(this.itemType == 93){
                if(cursor == 0 || cursor == cycleCount - 1){
                    if(cursor == cycleCount - 1){
                        GameData.drawLabel(this.itemType, 0, "", 104, 0, 0, 0, 1,0, g, y);
                    }else{
                        GameData.drawLabel(this.itemType, 0, "", baseValue + cursor, 0, 0, 0, 1,0, g, y);
                    }
                }else{
                    GameData.drawLabel(this.itemType, 0, new StringBuffer().append(": ").append(cursor).toString(), 0, 0, 1, 0, g, y);
                }
            }
        }
        // tile image 7 across the label width
        if (!this.showBar) {
            lblW = GameData.getTextWidth(this.itemType, 0);
            g.setClip(-this.labelWidth, -this.labelHeight, this.labelWidth + lblW, this.labelHeight * 3);
            for (int x = 0; x < lblW / GameCanvas.uiImages[7].getWidth() + 1; x++) {
                g.drawImage(GameCanvas.uiImages[7], x * GameCanvas.uiImages[7].getWidth(), 0, 0);
            }
        }
    }
}
