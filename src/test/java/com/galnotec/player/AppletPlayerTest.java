/*
 * Drives AppletPlayer through PlayerHost pages whose codebase is a fresh temporary folder, and
 * checks what it paints, prints to the page and passes to the engine. Loading runs on other
 * threads, so tests poll with awaitPixel or awaitEngine before they read pixels or captured
 * output, and then call the player directly. Each host made through host() goes into a shared
 * list, so closeHosts stops it after the test even when an assertion fails midway.
 */
package com.galnotec.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletPlayerTest {
	private static final int RED = 0xd03030;
	private static final int BLUE = 0x3050d0;
	private static final int WIDTH = PlayerHost.WIDTH;
	private static final int HEIGHT = PlayerHost.HEIGHT;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Every host built by either host method lands here, so closeHosts can stop and destroy each
	 * one after the test.
	 */
	private final Vector<PlayerHost> hosts = new Vector<PlayerHost>();

	/**
	 * Gives each host its own temporary codebase, with red.png and blue.png already in its content
	 * folder, so a test only names the files it lists.
	 */
	private PlayerHost host(String files) throws Exception {
		File codeBase = folder.newFolder();
		PlayerHost.picture(new File(codeBase, "content"), "red.png", new Color(RED));
		PlayerHost.picture(new File(codeBase, "content"), "blue.png", new Color(BLUE));
		return host(codeBase, files);
	}

	/**
	 * Reusing a codebase lets a second host see what an earlier host left behind, as the cache
	 * tests need. A null list leaves the files parameter unset.
	 */
	private PlayerHost host(File codeBase, String files) {
		PlayerHost host = new PlayerHost(codeBase);
		if (files != null)
			host.parameters.put("files", files);
		hosts.add(host);
		return host;
	}

	/**
	 * Builds the message the player is expected to print for a missing file, such as the file: URL
	 * of content/gone.png followed by " not found".
	 */
	private static String notFound(PlayerHost host, String name) throws Exception {
		return new File(host.codeBase, "content/" + name).toURI().toURL() + " not found";
	}

	@After
	public void closeHosts() {
		for (PlayerHost host : hosts)
			host.close();
	}

	@Test
	public void showsTheFirstListedFile() throws Exception {
		// The first name in the list wins, here blue.png over red.png.
		assertEquals(BLUE, host("blue.png, red.png").start().awaitPixel(10, 10, BLUE));
		// With no files parameter, the player is expected to fall back to default.png in the
		// content folder.
		PlayerHost unlisted = host(null);
		PlayerHost.picture(new File(unlisted.codeBase, "content"), "default.png", Color.green);
		assertEquals(0x00ff00, unlisted.start().awaitPixel(10, 10, 0x00ff00));
	}

	@Test
	public void readsTheFilesFromAJar() throws Exception {
		PlayerHost host = host("inside.png");
		File picture = PlayerHost.picture(folder.newFolder(), "inside.png", new Color(BLUE));
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(host.codeBase,
				"content.jar")));
		jar.putNextEntry(new JarEntry("inside.png"));
		jar.write(Files.readAllBytes(picture.toPath()));
		jar.close();
		// Pointing content at the jar replaces the default "content/" folder, so inside.png can
		// only come from the jar.
		host.parameters.put("content", "content.jar");
		assertEquals(BLUE, host.start().awaitPixel(10, 10, BLUE));
	}

	@Test
	public void loadsTheFallbackInPlaceOfAMissingFile() throws Exception {
		PlayerHost host = host("gone.png");
		host.parameters.put("fallback", "blue.png");
		assertEquals(BLUE, host.start().awaitPixel(10, 10, BLUE));
		// The missing file must still be reported, even though the fallback took its place.
		assertTrue(PlayerHost.printed().contains(notFound(host, "gone.png")));
		PlayerHost lost = host("gone.png");
		lost.parameters.put("fallback", "lost.png");
		// Here the fallback is missing too. The test only waits for the engine and then expects
		// the fallback's own absence to be reported.
		lost.start().awaitEngine();
		assertTrue(PlayerHost.printed().contains(notFound(lost, "lost.png")));
	}

	@Test
	public void nextPlayerTakesCachedFilesWithoutFetching() throws Exception {
		PlayerHost first = host("red.png");
		first.parameters.put("cachesize", "1");
		first.start().awaitEngine();
		// Deleting the source proves that the second host below can only get red.png from what the
		// first host cached.
		assertTrue(new File(first.codeBase, "content/red.png").delete());
		assertEquals(RED, host(first.codeBase, "red.png").start().awaitPixel(10, 10, RED));
	}

	@Test
	public void cacheDropsOlderEntriesToMakeRoom() throws Exception {
		PlayerHost first = host("older.bin,newer.bin");
		first.parameters.put("cachesize", "1");
		// Both files hold the same 800 seeded random bytes, so every run repeats. With cachesize
		// 1, the test expects only the later file to survive in the cache.
		byte[] data = new byte[800];
		new Random(1).nextBytes(data);
		File older = new File(first.codeBase, "content/older.bin");
		File newer = new File(first.codeBase, "content/newer.bin");
		Files.write(older.toPath(), data);
		Files.write(newer.toPath(), data);
		first.start().awaitEngine();
		assertTrue(older.delete() && newer.delete());
		PlayerHost second = host(first.codeBase, "older.bin,newer.bin").start().awaitEngine();
		assertTrue(PlayerHost.printed().contains(notFound(second, "older.bin")));
		assertFalse(PlayerHost.printed().contains(notFound(second, "newer.bin")));
	}

	@Test
	public void drawsTheLoadingBarCutAtTheProgress() throws Exception {
		PlayerHost host = host("gone.png");
		host.parameters.put("bgcolor", "00ff00");
		host.start().awaitEngine();
		// At 50 percent, the points 50 pixels left and right of centre, (110, 120) and (210, 120),
		// must show different colours. The corner keeps the bgcolor.
		host.player._setProgress(50);
		assertEquals(0x00ff00, host.pixel(10, 10));
		assertEquals(0x505050, host.pixel(WIDTH / 2 - 50, HEIGHT / 2));
		assertEquals(0xa0a0a0, host.pixel(WIDTH / 2 + 50, HEIGHT / 2));
	}

	@Test
	public void tellsThePageEachNewPercentage() throws Exception {
		PlayerHost host = host("red.png,blue.png").start().awaitEngine();
		Vector<Integer> percentages = new Vector<Integer>();
		for (String line : PlayerHost.printed().split("\\R"))
			if (line.startsWith(host.progressName + "("))
				percentages.add(Integer.valueOf(line.replaceAll("\\D*\\d*\\((\\d+)\\)", "$1")));
		assertEquals(Integer.valueOf(100), percentages.lastElement());
		assertTrue(percentages.size() > 2);
		// Reports before the last one must rise strictly and stay at or below 75. The last one
		// must be 100.
		for (int i = 1; i < percentages.size() - 1; i++)
			assertTrue(percentages.get(i - 1) < percentages.get(i) && percentages.get(i) <= 75);
	}

	@Test
	public void showsWhatTheEngineHandsOver() throws Exception {
		PlayerHost host = host("red.png").start();
		host.awaitPixel(10, 10, RED);
		int[] pixels = new int[WIDTH * HEIGHT];
		// Handing over the array and then editing it checks that the player paints from the
		// engine's pixels and not from a copy. Only rows 0 to 9 are filled, so row 50 stays 0.
		host.player._setDisplayData(pixels, WIDTH, HEIGHT);
		Arrays.fill(pixels, 0, WIDTH * 10, BLUE);
		Vector<Rectangle> changed = new Vector<Rectangle>();
		changed.add(new Rectangle(0, 0, WIDTH, 10));
		host.player._updateDisplay(changed);
		assertEquals(BLUE, host.pixel(5, 5));
		assertEquals(0, host.pixel(5, 50));
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.green);
		graphics.fillRect(0, 0, 20, 20);
		// The 20 by 20 green image is expected to cover the centre, (160, 120).
		host.player._showImage(image);
		assertEquals(0x00ff00, host.pixel(WIDTH / 2, HEIGHT / 2));
	}

	@Test
	public void passesKeysMouseMovesAndResizesToTheEngine() throws Exception {
		PlayerHost host = host("red.png,blue.png").start();
		host.awaitPixel(10, 10, RED);
		host.player.dispatchEvent(new KeyEvent(host.player, KeyEvent.KEY_PRESSED, 0, 0,
				KeyEvent.VK_SPACE, ' '));
		assertEquals(BLUE, host.awaitPixel(10, 10, BLUE));
		host.player.dispatchEvent(new MouseEvent(host.player, MouseEvent.MOUSE_MOVED, 0, 0, 12,
				34, 0, false));
		assertEquals("12,34", host.status);
		// The new area is 280 pixels tall, so y = 260 lies outside the old area. Blue there means
		// the engine laid out again at the new size.
		host.player.setSize(WIDTH, HEIGHT + 40);
		assertEquals(BLUE, host.awaitPixel(10, HEIGHT + 20, BLUE));
	}

	@Test
	public void passesPageCommandsToTheEngine() throws Exception {
		PlayerHost host = host("red.png,blue.png").start();
		host.awaitPixel(10, 10, RED);
		host.player.send("frame", "1");
		assertEquals(BLUE, host.awaitPixel(10, 10, BLUE));
	}

	@Test
	public void rightClickShowsTheMenuWhoseItemOpensTheMakersPage() throws Exception {
		PlayerHost host = host("red.png").start();
		host.awaitPixel(10, 10, RED);
		// The screen origin has to be read before the menu opens. Robot then checks (30, 30)
		// inside the player, 10 pixels past the click, which the popup should cover.
		Point origin = host.player.getLocationOnScreen();
		Robot robot = new Robot();
		host.player.dispatchEvent(new MouseEvent(host.player, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON3_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
		robot.waitForIdle();
		Thread.sleep(300);
		// Robot returns ARGB, so RED is compared with its alpha set to opaque.
		assertFalse(robot.getPixelColor(origin.x + 30, origin.y + 30).getRGB() == (RED | 0xff000000));
		MenuItem about = host.player.getPopupMenu().getItem(0);
		assertEquals("About", about.getLabel());
		about.dispatchEvent(new ActionEvent(about, ActionEvent.ACTION_PERFORMED, "About"));
		assertEquals("[http://www.galnotec.com/ _blank]", host.documents.toString());
	}

	@Test
	public void asksWhetherToWaitForAnotherPlayer() throws Exception {
		PlayerHost other = host("red.png").start();
		other.awaitPixel(10, 10, RED);
		String words = "This page already runs another player, and a second one would slow everything";
		PlayerHost host = host("blue.png");
		host.parameters.put("message", words + " down; wait for it to end?");
		host.start();
		JOptionPane pane = null;
		// Polls for up to 100 × 50 ms for a showing JDialog and takes its first content component
		// as the option pane.
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(50);
			for (Window window : Window.getWindows())
				if (window instanceof JDialog && window.isShowing())
					pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
		}
		// The space before "down" is expected to come back as a line break, so the long question
		// wraps.
		assertEquals(words + "\ndown; wait for it to end?", pane.getMessage());
		final JOptionPane chosen = pane;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chosen.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
			}
		});
		// After "yes" the player should still be waiting with no engine. Closing the other host
		// must then let it load blue.png.
		Thread.sleep(1000);
		assertNull(host.player.getCore());
		other.close();
		assertEquals(BLUE, host.awaitPixel(10, 10, BLUE));
	}

	@Test
	public void stopDisposesTheEngineAndDestroyEndsTheMonitor() throws Exception {
		PlayerHost host = host("red.png").start();
		host.awaitPixel(10, 10, RED);
		host.player.stop();
		assertNull(host.player.getCore());
		host.player.destroy();
		assertEquals(0, host.pixel(10, 10));
		// Gives the player time to end its monitor before the test checks CoreBase's lock.
		Thread.sleep(300);
		synchronized (CoreBase.class) {
			long start = System.currentTimeMillis();
			// While the test holds CoreBase.class, a wait of 400 ms that lasts more than 300 ms
			// means no thread notified on that monitor.
			CoreBase.class.wait(400);
			assertTrue(System.currentTimeMillis() - start > 300);
		}
	}

	@Test
	public void firstCtrlClickOnAnOldMacRunsThePageScriptOnce() throws Exception {
		PlayerHost host = host("red.png").start();
		host.awaitPixel(10, 10, RED);
		String osName = System.getProperty("os.name");
		String version = System.getProperty("java.version");
		// Counts printed lines so the two meta-presses can be shown to add exactly one line
		// between them.
		int before = PlayerHost.printed().split("\\R").length;
		try {
			System.setProperty("os.name", "Mac OS X");
			System.setProperty("java.version", "1.4.2");
			for (int i = 0; i < 2; i++)
				host.player.dispatchEvent(new MouseEvent(host.player, MouseEvent.MOUSE_PRESSED, 0,
						InputEvent.META_MASK, 5, 5, 1, false));
		} finally {
			// Restoring the properties in finally keeps the faked Mac and Java version from
			// leaking into other tests.
			System.setProperty("os.name", osName);
			System.setProperty("java.version", version);
		}
		assertEquals(before + 1, PlayerHost.printed().split("\\R").length);
	}
}
