import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game
extends MIDlet {
  public boolean started = false;
  public Display display;
  public MainMenu controller = null;
  

  public void destroyApp(boolean unconditional) {
    if (controller!=null) controller.showHighScores();
    display.setCurrent(null);
    this.notifyDestroyed();
  }
  	

  public void pauseApp() {}
  

  public void startApp() {
    // startApp runs again after every resume, so the flag keeps the display and menu from being
    // rebuilt.
    if (started==false) {
      started = true;
      display = Display.getDisplay(this);
      controller = new MainMenu(display, this);
    }
  }

}
