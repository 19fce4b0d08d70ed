/*
 * Joins received pieces into one buffer and lets the engine read across piece boundaries. hashed
 * marks how far the transcript has been fed, and addInput drops only the bytes before it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * The received handshake bytes not yet taken. Every byte read goes into the transcript at
 * completeMessage(), but for those that discard() skips.
 */
final class InputBuffer extends ByteArrayInputStream {
  private final ConnectionState connectionState;
  
  /** Bytes before this one are in the transcript, or left out of it. */
  private int hashed;
  
  InputBuffer(ConnectionState connectionState) {
    super(new byte[0]);
    this.connectionState = connectionState;
  }
  
  void addInput(InputSource source) {
    // For example, take a buf of 10 bytes with hashed 4, and 5 new bytes. joined holds old bytes 4
    // to 9 and then the new 5, and pos and mark shift back by 4.
    byte[] joined = Arrays.copyOfRange(this.buf, this.hashed, this.count + source.data.length);
    System.arraycopy(source.data, 0, joined, this.count - this.hashed, source.data.length);
    this.pos -= this.hashed;
    this.mark = Math.max(this.mark - this.hashed, 0);
    this.count = joined.length;
    this.buf = joined;
    this.hashed = 0;
  }
  
  /** Past the end this reads 0xff, so a header cut short reads as a length not yet there. */
  int readInt8() {
    return read() & 0xff;
  }
  
  int readInt24() {
    return readInt8() << 16 | readInt8() << 8 | readInt8();
  }
  
  void discard(int length) {
    skip(length);
    // Skipped bytes never reach the transcript.
    this.hashed = this.pos;
  }
  
  void completeMessage() {
    this.connectionState.update(this.buf, this.hashed, this.pos - this.hashed);
    this.hashed = this.pos;
  }
}
