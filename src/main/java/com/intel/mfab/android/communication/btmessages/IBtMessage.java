/*
 * Contract every message fulfils: a message type id and a TLV dictionary holding its payload.
 */
package com.intel.mfab.android.communication.btmessages;

import com.intel.dal.common.core.TlvDictionary;

public interface IBtMessage {
    BtMessages.BtMessageId getMessageId();
    TlvDictionary getDictionary();
}
