/*
 * Outgoing reply that holds only the ncur byte array under BTTLV_TAG_N_CUR and is sent as
 * MSGTYPE_GET_RSSI_NO_KEY. It has no parsing constructor.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class GetRssiNoKeyResponse extends BtMessages {
    private byte[] _ncur;

    public GetRssiNoKeyResponse(byte[] ncur) {
        _ncur = ncur;
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_GET_RSSI_NO_KEY;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_N_CUR.toShort(), BufferView.createFrom(_ncur));

        return dictionary;
    }
}
