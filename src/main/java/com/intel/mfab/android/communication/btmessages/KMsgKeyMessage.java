/*
 * Parses a raw byte payload that holds n0 and an encrypted blob, turning both into arrays. It
 * serializes them back under the same tags with MSGTYPE_KMSG_KEY.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class KMsgKeyMessage extends BtMessages {
    private byte[] _n0;
    public byte[] n0()
    {
        return _n0;
    }

    private byte[] _dataEncrypted;
    public byte[] dataEncrypted()
    {
        return _dataEncrypted;
    }

    public KMsgKeyMessage(byte[] data){
        // Unlike the other parsers, this one takes a byte array and wraps it in a BufferView
        // itself. Both tags are read without containsTag, so both must be present.
        TlvDictionary dictionary = TlvDictionary.createFrom(BufferView.createFrom(data));
        _n0 = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_N_0.toShort()).writeObject();
        _dataEncrypted = dictionary.getBuffer(BtMessages.BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort()).writeObject();
    }
    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_KMSG_KEY;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();

        dictionary.add(BtMessageTag.BTTLV_TAG_N_0.toShort(), BufferView.createFrom(n0()));
        dictionary.add(BtMessageTag.BTTLV_TAG_DATA_ENCRYPTED.toShort(), BufferView.createFrom(dataEncrypted()));

        return dictionary;
    }
}
