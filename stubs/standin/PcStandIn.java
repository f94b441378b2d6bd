/*
 * Stand-in for the PC side of the proximity login: the host program that enrolls the phone and
 * then asks it, over Bluetooth RFCOMM, whether it is near. This machine has no such PC, so this
 * plain replacement plays the PC's part of the protocol as the phone's code reads and writes it,
 * doing the real work (PIN, PBKDF2, RSA, AES, HMAC). It reaches the app's server socket through
 * RecordingBluetoothAdapter and Robolectric's Bluetooth socket shadows. The PC sends each message
 * in one write, unframed; the phone's messages come framed by a 4-byte little-endian length.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageId;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PcStandIn {
    public static final short SPEC_VERSION = 2;
    /** The phone app's RFCOMM service, as the PC knows it. */
    public static final UUID SERVICE_UUID = UUID.fromString("6ab7892e-dffb-4745-ab78-c300180546d3");
    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    private static final long REPLY_TIMEOUT_MS = 20000;

    private final String _name;
    private final SecureRandom _random = new SecureRandom();
    private final byte[] _pin = new byte[5];
    private int _seenServerSockets;
    private ExecutorService _writer;
    private OutputStream _toPhone;
    private InputStream _fromPhone;
    private byte[] _salt;
    private PublicKey _phoneKey;
    private byte[] _sessionKey;
    private byte[] _n0;

    /** Create the PC before the app starts to listen: it connects to a server socket opened later. */
    public PcStandIn(String name) {
        _name = name;
        _random.nextBytes(_pin);
        _seenServerSockets = RecordingBluetoothAdapter.listenCount();
    }

    /** Waits for the app to listen on the service's UUID anew and connects to it as this PC. */
    public void connect() throws Exception {
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (RecordingBluetoothAdapter.listenCount() <= _seenServerSockets
                || !SERVICE_UUID.equals(RecordingBluetoothAdapter._uuids.get(_seenServerSockets))) {
            if (RecordingBluetoothAdapter.listenCount() > _seenServerSockets) _seenServerSockets++;
            if (System.currentTimeMillis() > deadline) throw new IOException("the phone does not listen");
            Thread.sleep(10);
        }
        _seenServerSockets++;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(_name);
        BluetoothSocket socket = shadowOf(RecordingBluetoothAdapter._serverSockets.get(_seenServerSockets - 1))
                .deviceConnected(device);
        _writer = Executors.newFixedThreadPool(1);
        _toPhone = shadowOf(socket).getInputStreamFeeder();
        _fromPhone = shadowOf(socket).getOutputStreamSink();
    }

    /**
     * The PC goes away: the thread that wrote to the link ends, and the phone's read fails as on
     * a dropped link.
     */
    public void disconnect() {
        _writer.shutdown();
    }

    /** The PIN as the PC shows it to the user: its bytes in Crockford's Base32. */
    public String pinText() {
        StringBuilder text = new StringBuilder();
        int bits = 0;
        int bitCount = 0;
        for (byte b : _pin) {
            bits = (bits << 8) | (b & 0xff);
            bitCount += 8;
            while (bitCount >= 5) {
                bitCount -= 5;
                text.append(CROCKFORD.charAt((bits >> bitCount) & 31));
            }
        }
        return text.toString();
    }

    /** A PC that enrolled this phone earlier knows its public key. */
    public void setPhoneKey(PublicKey phoneKey) {
        _phoneKey = phoneKey;
    }

    public byte[] sessionKey() {
        return _sessionKey;
    }

    public void beginEnrollment() throws Exception {
        _salt = randomBytes(16);
        TlvDictionary payload = new TlvDictionary();
        payload.add(BtMessageTag.BTTLV_TAG_SALT.toShort(), BufferView.createFrom(_salt));
        send(general(BtMessageId.MSGTYPE_BEGIN_ENROLLMENT, payload, SPEC_VERSION));
    }

    /**
     * Reads the phone's public-key message. True when it is signed with the key that PBKDF2 gives
     * from the PIN and the salt, and then the phone's RSA key is kept.
     */
    public boolean receivePublicKey() throws Exception {
        byte[] message = receive(REPLY_TIMEOUT_MS);
        if (message == null) return false;
        TlvDictionary signed = TlvDictionary.createFrom(BufferView.createFrom(message));
        byte[] data = bytes(signed, BtMessageTag.BTTLV_TAG_DATA);
        PBEKeySpec spec = new PBEKeySpec(new String(_pin, Charset.defaultCharset()).toCharArray(), _salt, 10000, 256);
        byte[] pinKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        if (!MessageDigest.isEqual(hmac(data, pinKey), bytes(signed, BtMessageTag.BTTLV_TAG_SIGNATURE))) return false;
        TlvDictionary general = TlvDictionary.createFrom(BufferView.createFrom(data));
        if (general.getInt(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort()) != BtMessageId.MSGTYPE_ANDROID_PUBLIC_KEY.toShort()) {
            return false;
        }
        TlvDictionary key = TlvDictionary.createFrom(general.getBuffer(BtMessageTag.BTTLV_TAG_DATA.toShort()));
        _phoneKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, bytes(key, BtMessageTag.BTTLV_TAG_ANDROID_KEY_MODOLUS)),
                new BigInteger(1, bytes(key, BtMessageTag.BTTLV_TAG_ANDROID_PUBLIC_KEY_EXPONENT))));
        return true;
    }

    /**
     * Sends the K message: kEnc (AES key and IV) and kMac sealed with the phone's RSA key, and the
     * session key, AES-CBC-encrypted under kEnc, beside n0, signed with kMac.
     */
    public void sendKeys() throws Exception {
        byte[] kEnc = randomBytes(32);
        byte[] kMac = randomBytes(32);
        _sessionKey = randomBytes(32);
        _n0 = randomBytes(16);

        TlvDictionary keys = new TlvDictionary();
        keys.add(BtMessageTag.BTTLV_TAG_K_ENC.toShort(), BufferView.createFrom(kEnc));
        keys.add(BtMessageTag.BTTLV_TAG_K_MAC.toShort(), BufferView.createFrom(kMac));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, _phoneKey);
        byte[] sealedKeys = rsa.doFinal(keys.writeObject());

        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kEnc, 0, 16, "AES"), new IvParameterSpec(kEnc, 16, 16));
        TlvDictionary kMsgKey = new TlvDictionary();
        kMsgKey.add(BtMessageTag.BTTLV_TAG_N_0.toShort(), BufferView.createFrom(_n0));
        kMsgKey.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(aes.doFinal(_sessionKey)));
        byte[] kMsgKeyBytes = kMsgKey.writeObject();

        TlvDictionary kMessage = new TlvDictionary();
        kMessage.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(sealedKeys));
        kMessage.add(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort(), BufferView.createFrom(hmac(kMsgKeyBytes, kMac)));
        kMessage.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), BufferView.createFrom(kMsgKeyBytes));
        send(kMessage.writeObject());
    }

    /** True when the phone's reply to the K message echoes n0, signed with the session key. */
    public boolean receiveKeyConfirmation() throws Exception {
        Reply reply = receiveReply(REPLY_TIMEOUT_MS);
        return reply != null && reply.verified && reply.id == BtMessageId.MSGTYPE_RESPONSE_KMSG_KEY
                && MessageDigest.isEqual(_n0, bytes(reply.payload, BtMessageTag.BTTLV_TAG_N_0));
    }

    /** Sends a GET_RSSI request with a fresh ncur, signed with the given key; returns the ncur. */
    public byte[] sendRssiRequest(byte[] signingKey, short specVersion) throws Exception {
        byte[] ncur = randomBytes(16);
        TlvDictionary payload = new TlvDictionary();
        payload.add(BtMessageTag.BTTLV_TAG_N_CUR.toShort(), BufferView.createFrom(ncur));
        byte[] data = general(BtMessageId.MSGTYPE_GET_RSSI_REQUEST, payload, specVersion);
        TlvDictionary signed = new TlvDictionary();
        signed.add(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort(), BufferView.createFrom(hmac(data, signingKey)));
        signed.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), BufferView.createFrom(data));
        send(signed.writeObject());
        return ncur;
    }

    /** A message from the phone: its type, its payload, and whether the session key signed it. */
    public static class Reply {
        public final BtMessageId id;
        public final TlvDictionary payload;
        public final boolean verified;

        Reply(BtMessageId id, TlvDictionary payload, boolean verified) {
            this.id = id;
            this.payload = payload;
            this.verified = verified;
        }
    }

    /** The phone's next message, or null when none comes within the time. */
    public Reply receiveReply(long timeoutMillis) throws Exception {
        byte[] message = receive(timeoutMillis);
        if (message == null) return null;
        TlvDictionary outer = TlvDictionary.createFrom(BufferView.createFrom(message));
        boolean signed = outer.containsTag(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort());
        byte[] data = signed ? bytes(outer, BtMessageTag.BTTLV_TAG_DATA) : message;
        boolean verified = signed && _sessionKey != null
                && MessageDigest.isEqual(hmac(data, _sessionKey), bytes(outer, BtMessageTag.BTTLV_TAG_SIGNATURE));
        TlvDictionary general = TlvDictionary.createFrom(BufferView.createFrom(data));
        return new Reply(BtMessageId.fromInt(general.getInt(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort())),
                TlvDictionary.createFrom(general.getBuffer(BtMessageTag.BTTLV_TAG_DATA.toShort())), verified);
    }

    private static byte[] general(BtMessageId id, TlvDictionary payload, short specVersion) {
        TlvDictionary general = new TlvDictionary();
        general.add(BtMessageTag.BTTLV_TAG_SPEC_VER.toShort(), specVersion);
        general.add(BtMessageTag.BTTLV_TAG_HEADER_CODE.toShort(), BufferView.createFrom(new byte[]{(byte) 0xef, (byte) 0xab}));
        general.add(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort(), id.toShort());
        general.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), payload);
        return general.writeObject();
    }

    public static byte[] bytes(TlvDictionary dictionary, BtMessageTag tag) {
        return dictionary.getBuffer(tag.toShort()).copyBytes();
    }

    private static byte[] hmac(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        _random.nextBytes(bytes);
        return bytes;
    }

    /** Each message goes out in one write, from the session's writer thread. */
    private void send(byte[] message) throws Exception {
        _writer.submit(() -> {
            _toPhone.write(message);
            _toPhone.flush();
            return null;
        }).get();
    }

    private byte[] receive(long timeoutMillis) throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        byte[] header = readFully(4, deadline);
        if (header == null) return null;
        return readFully(ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(), deadline);
    }

    private byte[] readFully(int count, long deadline) throws IOException, InterruptedException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] chunk = new byte[count];
        while (read.size() < count) {
            if (_fromPhone.available() > 0) {
                read.write(chunk, 0, _fromPhone.read(chunk, 0, count - read.size()));
            } else if (System.currentTimeMillis() > deadline) {
                return null;
            } else {
                Thread.sleep(10);
            }
        }
        return read.toByteArray();
    }
}
