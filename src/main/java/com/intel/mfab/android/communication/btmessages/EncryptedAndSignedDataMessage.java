/*
 * Parses a payload of three byte fields (encrypted data, a signature and plain data), turning each
 * into an array with writeObject. getDictionary serializes the same three fields back under their
 * original tags.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class EncryptedAndSignedDataMessage extends BtMessages{
    private byte[] _dataEncrypted;
    public byte[] dataEncrypted() { return _dataEncrypted; }

    private byte[] _signature;
    public byte[] signature()
    {
        return _signature;
    }

    private byte[] _data;
    public byte[] data()
    {
        return _data;
    }

    public EncryptedAndSignedDataMessage(BufferView buffer){
        TlvDictionary dictionary = TlvDictionary.createFrom(buffer);
        // All three tags are read unconditionally, so the constructor expects a complete payload.
        // There is no isValid method to check for absent fields afterwards.
        _dataEncrypted = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort()).writeObject();
        _signature = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort()).writeObject();
        _data = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_DATA.toShort()).writeObject();

    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_KMSG_KEY;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();

        // Round trip: a parsed instance serializes to the same three tags holding the same bytes
        // it was built from.
        dictionary.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(_dataEncrypted));
        dictionary.add(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort(), BufferView.createFrom(_signature));
        dictionary.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), BufferView.createFrom(_data));

        return dictionary;
    }
}
