/*
 * Parses the begin-enrollment payload, a TLV dictionary whose salt entry is kept as a BufferView.
 * It can serialize that salt back under the same tag with MSGTYPE_BEGIN_ENROLLMENT.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class BeginEnrollmentMessage extends BtMessages {
    private BufferView _salt;
    public BufferView salt()
    {
        return _salt;
    }

    public BeginEnrollmentMessage(BufferView data){
        TlvDictionary dictionary = TlvDictionary.createFrom(data);
        // The salt is read without a containsTag check, so this constructor expects the payload to
        // hold a salt entry.
        _salt = dictionary.getBuffer(BtMessages.BtMessageTag.BTTLV_TAG_SALT.toShort());
    }
    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_BEGIN_ENROLLMENT;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_SALT.toShort(), _salt);
        return dictionary;
    }
}
