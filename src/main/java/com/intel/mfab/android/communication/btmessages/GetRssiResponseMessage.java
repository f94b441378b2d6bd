/*
 * Outgoing RSSI reply that serializes an int under BTTLV_TAG_MSG_REQ and the ncur bytes under
 * BTTLV_TAG_N_CUR, sent as MSGTYPE_GET_RSSI_RESPONSE.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class GetRssiResponseMessage extends BtMessages {
    private int _lastMotionEvent;
    private byte[] _ncur;

    public GetRssiResponseMessage( int lastMotionEvent, byte[] ncur){
        _lastMotionEvent = lastMotionEvent;
        _ncur = ncur;
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_GET_RSSI_RESPONSE;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        // The int is written with the integer overload of TlvDictionary.add, not as a buffer, so a
        // reader must fetch it with getInt.
        dictionary.add(BtMessageTag.BTTLV_TAG_MSG_REQ.toShort(), _lastMotionEvent);
        dictionary.add(BtMessageTag.BTTLV_TAG_N_CUR.toShort(), BufferView.createFrom(_ncur));

        return dictionary;
    }
}
