/*
 * Outgoing reply that carries a single n0 byte array under BTTLV_TAG_N_0, sent as
 * MSGTYPE_RESPONSE_KMSG_KEY. n0 is kept by reference and wrapped only when getDictionary runs.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class ResponseKMsgKeyMessage extends BtMessages {
    private byte[] _n0;

    public ResponseKMsgKeyMessage( byte[] n0)
    {
        _n0 = n0;
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_RESPONSE_KMSG_KEY;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_N_0.toShort(), BufferView.createFrom(_n0));

        return dictionary;
    }
}
