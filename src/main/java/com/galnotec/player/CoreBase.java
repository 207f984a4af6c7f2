/*
 * An abstract rendering engine driven by its host. The host creates it by reflection and
 * initializes it with the downloaded resource bytes, size, base URL and a Display. It then
 * forwards input, resize and message calls, and disposes of it on stop.
 */
package com.galnotec.player;

import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Vector;

public abstract class CoreBase
{
  protected abstract void init(Vector resources, int width, int height, URL url,
			       Display display, boolean flag);
  
  protected abstract void dispose();
  
  protected abstract void send(String name, String args);
  
  protected abstract void handleKey(KeyEvent e);
  
  protected abstract void handleResize();
  
  protected abstract void handleMouseMove(int x, int y);
}
