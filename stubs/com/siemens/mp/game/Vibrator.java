/*
 * Stand-in for Siemens' game API class com.siemens.mp.game.Vibrator, which only Siemens phones
 * have. There is no motor here: it prints the vibration it was asked for. Not part of the MIDlet
 * suite.
 */
package com.siemens.mp.game;

public class Vibrator {

  public static void triggerVibrator(int duration) {
    System.out.println("Siemens vibrator: " + duration + " ms");
  }
}
