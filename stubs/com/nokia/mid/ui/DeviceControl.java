/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.DeviceControl, which only Nokia phones have.
 * There is no motor here: it prints the vibration it was asked for. Not part of the MIDlet suite.
 */
package com.nokia.mid.ui;

public class DeviceControl {

  public static void startVibra(int freq, long duration) {
    System.out.println("Nokia vibra: " + duration + " ms at " + freq + "%");
  }
}
