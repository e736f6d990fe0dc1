/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which only Nokia phones have.
 * It is a plain Canvas that is full screen from its constructor on. Not part of the MIDlet suite.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
