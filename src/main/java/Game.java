/*
 * MIDlet entry point: the first startApp fetches the Display and builds the menu once, later calls
 * do nothing, and destroyApp has the menu save scores before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game
extends MIDlet {
  public boolean started = false;
  public Display display;
  public MainMenu menu = null;
  

  public void destroyApp(boolean unconditional) {
    if (menu!=null) menu.saveScores();
    display.setCurrent(null);
    this.notifyDestroyed();
  }
  	

  public void pauseApp() {}
  

  public void startApp() {
    if (started==false) {
      started = true;
      display = Display.getDisplay(this);
      menu = new MainMenu(display, this);
    }
  }

}
