/*
 * Acts as the server end of an RFCOMM link and also as a BroadcastReceiver for adapter and link
 * events. waitForBluetoothConnection blocks until the adapter is on, then listens under a fixed
 * service UUID and accepts one client. The resulting socket is shared by receiveFromClient and
 * sendToClient until closeConnection releases both sockets. onReceive closes the connection on
 * disconnect or power-off and wakes a waiting caller when the adapter turns on. registerEvents
 * must run before a wait for the adapter, and unregisterEvents must run when the caller is done.
 */
package com.intel.authenticate.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.intel.auth13217.R;
import com.intel.authenticate.utils.MfaLog;
import com.intel.authenticate.utils.commonutils.ByteArrayUtils;
import com.intel.dal.common.core.BufferView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class BtConnection extends BroadcastReceiver {
    /**
     * Used only to register and unregister this receiver.
     */
    private final Context _context;

    /*
    Bluetooth architecture:
    Client uses a Socket. Server uses a ServerSocket. Each instance:
    - wait for the client to connect. This is done with the ServerSocket listenUsingRfcommWithServiceRecord.
    - when a connection is heard, the ServerSocket will call accept()
    - the ServerSocket.accept() returns a Socket, which represents a single connection on the server to a client.
    - a different Socket object is needed for each incoming client connection
    - a connection now exists between a single server and single client
    - the sockets are released in closeConnection
    */
    private BluetoothSocket _bluetoothSocket;
    /**
     * Kept after accept so closeConnection can close it; closing it also makes a blocked accept
     * throw.
     */
    private BluetoothServerSocket _bluetoothServerSocket;
    /**
     * Monitor shared by the adapter wait in waitForBluetoothConnection and the STATE_ON notify in
     * onReceive.
     */
    private final Object _waitingForBluetoothEvent = new Object();
    /**
     * Published in the service record; a client must connect with this same UUID to reach the
     * listener.
     */
    private final UUID _uuid = UUID.fromString("6ab7892e-dffb-4745-ab78-c300180546d3");
    /**
     * Receives status messages and connection events for the UI.
     */
    private final ConnectionMessenger _connectionMessenger;

    public BtConnection(Context context, ConnectionMessenger connectionMessenger) {
        _context = context;
        _connectionMessenger = connectionMessenger;
    }

    /**
     * Must be called before waitForBluetoothConnection can block on a disabled adapter, because
     * only the STATE_ON broadcast handled here ends that wait other than an interrupt.
     */
    public void registerEvents() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        _context.registerReceiver(this, filter);
    }

    /**
     * Must follow a matching registerEvents; Android throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public void unregisterEvents() {
        _context.unregisterReceiver(this);
    }

    public String remoteDeviceName() {
        // Returns an empty string when no client is connected.
        if (_bluetoothSocket == null) return "";
        BluetoothDevice device = _bluetoothSocket.getRemoteDevice();
        return device.getName();
    }

    private void closeStreams() {
        // Each stream is closed in its own try, so a failure on the input side still lets the
        // output side close. Nothing happens when there is no socket.
        if (_bluetoothSocket == null) return;
        try {
            MfaLog.d("closeStreams: close: inputStream");
            inputStream().close();
        }
        catch (IOException e) {
            MfaLog.e("closeStreams: IOException=" + e.getMessage());
        }
        try {
            MfaLog.d("closeStreams: close: outputStream");
            outputStream().close();
        }
        catch (IOException e) {
            MfaLog.e("closeStreams: IOException=" + e.getMessage());
        }
    }

    private InputStream inputStream() throws IOException {
        // A missing socket or stream is turned into an IOException, so callers handle a single
        // exception type.
        if (_bluetoothSocket == null)
            throw new IOException("BtConnection: _bluetoothSocket==null");
        InputStream inputStream = _bluetoothSocket.getInputStream();
        if (inputStream == null)
            throw new IOException("BtConnection: inputStream==null");
        return inputStream;
    }

    private OutputStream outputStream() throws IOException {
        if (_bluetoothSocket == null)
            throw new IOException("BtConnection: _bluetoothSocket==null");
        OutputStream outputStream = _bluetoothSocket.getOutputStream();
        if (outputStream == null)
            throw new IOException("BtConnection: outputStream==null");
        return outputStream;
    }

    // -------------------------------------------------------------------------
    // Establish bluetooth communication with client
    // - listen for incoming connection from a client
    // - accept the _bluetoothSocket to return a server-sdk-side socket
    // -------------------------------------------------------------------------
    public boolean isBluetoothAvailable() {
        // A null default adapter means the device has no Bluetooth.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Returns true at once when a socket already exists, so a caller can run this on every pass of
     * a loop. It returns false when there is no adapter or the wait is interrupted. It throws
     * IOException if listening fails. Otherwise it blocks until a client connects.
     */
    public boolean waitForBluetoothConnection() throws IOException {
        MfaLog.i("BtConnection.waitForBluetoothAdapter: _bluetoothSocket=" + _bluetoothSocket);
        if (_bluetoothSocket != null) return true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            /* should not get here: implies isBluetoothAvailable is not correct */
            MfaLog.i("BtConnection.waitForBluetoothAdapter: bluetoothAdapter=null");
            _connectionMessenger.displayMessage(R.string.connection_nobluetooth);
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            /* wait until bluetooth is enabled */
            _connectionMessenger.displayMessage(R.string.notification_bluetooth_not_enabled);
            // The messenger is told before the thread blocks, so the UI can ask the user to turn
            // Bluetooth on.
            _connectionMessenger.bluetoothNotEnabled();
            try {
                synchronized (_waitingForBluetoothEvent) {
                    // The adapter is checked again under the lock, so a STATE_ON notify sent
                    // before this wait is not lost. The wait ends on that notify or an interrupt.
                    while (!bluetoothAdapter.isEnabled())
                        _waitingForBluetoothEvent.wait();
                }
            }
            catch (InterruptedException e) {
                MfaLog.e("waitForBluetoothAdapter: InterruptedException error=" + e.getMessage());
                return false;
            }
        }

        _connectionMessenger.displayMessage(R.string.connection_waiting);
        MfaLog.i("establishConnection: waitForBluetoothConnection. listenUsingRfcommWithServiceRecord");
        // A new secure RFCOMM listener is created on each call, since closeConnection nulls the
        // previous one.
        _bluetoothServerSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("IntelAuthenticate", _uuid);
        if (_bluetoothServerSocket == null)
            throw new IOException("establishConnection: waitForBluetoothConnection. _bluetoothServerSocket == null");
        MfaLog.i("establishConnection: _bluetoothServerSocket.accept");
        // Blocks until a client connects, or until closeConnection closes the server socket from
        // another thread, which makes this throw IOException.
        _bluetoothSocket = _bluetoothServerSocket.accept();
        MfaLog.i("establishConnection: _bluetoothServerSocket connectionOpen device=" + this.remoteDeviceName());
        _connectionMessenger.connectionOpen(this.remoteDeviceName());
        _connectionMessenger.displayMessage(R.string.activity_main_connectedto, this.remoteDeviceName());
        return true;
    }

    /**
     * Shares this instance's monitor with sendToClient. It returns whatever one read delivers, up
     * to 500 bytes, without looking for a length prefix. For example, a client write of 120 bytes
     * that arrives in one read yields a 120-byte BufferView.
     */
    public synchronized BufferView receiveFromClient() throws IOException {
        MfaLog.d("BtConnection: receiveFromClient");
        try {
            final byte[] bytes = new byte[500];
            int actualLength = inputStream().read(bytes);
            MfaLog.d("BtConnection: receive length=" + actualLength);
            byte[] outbuf = Arrays.copyOfRange(bytes, 0, actualLength);
            return BufferView.createFrom(outbuf);
        }
        catch (IOException e) {
            MfaLog.e("receiveFromClient exception=" + e.getMessage());
            throw e;
        }
    }

    public synchronized void sendToClient(byte[] buffer) throws IOException {
        MfaLog.d("BtConnection: sendToClient: length=" + buffer.length);
        try {
            // Frames each send as a 4-byte little-endian length and then the payload. For example,
            // a 300-byte buffer (0x12C) is sent as 2C 01 00 00 followed by the 300 bytes, 304
            // bytes in all.
            ByteBuffer lengthBuffer = ByteBuffer.allocate(Integer.BYTES);
            lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
            lengthBuffer.putInt(buffer.length);
            byte[] lengthBytes = lengthBuffer.array();
            byte[] fullBuffer = ByteArrayUtils.mergeArrays(lengthBytes, buffer);
            outputStream().write(fullBuffer);
            // Flush pushes the whole frame out before the lock is released.
            outputStream().flush();
        }
        catch(IOException e) {
            MfaLog.e("sendToClient exception=" + e.getMessage());
            throw e;
        }
    }

    // -------------------------------------------------------------------------
    // Close connection to client
    // -------------------------------------------------------------------------
    public void closeConnection() {
        // The finally block always nulls both sockets, so the next waitForBluetoothConnection call
        // listens afresh. Calling this again with nothing open does nothing harmful. Closing the
        // socket also makes a read blocked in another thread throw IOException.
        MfaLog.d("BtConnection: closeConnection");
        try {
            closeStreams();
            MfaLog.d("BtConnection: close: socket");
            if (_bluetoothSocket != null)
                _bluetoothSocket.close();
            if (_bluetoothServerSocket != null)
                _bluetoothServerSocket.close();
        }
        catch (IOException e) {
            MfaLog.e("BtConnection:Failed to close socket IOException=" + e.getMessage());
        }
        finally {
            _bluetoothSocket = null;
            _bluetoothServerSocket = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MfaLog.i("BtConnection.onReceive action=" + action);
        // Java cannot switch on a null string, so a null action is dropped first.
        if (action == null) return;
        switch (action) {
            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                // Closing on disconnect makes the worker's blocked read fail, so its loop goes
                // back to listening.
                closeConnection();
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                closeConnection();
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                MfaLog.i("Bluetooth ACTION_ACL_CONNECTED detected - reconnect");
                // TODO: is there a event needed at the base activity
                break;
            case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                // Scan mode changes are only forwarded to the messenger.
                _connectionMessenger.sendScanModeChanged();
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Falls back to BluetoothAdapter.ERROR when the extra is missing, which matches no
                // case below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                MfaLog.i("BtConnection.onReceive changed to state=" + state);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        MfaLog.i("Bluetooth STATE_OFF detected");
                        // TODO: how to stop infinite loop?
                        closeConnection();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        MfaLog.i("Bluetooth STATE_TURNING_OFF detected");
                        // Both the turning-off and off states close the connection, whichever
                        // arrives first; the second close finds nothing open.
                        closeConnection();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        MfaLog.i("Bluetooth STATE_ON detected");
                        // The notify happens under the same lock as the wait, and the waiter
                        // re-checks isEnabled in a loop, so the wake-up is acted on only once the
                        // adapter reports enabled.
                        synchronized (_waitingForBluetoothEvent) {
                            _waitingForBluetoothEvent.notify();
                        }
                }
                break;
        }
    }
}
