/*
 * Builds the main menu list and the forms reached from it, and routes the commands of the menu,
 * the about form and the settings form through one listener. The constructor shows a loading form
 * with the logo, builds the about, high-score and settings screens and the game loop up front,
 * then keeps the loading form visible for at least 2.5 seconds before showing the menu. Settings
 * travel as a small bit field: bits 0–1 hold the speed index, bit 2 the second rotation choice,
 * bit 3 the first option and bit 4 vibration. createSettingsForm unpacks the value read by
 * Platform.loadScores, and packSettings rebuilds it for Platform.saveScores.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class MainMenu extends List implements CommandListener {

	private static final String[] speedNames = {"Nizka", "Normalni", "Vysoka"};
	private static final String[] rotateNames = {"Doprava", "Doleva"};
	private static final String[] optionNames = {"Posun po dopadu"};
	private static final String[] menuItems = {"Start hry", "Nastaveni", "Hi Score",
		"O aplikaci", "Konec"};
	private static final String[] menuIcons = {"/icon.png", "/setup.png", "/score.png", "/help.png",
	"/exit.png"};
	
	private Display display;
	
	private Game midlet;
	private GameLoop gameController;
	private HighScoreForm highScores;
	private Form aboutForm;
	private Form settingsForm;
	private ChoiceGroup speedGroup;
	private ChoiceGroup rotateGroup;
	private ChoiceGroup optionsGroup;

	public MainMenu(Display display, Game midlet) {

		// begin setup sequence
		super(" yoptris 1.0 ", List.IMPLICIT);
		this.display = display;
		this.midlet = midlet;
	
		// show 'loading' form as fast as possible
		Form loadingForm = new Form("Nacitam...");
		// The loading form is shown before the logo is loaded, so the screen changes while the
		// rest of setup runs.
		display.setCurrent(loadingForm);

		Image backdrop = Platform.loadImage("/logo.png");
		loadingForm.append(new ImageItem(null, backdrop, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
		loadingForm.append("\n Pockejte prosim.");

		// remember the time, to show the form a bit more
		long beginTime = System.currentTimeMillis();

		// initialise all other forms NOW to avoid delays
		aboutForm = createAboutForm(backdrop);
		highScores = new HighScoreForm(display, this);
		// Settings come from the same call that fills the high-score arrays, so highScores must be
		// created first.
		settingsForm = createSettingsForm(Platform.loadScores(highScores.names, 
				highScores.scores));
		gameController = new GameLoop(display, highScores);

		// create the menu itself
		
		for (int i = 0; i < menuItems.length; ++i) {
			// Icons are loaded only when the display reports at least 16 colors; otherwise the
			// items are text-only.
			if (display.numColors() >= 16 && i < menuIcons.length)
				append(menuItems[i], Platform.loadImage(menuIcons[i]));
			else
				append(menuItems[i], null);
		}

		addCommand(new Command("Konec", Command.BACK, 1));
		
		this.setCommandListener(this);

		// remaining time to force the logo screen
		long remaining;
		// For example, if setup took 1000 ms, remaining is 1500 and the thread sleeps that long;
		// if setup took more than 2500 ms, there is no sleep.
		if ((remaining = beginTime + 2500 - System.currentTimeMillis()) > 0)
			try {
				Thread.sleep(remaining);
			}
			catch (Exception e) {
				// better to jump out than crash
			}
		// set menu to display by default
		display.setCurrent(this);
	}
	
	// saves the settings and highscores
	public void saveScores() {
		Platform.saveScores(packSettings(), highScores.names, highScores.scores);
	}

	private Form createAboutForm(Image backdrop) {
		Form form = new Form(" yoptris 1.0 ");
		// The logo appears only on displays with 16 or more colors, and only when loading it
		// returned an image.
		if (display.numColors() >= 16 && backdrop != null)
			form.append(new ImageItem(null, backdrop, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, ""));
		
		form.append("Hru vyvinula spolecnost Example Studio.\n\n ");
		
		String colorString;
		// Two or fewer colors print as mono; otherwise the count is labeled as colors or gray
		// levels, depending on isColor.
		if (display.numColors() <= 2)
			colorString = "Mono display\n";
		else {
			String s = Integer.toString(display.numColors());
			if (display.isColor()) 
				colorString = s + " colors\n";
			else   
				colorString = s + " graylevels\n";
		}
		
		form.append(new StringItem("Platforma:\n", System.getProperty("microedition.platform") + "\n"
				+ colorString + "\n "));
		
		form.append(new StringItem("Ovladani:\n", "Left - Posun vlevo\nRight - Posun vpravo\n" +
				"Up - Rotace\nDown - Pustit dolu\n *  Pauza\n #  Konec hry\n "));

		form.append(" \n \nTeam leader Alex");
		
		form.addCommand(new Command("Zpet", Command.BACK, 0));
		form.setCommandListener(this);
		
		return form;
	}

	private Form createSettingsForm(int settings) {
		Form settingsForm = new Form("Nastaveni");
		speedGroup   = new ChoiceGroup("Rychlost:", Choice.EXCLUSIVE, speedNames, null);
		rotateGroup  = new ChoiceGroup("Rotace:", Choice.EXCLUSIVE, rotateNames, null);
		optionsGroup = new ChoiceGroup("Moznosti:", Choice.MULTIPLE, optionNames, null);
		if (Platform.hasVibrator())
			optionsGroup.append("Vibrace", null);
		
		// Convert integer to correct choice group settings
		
		int speed;
		// The speed index comes from the low two bits; the value 3 has no matching choice, so the
		// group keeps its default selection. For example, 0x0D gives speed 1, the second rotation
		// choice and the first option on.
		if ((speed = (settings & 0x3)) < 3)
			speedGroup.setSelectedIndex(speed, true);
		if ((settings & 0x4) == 0)
			rotateGroup.setSelectedIndex(0, true);
		else
			rotateGroup.setSelectedIndex(1, true);
		
		optionsGroup.setSelectedIndex(0, (settings & 0x8) != 0);   		 
		
		// The vibration choice exists only when the platform reported a vibrator, so bit 4 is
		// applied only then.
		if (optionsGroup.size() >= 2)
			optionsGroup.setSelectedIndex(1, (settings & 0x10) != 0);   		
		
		settingsForm.append(speedGroup);
		settingsForm.append(rotateGroup);
		settingsForm.append(optionsGroup);
		
		settingsForm.addCommand(new Command("Zpet", Command.BACK, 0));
		settingsForm.setCommandListener(this);
		
		return settingsForm;
	}
	
	public int packSettings() {
		// This is the inverse of the unpacking above; for example, speed 2 with the second
		// rotation choice and the first option on gives 2|4|8 = 14.
		int settings = (speedGroup.getSelectedIndex() & 0x3);
		if (!rotateGroup.isSelected(0))
			settings |= 0x4;
		if (optionsGroup.isSelected(0))
			settings |= 0x8;
		if (optionsGroup.size() >= 2 && optionsGroup.isSelected(1))
			settings |= 0x10;
		return settings; 
	}
	
	public void commandAction(Command command, Displayable d) {
		// This method will process Commands from the main menu
		
		String label = "";
	
		if (command != null) {
		
			// Choosing a list item yields SELECT_COMMAND, so the label is that item's text; other
			// commands supply their own label.
			if (command == List.SELECT_COMMAND)
				label = this.getString(this.getSelectedIndex());
			
			else
				label = command.getLabel();
		}
		
		
		// Both the exit item and the Konec back command on the menu lead here; the Zpet commands
		// of the two forms fall through to the final branch.
		if (label == "Konec") {
			setTitle("Ukoncuji...");
			midlet.destroyApp(false);
		}
		else if (label == "Start hry")  {
			if (optionsGroup.size() >= 2)
				Platform.vibrationEnabled = optionsGroup.isSelected(1);
			else
				Platform.vibrationEnabled = false;
			// Passes whether the first rotation choice is selected, the first option's state and
			// the speed index.
			gameController.startLoop(this, rotateGroup.isSelected(0), 
					optionsGroup.isSelected(0), speedGroup.getSelectedIndex());
		}
		else if (label == "Hi Score")
			highScores.refresh();
		else if (label == "Nastaveni")
			display.setCurrent(settingsForm);
		else if (label == "O aplikaci")
			display.setCurrent(aboutForm);
		else
			display.setCurrent(this);	// back to main menu
	}
}
