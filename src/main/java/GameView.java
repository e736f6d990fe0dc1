import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// custom canvas for rendering the game screen
public class GameView extends FullCanvas {
	private Display display;
	private Image buffer;
	private GameRenderer renderer;
	
	public GameView(Display display) {
		this.display = display;
		int width = getWidth();
		int height = getHeight();
		// Off-screen buffer for the whole canvas. The renderer draws into it, and paint only
		// copies it to the screen.
		buffer = Image.createImage(width, height);
		renderer = new GameRenderer(buffer.getGraphics(), width, height, this.display.numColors());
	}
	
	public void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
	
	// starts a game and displays the view
	public void startGame(boolean rotateCW, boolean timedFall, int speedSetting) {
		renderer.start(rotateCW, timedFall, speedSetting);
		// Collects garbage before play starts rather than during it.
		System.gc();
		display.setCurrent(this);
	}
	
	// run one iterative step of the game logic
	public int tickGame() {
		int result = renderer.update();
		repaint();
		return result;
	}
	
	public int getScore() {
		return renderer.getScore();
	}
	
	// handle the input
	public void keyRepeated(int code) {
		// Repaints at once so input shows without waiting for the next tick; true marks a repeat.
		renderer.handleKey(code, getGameAction(code), true);
		repaint();
	}
	
	public void keyPressed(int code) {
		renderer.handleKey(code, getGameAction(code), false);
		repaint();
	}
}
