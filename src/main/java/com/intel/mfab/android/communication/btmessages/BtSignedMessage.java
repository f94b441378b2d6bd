/*
 * Outermost layer, pairing an HMAC signature with the bytes it signs, both stored as TLV entries.
 * BtMessages.getSignedBuffer uses the two-argument constructor when sending. The buffer
 * constructor parses a received frame and leaves either field null when its tag is absent, and
 * isVerified then checks the signature against the data using key s.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.authenticate.security.CryptoMethods;
import com.intel.dal.common.core.BufferView;
import com.intel.dal.common.core.TlvDictionary;

public class BtSignedMessage extends BtMessages {

    public BtSignedMessage(BufferView signature, BufferView data){
        _signature = signature;
        _data = data;
    }
    public BtSignedMessage(BufferView buffer){
        TlvDictionary dictionary = TlvDictionary.createFrom(buffer);
        
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort())) {
            _signature = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort());
        }
        if (dictionary.containsTag(BtMessageTag.BTTLV_TAG_DATA.toShort())) {
            _data = dictionary.getBuffer(BtMessageTag.BTTLV_TAG_DATA.toShort());
        }
    }
    public boolean isValid(){
        return _signature != null && _data != null;
    }
    /**
     * Returns false, rather than throwing, when the signature, the data or the key is missing.
     */
    public boolean isVerified(byte[] s){
        if (!isValid())
            return false;
        
        if (s == null)
            return false;
        
        return CryptoMethods.hmacVerifySignature(data().writeObject(), signature().writeObject(), s);
    }
    
    private BufferView _signature;
    public BufferView signature(){
        return _signature;
    }

    private BufferView _data;
    public BufferView data(){
        return _data;
    }

    @Override
    public BtMessageId getMessageId() {
        // This class has no id of its own, so only getBuffer works on it; getBtMessage and
        // getSignedBuffer would reach this throw.
        throw new RuntimeException("BtSignedMessage does not have a message id"); 
    }
    
    @Override
    public TlvDictionary getDictionary() {
        TlvDictionary dictionary = new TlvDictionary();
        dictionary.add(BtMessageTag.BTTLV_TAG_SIGNATURE.toShort(), signature());
        dictionary.add(BtMessageTag.BTTLV_TAG_DATA.toShort(), data());

        return dictionary;
    }
}
