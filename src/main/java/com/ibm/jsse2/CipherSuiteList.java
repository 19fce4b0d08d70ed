/*
 * An ArrayList of suites, copied in the given collection's iteration order.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;

final class CipherSuiteList extends ArrayList<CipherSuite> {
  CipherSuiteList(Collection<CipherSuite> suites) {
    super(suites);
  }
}
