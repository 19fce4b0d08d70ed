/*
 * Only holds a task's outcome; the fields have no setters, so package code sets them directly.
 */
package com.ibm.jsse2;

import java.io.IOException;

/** A task the engine hands out to be run apart: state 0 pending, 1 done, 2 failed. */
class DeferredTask {
  byte state;
  
  IOException exception;
  
  byte getState() {
    return this.state;
  }
  
  IOException getException() {
    return this.exception;
  }
}
