/*
 * Envelope that wraps every typed payload before sending: a TLV dictionary holding a spec version,
 * a two-byte header code, the message type as a short and the inner payload bytes.
 * BtMessages.getBtMessage builds it with the two-argument constructor, and the buffer constructor
 * parses a received envelope. Parsing fills only the fields whose tags are present, so isValid
 * must pass before dataBuffer or messageId is used. The spec version is a static field shared by
 * all instances: parsing overwrites it, getDictionary writes the last value seen, and
 * checkSpecVersionSupport compares that value against the supported range.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.authenticate.exception.ApplicationUpgradeException;
import com.intel.authenticate.exception.EngineUpgradeException;
import com.intel.authenticate.utils.MfaLog;
import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class BtGeneralMessage extends BtMessages {
    // Header code is a 2 byte array that identifies msgs
    private final static BufferView HEADER_CODE = BufferView.createFrom(new byte[] { (byte) 0xef, (byte) 0xab });
    /**
     * checkSpecVersionSupport accepts versions from MINIMUM_ENGINE_SPEC_VERSION up to
     * CURRENT_SPEC_VERSION, both inclusive.
     */
    private final static short CURRENT_SPEC_VERSION = 2;
    private final static short MINIMUM_ENGINE_SPEC_VERSION = 1;
    
    private BufferView _headerCode;
    /**
     * Stays MSGTYPE_INVALID when a parsed buffer has no message type tag, which makes isValid
     * return false.
     */
    private BtMessages.BtMessageId _messageId = BtMessageId.MSGTYPE_INVALID;
    private BufferView _dataBuffer;
    
    private static short _specVersion = CURRENT_SPEC_VERSION;

    public BufferView dataBuffer(){
        return _dataBuffer;
    }

    public BtMessages.BtMessageId messageId() {
        return this._messageId;
    }

    public BtGeneralMessage(BtMessages.BtMessageId messageId, BufferView dataBuffer) {
        // Outgoing envelopes always carry the fixed HEADER_CODE.
        _headerCode = HEADER_CODE;
        _messageId = messageId;
        _dataBuffer = dataBuffer;
    }
    public BtGeneralMessage(BufferView buffer){
        TlvDictionary dictionary = TlvDictionary.createFrom(buffer);
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_SPEC_VER.toShort())) {
            // The int from getInt is narrowed to short. Because the field is static, a received
            // version replaces the value for every instance.
            _specVersion = (short)dictionary.getInt(BtMessageTag.BTTLV_TAG_SPEC_VER.toShort());
        }
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_HEADER_CODE.toShort())) {
            _headerCode = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_HEADER_CODE.toShort());
        }

        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort())) {
            int messageType = dictionary.getInt(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort());
            // fromInt maps numbers it does not know to MSGTYPE_INVALID, so such a message also
            // fails isValid.
            _messageId = BtMessageId.fromInt(messageType);
        }
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_DATA.toShort())) {
            _dataBuffer = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_DATA.toShort());
        }
    }
    public boolean isValid(){
        // The spec version plays no part in validity and is checked separately. A received header
        // code only has to be present; its bytes are not compared with HEADER_CODE.
        return (_headerCode != null) && (_dataBuffer != null) && (_messageId != BtMessageId.MSGTYPE_INVALID);
    }
    
    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_BEGIN_ENROLLMENT;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        
        dictionary.add(BtMessageTag.BTTLV_TAG_SPEC_VER.toShort(), _specVersion);
        dictionary.add(BtMessageTag.BTTLV_TAG_HEADER_CODE.toShort(), _headerCode);
        dictionary.add(BtMessageTag.BTTLV_TAG_MESSAGE_TYPE.toShort(), messageId().toShort());
        dictionary.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), _dataBuffer);

        return dictionary;
    }

    public void checkSpecVersionSupport() throws ApplicationUpgradeException, EngineUpgradeException {
        // Example: a version of 3 exceeds CURRENT_SPEC_VERSION 2 and raises
        // ApplicationUpgradeException. A version of 0 is below the minimum of 1 and raises
        // EngineUpgradeException. Versions 1 and 2 return without error.
        if (_specVersion > CURRENT_SPEC_VERSION) {
            MfaLog.d("BtGeneralMessage: Mobile application spec version is too old");
            throw new ApplicationUpgradeException();
        }
        else if (_specVersion < MINIMUM_ENGINE_SPEC_VERSION) {
            MfaLog.d("BtGeneralMessage: IA Engine spec version is too old");
            throw new EngineUpgradeException();
        }
    }
}
