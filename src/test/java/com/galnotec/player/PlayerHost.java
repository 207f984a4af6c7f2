/*
 * Plays the browser page for the tests: it answers the applet's parameter, codebase and context
 * calls, and places the player in a Frame. It also collects everything written to standard output.
 * A test builds a host, may change its parameters, then calls start(), which runs setStub, init
 * and start in that order. It then polls with awaitEngine or awaitPixel, reads captured output
 * through printed() and ends with close().
 */
package com.galnotec.player;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.imageio.ImageIO;

/** The tests' page host: page parameters, a file: codebase in a temporary folder, a Frame. */
class PlayerHost implements AppletStub, AppletContext {
	static final int WIDTH = 320;
	static final int HEIGHT = 240;
	/**
	 * Shared by every host and kept since the class loaded, so tests search it with contains
	 * rather than read it from the start.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static int count;

	static {
		final PrintStream out = System.out;
		// Copies each byte to the real output and to the buffer. The lock on write keeps bytes
		// from threads that print at once from interleaving.
		System.setOut(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
	}

	final File codeBase;
	final Hashtable<String, String> parameters = new Hashtable<String, String>();
	final Vector<String> documents = new Vector<String>();
	final AppletPlayer player = new AppletPlayer();
	/**
	 * Numbers each host, as in loaded1 and loaded2, so awaitEngine and the percentage test only
	 * match this host's own progress calls.
	 */
	final String progressName = "loaded" + ++count;
	String status;
	private Frame frame;

	PlayerHost(File codeBase) {
		this.codeBase = codeBase;
		parameters.put("width", "" + WIDTH);
		parameters.put("height", "" + HEIGHT);
		parameters.put("content", "content/");
		parameters.put("onprogress", progressName);
	}

	static String printed() {
		return printed.toString();
	}

	/** Writes a picture of one colour into the content folder. */
	static File picture(File folder, String name, Color color) throws Exception {
		BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 12; y++)
				image.setRGB(x, y, color.getRGB());
		File file = new File(folder, name);
		// Creates the content folder when it does not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	PlayerHost start() {
		player.setStub(this);
		frame = new Frame();
		frame.setLayout(null);
		frame.add(player);
		frame.setVisible(true);
		// The insets are read after setVisible, once the frame has a native peer, so the player
		// sits inside the border.
		frame.setSize(WIDTH + 100, HEIGHT + 100);
		player.setBounds(frame.getInsets().left, frame.getInsets().top, WIDTH, HEIGHT);
		player.init();
		player.start();
		return this;
	}

	/** Waits until the engine has told the page it is ready. */
	PlayerHost awaitEngine() throws InterruptedException {
		// Gives up after 200 × 50 ms, about 10 s, and returns either way.
		for (int i = 0; i < 200 && !printed().contains(progressName + "(100)"); i++)
			Thread.sleep(50);
		return this;
	}

	/** The colour that the player paints at x, y. */
	int pixel(int x, int y) {
		BufferedImage image = new BufferedImage(player.getWidth(), player.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		// Paints into an off-screen image, so no screen capture is needed. The mask drops alpha so
		// values compare as 0xRRGGBB.
		player.paint(image.getGraphics());
		return image.getRGB(x, y) & 0xffffff;
	}

	/** Waits until the player paints rgb at x, y, and returns what it paints there. */
	int awaitPixel(int x, int y, int rgb) throws InterruptedException {
		// Polls for about 5 s and then returns whatever is painted, so a failing assertEquals
		// shows the actual colour.
		for (int i = 0; i < 100 && pixel(x, y) != rgb; i++)
			Thread.sleep(50);
		return pixel(x, y);
	}

	void close() {
		player.stop();
		player.destroy();
		frame.dispose();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		// The page sits in the codebase folder itself.
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return codeBase.toURI().toURL();
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return new Vector<Applet>().elements();
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		// Records each request as "url target" for the menu test to compare.
		documents.addElement(url + " " + target);
	}

	public void showStatus(String status) {
		this.status = status;
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
