import javax.microedition.lcdui.Graphics;

/**
 * This is a scrolling text page; pageOffset counts pixels and moves in steps of one item height
 * (lineHeight plus spacing).
 */
public final class ScrollPage extends MenuScroller
{
	public final int textId;

	public int lineCount;

	public int maxOffset;

	public final int viewLength;

	public int pageOffset;

	public int scrollRows;

	public static int shownRows;

	public int firstVisible = 0;

	public int spacing;
	
	public boolean dialog = true;

	public boolean wrapped = false;

	public ScrollPage(int textId, MenuScroller parent, int startIndex, int gap, int viewLength, boolean dialog)
	{
		super(gap, parent);
		spacing = gap;
		this.viewLength = viewLength;
		this.dialog = dialog;
		scrollingUp = false;
		scrollingDown = false;
		this.textId = textId;
		pageOffset = 0;
		lineCount = GameData.textLines[textId].length;
		maxOffset = (startIndex - 1) * (GameData.lineHeight(textId) + gap) + GameData.lineHeight(textId) - 14;
	}

	public final void paint(Graphics graphics, int x, int y)
	{
		boolean showUp;
		boolean showDown;

		// The available height is 320 - 80 - lineHeight - 1, and 80% of it is used; (x<<3)/10
		// means x*0.8.
		int availH = 320 - (80 + GameData.lineHeight(textId) + 1);

		firstVisible = pageOffset / (GameData.lineHeight(textId) + spacing);
		
		if(dialog) {
			GameData.wrapText(textId, GameData.PAGE_WIDTH, true);
		}
		
		GameCanvas.drawSoftKeyLabels(graphics, !dialog ? -100: 1, !dialog ? 3: 0);

		if (this == GameCanvas.aboutPage && firstVisible < 2)
		{
			GameData.drawTextWithSuffix(21, 0, GameCanvas.versionText, 120, y - pageOffset + GameData.lineHeight(textId), 1, spacing,
					graphics, column);
		}

		if (!dialog)
		{
			scrollRows = GameData.drawPage(textId, 96, -pageOffset, 24, y, (availH << 3) / 10, graphics, 1, spacing);
		}
		else
		{
			System.out.println("draw 2");
			int contentH = (GameData.textLines[textId].length + 1) * GameData.lineHeight(textId);
			int maxH = (availH << 3) / 10;
			if (contentH >= maxH)
			{
				scrollRows = GameData.drawPage(textId, 96, -pageOffset, 24, availH / 10, maxH, graphics, 1, spacing);
			}
			else
			{
				GameData.drawPage(textId, 96, (320 - contentH) / 2, 24, 0, maxH, graphics, 1, spacing);
			}

		}

		// Once the visible rows are subtracted, scrollRows is the number of rows that can be
		// scrolled, clamped at 0. shownRows ends up as the number of rows shown.
		shownRows = scrollRows;

		scrollRows -= (availH << 3) / 10 / (GameData.lineHeight(textId) + spacing);
		scrollRows = Math.max(scrollRows, 0);
		shownRows -= scrollRows;
		maxOffset = (shownRows - 1) * (GameData.lineHeight(textId) + spacing) + GameData.lineHeight(textId) - 14;

		if (scrollRows > 0)
		{
			// The arrows follow position: none above at the top, none below once the offset
			// reaches scrollRows steps.
			int barPos = (maxOffset - viewLength - 3) * pageOffset / (scrollRows * (GameData.lineHeight(textId) + spacing));
			int row = pageOffset / (GameData.lineHeight(textId) + spacing);
			if (barPos == 0)
			{
				showUp = false;
				showDown = true;
			}
			else if (row != scrollRows)
			{
				showUp = true;
				showDown = true;
			}
			else
			{
				showUp = true;
				showDown = false;
			}
			GameCanvas.drawSideArrows(graphics, showUp, showDown);
		}
	}

	public final void handleKey(int key)
	{
		scrollSpeed = 0;
		// Keys 299, 304 and 305 return to the parent and reset the scroll; 300 and 301 scroll one
		// step, then repeat after a delay of 3 ticks.
		if (key == 299 || key == 304 || key == 305)
		{
			scrollingUp = false;
			scrollingDown = false;
			GameCanvas.currentScreen = parent;
			pageOffset = 0;
			GameCanvas.currentScreen.refresh();
			return;
		}

		if (key == 300)
		{
			scrollingUp = true;
			scrollingDown = false;
			selectPrev();
		}
		else
		{
			if (key != 301)
			{
				return;
			}
			scrollingUp = false;
			scrollingDown = true;
			selectNext();
		}
		delay = 3;
	}

	public final void updateTimer()
	{
		if (scrollingUp)
		{
			if (delay <= 0)
			{
				selectPrev();
			}
		}
		else if (scrollingDown && delay <= 0)
		{
			selectNext();
		}

		delay--;

		// Holding the key speeds up: scrollSpeed rises by 3 per tick up to about 20, and every 8
		// of speed adds one more item per step.
		if (scrollSpeed < 20)
		{
			scrollSpeed += 3;
		}
	}

	public final void selectNext()
	{
		// The offset is clamped to scrollRows item steps, so this only stays correct after paint
		// has set scrollRows.
		pageOffset += (GameData.lineHeight(textId) + spacing) * (scrollSpeed / 8 + 1);
		if (pageOffset > scrollRows * (GameData.lineHeight(textId) + spacing))
		{
			pageOffset = scrollRows * (GameData.lineHeight(textId) + spacing);
		}
	}

	public final void selectPrev()
	{
		pageOffset -= (GameData.lineHeight(textId) + spacing) * (scrollSpeed / 8 + 1);
		if (pageOffset < 0)
		{
			pageOffset = 0;
		}
	}

	public final void updateOffset()
	{
		shownRows = 2;
		// The menu is centred as if it had two rows: half of 320 minus one item height, less half
		// the height of two items.
		GameCanvas.menuBaseY = (320 - (GameData.lineHeight(textId) + spacing) >> 1) - ((GameData.lineHeight(textId) + spacing) * shownRows >> 1);
	}

	public final void updateItems()
	{
		// This forces refresh to run wrapText again.
		wrapped = false;
	}

	public final void refresh()
	{
		if (!wrapped)
		{
			if(column == 1) {
				GameData.wrapText(textId, GameData.PAGE_WIDTH, true);
			}
			if(column == 8) {
				GameData.wrapText(textId, 96, true);
			}
			
			wrapped = true;
		}

		scrollingUp = false;
		scrollingDown = false;
		updateOffset();
	}
}
