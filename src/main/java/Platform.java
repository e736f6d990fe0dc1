/*
 * Static helpers for device-specific features: checking whether a class exists, keeping settings
 * and the score table in the record store "data", loading images, and vibrating through whichever
 * vendor class can be loaded. Exceptions are caught inside, so callers get defaults or nothing
 * happens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Trida ulehcuji presouvani mezi telefony
 */
public class Platform {
  /**
   * When false, vibrate returns at once.
   */
  public static boolean vibrationEnabled = true;

  /** Test na dostupnost tridy */
  public static boolean classExists(String className) {
    try {
      // Any exception while loading counts as the class being absent.
      Class.forName(className);
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  /** Save scores to RecordStore */
  public static void saveScores(int settings, String[] names, int[] scores) {
    // Record layout: int settings, int count, then count pairs of int score and UTF name.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("data", true);
      out.writeInt(settings);

      // The table is written only when both arrays exist and are the same length; otherwise a
      // count of 0 follows the settings.
      if (names != null && scores != null && names.length == scores.length) {
	out.writeInt(names.length);

	for (int i=0; i < names.length; i++) {
	  out.writeInt(scores[i]);
	  out.writeUTF(names[i]);
	}
      } else out.writeInt(0);

      byte[] data = bytes.toByteArray();
      // Only the first record is used: overwritten when present, created otherwise.
      if (store.getNumRecords() >= 1) store.setRecord(1, data, 0, data.length);
      else store.addRecord(data, 0, data.length);

    } catch (Exception e) { }

    try {
      store.closeRecordStore();
      out.close();
    } catch (Exception e) { }
  }


  /** Load scores from RecordStore */
  public static int loadScores(String[] names, int[] scores) {
    // 17 is returned when there is no record, or when reading fails before the settings are read.
    int settings = 17;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("data", true);

      if (store.getNumRecords() >= 1) {
	byte[] data = store.getRecord(1);
	DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

	// If reading fails partway, settings and any entries already read are kept.
	settings = in.readInt();
	int count = in.readInt();
	// The count is capped by both arrays, so extra stored entries are ignored.
	if (count > scores.length) count = scores.length;
	if (count > names.length) count = names.length;
	for (int i=0; i < count; i++) {
	  scores[i] = in.readInt();
	  names[i] = in.readUTF();
	}
	in.close();
      }
      
    } catch (Exception e) { }

    try {
      store.closeRecordStore();
    } catch (Exception e) { }
    return settings;
  }


  /** Load image from data archive */
  public static Image loadImage(String path) {
    Image image = null;
    try {
      // Gives null when the resource is missing or cannot be decoded.
      image = Image.createImage(path);
    } catch (Exception e) { image = null; }
    return image;
  }


  /** Test jestli je vibrator */
  public static boolean hasVibrator() {
    return classExists("com.siemens.mp.game.Vibrator") || 
    	classExists("com.samsung.util.Vibration") || 
    	classExists("com.nokia.mid.ui.DeviceControl");
  }


  /** Rozvibruj duration millisekundama */
  public static void vibrate(int duration) {
    try {
      if (!vibrationEnabled) return;
      // Vendor classes are tried in the order shown; the last API is given no duration, so the
      // caller's thread sleeps for it before stopping.
      if (classExists("com.siemens.mp.game.Vibrator")) 
    	  com.siemens.mp.game.Vibrator.triggerVibrator(duration);
      
      else if (classExists("com.nokia.mid.ui.DeviceControl"))
          com.nokia.mid.ui.DeviceControl.startVibra(100,duration);
      
      else if (classExists("com.samsung.util.Vibration")) {
    	  com.samsung.util.Vibration.start(1, 3);
    	  Thread.sleep(duration);
    	  com.samsung.util.Vibration.stop();
      }
      
    } catch (Exception e) { }
  }

}
