import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, fonts and languages: /lang.txt lists one language a line (its text file and its own
 * name), and each text file holds one text a line as "id text".
 * Text 1000+i is the own name of language i.
 */
public final class GameData {

	// The characters the fonts draw; TextInput skips any other.
	public static final String CHARSET = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
			+ ".,:;!?-'()/\u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c";

	/**
	 * Texts have ids 0 to 118. Every id in a language file must be below this, or loading throws;
	 * getText returns "" for any id outside it.
	 */
	private static final int TEXT_COUNT = 119;
	// Pages are wrapped to this width until a page asks for another.
	public static final int PAGE_WIDTH = 168;
	/**
	 * Wrapping and lineHeight always measure with font 1, the small plain font, whatever font
	 * drawPage is given.
	 */
	private static final int PAGE_FONT = 1;

	private static Font[] fonts;
	private static String[] languageFiles;
	private static String[] languageNames;
	private static String[] texts = new String[TEXT_COUNT];
	private static int[] wrapWidths = new int[TEXT_COUNT];

	// The lines of each text, wrapped to its page width.
	public static String[][] textLines = new String[TEXT_COUNT][];
	public static int loadedLanguage = -1;

	/** Reads what all languages share: the fonts and the language list. The flags are unused. */
	public static void init(MIDlet midlet, boolean unusedA, boolean unusedB) {
		// Font 0 (bold, medium) is the menu font used by getTextHeight; font 1 (plain, small) is
		// the page font.
		fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
		Vector lines = readLines(midlet, "/lang.txt");
		languageFiles = new String[lines.size()];
		languageNames = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Each line needs a space after its file name; without one, substring(0, -1) throws.
			int space = line.indexOf(' ');
			languageFiles[i] = line.substring(0, space);
			languageNames[i] = line.substring(space + 1);
		}
	}

	public static int getLanguageCount() {
		return languageFiles.length;
	}

	/** Loads the texts of language i and wraps every page again. */
	public static void loadLanguage(MIDlet midlet, int i) {
		loadedLanguage = i;
		// A fresh array, so a text missing from the new language reads as "" rather than keeping
		// the old language's text.
		texts = new String[TEXT_COUNT];
		Vector lines = readLines(midlet, "/" + languageFiles[i]);
		for (int l = 0; l < lines.size(); l++) {
			String line = (String) lines.elementAt(l);
			int space = line.indexOf(' ');
			// A later line with the same id replaces the earlier one.
			texts[Integer.parseInt(line.substring(0, space))] = line.substring(space + 1);
		}
		for (int id = 0; id < TEXT_COUNT; id++) {
			// Width 0 never equals PAGE_WIDTH, so wrapText cannot skip a text that was wrapped in
			// the old language.
			wrapWidths[id] = 0;
			wrapText(id, PAGE_WIDTH, true);
		}
	}

	private static Vector readLines(MIDlet midlet, String name) {
		Vector lines = new Vector();
		try {
			InputStream is = midlet.getClass().getResourceAsStream(name);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) != -1) {
				bo.write(b);
			}
			is.close();
			// The whole file is decoded at once, so multi-byte UTF-8 letters such as those in
			// CHARSET are never split.
			String all = new String(bo.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end == -1) {
					end = all.length();
				}
				// trim drops the '\r' of CRLF files. Blank lines are skipped, so they take no
				// language index.
				String line = all.substring(start, end).trim();
				if (line.length() > 0) {
					lines.addElement(line);
				}
				start = end + 1;
			}
		} catch (Exception ex) {
			System.out.println("GameData: cannot read " + name);
		}
		return lines;
	}

	public static String getText(int id) {
		// Ids 1000 and up are language names: 1001 is language 1.
		if (id >= 1000) {
			return languageNames[id - 1000];
		}
		return (id >= 0 && id < TEXT_COUNT && texts[id] != null) ? texts[id] : "";
	}

	public static int getTextWidth(int id, int font) {
		return fonts[font].stringWidth(getText(id));
	}

	/** The height of one line of a text (a menu item). */
	public static int getTextHeight(int id) {
		return fonts[0].getHeight();
	}

	public static int getStringWidth(String s, int font, int palette) {
		return fonts[font].stringWidth(s);
	}

	/** The height of a font. */
	public static int getFontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static int indexOfChar(char c, int font) {
		return CHARSET.indexOf(c);
	}

	/**
	 * Draws a string over the whole screen, whatever clip was left; palette 2 is dark (for light
	 * boxes), any other light. Align 1 centres on x.
	 */
	public static void drawString(String s, int x, int y, int font, int palette, Graphics g, int align) {
		// The clip is given in translated coordinates, so -translate places it over the whole
		// 240x320 screen.
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 240, 320);
		g.setFont(fonts[font]);
		g.setColor(palette == 2 ? 0x000000 : 0xFFFFFF);
		g.drawString(s, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
	}

	public static void drawText(int id, int font, int x, int y, Graphics g, int align) {
		drawString(getText(id), x, y, font, 1, g, align);
	}

	/** A text and a suffix, as "Volume: 3". */
	public static void drawTextWithSuffix(int id, int font, String suffix, int x, int y, int unusedA, int unusedB,
			Graphics g, int align) {
		drawString(getText(id) + suffix, x, y, font, 1, g, align);
	}

	/** A label and its value text, as "Volume: Off". */
	public static void drawLabel(int id, int font, String suffix, int valueId, int x, int y, int unusedA,
			int unusedB, int unusedC, Graphics g, int align) {
		drawString(getText(id) + suffix + ": " + getText(valueId), x, y, font, 1, g, align);
	}

	/** Wraps text id to lines no wider than width, at spaces. The flag is unused. */
	public static void wrapText(int id, int width, boolean unused) {
		// The result is cached per width. A text changed since it was wrapped needs its wrapWidths
		// entry reset first.
		if (wrapWidths[id] == width) {
			return;
		}
		wrapWidths[id] = width;
		Font font = fonts[PAGE_FONT];
		String text = getText(id);
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end == -1) {
				end = text.length();
			}
			String word = text.substring(start, end);
			// A word wider than width still gets a line of its own and is never split. The first
			// word always goes into an empty line.
			if (line.length() > 0 && font.stringWidth(line.toString() + ' ' + word) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0) {
				line.append(' ');
			}
			line.append(word);
			start = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		// An empty text gives no lines.
		textLines[id] = new String[lines.size()];
		lines.copyInto(textLines[id]);
	}

	/** The line height of a page's text. */
	public static int lineHeight(int id) {
		return fonts[PAGE_FONT].getHeight();
	}

	/**
	 * Draws the lines of text id centred on x + xOffset, from y + yOffset down, one line every
	 * line height plus spacing. A negative y scrolls the page: only the lines that then lie within
	 * height of the top are drawn. Returns how many lines the page has.
	 */
	public static int drawPage(int id, int x, int y, int xOffset, int yOffset, int height, Graphics g, int font,
			int spacing) {
		int step = lineHeight(id) + spacing;
		// Only a negative y scrolls. With y >= 0, the test below counts height from the first
		// line.
		int scroll = y < 0 ? -y : 0;
		for (int i = 0; i < textLines[id].length; i++) {
			int top = i * step - scroll;
			if (top >= 0 && top + lineHeight(id) <= height) {
				drawString(textLines[id][i], x + xOffset, yOffset + y + i * step, font, 1, g, 1);
			}
		}
		return textLines[id].length;
	}
}
