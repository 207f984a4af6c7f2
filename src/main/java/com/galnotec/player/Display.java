/*
 * Services a host provides to the core: its AWT container, parameters, links and status text. It
 * also offers a pixel pipeline, where _setDisplayData registers a buffer and _updateDisplay pushes
 * changed rectangles. Progress, overlay images, popup handling and event forwarding round it out.
 */
package com.galnotec.player;

import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Vector;

public interface Display
{
  public Container getAwtContainer();
  
  public void showDocument(URL linkurl, String target);
  
  public String getParameter(String name);
  
  public void _showImage(Image image);
  
  public void _setDisplayData(int[] pixels, int width, int height);
  
  public void _updateDisplay(Vector rects);
  
  public void _setProgress(int progress);
  
  public void showStatus(String text);

  public Image _createImage(int width, int height);

  public PopupMenu getPopupMenu();

  public void _decidePopup(MouseEvent e);
  
  public void processKeyEvent(KeyEvent e);

  public Rectangle _getDisplayRect();

  public void send(String name,String args);
}
