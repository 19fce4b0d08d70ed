// Stand-in for the JDK maker's internal com.ibm.security.util.CryptoPrimitive.
package com.ibm.security.util;

public enum CryptoPrimitive {
  /**
   * Only KEY_AGREEMENT is defined, whereas the JDK's CryptoPrimitive also lists constants such as
   * MAC and BLOCK_CIPHER.
   */
  KEY_AGREEMENT
}
