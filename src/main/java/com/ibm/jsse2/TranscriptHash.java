/*
 * Holds the array passed, not a copy; it is null until set.
 */
package com.ibm.jsse2;

/** The session a handshake makes: it keeps the master secret the engine derives. */
final class TranscriptHash {
  byte[] masterSecret;
  
  void setMasterSecret(byte[] masterSecret) {
    this.masterSecret = masterSecret;
  }
}
