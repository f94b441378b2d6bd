/*
 * Parses an RSSI request whose only field is the ncur bytes. The tag is optional, so a payload
 * without it produces an instance whose ncur is null and which isValid reports as invalid.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class GetRssiRequestMessage extends BtMessages {
    private byte[] _ncur;
    public byte[] ncur()
    {
        return _ncur;
    }

    public GetRssiRequestMessage(BufferView data){
        TlvDictionary dictionary = TlvDictionary.createFrom(data);
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_N_CUR.toShort())) {
            _ncur = dictionary.getBuffer(BtMessages.BtMessageTag.BTTLV_TAG_N_CUR.toShort()).writeObject();
        }
    }

    /**
     * Test this before using ncur(), which is null when the tag was absent.
     */
    public boolean isValid(){
        return _ncur != null;
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_GET_RSSI_REQUEST;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_N_CUR.toShort(), BufferView.createFrom(_ncur));

        return dictionary;

    }
}
