/*
 * Runs both ends of a TLS 1.0 RSA handshake in one thread, with fixed randoms and a fixed
 * pre-master secret, and prints each step. The client's records go into the toServer buffer, which
 * main reads and resets between steps. The server is fed slices of those bytes and gets its master
 * secret through a deferred task. The run ends by decrypting the client's Finished with the
 * server's read keys and checking its MAC. The steps must keep this order, since the transcript
 * digests and the MAC sequence numbers advance as records pass.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A client and a server over in-memory streams: the client's hello, read by the server in
 * two pieces; the keys of both sides; the client's change cipher spec and Finished, which the
 * server decrypts and whose MAC it checks.
 */
public final class HandshakeExample {
  static final CipherSuite SUITE = new CipherSuite("TLS_RSA_WITH_AES_128_CBC_SHA", CipherSuite.KeyExchangeType.RSA,
      CipherSuite.KeyBlockGenerator.AES_128, CipherSuite.SecretDeriver.SHA, false);
  
  public static void main(String[] args) throws Exception {
    byte[] clientRandom = filled(32, 0x11);
    byte[] serverRandom = filled(32, 0x22);
    byte[] preMasterSecret = filled(48, 0x33);
    // An RSA pre-master secret begins with the client version: TLS10's 0x0301 as 3 then 1.
    preMasterSecret[0] = 3;
    preMasterSecret[1] = 1;
    ByteArrayOutputStream toServer = new ByteArrayOutputStream();
    ExampleEngine client = ExampleEngine.open(toServer, true, ProtocolVersion.TLS10, SUITE, clientRandom, serverRandom);
    ExampleEngine server = ExampleEngine.open(new ByteArrayOutputStream(), false, ProtocolVersion.TLS10, SUITE,
        clientRandom, serverRandom);

    client.sendHandshakeMessage();
    byte[] hello = toServer.toByteArray();
    // Reset so that the next capture holds only the change cipher spec and Finished records.
    toServer.reset();
    print("client hello record", hello);
    System.out.println("client state " + client.handshakeState + ", started " + client.isHandshakeStarted());

    // For the 48-byte hello body built here, the record is 57 bytes (5 record bytes, 4 header
    // bytes, 48 body bytes), so the cut falls at 28. The first piece starts at 5 to skip the
    // record header and holds handshake bytes 0 to 22, which is not yet a whole message.
    int cut = hello.length / 2;
    server.processIncoming(new InputSource(Arrays.copyOfRange(hello, 5, cut)));
    System.out.println("server, first piece: incomplete " + server.isIncomplete() + ", messages " + server.received.size());
    server.processIncoming(new InputSource(Arrays.copyOfRange(hello, cut, hello.length)));
    System.out.println("server, second piece: incomplete " + server.isIncomplete() + ", messages " + server.received.size());
    print("server read", server.received.get(0));

    client.transcriptHash = new TranscriptHash();
    client.processFinishedMessage(preMasterSecret);
    System.out.println("client keys derived, handshake complete " + client.isHandshakeComplete());
    // the server makes the master secret from the same pre-master secret and hands it to a task
    byte[] masterSecret = new byte[48];
    // Fills 48 bytes from the pre-master secret, the master secret label and both randoms.
    PrfFunction.expand(DigestFactory.newMD5(), DigestFactory.newSHA(), preMasterSecret, PrfFunction.LABEL_MASTER_SECRET,
        clientRandom, serverRandom, masterSecret);
    String task = HandshakeEngine.HandshakeTask.NAME;
    server.pendingTasks.put(task, server.new HandshakeTask(masterSecret));
    System.out.println("server task completed before it runs: " + server.checkTaskCompleted(task));
    server.nextPendingTask().run();
    System.out.println("server task completed after it runs: " + server.checkTaskCompleted(task)
        + ", handshake complete " + server.isHandshakeComplete());

    byte[] verifyData = new byte[12];
    // The verify data is 12 PRF bytes over the master secret, the client label, and the MD5 and
    // SHA-1 transcript digests so far. digest() clones the digests so the running ones keep going.
    PrfFunction.expand(DigestFactory.newMD5(), DigestFactory.newSHA(), client.getTranscriptHash().masterSecret,
        "client finished".getBytes(StandardCharsets.US_ASCII), digest(client.connectionState.md5),
        digest(client.connectionState.sha), verifyData);
    HandshakeMessage.HandshakeMessageWriter finished = new HandshakeMessage.HandshakeMessageWriter(20, verifyData);
    client.sendChangeCipherSpec(finished);
    byte[] records = toServer.toByteArray();
    // The change cipher spec record is 6 bytes, a 5-byte header and one body byte; the Finished
    // record follows it.
    print("change cipher spec record", Arrays.copyOfRange(records, 0, 6));
    print("finished record", Arrays.copyOfRange(records, 6, records.length));

    // Skipping the Finished record's 5-byte header leaves 48 ciphertext bytes: 16 message bytes
    // plus a 20-byte MAC, padded to three AES blocks.
    byte[] plain = server.deriveReadKeys().update(Arrays.copyOfRange(records, 11, records.length));
    byte[] body = Arrays.copyOf(plain, plain.length - 20);
    byte[] mac = Arrays.copyOfRange(plain, plain.length - 20, plain.length);
    print("server decrypted finished", body);
    byte[] sent = join(new byte[] { 20, 0, 0, 12 }, verifyData);
    System.out.println("equals what the client sent: " + Arrays.equals(body, sent));
    System.out.println("MAC matches: " + MessageDigest.isEqual(mac, server.deriveReadMac().compute((byte)22, body)));
  }
  
  static byte[] filled(int length, int value) {
    byte[] bytes = new byte[length];
    Arrays.fill(bytes, (byte)value);
    return bytes;
  }
  
  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts)
      out.writeBytes(part); 
    return out.toByteArray();
  }
  
  static byte[] digest(MessageDigest running) throws CloneNotSupportedException {
    return ((MessageDigest)running.clone()).digest();
  }
  
  static void print(String what, byte[] bytes) {
    System.out.println(what + ": " + HexFormat.of().formatHex(bytes));
  }
}
