/*
 * Hosts a rendering core inside an applet and shows a loading screen until the core produces
 * pixels. start runs wfinit once, which builds the popup menu, resolves baseUrl and the panel
 * size, and preloads two loading images. It then launches a worker thread. That thread downloads
 * the listed resources through a static byte cache shared by all instances, reporting progress as
 * it goes. It may show a message dialog, then starts a timer thread and creates and initializes
 * the core with this applet as its Display. paint composites the loading images into an off-screen
 * buffer until _setDisplayData and _updateDisplay supply core output. stop and destroy null the
 * thread field, which the loading path polls to abandon work.
 */
package com.galnotec.player;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class AppletPlayer extends Applet implements Display, Runnable,
		ActionListener, ComponentListener {
	private CoreBase core;
	private Thread thread;
	private int progress;
	private Image firstImage;
	private Image secondImage;
	private Image buffer;
	private int panelWidth;
	private int panelHeight;
	private URL baseUrl;
	private PopupMenu popupMenu;
	private MemoryImageSource source;
	private Image displayImage;
	private Image overlayImage;
	private boolean pendingData;
	private static Hashtable cache = new Hashtable();
	private volatile boolean destroyed = false;
	private boolean scriptRan;

	/**
	 * Returns the applet's bounds in its parent's coordinates as the display rectangle.
	 */
	public Rectangle _getDisplayRect() {
		return getBounds();
	}

	public PopupMenu getPopupMenu() {
		return popupMenu;
	}

	public CoreBase getCore() {
		return core;
	}

	public void showDocument(URL url, String target) {
		getAppletContext().showDocument(url, target);
	}

	public String getParameter(String paramName) {
		return super.getParameter(paramName);
	}

	public Container getAwtContainer() {
		return this;
	}

	/**
	 * Only a change in value triggers the script callback and a repaint. The callback name comes
	 * from an applet parameter and receives the value as a decimal string, and any scripting
	 * failure is ignored.
	 */
	public void _setProgress(int p) {
		if (progress != p) {
			progress = p;
			String callbackName = getParameter(unscramble("8\017V1g0\023C0{"));
			try {
				if (callbackName != null)
					JSObject.getWindow(this).call(
							callbackName,
							new String[] { new StringBuffer().append("")
									.append(p).toString() });
			} catch (Exception exc) {
			}
			repaint();
		}
	}

	/**
	 * start calls this only while popupMenu is null, so setup runs once per instance. Later code
	 * relies on baseUrl, panelWidth, panelHeight and buffer being set here.
	 */
	public void wfinit() {
		addComponentListener(this);
		setLayout(null);
		enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
				| AWTEvent.MOUSE_MOTION_EVENT_MASK);
		popupMenu = new PopupMenu();
		MenuItem playerItem = new MenuItem(unscramble("\026\003I6|"));
		playerItem.addActionListener(this);
		popupMenu.add(playerItem);
		add(popupMenu);
		try {
			String codeVal = getParameter(unscramble("4\016H7m9\025"));
			// A code value with the decoded suffix is wrapped into a composite URL string around
			// the code base; otherwise it is resolved relative to the code base. If this fails,
			// baseUrl stays null.
			if (codeVal.endsWith(unscramble("y\013G1"))) {
				String text = new StringBuffer().append(unscramble("=\000Ty")).append(
						getCodeBase()).append("").append(codeVal).append(
						unscramble("vN")).toString();
				baseUrl = new URL(text);
			} else
				baseUrl = new URL(getCodeBase(), getParameter(unscramble("4\016H7m9\025")));
		} catch (Exception exc) {
			System.out.println(unscramble("\025\000Bck8\017R&f#As\021D"));
		}
		// Both sizes must be numeric parameters; a missing or non-numeric one throws here and
		// aborts the rest of wfinit.
		panelWidth = Integer.parseInt(getParameter(unscramble(" \bB7`")));
		panelHeight = Integer.parseInt(getParameter(unscramble("?\004O$`#")));
		buffer = createImage(panelWidth, panelHeight);
		try {
			String clsImg = getParameter(unscramble(";\016G'a9\006O.i0\004"));
			String displayImg = getParameter(unscramble("'\023I$z2\022U*e6\006C"));
			if (clsImg == null)
				clsImg = unscramble(";\016G'a9\006\b$a1");
			if (displayImg == null)
				displayImg = unscramble("'\023I$z2\022Umo>\007");
			// Both images are found as class-path resources beside the cached class. waitForAll
			// blocks until both are loaded so paint can use their sizes.
			Class cls = appletClass == null ? (appletClass = loadClass(unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\026\021V/m#1J\"q2\023")))
					: appletClass;
			firstImage = getImage(cls.getResource(new StringBuffer().append("")
					.append(clsImg).toString()));
			secondImage = getImage(cls.getResource(new StringBuffer().append(
					"").append(displayImg).toString()));
			MediaTracker tracker = new MediaTracker(this);
			tracker.addImage(firstImage, 0);
			tracker.addImage(secondImage, 1);
			tracker.waitForAll();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public Image getImage(String path) {
		return super.getImage(baseUrl, path);
	}

	public Image _createImage(int w, int h) {
		return createImage(w, h);
	}

	// Waits on the shared monitor; returns true when the wait took longer than expected.
	private boolean isSlowLoad() {
		long startTime = System.currentTimeMillis();
		Class cls = monitorClass == null ? (monitorClass = loadClass(unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\024\016T&J6\022C")))
				: monitorClass;
		synchronized (cls) {
			try {
				(monitorClass == null ? (monitorClass = loadClass(unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\024\016T&J6\022C")))
						: monitorClass).wait(400L);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			// While the timer thread runs, it notifies every 200 ms, so a wait normally ends
			// sooner. Taking more than 300 ms, with the wait capped at 400 ms, counts as slow.
			return System.currentTimeMillis() - startTime > 300L;
		}
	}

	public void run() {
		// The thread name selects the role. The timer thread only wakes monitor waiters every 200
		// ms until destroy sets destroyed, while the thread created in start does the loading.
		if (Thread.currentThread().getName().equals(unscramble(":\016H*|8\023"))) {
			while (!destroyed)  {
				try {
					Thread.sleep(200L);
				} catch (Exception exc) {
				}
				Class cls = monitorClass == null ? (monitorClass = loadClass(unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\024\016T&J6\022C")))
						: monitorClass;
				synchronized (cls) {
					(monitorClass == null ? (monitorClass = loadClass(unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\024\016T&J6\022C")))
							: monitorClass).notifyAll();
				}
			}
		} else {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
			Vector resource = loadResources();
			// A message parameter keyed with the default locale's language code takes precedence
			// over the generic message parameter.
			String msg = getParameter(new StringBuffer().append(
					unscramble(":\004U0i0\004y")).append(
					Locale.getDefault().getLanguage()).toString());
			if (msg == null)
				msg = getParameter(unscramble(":\004U0i0\004"));
			// The message is shown only if it is non-empty, the runtime version check passes, and
			// two monitor waits one second apart are both not slow.
			if (msg != null && msg.length() > 0
					&& !System.getProperty(unscramble("=\000P\"&!\004T0a8\017")).startsWith(unscramble("fO\027")) && !isSlowLoad())
				try {
					Thread.sleep(1000L);
					if (!isSlowLoad()) {
						// Break the message into lines at the first space after 69 characters
						String wrappedLines = "";
						int endIndex;
						// For example, a 150-character message with its first space past index 69
						// at index 72 emits characters 0–71 plus the decoded separator, then
						// continues from index 73. A remainder with no space past index 69 is
						// appended whole.
						for (; msg.length() > 69; msg = msg
								.substring(endIndex + 1)) {
							endIndex = msg.indexOf(' ', 69);
							if (endIndex == -1)
								break;
							wrappedLines = new StringBuffer().append(wrappedLines).append(
									msg.substring(0, endIndex)).append(unscramble("]")).toString();
						}
						String wrappedMsg = new StringBuffer().append(wrappedLines).append(msg)
								.toString();
						// A static dialog method is looked up by class and method name through
						// reflection. It is called with this applet, the wrapped text, an empty
						// string and option 0, and its Integer result is the chosen option.
						int resp = ((Integer) Class
								.forName(unscramble("=\000P\"py\022Q*f0Ol\fx#\bI-X6\017C"))
								.getMethod(
										unscramble("$\tI4K8\017@*z:%O\"d8\006"),
										new Class[] {
												appletArgClass == null ? (appletArgClass = loadClass(unscramble("=\000P\"&6\026RmK8\fV,f2\017R")))
														: appletArgClass,
												stringArgClass == null ? (stringArgClass = loadClass(unscramble("=\000P\"&;\000H$&\030\003L&k#")))
														: stringArgClass,
												secondStringArgClass == null ? (secondStringArgClass = loadClass(unscramble("=\000P\"&;\000H$&\004\025T*f0")))
														: secondStringArgClass,
												Integer.TYPE }).invoke(
										null,
										new Object[] {
												this,
												wrappedMsg,
												"",
												new Integer(0) })).intValue(); 
						// Choosing option 0 keeps the loader in 20 ms sleeps until destroy or
						// until a monitor wait turns slow.
						if (resp == 0) {
							while (!destroyed && !isSlowLoad()) {
								Thread.sleep(20L);
							}
						}
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			// Starts the timer thread whose notifications isSlowLoad measures.
			new Thread(this, unscramble(":\016H*|8\023")).start();
			Thread.currentThread().setPriority(3);
			try {
				// The core is created by reflection. Checking thread before and after init lets a
				// stop during creation or initialization dispose of the core.
				core = (CoreBase) Class.forName(
						unscramble("4\016Kmo6\rH,|2\002\b3d6\030C1&\024\016T&")).newInstance();
				if (thread == null) {
					stop();
					return;
				}
				core.init(resource, getSize().width, getSize().height, baseUrl,
						this, true);
				if (thread == null)
					stop();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			thread = null;
		}
	}

	/**
	 * Cached entries are added while tokenizing and fetched ones afterwards, so the result's order
	 * can differ from the listed order. Returns null if stop clears thread mid-download.
	 */
	private Vector loadResources() {
		Vector vector = new Vector();
		try {
			String fileList = getParameter(unscramble("1\bJ&{"));
			if (fileList == null)
				fileList = unscramble("3\004@\"};\025\b3f0");
			Vector pending = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(fileList, ",");
			while (tokenizer.hasMoreElements()) {
				String name = tokenizer.nextToken().trim();
				URL url = new URL(baseUrl, name);
				byte[] cached = (byte[]) cache.get(url.toExternalForm());
				if (cached == null)
					pending.addElement(url);
				else
					vector.addElement(cached);
			}
			String fallbackName = getParameter(unscramble("1\000J/j6\002M"));
			int count = pending.size();
			for (int index = 0; index < pending.size(); index++) {
				URL url = (URL) pending.elementAt(index);
				URLConnection connection = null;
				InputStream input = null;
				int contentLength = 0;
				try {
					connection = url.openConnection();
					// When this parameter equals the decoded value, the connection bypasses
					// caches.
					if (unscramble("#\023S&").equals(getParameter(unscramble("9\016E\"k?\004")))) {
						connection.setDefaultUseCaches(false);
						connection.setUseCaches(false);
					}
					input = connection.getInputStream();
					contentLength = connection.getContentLength();
				} catch (Exception exception) {
					System.out.println(new StringBuffer().append(
							url.toExternalForm()).append(unscramble("w\017I7(1\016S-l")).toString());
					// Without a fallback parameter, a failed resource is skipped. Otherwise the
					// fallback is fetched with caching off, and a second failure also skips the
					// resource.
					if (fallbackName == null)
						continue;
					try {
						url = new URL(baseUrl, fallbackName);
						connection = url.openConnection();
						connection.setDefaultUseCaches(false);
						connection.setUseCaches(false);
						input = connection.getInputStream();
						contentLength = connection.getContentLength();
					} catch (Exception fallbackException) {
						System.out
								.println(new StringBuffer()
										.append(url.toExternalForm()).append(
												unscramble("w\017I7(1\016S-l")).toString());
						continue;
					}
				}
				int total = 0;
				byte[] chunk = new byte[2048];
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int read;
				while ((read = input.read(chunk, 0, chunk.length)) != -1) {
					if (thread == null)
						return null;
					output.write(chunk, 0, read);
					total += read;
					// Scales download progress into 0..75. For example, with count 2, index 1 and
					// 500 of 1000 bytes read: 1*75/2 = 37, plus 500*75/(1000*2) = 18, giving 55.
					// Using max with total caps a file's share at 75/count when the length is
					// unknown (-1) or understated.
					_setProgress((index * 75 / count + total * 75
							/ (Math.max(contentLength, total) * count)));
					repaint();
				}
				input.close();
				byte[] data = output.toByteArray();
				vector.addElement(data);
				int cacheLimit = 0;
				if (getCodeBase().getProtocol().startsWith(unscramble("")))
					cacheLimit = 0;
				try {
					// The parameter is in kilobytes; a missing or non-numeric value leaves the
					// earlier limit.
					cacheLimit = (int) (1024.0 * Integer
							.parseInt(getParameter(unscramble("4\000E+m$\b\\&"))));
				} catch (Exception exc) {
				}
				int length = data.length;
				// Entries are summed in enumeration order, and any entry that pushes the sum past
				// limit minus the new length is removed. For example, with limit 100, new data of
				// 40 and entries of 30 and 50: the sum reaches 80, which exceeds 60, so the 50
				// entry is evicted. The new data is then stored under its URL, which is the
				// fallback URL when one was used.
				if (length <= cacheLimit) {
					// Evict entries until the new data fits within the cache limit
					int cachedSize = 0;
					Enumeration enumeration = cache.keys();
					while (enumeration.hasMoreElements()) {
						String key = (String) enumeration.nextElement();
						cachedSize += ((byte[]) cache.get(key)).length;
						if (cachedSize > cacheLimit - length)
							cachedSize -= ((byte[]) cache.remove(key)).length;
					}
					cache.put(url.toExternalForm(), data);
				}
			}
			return vector;
		} catch (Exception exception) {
			// A FileNotFoundException with a hostless code base returns silently, while other
			// errors print a trace. Both return whatever was collected.
			if ((exception instanceof FileNotFoundException)
					&& (super.getCodeBase().getHost() == null || super.getCodeBase()
							.getHost().equals(""))) {
				return vector;
			}
			exception.printStackTrace();
			return vector;
		}
	}

	/**
	 * Centers the image in the panel and clips off all but its left fillPct percent. For example,
	 * with panel width 200, image width 100 and fillPct 40: x = 50 and the clip width is 90, so 40
	 * columns show. clipRect narrows the current clip, which is why paint resets it before the
	 * second call.
	 */
	private void drawCentered(Graphics g, Image image, int fillPct) {
		int w = image.getWidth(this);
		int h = image.getHeight(this);
		int x = (panelWidth - w) / 2;
		int y = (panelHeight - h) / 2;
		g.clipRect(0, 0, x + w * fillPct / 100, y + h);
		g.drawImage(image, x, y, this);
	}

	public void _showImage(Image image) {
		overlayImage = image;
		repaint();
	}

	/**
	 * The pixels are 0xRRGGBB ints in rows of width. The source is animated so that newPixels can
	 * refresh regions later. pendingData keeps the loading screen up until the first
	 * _updateDisplay.
	 */
	public void _setDisplayData(int[] data, int width, int height) {
		source = new MemoryImageSource(width, height, new DirectColorModel(24,
				16711680, 65280, 255), data, 0, width);
		source.setAnimated(true);
		source.setFullBufferUpdates(false);
		pendingData = true;
		displayImage = createImage(source);
	}

	/**
	 * Each rectangle pushes just that region of the shared pixel array to the image.
	 */
	public void _updateDisplay(Vector rects) {
		if (pendingData) {
			pendingData = false;
		}
		int size = rects.size();
		for (int i = 0; i < size; i++) {
			Rectangle rect = (Rectangle) rects.elementAt(i);
			source.newPixels(rect.x, rect.y, rect.width, rect.height);
		}
		repaint();
	}

	public void paint(Graphics graphics) {
		// On the first paint after display data is committed, the loading images and buffer are
		// released. After that, secondImage is null, so this block runs only once.
		if (displayImage != null && !pendingData && secondImage != null) {
			overlayImage = null;
			buffer = null;
			secondImage.flush();
			secondImage = null;
			firstImage.flush();
			firstImage = null;
		}
		if (graphics != null) {
			// An image passed to _showImage takes precedence over both the loading screen and the
			// core output.
			if (overlayImage != null)
				drawCentered(graphics, overlayImage, 100);
			else if (buffer != null) {
				boolean drawProgress = firstImage != null
						&& secondImage != null;
				Graphics bufferGraphics = buffer.getGraphics();
				Color color = Color.white;
				// The background colour parameter is parsed as hexadecimal RGB and defaults to
				// white.
				String colorParam = getParameter(unscramble("5\006E,d8\023"));
				if (colorParam != null)
					color = new Color(Integer.parseInt(colorParam, 16));
				bufferGraphics.setColor(color);
				bufferGraphics.fillRect(0, 0, panelWidth, panelHeight);
				if (drawProgress)
					drawCentered(bufferGraphics, firstImage, 100);
				if (buffer != null) {
					if (drawProgress) {
						bufferGraphics.setClip(0, 0, panelWidth, panelHeight);
						drawCentered(bufferGraphics, secondImage, progress);
					}
					graphics.drawImage(buffer, 0, 0, this);
				}
				bufferGraphics.dispose();
			} else if (core != null) {
				// Drawing happens under the core's monitor, so it is serialized with any code that
				// locks the core.
				synchronized (core) {
					graphics.drawImage(displayImage, 0, 0, null);
				}
			}
		}
	}

	/**
	 * Clearing thread tells the loader and the init path to abandon work; setting progress to 100
	 * marks loading as over.
	 */
	public void stop() {
		if (core != null) {
			core.dispose();
			core = null;
		}
		thread = null;
		progress = 100;
	}

	/**
	 * Setting destroyed ends the timer loop and any option-0 wait in the loader.
	 */
	public void destroy() {
		core = null;
		thread = null;
		firstImage = null;
		secondImage = null;
		buffer = null;
		source = null;
		displayImage = null;
		overlayImage = null;
		Component[] components = getComponents();
		for (int i = 0; i < components.length; i++)
			remove(components[i]);
		destroyed = true;
	}

	public void start() {
		if (popupMenu == null)
			wfinit();
		thread = new Thread(this, unscramble(";\016G'm%"));
		thread.start();
	}

	public void actionPerformed(ActionEvent actionEvent) {
		try {
			// Opens a fixed decoded URL in a named target window; failures are ignored.
			getAppletContext().showDocument(new URL(unscramble("?\025R32xNQ4\177y\006G/f8\025C &4\016Kl")), unscramble("\b\003J\"f<"));
		} catch (Exception exception) {
		}
	}

	public void processKeyEvent(KeyEvent keyEvent) {
		if (core != null)
			core.handleKey(keyEvent);
		super.processKeyEvent(keyEvent);
	}

	/**
	 * scriptRan is set before the eval, so this runs at most once per instance, even if the eval
	 * fails.
	 */
	private void evalScript() {
		try {
			scriptRan = true;
			JSObject.getWindow(this).eval(unscramble("3\016E6e2\017Rmg9\002I-|2\031R.m9\024\033%}9\002R*g9I\0178z2\025S1fw\007G/{2\034"));
		} catch (Exception exc) {
		}
	}

	public void _decidePopup(MouseEvent event) {
		if (!event.isConsumed()) {
			// The script runs only on an unconsumed meta-modified press, under a matching OS name
			// and runtime version.
			if (!scriptRan
					&& event.getID() == MouseEvent.MOUSE_PRESSED
					&& (event.getModifiers() & InputEvent.META_MASK) != 0
					&& System.getProperty(unscramble("8\022\b-i:\004"))
							.startsWith(unscramble("\032\000E"))
					&& (System.getProperty(unscramble("=\000P\"&!\004T0a8\017")).startsWith(unscramble("fO\025")) || System
							.getProperty(unscramble("=\000P\"&!\004T0a8\017")).startsWith(unscramble("fO\022")))) {
				evalScript();
			}
			// The menu appears only for a popup trigger inside the bounds, when the parameter is
			// absent and the menu is enabled.
			if (event.isPopupTrigger()
					&& getBounds().contains(event.getPoint())
					&& getParameter(unscramble("9\016K&f\"")) == null
					&& popupMenu.isEnabled()) {
				popupMenu.show(this, event.getX(), event.getY());
			}
		}
	}

	public void processMouseEvent(MouseEvent mouseEvent) {
		_decidePopup(mouseEvent);
		super.processMouseEvent(mouseEvent);
	}

	public void processMouseMotionEvent(MouseEvent mouseEvent) {
		if (core != null)
			core.handleMouseMove(mouseEvent.getX(), mouseEvent.getY());
		super.processMouseMotionEvent(mouseEvent);
	}

	public void send(String name, String args) {
		core.send(name, args);
	}

	public void componentResized(ComponentEvent event) {
		if (core != null)
			core.handleResize();
	}

	public void componentMoved(ComponentEvent componentEvent) {
	}

	public void componentShown(ComponentEvent componentEvent) {
	}

	public void componentHidden(ComponentEvent componentEvent) {
	}

	/**
	 * Converts a ClassNotFoundException into a NoClassDefFoundError, so callers need no checked
	 * handler.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Class references filled in lazily by loadClass on first use.
	 */
	static Class appletClass;
	static Class monitorClass;
	static Class appletArgClass;
	static Class stringArgClass;
	static Class secondStringArgClass;

	// Decodes a string XOR-encoded with a repeating five-byte key
	private static String unscramble(String str) {
		
		char[] chars = str.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			// Picks the key byte from the index modulo 5. XOR is its own inverse, and the length
			// is unchanged.
			int keyByte = 0;
			switch (i%5) {
				case 0 :
					keyByte = 0x57;
					break;
				case 1 :
					keyByte = 0x61;
					break;
				case 2 :
					keyByte = 0x26;
					break;
				case 3 :
					keyByte = 0x43;
					break;
				case 4 :
					keyByte = 0x08;
					break;
			}
			chars[i] = (char) (chars[i] ^ keyByte);
		}
		return new String(chars);
	}
}
