/*
 * Outgoing message that carries three raw byte arrays: s, a public exponent and a key modulus. It
 * reports MSGTYPE_ANDROID_PUBLIC_KEY and has no parsing constructor, so it is only ever built from
 * arrays and serialized.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class AndroidPublicKeyMessage extends BtMessages {
    private byte[] _s;
    private byte[] _publicExponent;
    private byte[] _keyModulus;

    /**
     * The arrays are kept by reference and wrapped into BufferViews only when getDictionary runs,
     * so changes made to them before serialization appear in the output.
     */
    public AndroidPublicKeyMessage(byte[] s, byte[] publicExponent, byte[] keyModulus){
        _s = s;
        _publicExponent = publicExponent;
        _keyModulus = keyModulus;
    }

    @Override
    public BtMessageId getMessageId() {
        return BtMessageId.MSGTYPE_ANDROID_PUBLIC_KEY;
    }

    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_S.toShort(), BufferView.createFrom(_s));
        dictionary.add(BtMessageTag.BTTLV_TAG_ANDROID_PUBLIC_KEY_EXPONENT.toShort(),
                BufferView.createFrom(_publicExponent));
        dictionary.add(BtMessageTag.BTTLV_TAG_ANDROID_KEY_MODOLUS.toShort(),
                BufferView.createFrom(_keyModulus));

        return dictionary;
    }
}
