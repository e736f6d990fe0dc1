/*
 * Stand-in for Samsung's API class com.samsung.util.Vibration, which only Samsung phones have.
 * There is no motor here: it prints the vibration it was asked for. Not part of the MIDlet suite.
 */
package com.samsung.util;

public class Vibration {

  public static void start(int level, int duration) {
    System.out.println("Samsung vibration: level " + level + " for " + duration + " s");
  }

  public static void stop() {
  }
}
