// Stand-in for the JDK maker's internal com.ibm.misc.HexDumpEncoder: hands on to commons-io's HexDump.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {
  public void encodeBuffer(byte[] data, OutputStream stream) throws IOException {
    // commons-io's HexDump.dump rejects an empty array with an index exception, so an empty buffer
    // writes nothing here.
    if (data.length > 0)
      HexDump.dump(data, 0, stream, 0);
  }
}
