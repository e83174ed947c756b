/*
 * Holds a vertical list of OptionItem entries, tracks the selected one and scrolls the list within
 * a 320-pixel-tall screen. handleKey treats codes 301 and 300 as moving the selection down and up,
 * and they set a flag for auto-repeat. Other handled codes cycle the value of a selected item that
 * has one. While a flag stays set, repeated updateTimer calls keep moving the selection; reset
 * clears the flags. selectNext and selectPrev wrap around and shift scrollOffset to keep the
 * selection visible, and updateOffset copies the result into GameCanvas.menuBaseY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// ------------------    MENU SCROLLER CLASS --------------------------

public class MenuScroller {

	public Vector items;
	public int selectedIndex;
	public boolean scrollingUp;
	public boolean scrollingDown;
	public int scrollSpeed;
	public int scrollOffset;
	public MenuScroller parent;
	/**
	 * Sum of labelHeight over added items.
	 */
	public int totalHeight;
	public int delay;
	public int column;

	public MenuScroller(int col, MenuScroller parent) {
		items = new Vector();
		scrollSpeed = 0;
		selectedIndex = 0;
		scrollOffset = 0;
		delay = 0;
		totalHeight = 0;
		column = col;
		this.parent = parent;
	}

	public final void addItem(OptionItem item) {
		totalHeight += item.labelHeight;
		items.addElement(item);
	}

	public final boolean needsScroll() {
		// have we got enough items to fill the screen?
		boolean r = false;
		if (!items.isEmpty()) {
			// Only necessary to scroll menu if menu size is larger than the
			// screen.
			if (GameCanvas.currentScreen.totalHeight > (320- ((OptionItem) items
					.elementAt(0)).labelHeight)) {
				
				r = true;
			}
		}
		return r;
	}

	public void updateOffset() {

		if (needsScroll()) {
			GameCanvas.menuBaseY = scrollOffset;
		} else {
			// Centres a short menu, e.g. totalHeight 200 gives scrollOffset + 57.
			GameCanvas.menuBaseY = scrollOffset + 157 - (GameCanvas.currentScreen.totalHeight >> 1);
		}
	}

	public final OptionItem getSelected() {

		if (items.size() > 0)
			return ((OptionItem) items.elementAt(selectedIndex));
		else
			return null;

	}

	public void refresh() {
		updateOffset();
	}

	public void updateItems() {
		for (int i = 0; i < items.size(); i++) {
			((OptionItem) items.elementAt(i)).refresh();
		}

	}

	public void paint(Graphics g, int x, int y) {

		GameCanvas.drawSoftKeyLabels(g, 1, (GameCanvas.currentScreen != GameCanvas.pauseMenu) ? ((GameCanvas.currentScreen == GameCanvas.languageMenu && GameCanvas.currentScreen.parent == GameCanvas.soundPage) ? (-100) : ((GameCanvas.currentScreen == GameCanvas.mainMenu) ? (-100) : (3))) : (3));
		g.translate(x, y);

		for (int i = 0; i < items.size(); ++i) {
			OptionItem item = (OptionItem) items.elementAt(i);
			//draw only the items which should be visible
			if (i * item.labelHeight + scrollOffset < 320 - GameCanvas.uiImages[1].getHeight() - item.labelHeight - 1 ) {
				item.paint(g, selectedIndex == i, column);
				g.translate(0, item.labelHeight);
			}
		}
	}

	public void handleKey(int k) {
		if (items.isEmpty()) {
			return;
		}

		if (k == 301) {
			scrollingDown = true;
			scrollingUp = false;
			selectNext();
			// With delay 4 the first repeat comes on the fifth updateTimer call; later repeats set
			// 2, so one comes every third call.
			delay = 4;
		} else if (k == 300) {
			scrollingUp = true;
			scrollingDown = false;
			selectPrev();
			delay = 4;
		} else {
			if (getSelected().hasValue) {
				
				// items with custom text cycle their values
				if (k ==302) {
					getSelected().previous();
				} else if (k ==303 || k == 299 || k == 304) {
					getSelected().next();
				}
			}
		}
	}

	public void updateTimer() {

		// scrolling -------------------------
		if (scrollingUp) {
			if (delay <= 0) {
				selectPrev();
				delay = 2;
			}

		} else if (scrollingDown) {
			if (delay <= 0) {
				selectNext();
				delay = 2;
			}
		}

		delay--;
		if (scrollSpeed < 20) {
			scrollSpeed += 10;
		}
	}

	public void selectNext() {

		++selectedIndex;
		if (selectedIndex > items.size() - 1) {
			selectedIndex = 0;
			// scroll back to top of screen
			if (needsScroll()) {
				scrollOffset = 0;
				refresh();
			}
		}

		// If the new row's bottom passes the visible limit, shift the list up by one row.
		if (selectedIndex
				* ((OptionItem) items.elementAt(selectedIndex)).labelHeight
				+ scrollOffset > 320 - GameCanvas.uiImages[1].getHeight() - ((OptionItem) items
				.elementAt(selectedIndex)).labelHeight - 1) {
			scrollOffset -= getSelected().labelHeight;
			refresh();
		}

	}// end of selectNext

	public void selectPrev() {
		--selectedIndex;
		if (selectedIndex < 0) {
			selectedIndex = items.size() - 1;

			// scroll all the way to the bottom of the screen
			if (needsScroll()) {
				// Raises i until the whole list fits above the uiImages[3] strip, leaving
				// scrollOffset at -i rows.
				for (int i = 0; scrollOffset
						+ (items.size() * getSelected().labelHeight) > (320 - GameCanvas.uiImages[3].getHeight() - 2); i++) {
					scrollOffset = -i * getSelected().labelHeight;
				}
				refresh();
			}
		}

		// need to shift?
		if ((selectedIndex * ((OptionItem) items.elementAt(selectedIndex)).labelHeight)
				+ scrollOffset < 0) {
			scrollOffset += getSelected().labelHeight;
			refresh();
		}

	}// end of selectPrev

	public final void reset() {
		scrollingUp = false;
		scrollingDown = false;
		scrollSpeed = 1;
	}
}
