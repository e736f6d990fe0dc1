/*
 * Runs one game on its own thread: startLoop resets the chosen canvas and starts run, which ticks
 * that canvas until the returned delay is not positive. A zero delay offers the score to the
 * high-score form before the next screen is shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class GameLoop
implements Runnable {
  private Display display;
  private Displayable nextScreen;
  private HighScoreForm scoreForm;
  private GameCanvas gameCanvas;
  private GameView fullCanvas;
  private boolean useFullCanvas = false;
  

  public GameLoop(Display display, HighScoreForm scoreForm) {
    this.display = display;
    this.scoreForm = scoreForm;
    // The canvas type is chosen once, by whether the FullCanvas class named here can be loaded.
    useFullCanvas = Platform.classExists("com.nokia.mid.ui.FullCanvas");
    if (useFullCanvas) fullCanvas = new GameView(display);
    else gameCanvas = new GameCanvas(display);
  }
  

  public void run() {
    int delay = -1;
    boolean running = true;
    while (running == true) {
      try {
	if (useFullCanvas) delay = fullCanvas.tickGame();
	else delay = gameCanvas.tick();
	running = delay > 0;
	if (running == true) Thread.sleep(delay);
      } catch (Exception e) { }
    }
    // Zero means the game ended; a negative delay means it was stopped, so the score is skipped.
    // When tryAddScore returns false, the form has shown its name box, so the screen is left alone
    // here.
    if (delay == 0) {
      int score;
      if (useFullCanvas) score = fullCanvas.getScore();
      else score = gameCanvas.getScore();
      if (scoreForm.tryAddScore(score) == true) 
	display.setCurrent(nextScreen);
    } else display.setCurrent(nextScreen);
  }
  

  public void startLoop(Displayable nextScreen, 
      boolean rotateClockwise, boolean autoDrop, int difficulty) {
    this.nextScreen = nextScreen;
    if (useFullCanvas) fullCanvas.startGame(rotateClockwise, autoDrop, difficulty);
    else gameCanvas.startGame(rotateClockwise, autoDrop, difficulty);
    Thread thread = new Thread(this);
    thread.start();
  }

}
