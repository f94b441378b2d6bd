/*
 * Base class for all messages. Subclasses supply a message id and a TLV dictionary, and this class
 * turns them into bytes in up to three layers. getBuffer serializes the payload dictionary alone,
 * getBtMessage wraps those bytes in a BtGeneralMessage tagged with the id, and getSignedBuffer
 * HMAC-signs that envelope with key s and pairs envelope and signature in a BtSignedMessage. The
 * nested enums fix the numeric TLV tags and message type codes that both sides use.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.authenticate.security.CryptoMethods;
import com.intel.dal.common.core.BufferView;

public abstract class BtMessages implements IBtMessage {

    private static final short BTTLV_TAG_BASE = 0x7c00;
    private static final short MSGTYPE_BASE = 0x7e00;
    
    /**
     * Returns the serialized message dictionary
     * @return Message buffer
     */
    public byte[] getBuffer(){
        // Returns the payload only, with no type or header. A receiver gets these bytes back from
        // BtGeneralMessage.dataBuffer.
        return getDictionary().writeObject();
    }
    public byte[] getSignedBuffer(byte[] s){
        // The signature covers the whole general envelope, including spec version, header and
        // type, not just the payload. BtSignedMessage.isVerified checks it against these same data
        // bytes.
        byte[] buffer = getBtMessage();
        byte[] signature = CryptoMethods.hmacSignData(buffer, s);
        BufferView signatureView = BufferView.createFrom(signature);
        BufferView dataView = BufferView.createFrom(buffer);
        BtSignedMessage signedMessage = new BtSignedMessage(signatureView, dataView);

        return signedMessage.getBuffer();
    }
    public byte[] getBtMessage(){
        BufferView dataView = BufferView.createFrom(getBuffer());
        // This calls getMessageId, so getBtMessage and getSignedBuffer throw when used on a
        // BtSignedMessage, whose getMessageId throws.
        BtGeneralMessage generalMessage = new BtGeneralMessage(getMessageId(), dataView); 
        return generalMessage.getBuffer(); 
    }

    public enum BtMessageTag {
        @SuppressWarnings("unused")
        BTTLV_TAG_INVALID_START(BTTLV_TAG_BASE + 2989),
        /**
         * Tag values are offsets from BTTLV_TAG_BASE 0x7c00; for example, BTTLV_TAG_SALT is
         * 0x7c04. toShort narrows them to the short keys TlvDictionary uses.
         */
        BTTLV_TAG_HEADER_CODE(BTTLV_TAG_BASE + 1),
        BTTLV_TAG_MESSAGE_TYPE(BTTLV_TAG_BASE + 2),
        BTTLV_TAG_DATA(BTTLV_TAG_BASE + 3),
        BTTLV_TAG_SALT(BTTLV_TAG_BASE + 4),
        BTTLV_TAG_ANDROID_PUBLIC_KEY_EXPONENT(BTTLV_TAG_BASE + 5),
        BTTLV_TAG_ANDROID_KEY_MODOLUS(BTTLV_TAG_BASE + 6),
        BTTLV_TAG_S(BTTLV_TAG_BASE + 7),
        BTTLV_TAG_K_ENC(BTTLV_TAG_BASE + 8),
        BTTLV_TAG_K_MAC(BTTLV_TAG_BASE + 9),
        BTTLV_TAG_N_0(BTTLV_TAG_BASE + 10),
        BTTLV_TAG_SIGNATURE(BTTLV_TAG_BASE + 11),
        BTTLV_TAG_DATA_ENCRYPTED(BTTLV_TAG_BASE + 12),
        BTTLV_TAG_N_CUR(BTTLV_TAG_BASE + 13),
        BTTLV_TAG_MSG_REQ(BTTLV_TAG_BASE + 14),
        BTTLV_TAG_SPEC_VER(BTTLV_TAG_BASE + 16),
        
        ;

        private int _Value;
        BtMessageTag(int value){
            _Value = value;
        }
        public short toShort() { return (short)_Value; }
    }

    public enum BtMessageId {
        @SuppressWarnings("unused")
        MSGTYPE_INVALID_START(MSGTYPE_BASE + 2989),
        MSGTYPE_BEGIN_ENROLLMENT(MSGTYPE_BASE + 1),
        MSGTYPE_ANDROID_PUBLIC_KEY(MSGTYPE_BASE + 2),
        MSGTYPE_DAL_KEYS(MSGTYPE_BASE + 3),
        MSGTYPE_KMSG_KEY(MSGTYPE_BASE + 4),
        MSGTYPE_RESPONSE_KMSG_KEY(MSGTYPE_BASE + 5),
        MSGTYPE_GET_RSSI_REQUEST(MSGTYPE_BASE + 6),
        MSGTYPE_GET_RSSI_RESPONSE(MSGTYPE_BASE + 7),
        MSGTYPE_GET_RSSI_NO_KEY(MSGTYPE_BASE + 8),

        MSGTYPE_INVALID(80080)
        ;

        private int _Value;
        BtMessageId(int value){
            _Value = value;
        }
        public short toShort() { return (short)_Value; }
        private static BtMessageId[] values;
        // The ordinal matches the offset from MSGTYPE_BASE, MSGTYPE_INVALID_START taking index 0
        public static BtMessageId fromInt(int value){
            // The values array is filled on the first call and reused after that.
            if (values == null)
                values = BtMessageId.values();
            int valueIdx = value - MSGTYPE_BASE;
            if (valueIdx >= 0 && valueIdx < values.length)
                return values[valueIdx];
            return MSGTYPE_INVALID; 
        }
    }
}
