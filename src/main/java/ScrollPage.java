import javax.microedition.lcdui.Graphics;

/**
 * This is a scrolling text page; scrollOffset2 counts pixels and moves in steps of one item height
 * (columnWidth plus spacing).
 */
public final class ScrollPage extends MenuScroller
{
	public final int columnIndex;

	public int itemCount;

	public int maxOffset;

	public final int viewLength;

	public int scrollOffset2;

	public int visibleCount;

	public static int lastCount;

	public int firstVisible = 0;

	public int spacing;
	
	public boolean expanded = true;

	public boolean initialized = false;

	public ScrollPage(int columnIndex, MenuScroller parent, int startIndex, int gap, int viewLength, boolean expanded)
	{
		super(gap, parent);
		spacing = gap;
		this.viewLength = viewLength;
		this.expanded = expanded;
		scrollingUp = false;
		scrollingDown = false;
		this.columnIndex = columnIndex;
		scrollOffset2 = 0;
		itemCount = GameData.columns[columnIndex].length;
		maxOffset = (startIndex - 1) * (GameData.columnWidth(columnIndex) + gap) + GameData.columnWidth(columnIndex) - 14;
	}

	public final void paint(Graphics graphics, int w, int h)
	{
		boolean showUp;
		boolean showDown;

		// The available height is 320 - 80 - columnWidth - 1, and 80% of it is used; (x<<3)/10
		// means x*0.8.
		int availW = 320 - (80 + GameData.columnWidth(columnIndex) + 1);

		firstVisible = scrollOffset2 / (GameData.columnWidth(columnIndex) + spacing);
		
		if(expanded) {
			GameData.setColumnTarget(columnIndex, Math.min(96, 84) << 1, true);
		}
		
		GameCanvas.drawSoftKeyLabels(graphics, !expanded ? -100: 1, !expanded ? 3: 0);

		if (this == GameCanvas.aboutPage && firstVisible < 2)
		{
			GameData.drawLabel(21, 0, GameCanvas.versionText, 120, h - scrollOffset2 + GameData.columnWidth(columnIndex), 1, spacing,
					graphics, column);
		}

		if (!expanded)
		{
			visibleCount = GameData.drawColumn(columnIndex, 96, -scrollOffset2, 24, h, (availW << 3) / 10, graphics, 1, spacing);
		}
		else
		{
			System.out.println("draw 2");
			int contentW = (GameData.columns[columnIndex].length + 1) * GameData.columnWidth(columnIndex);
			int maxW = (availW << 3) / 10;
			if (contentW >= maxW)
			{
				visibleCount = GameData.drawColumn(columnIndex, 96, -scrollOffset2, 24, availW / 10, maxW, graphics, 1, spacing);
			}
			else
			{
				GameData.drawColumn(columnIndex, 96, (320 - contentW) / 2, 24, 0, maxW, graphics, 1, spacing);
			}

		}

		// Once the visible rows are subtracted, visibleCount is the number of rows that can be
		// scrolled, clamped at 0. lastCount ends up as the number of rows shown.
		lastCount = visibleCount;

		visibleCount -= (availW << 3) / 10 / (GameData.columnWidth(columnIndex) + spacing);
		visibleCount = Math.max(visibleCount, 0);
		lastCount -= visibleCount;
		maxOffset = (lastCount - 1) * (GameData.columnWidth(columnIndex) + spacing) + GameData.columnWidth(columnIndex) - 14;

		if (visibleCount > 0)
		{
			// The arrows follow position: none above at the top, none below once the offset
			// reaches visibleCount steps.
			int scrollMax = (maxOffset - viewLength - 3) * scrollOffset2 / (visibleCount * (GameData.columnWidth(columnIndex) + spacing));
			int pageIdx = scrollOffset2 / (GameData.columnWidth(columnIndex) + spacing);
			if (scrollMax == 0)
			{
				showUp = false;
				showDown = true;
			}
			else if (pageIdx != visibleCount)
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
			scrollOffset2 = 0;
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
		// The offset is clamped to visibleCount item steps, so this only stays correct after paint
		// has set visibleCount.
		scrollOffset2 += (GameData.columnWidth(columnIndex) + spacing) * (scrollSpeed / 8 + 1);
		if (scrollOffset2 > visibleCount * (GameData.columnWidth(columnIndex) + spacing))
		{
			scrollOffset2 = visibleCount * (GameData.columnWidth(columnIndex) + spacing);
		}
	}

	public final void selectPrev()
	{
		scrollOffset2 -= (GameData.columnWidth(columnIndex) + spacing) * (scrollSpeed / 8 + 1);
		if (scrollOffset2 < 0)
		{
			scrollOffset2 = 0;
		}
	}

	public final void updateOffset()
	{
		lastCount = 2;
		// The menu is centred as if it had two rows: half of 320 minus one item height, less half
		// the height of two items.
		GameCanvas.menuBaseY = 0 + (320 - (GameData.columnWidth(columnIndex) + spacing) >> 1) - ((GameData.columnWidth(columnIndex) + spacing) * lastCount >> 1);
	}

	public final void updateItems()
	{
		// This forces refresh to run setColumnTarget again.
		initialized = false;
	}

	public final void refresh()
	{
		if (!initialized)
		{
			if(column == 1) {
				GameData.setColumnTarget(columnIndex, Math.min(96, 84) << 1, true);
			}
			if(column == 8) {
				GameData.setColumnTarget(columnIndex, 96, true);
			}
			
			initialized = true;
		}

		scrollingUp = false;
		scrollingDown = false;
		updateOffset();
	}
}
