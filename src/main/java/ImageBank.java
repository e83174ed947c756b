import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The images of a sprite animation. A multi-page image file holds a page count, then for each page
 * an image count and for each image an int length and that many bytes of PNG (0: no image).
 */
public final class ImageBank {
	public Image[] tiles;

	public ImageBank() {
	}

	/** Loads the images of one page that usedImages marks; doubled images are not supported. */
	public ImageBank(MIDlet midlet, String file, int page, boolean[] usedImages, boolean doubled) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(midlet.getClass().getResourceAsStream(file));
			int pages = in.readUnsignedByte();
			// Earlier pages are read only to skip their bytes. Pages after the wanted one are
			// never read.
			for (int p = 0; p < pages && p <= page; p++) {
				int count = in.readUnsignedByte();
				if (p == page) {
					tiles = new Image[count];
				}
				for (int i = 0; i < count; i++) {
					// Every image's bytes are read, even unused ones, to reach the next image.
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					// usedImages needs at least count entries. Unused or empty images stay null.
					if (p == page && data.length > 0 && usedImages[i]) {
						tiles[i] = Image.createImage(data, 0, data.length);
					}
				}
			}
			in.close();
		} catch (Exception ex) {
			System.out.println("ImageBank: cannot read " + file);
		}
	}
}
