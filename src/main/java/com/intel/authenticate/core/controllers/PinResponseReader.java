package com.intel.authenticate.core.controllers;

import com.intel.authenticate.communication.BtConnection;
import com.intel.authenticate.utils.MfaLog;
import com.intel.dal.common.core.BufferView;

import java.io.IOException;

/**
 * Reads a single message from the Bluetooth connection on its own thread,
 * so that the caller does not have to block on the read itself.
 */
public class PinResponseReader implements Runnable {

    private BtConnection _btConnection;
    private BufferView _buffer = null;

    /**
     * Constructor
     * @param btConnection - connection over Bluetooth from PC Engine
     */
    public PinResponseReader(BtConnection btConnection) {
        _btConnection = btConnection;
    }

    /**
     * Getter for the message from PC Engine
     * @return the message from PC engine
     */
    public BufferView getBuffer() {
        return _buffer;
    }

    /**
     * The main method of the PinResponseReader thread. Performs the blocking read
     * from the connection and stores the result.
     */
    @Override
    public void run() {
        /** Except errors, this call will be blocking */
        try {
            // On IOException _buffer stays null, so getBuffer returning null means the read
            // failed. The field is not synchronized, so read it only after this thread has
            // finished, for example after join.
            _buffer = _btConnection.receiveFromClient();
        } catch (IOException e) {
            MfaLog.e("PinResponseReader: getBuffer error=" + e.getMessage());
        }
    }
}
