/*
 * Keeps a ten-entry high-score table and shows it as a form. tryAddScore replaces the lowest entry
 * when it is beaten and shows a name box; OK stores the name, and refresh sorts the table and
 * displays it. The loops share the index field, and the arrays are public for other code to read
 * or fill.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class HighScoreForm
extends Form
implements CommandListener {
  private Display display;
  private TextBox nameBox;
  private Displayable previous;
  private StringItem listItem;
  public String[] names;
  public int[] scores;
  private int index; 
  private int pendingSlot;
  private TextField nameField = null;


  public HighScoreForm(Display display, Displayable menu) {
    super("Hi Score");
    this.display = display;
    previous = menu;

    listItem = new StringItem("10 nejlepsich:\n", "");
    this.append(listItem);

    this.addCommand(new Command("Zpet", Command.BACK, 0));
    this.setCommandListener(this);

    nameBox = new TextBox("Vase jmeno:","", 20, TextField.ANY);
    nameBox.addCommand(new Command("OK", Command.OK, 0));
    nameBox.setCommandListener(this);	

    names = new String[10];
    scores = new int[10];
    index = 0;
    while (index < 10) {
      scores[index] = 0;
      names[index] = "";
      index++;
    }
    pendingSlot = -1;
  }
  

  public void refresh() {
    StringBuffer buffer = new StringBuffer("");
    try {
      boolean sorted;
      do {
	sorted = true;
	// Bubble sort, highest score first, swapping names along with scores; passes repeat until one
	// makes no swap.
	for (index = 1; index < 10; index++) 
	  if (scores[index-1] < scores[index]) {
	    sorted = false;
	    int tmpScore = scores[index-1];
	    scores[index-1] = scores[index];
	    scores[index] = tmpScore;
	    String tmpName = names[index-1];
	    names[index-1] = names[index];
	    names[index] = tmpName;
	  }
      } while (!sorted);

      for (index = 0; index < 10; index++) 
	if (scores[index] > 0) {
	  String text = Integer.toString(scores[index]);
	  // Pads to four digits: 42 gets two zeros and becomes 0042; scores with four or more digits
	  // get none.
	  for (int pad = 1; pad < 5-text.length(); pad++) buffer.append("0");
	  buffer.append( text + "  " + names[index] + "\n");
	}

      if (buffer.length() > 0) listItem.setText(buffer.toString());
      else listItem.setText("---");

      display.setCurrent(this);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  

  public boolean tryAddScore(int score) {
    // A score of 0 or less is never stored, and true lets the caller move on at once.
    if (score <= 0) return true;
    pendingSlot = 0;
    // Finds the lowest slot; on a tie the first wins, so empty tables fill from slot 0.
    for (index = 1; index < 10; index++)
      if (scores[index] < scores[pendingSlot]) pendingSlot = index;
    if (scores[pendingSlot] >= score) {
      pendingSlot = -1; 
      return true; 
    }
    // "?" holds the slot until OK; false tells the caller the name box is now shown.
    scores[pendingSlot] = score;
    names[pendingSlot] = "?";
    display.setCurrent(nameBox);
    return false;
  }
  

  public void commandAction(Command command, Displayable displayable) {
    String label = command.getLabel();
    if (label == "Zpet") {
      display.setCurrent(previous);

    } else if (label == "OK" && pendingSlot >= 0 && pendingSlot < 10) {
      names[pendingSlot] = nameBox.getString();
      refresh();

    } else display.setCurrent(this);
  }

}
