/*
 * Reads the javax.net.debug system property at each call. getInstance returns null when the option
 * is off, and an option matches as any substring.
 */
package com.ibm.jsse2;

/** The javax.net.debug switch: "all" turns on every option, else the options it names. */
final class Debug {
  static Debug getInstance(String option) {
    return isOn(option) ? new Debug() : null;
  }
  
  static boolean isOn(String option) {
    String options = System.getProperty("javax.net.debug");
    return options != null && (options.equals("all") || options.contains(option));
  }
}
