/*
 * Checks the Bluetooth message layer on raw bytes joined from TLV fragments. The ids and tags must
 * match their wire values, an outgoing response must be wrapped as spec version, header, type and
 * data entries, and a general message is valid only with a header, data and a known type. Only
 * spec versions 1 and 2 pass the check, and a signed message is an HMAC-SHA256 entry followed by
 * the envelope. Each test ends by building a message with version 2, only for what the constructor
 * does with it.
 */
package com.intel.mfab.android.communication.btmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.authenticate.exception.ApplicationUpgradeException;
import com.intel.authenticate.exception.EngineUpgradeException;
import com.intel.dal.common.core.BufferView;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageId;
import com.intel.mfab.android.communication.btmessages.BtMessages.BtMessageTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BtMessagesTest {
    /**
     * Fragments: SPEC_2 is tag 0x7c10 with the four-byte value 2. NO_KEY_TYPE is tag 0x7c02
     * holding 0x7e08, GET_RSSI_NO_KEY. NCUR_DATA is tag 0x7c03 wrapping a nested entry, tag 0x7c0d
     * with bytes aa bb.
     */
    private static final byte[] SPEC_2 = bytes(0x7c, 0x10, 0, 4, 0, 0, 0, 2);
    private static final byte[] HEADER = bytes(0x7c, 0x01, 0, 2, 0xef, 0xab);
    private static final byte[] NO_KEY_TYPE = bytes(0x7c, 0x02, 0, 4, 0, 0, 0x7e, 0x08);
    private static final byte[] NCUR_DATA = bytes(0x7c, 0x03, 0, 6, 0x7c, 0x0d, 0, 2, 0xaa, 0xbb);

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }

    private static BtGeneralMessage general(byte[]... parts) {
        return new BtGeneralMessage(BufferView.createFrom(concat(parts)));
    }

    @After
    public void backToTheCurrentSpecVersion() {
        general(SPEC_2);
    }

    @Test
    public void idsAndTagsHaveTheirWireValues() {
        assertEquals(BtMessageId.MSGTYPE_BEGIN_ENROLLMENT, BtMessageId.fromInt(0x7e01));
        assertEquals(BtMessageId.MSGTYPE_DAL_KEYS, BtMessageId.fromInt(0x7e03));
        assertEquals(BtMessageId.MSGTYPE_GET_RSSI_NO_KEY, BtMessageId.fromInt(0x7e08));
        // Values with no matching id give MSGTYPE_INVALID rather than throwing.
        assertEquals(BtMessageId.MSGTYPE_INVALID, BtMessageId.fromInt(0x7e09));
        assertEquals(BtMessageId.MSGTYPE_INVALID, BtMessageId.fromInt(0x7dff));
        assertEquals(0x7c04, BtMessageTag.BTTLV_TAG_SALT.toShort());
        assertEquals(0x7c10, BtMessageTag.BTTLV_TAG_SPEC_VER.toShort());
    }

    @Test
    public void outgoingMessageIsWrappedInTheGeneralEnvelope() {
        // Byte-for-byte equality fixes both the order of the four entries and the header bytes the
        // response writes.
        assertArrayEquals(concat(SPEC_2, HEADER, NO_KEY_TYPE, NCUR_DATA),
                new GetRssiNoKeyResponse(bytes(0xaa, 0xbb)).getBtMessage());
    }

    @Test
    public void generalMessageIsValidOnlyWithHeaderDataAndAKnownType() {
        BtGeneralMessage message = general(SPEC_2, HEADER, NO_KEY_TYPE, NCUR_DATA);
        assertTrue(message.isValid());
        assertEquals(BtMessageId.MSGTYPE_GET_RSSI_NO_KEY, message.messageId());
        // dataBuffer is the value of the 0x7c03 entry, which is itself TLV, so ncur reads aa bb
        // from the nested entry.
        assertArrayEquals(bytes(0xaa, 0xbb), new GetRssiRequestMessage(message.dataBuffer()).ncur());
        // Invalid cases in turn: no header, no data, and a type value, 0x7e50, that is not a known
        // id.
        assertFalse(general(SPEC_2, NO_KEY_TYPE, NCUR_DATA).isValid());
        assertFalse(general(SPEC_2, HEADER, NO_KEY_TYPE).isValid());
        assertFalse(general(SPEC_2, HEADER, bytes(0x7c, 0x02, 0, 4, 0, 0, 0x7e, 0x50), NCUR_DATA).isValid());
        // Data that has no N_CUR entry gives null rather than throwing.
        assertNull(new GetRssiRequestMessage(BufferView.createFrom(HEADER)).ncur());
    }

    @Test
    public void specVersionsOneAndTwoAreSupported() throws Exception {
        // A newer version, 3, asks for an app upgrade, and version 0 asks for an engine upgrade.
        assertThrows(ApplicationUpgradeException.class,
                () -> general(bytes(0x7c, 0x10, 0, 4, 0, 0, 0, 3)).checkSpecVersionSupport());
        assertThrows(EngineUpgradeException.class,
                () -> general(bytes(0x7c, 0x10, 0, 4, 0, 0, 0, 0)).checkSpecVersionSupport());
        general(bytes(0x7c, 0x10, 0, 4, 0, 0, 0, 1)).checkSpecVersionSupport();
        general(SPEC_2).checkSpecVersionSupport();
    }

    @Test
    public void signedMessageCarriesTheHmacOfTheEnvelopeAndVerifiesOnlyUnderItsKey() throws Exception {
        byte[] key = new byte[32];
        // One byte is set so this key differs from the fresh 32-byte array used below as the wrong
        // key.
        key[0] = 7;
        GetRssiResponseMessage response = new GetRssiResponseMessage(1, bytes(0xaa, 0xbb));
        byte[] envelope = response.getBtMessage();
        byte[] signed = response.getSignedBuffer(key);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // Layout: tag 0x7c0b with length 32 and the HMAC of the envelope bytes alone, then tag
        // 0x7c03 with the envelope's length, then the envelope itself.
        assertArrayEquals(concat(bytes(0x7c, 0x0b, 0, 32), mac.doFinal(envelope),
                bytes(0x7c, 0x03, 0, envelope.length), envelope), signed);

        BtSignedMessage message = new BtSignedMessage(BufferView.createFrom(signed));
        assertTrue(message.isVerified(key));
        assertFalse(message.isVerified(new byte[32]));
        // A null key gives false rather than throwing.
        assertFalse(message.isVerified(null));
        // Flipping one bit of the envelope's last byte makes the stored HMAC no longer match.
        signed[signed.length - 1] ^= 1;
        assertFalse(new BtSignedMessage(BufferView.createFrom(signed)).isVerified(key));
        BtSignedMessage unsigned = new BtSignedMessage(BufferView.createFrom(envelope));
        // A bare envelope lacks the signature entry, so it is neither valid nor verified.
        assertFalse(unsigned.isValid());
        assertFalse(unsigned.isVerified(key));
    }
}
