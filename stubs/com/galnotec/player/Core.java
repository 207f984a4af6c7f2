/*
 * A plain stand-in for the engine, the maker's renderer of its content, which is not part of this
 * project: it shows each file that the player loaded as a picture, one at a time, so that the
 * player's own code runs.
 */
package com.galnotec.player;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Vector;

public class Core extends CoreBase {
	private Display display;
	private Image[] pictures;
	private int[][] frames;
	private int[] pixels;
	private int current;
	private int width;
	private int height;

	protected void init(Vector resources, int width, int height, URL url,
			Display display, boolean flag) {
		this.display = display;
		pictures = new Image[resources.size()];
		for (int i = 0; i < pictures.length; i++)
			pictures[i] = Toolkit.getDefaultToolkit().createImage(
					(byte[]) resources.elementAt(i));
		layOut(width, height);
		display._setProgress(100);
	}

	// Scales every picture to width x height and hands the player a new pixel array.
	private void layOut(int width, int height) {
		Image[] scaled = pictures;
		int[][] laidOut = new int[scaled.length][width * height];
		try {
			for (int i = 0; i < scaled.length; i++)
				new PixelGrabber(scaled[i].getScaledInstance(width, height,
						Image.SCALE_FAST), 0, 0, width, height, laidOut[i], 0,
						width).grabPixels();
		} catch (InterruptedException exc) {
			return;
		}
		synchronized (this) {
			frames = laidOut;
			pixels = new int[width * height];
			this.width = width;
			this.height = height;
		}
		display._setDisplayData(pixels, width, height);
		show(current);
	}

	private void show(int index) {
		synchronized (this) {
			if (frames == null || index >= frames.length)
				return;
			current = index;
			System.arraycopy(frames[index], 0, pixels, 0, pixels.length);
		}
		Vector changed = new Vector();
		changed.addElement(new Rectangle(0, 0, width, height));
		display._updateDisplay(changed);
	}

	protected void dispose() {
		synchronized (this) {
			pictures = null;
			frames = null;
		}
	}

	protected void send(String name, String args) {
		if (name.equals("frame"))
			show(Integer.parseInt(args));
	}

	protected void handleKey(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED && pictures != null
				&& pictures.length > 0)
			show((current + 1) % pictures.length);
	}

	protected void handleResize() {
		if (pictures == null)
			return;
		Rectangle rect = display._getDisplayRect();
		layOut(rect.width, rect.height);
	}

	protected void handleMouseMove(int x, int y) {
		if (pictures != null)
			display.showStatus(x + "," + y);
	}
}
