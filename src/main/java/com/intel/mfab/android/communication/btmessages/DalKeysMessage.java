/*
 * Parses a payload that carries two keys, kEnc and kMac, turning each BufferView into a byte array
 * with writeObject. It can serialize them back under the same tags with MSGTYPE_DAL_KEYS.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class DalKeysMessage extends BtMessages {
    private byte[] _kEnc;
    public byte[] kEnc()
    {
        return _kEnc;
    }

    private byte[] _kMac;
    public  byte[] kMac()
    {
        return _kMac;
    }

    public DalKeysMessage(BufferView buffer){
        TlvDictionary dictionary = TlvDictionary.createFrom(buffer);

        // Both tags are read without containsTag, so the payload is expected to hold both keys.
        _kEnc = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_K_ENC.toShort()).writeObject();
        _kMac = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_K_MAC.toShort()).writeObject();
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_DAL_KEYS;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();

        dictionary.add(BtMessageTag.BTTLV_TAG_K_ENC.toShort(), BufferView.createFrom(_kEnc));
        dictionary.add(BtMessageTag.BTTLV_TAG_K_MAC.toShort(), BufferView.createFrom(_kMac));

        return dictionary;
    }
}
