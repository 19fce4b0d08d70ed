// Stand-in for the JDK maker's internal com.ibm.security.util.AlgorithmConstraints.
package com.ibm.security.util;

import java.security.AlgorithmParameters;
import java.util.Set;

public interface AlgorithmConstraints {
  boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters);
}
