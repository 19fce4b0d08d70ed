/*
 * Hello extension types with their 16-bit ids, which encodeHello writes high byte first.
 */
package com.ibm.jsse2;

enum ExtensionType {
  RENEGOTIATION_INFO(0xff01);
  
  final int id;
  
  ExtensionType(int id) {
    this.id = id;
  }
}
