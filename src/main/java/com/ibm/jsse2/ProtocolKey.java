/*
 * Computes one MAC per record with a running sequence number, so records must be MACed in the
 * order they are sent.
 */
package com.ibm.jsse2;

import javax.crypto.Mac;

/**
 * A record MAC for one direction: over the sequence number, the content type, the version
 * (TLS only), the length and the data. Each record takes the next sequence number.
 */
final class ProtocolKey {
  final Mac mac;
  
  final ProtocolVersion version;
  
  private long sequence;
  
  ProtocolKey(Mac mac, ProtocolVersion version) {
    this.mac = mac;
    this.version = version;
  }
  
  byte[] compute(byte contentType, byte[] data) {
    for (int shift = 56; shift >= 0; shift -= 8)
      this.mac.update((byte)(this.sequence >>> shift)); 
    this.sequence++;
    this.mac.update(contentType);
    if (this.version.value >= ProtocolVersion.TLS10.value) {
      this.mac.update((byte)(this.version.value >> 8));
      this.mac.update((byte)this.version.value);
    } 
    // Two length bytes, high first; doFinal then resets the Mac for the next record.
    this.mac.update((byte)(data.length >> 8));
    this.mac.update((byte)data.length);
    return this.mac.doFinal(data);
  }
}
