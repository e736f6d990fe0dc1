/*
 * Canvas that shows a game drawn off-screen: the GameRenderer paints into an image the size of the
 * canvas, and paint only copies that image to the screen. Ticks and key presses go to the
 * renderer, and each is followed by a repaint request.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Hraci pracoviste */
public class GameCanvas
extends Canvas {
  private Display display;
  private Image buffer;
  private GameRenderer renderer;
  

  public GameCanvas(Display display) {
    this.display = display;
    int width = this.getWidth();
    int height = this.getHeight();
    // The buffer is sized once, from the canvas size at construction.
    buffer = Image.createImage(width, height);
    renderer = new GameRenderer(buffer.getGraphics(), width, height, display.numColors());
  }
  

  public void paint(Graphics graphics) {
    graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
  

  public void startGame(boolean rotateClockwise, boolean autoDrop, int difficulty) {
    renderer.start(rotateClockwise, autoDrop, difficulty);
    System.gc();  
    display.setCurrent(this);
  }
  

  /**
   * Returns the renderer's delay in milliseconds; GameLoop sleeps for it, and a value of 0 or less
   * ends its loop.
   */
  public int tick() {
    int score = renderer.update();
    repaint();
    return score;
  }
  
  public int getScore()	{
    return renderer.getScore();
  }
  

  public void keyRepeated(int key) {
    renderer.handleKey(key, getGameAction(key), true);
    repaint();
  }
  

  public void keyPressed(int key) {
    renderer.handleKey(key, getGameAction(key), false);
    repaint();
  }

}
