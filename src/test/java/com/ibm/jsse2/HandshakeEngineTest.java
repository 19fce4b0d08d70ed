/*
 * Checks the TLS handshake engine through ExampleEngine, byte for byte against JDK generators and
 * fixed record layouts. Every engine a test builds writes into the one shared toPeer buffer, so
 * tests read or reset it to see what went out. engine() gives an engine with a fresh transcript
 * hash, and keyed() also feeds it the premaster secret so later derive calls have key material.
 * Key tests compare the engine's master secret, ciphers and MACs with the JDK's SunTlsMasterSecret
 * and SunTlsKeyMaterial outputs or with a peer engine's reads. Other tests cover message framing,
 * renegotiation checks, suite filtering, delegated tasks, alerts and state reporting.
 */
package com.ibm.jsse2;

import static com.ibm.jsse2.HandshakeExample.filled;
import static com.ibm.jsse2.HandshakeExample.join;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import sun.security.internal.spec.TlsKeyMaterialParameterSpec;
import sun.security.internal.spec.TlsKeyMaterialSpec;
import sun.security.internal.spec.TlsMasterSecretParameterSpec;

class HandshakeEngineTest {
  static final CipherSuite AES = HandshakeExample.SUITE;
  
  /**
   * An export suite, so it uses the expanded key size and is not usable on TLS 1.1.
   */
  static final CipherSuite DES40 = new CipherSuite("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", CipherSuite.KeyExchangeType.RSA_EXPORT,
      CipherSuite.KeyBlockGenerator.DES_40, CipherSuite.SecretDeriver.SHA, true);
  
  static final CipherSuite IDEA = new CipherSuite("TLS_RSA_WITH_IDEA_CBC_SHA", CipherSuite.KeyExchangeType.RSA,
      CipherSuite.KeyBlockGenerator.IDEA, CipherSuite.SecretDeriver.SHA, false);
  
  /**
   * Seed 7 fixes these randoms, so every run derives the same keys and the JDK reference sees the
   * same inputs.
   */
  static final byte[] CLIENT_RANDOM = new byte[32], SERVER_RANDOM = new byte[32], PRE_MASTER = new byte[48];
  
  static {
    Random random = new Random(7);
    random.nextBytes(CLIENT_RANDOM);
    random.nextBytes(SERVER_RANDOM);
    random.nextBytes(PRE_MASTER);
  }
  
  /**
   * Collects every record any engine in a test writes; client and server of one test share it.
   */
  final ByteArrayOutputStream toPeer = new ByteArrayOutputStream();
  
  ExampleEngine engine(boolean client, ProtocolVersion version, CipherSuite suite) {
    ExampleEngine engine = ExampleEngine.open(this.toPeer, client, version, suite, CLIENT_RANDOM, SERVER_RANDOM);
    engine.transcriptHash = new TranscriptHash();
    return engine;
  }
  
  /**
   * Runs processFinishedMessage on the premaster, which is what the deriveWrite and deriveRead
   * calls below rely on.
   */
  ExampleEngine keyed(boolean client, ProtocolVersion version, CipherSuite suite) {
    ExampleEngine engine = engine(client, version, suite);
    engine.processFinishedMessage(PRE_MASTER);
    return engine;
  }
  
  @Test
  void classSetUpReadsTheThreeSettings() throws Exception {
    // Forces the static initialiser to run before the settings are read.
    Class.forName("com.ibm.jsse2.HandshakeEngine");
    // the hidden property names are blank: each look-up answers its blank default
    assertEquals(HandshakeEngine.MODE_LOW, HandshakeEngine.protocolMode);
    assertEquals(HandshakeEngine.KEYMODE_NONE, HandshakeEngine.keyMode);
    assertTrue(HandshakeEngine.strictChecks);
  }
  
  @Test
  void sendsTheOpeningMessageOnceIntoRecordAndTranscript() throws Exception {
    ExampleEngine client = engine(true, ProtocolVersion.TLS10, AES);
    client.sendHandshakeMessage();
    byte[] record = this.toPeer.toByteArray();
    // Record header 22 (handshake), version 3.1, length 0x34 = 52, which is the 4-byte message
    // header plus the 0x30 = 48-byte body of message type 1.
    assertArrayEquals(new byte[] { 22, 3, 1, 0, 0x34, 1, 0, 0, 0x30 }, Arrays.copyOf(record, 9));
    assertEquals(1, client.handshakeState);
    // The SHA-1 transcript covers only the handshake message, which starts after the 5-byte record
    // header.
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(record, 5, record.length)),
        HandshakeExample.digest(client.connectionState.sha));
    client.sendHandshakeMessage();
    // A second call writes nothing, since the buffer keeps its size.
    assertEquals(record.length, this.toPeer.size());
  }
  
  @Test
  void readsMessagesHoldsAPartialOneAndLeavesHelloRequestOutOfTheTranscript() throws Exception {
    ExampleEngine server = engine(false, ProtocolVersion.TLS10, AES);
    byte[] first = { 1, 0, 0, 2, 7, 8 };
    byte[] second = { 16, 0, 0, 3, 4, 5, 6 };
    // The four zero bytes are a type-0 message with an empty body; the second message is cut after
    // 5 of its 7 bytes.
    server.processIncoming(new InputSource(join(new byte[4], first, Arrays.copyOf(second, 5))));
    assertTrue(server.isIncomplete());
    // Two whole messages are taken and the cut one is held back.
    assertEquals(2, server.received.size());
    server.processIncoming(new InputSource(Arrays.copyOfRange(second, 5, 7)));
    assertFalse(server.isIncomplete());
    // Each received entry is the message type followed by its body, without the length.
    assertArrayEquals(new byte[] { 0 }, server.received.get(0));
    assertArrayEquals(new byte[] { 1, 7, 8 }, server.received.get(1));
    assertArrayEquals(new byte[] { 16, 4, 5, 6 }, server.received.get(2));
    // The MD5 transcript holds the last two messages but not the type-0 one.
    assertArrayEquals(MessageDigest.getInstance("MD5").digest(join(first, second)),
        HandshakeExample.digest(server.connectionState.md5));
  }
  
  /** Against the JDK's own SunTlsMasterSecret and SunTlsKeyMaterial generators. */
  @ParameterizedTest
  @CsvSource({ "0, false", "1, false", "0, true", "1, true" })
  void derivesTheMasterSecretAndKeyBlockOfTheReference(int minor, boolean export) throws Exception {
    // Minor 0 gives SSL 3.0 and minor 1 TLS 1.0; major 3 is passed below.
    ProtocolVersion version = (minor == 0) ? ProtocolVersion.SSL30 : ProtocolVersion.TLS10;
    CipherSuite suite = export ? DES40 : AES;
    CipherSuite.KeyBlockGenerator cipher = suite.cipher;
    ExampleEngine client = keyed(true, version, suite);
    KeyGenerator generator = KeyGenerator.getInstance("SunTlsMasterSecret");
    generator.init(new TlsMasterSecretParameterSpec(new SecretKeySpec(PRE_MASTER, "TlsPremasterSecret"), 3, minor,
        CLIENT_RANDOM, SERVER_RANDOM, "NONE", 0, 0));
    SecretKey master = generator.generateKey();
    assertArrayEquals(master.getEncoded(), client.getTranscriptHash().masterSecret);
    generator = KeyGenerator.getInstance("SunTlsKeyMaterial");
    generator.init(new TlsKeyMaterialParameterSpec(master, 3, minor, CLIENT_RANDOM, SERVER_RANDOM, cipher.keyAlgorithm,
        cipher.keySize, export ? cipher.expandedKeySize : 0, cipher.ivSize, suite.mac.size, "NONE", 0, 0));
    TlsKeyMaterialSpec keys = (TlsKeyMaterialSpec)generator.generateKey();
    // each key and IV through what the engine makes of it
    byte[] block = filled(16, 5);
    // The client's write keys match the reference client keys and its read keys the server keys.
    assertCipher(client.deriveWriteKeys(), keys.getClientCipherKey(), keys.getClientIv(), block);
    assertCipher(client.deriveReadKeys(), keys.getServerCipherKey(), keys.getServerIv(), block);
    Mac clientMac = client.deriveWriteMac().mac;
    // SSL 3.0 uses the SSL MAC and TLS 1.0 HMAC, both over SHA-1.
    Mac mac = Mac.getInstance((minor == 0) ? "SslMacSHA1" : "HmacSHA1");
    mac.init(keys.getClientMacKey());
    assertArrayEquals(mac.doFinal(block), clientMac.doFinal(block));
    mac.init(keys.getServerMacKey());
    assertArrayEquals(mac.doFinal(block), client.deriveReadMac().mac.doFinal(block));
  }
  
  /**
   * Encrypting or decrypting one 16-byte block in the engine's direction shows the engine's cipher
   * has the same key and IV as the reference.
   */
  static void assertCipher(SessionKeys actual, SecretKey key, IvParameterSpec iv, byte[] block) throws Exception {
    Cipher cipher = Cipher.getInstance(actual.cipher.getAlgorithm());
    cipher.init(actual.encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
    assertArrayEquals(cipher.update(block), actual.cipher.update(block));
  }
  
  @Test
  void eachSidesWriteCipherAndMacMatchThePeersRead() throws Exception {
    ExampleEngine client = keyed(true, ProtocolVersion.TLS10, AES);
    ExampleEngine server = keyed(false, ProtocolVersion.TLS10, AES);
    byte[] data = filled(40, 6);
    // The same plaintext encrypts differently per side, since each writes with its own key.
    byte[] fromClient = client.deriveWriteKeys().update(data);
    byte[] fromServer = server.deriveWriteKeys().update(data);
    assertFalse(Arrays.equals(fromClient, fromServer));
    assertArrayEquals(data, server.deriveReadKeys().update(fromClient));
    assertArrayEquals(data, client.deriveReadKeys().update(fromServer));
    ProtocolKey serverRead = server.deriveReadMac();
    ProtocolKey clientRead = client.deriveReadMac();
    ProtocolKey clientWrite = client.deriveWriteMac();
    byte[] clientMac = clientWrite.compute((byte)23, data);
    byte[] serverMac = server.deriveWriteMac().compute((byte)23, data);
    assertFalse(Arrays.equals(clientMac, serverMac));
    // A MAC over content type 23 made by one side's writer is matched by the peer's reader.
    assertArrayEquals(clientMac, serverRead.compute((byte)23, data));
    assertArrayEquals(serverMac, clientRead.compute((byte)23, data));
    // the next record takes the next sequence number
    byte[] nextMac = clientWrite.compute((byte)23, data);
    assertFalse(Arrays.equals(clientMac, nextMac));
    assertArrayEquals(nextMac, serverRead.compute((byte)23, data));
  }
  
  @Test
  void sendsChangeCipherSpecThenAFinishedThePeerDecryptsAndVerifies() throws Exception {
    ExampleEngine client = keyed(true, ProtocolVersion.TLS10, AES);
    ExampleEngine server = keyed(false, ProtocolVersion.TLS10, AES);
    byte[] verifyData = filled(12, 9);
    client.sendChangeCipherSpec(new HandshakeMessage.HandshakeMessageWriter(20, verifyData));
    byte[] records = this.toPeer.toByteArray();
    // A ChangeCipherSpec record of one byte, then a handshake record of 48 bytes: the 16-byte
    // Finished plus a 20-byte SHA-1 MAC is 36, padded up to three 16-byte AES blocks.
    assertArrayEquals(new byte[] { 20, 3, 1, 0, 1, 1, 22, 3, 1, 0, 48 }, Arrays.copyOf(records, 11));
    byte[] plain = server.deriveReadKeys().update(Arrays.copyOfRange(records, 11, records.length));
    byte[] finished = Arrays.copyOf(plain, 16);
    assertArrayEquals(join(new byte[] { 20, 0, 0, 12 }, verifyData), finished);
    // The bytes after the Finished are the MAC the server's reader computes over it as content
    // type 22.
    assertArrayEquals(server.deriveReadMac().compute((byte)22, finished), Arrays.copyOfRange(plain, 16, plain.length));
  }
  
  /**
   * Builds an empty client or server hello, with a renegotiation_info extension only when data is
   * given.
   */
  static HandshakeMessage hello(boolean client, byte[] renegotiationInfo) {
    HandshakeMessage.ClientHandshakeMessage clientHello = new HandshakeMessage.ClientHandshakeMessage(new byte[0]);
    HandshakeMessage.ServerHandshakeMessage serverHello = new HandshakeMessage.ServerHandshakeMessage(new byte[0]);
    if (renegotiationInfo != null) {
      HandshakeExtension extension = new HandshakeExtension(renegotiationInfo);
      (client ? clientHello.extensions : serverHello.extensions).put(ExtensionType.RENEGOTIATION_INFO, extension);
    } 
    return client ? clientHello : serverHello;
  }
  
  /**
   * A server engine holding stored verify data from an earlier handshake: twelve 1s for the client
   * and twelve 2s for the server.
   */
  ExampleEngine renegotiating() {
    ExampleEngine engine = engine(false, ProtocolVersion.TLS10, AES);
    engine.transport.clientVerifyData = filled(12, 1);
    engine.transport.serverVerifyData = filled(12, 2);
    return engine;
  }
  
  @Test
  void acceptsHellosCarryingTheStoredVerifyData() throws Exception {
    ExampleEngine engine = renegotiating();
    // A client hello must carry the client verify data, and a server hello both, client part
    // first.
    engine.checkHandshakeMessage(hello(true, filled(12, 1)));
    engine.checkHandshakeMessage(hello(false, join(filled(12, 1), filled(12, 2))));
    assertTrue(engine.isConnectionOpen());
    // Accepted hellos send nothing.
    assertEquals(0, this.toPeer.size());
  }
  
  @Test
  void refusesAMissingWronglySizedOrUnequalRenegotiationInfoWithAlert40() {
    // No extension, 11 bytes instead of 12, wrong client data, and a server hello with a wrong
    // client or server half.
    HandshakeMessage[] hellos = { hello(true, null), hello(true, filled(11, 1)), hello(true, filled(12, 7)),
        hello(false, join(filled(12, 7), filled(12, 2))), hello(false, join(filled(12, 1), filled(12, 7))) };
    for (HandshakeMessage hello : hellos) {
      this.toPeer.reset();
      ExampleEngine engine = renegotiating();
      assertThrows(SSLException.class, () -> engine.checkHandshakeMessage(hello));
      // Each refusal writes one fatal alert, level 2, description 40.
      assertArrayEquals(new byte[] { 21, 3, 1, 0, 2, 2, 40 }, this.toPeer.toByteArray());
      assertFalse(engine.isConnectionOpen());
    } 
  }
  
  @Test
  void offersOnlySuitesAvailableAndNotDisabled() throws Exception {
    String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
    // The old value is restored in finally so other tests see the JDK's setting.
    Security.setProperty("jdk.tls.disabledAlgorithms", "DH keySize < 1024, des40");
    try {
      ExampleEngine engine = engine(true, ProtocolVersion.TLS10, AES);
      engine.suiteCollection = new CipherSuiteList(List.of(DES40, IDEA, AES));
      // DES40 is dropped as disabled and IDEA as not available, leaving AES.
      assertEquals(List.of(AES), engine.getAvailableSuites());
      engine.requireSuites();
      assertFalse(engine.isSuiteAvailable(IDEA));
      assertTrue(engine.isSuiteUsable(DES40, ProtocolVersion.TLS10));
      // 0x0302 is TLS 1.1, on which the export suite is refused.
      assertFalse(engine.isSuiteUsable(DES40, new ProtocolVersion(0x0302, "TLSv1.1")));
      engine.suiteCollection = new CipherSuiteList(List.of(DES40, IDEA));
      engine.enabledSuites = null;
      // With only the disabled and unavailable suites left, requireSuites throws.
      assertThrows(SSLHandshakeException.class, engine::requireSuites);
    } finally {
      Security.setProperty("jdk.tls.disabledAlgorithms", disabled);
    } 
  }
  
  @Test
  void runsTheDelegatedKeyTask() throws Exception {
    ExampleEngine server = engine(false, ProtocolVersion.TLS10, AES);
    String name = HandshakeEngine.HandshakeTask.NAME;
    server.pendingTasks.put(name, server.new HandshakeTask(filled(48, 4)));
    // The task counts as not completed until it has run.
    assertFalse(server.checkTaskCompleted(name));
    server.nextPendingTask().run();
    assertTrue(server.checkTaskCompleted(name));
    // Running the premaster task is what completes the handshake here.
    assertTrue(server.isHandshakeComplete());
    assertNull(server.nextPendingTask());
  }
  
  @Test
  void aFailedTaskThrowsItsOwnExceptionOrElseAnIOException() {
    ExampleEngine server = engine(false, ProtocolVersion.TLS10, AES);
    HandshakeEngine.HandshakeTask task = server.new HandshakeTask(filled(48, 4));
    task.state = 2;
    task.exception = new IOException("own");
    server.pendingTasks.put("keys", task);
    // With state 2 and a stored exception, checkTaskCompleted rethrows that same exception;
    // without one it still throws a new IOException.
    assertSame(task.exception, assertThrows(IOException.class, () -> server.checkTaskCompleted("keys")));
    task.exception = null;
    assertNotNull(assertThrows(IOException.class, () -> server.checkTaskCompleted("keys")));
  }
  
  @Test
  void anAlertIsWrittenClosesTheTransportAndCarriesItsMessageOrCause() {
    ExampleEngine engine = engine(true, ProtocolVersion.TLS10, AES);
    IOException cause = new IOException("cause");
    // The SSLException carries the given cause, and alert 80 goes out before the connection
    // closes.
    assertSame(cause, assertThrows(SSLException.class, () -> engine.sendAlertCause((byte)80, cause)).getCause());
    assertArrayEquals(new byte[] { 21, 3, 1, 0, 2, 2, 80 }, this.toPeer.toByteArray());
    assertFalse(engine.isConnectionOpen());
    // Even once closed, sendAlert throws with the given message.
    assertEquals("bye", assertThrows(SSLException.class, () -> engine.sendAlert((byte)0, "bye")).getMessage());
  }
  
  @Test
  void reportsItsStateAndTakesTheNegotiatedVersion() throws Exception {
    // The null suite sends records unencrypted and without MAC, so their bytes can be checked
    // whole.
    ExampleEngine engine = engine(true, ProtocolVersion.TLS10, CipherSuite.NULL_SUITE);
    engine.setInput(new HandshakeInput(ProtocolVersion.SSL30, ProtocolVersion.TLS10));
    assertFalse(engine.isHandshakeStarted());
    engine.sendHandshakeMessage();
    assertTrue(engine.isHandshakeStarted());
    // Before a version is negotiated, the hello goes out in a 3.1 record.
    assertArrayEquals(new byte[] { 22, 3, 1 }, Arrays.copyOf(this.toPeer.toByteArray(), 3));
    engine.setConnection(ProtocolVersion.SSL30);
    this.toPeer.reset();
    engine.sendChangeCipherSpec(new HandshakeMessage.HandshakeMessageWriter(20, new byte[0]));
    // After setConnection to SSL 3.0 records carry version 3.0, and the empty Finished is just its
    // 4-byte header.
    assertArrayEquals(new byte[] { 20, 3, 0, 0, 1, 1, 22, 3, 0, 0, 4, 20, 0, 0, 0 }, this.toPeer.toByteArray());
    engine.handshakeState = 20;
    assertTrue(engine.isFinishedState());
    engine.resumed = true;
    // A resumed handshake needs lastHandshakeState at 20 as well.
    assertFalse(engine.isFinishedState());
    engine.lastHandshakeState = 20;
    assertTrue(engine.isFinishedState());
    this.toPeer.reset();
    assertThrows(SSLException.class, () -> engine.sendAlert((byte)0, null));
    // The alert record also uses the negotiated version.
    assertArrayEquals(new byte[] { 21, 3, 0 }, Arrays.copyOf(this.toPeer.toByteArray(), 3));
  }
  
  /** The build turns javax.net.debug on for the test run: the engine reads it as its class loads. */
  @Test
  void tracesKeyDerivationWhenDebugIsOn() {
    PrintStream out = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // Standard output is swapped for a buffer so the debug trace can be counted, then restored in
    // finally.
    System.setOut(new PrintStream(trace, true));
    try {
      keyed(true, ProtocolVersion.TLS10, AES);
    } finally {
      System.setOut(out);
    } 
    assertTrue(trace.toString().lines().count() >= 4);
  }
}
