/*
 * value holds the major and minor bytes, so versions compare numerically: SSL30 0x0300 is below
 * TLS10 0x0301.
 */
package com.ibm.jsse2;

final class ProtocolVersion {
  static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
  
  static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
  
  final int value;
  
  final String name;
  
  ProtocolVersion(int value, String name) {
    this.value = value;
    this.name = name;
  }
}
