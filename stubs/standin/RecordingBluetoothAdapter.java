/*
 * Stand-in part of the phone's Bluetooth radio: Robolectric's BluetoothAdapter shadow, extended to
 * record the RFCOMM server sockets the app listens on, so that the PC stand-in can reach them.
 * Tests and the start name it in @Config(shadows = ...).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothAdapter.class)
public class RecordingBluetoothAdapter extends ShadowBluetoothAdapter {
    static final List<BluetoothServerSocket> _serverSockets = new CopyOnWriteArrayList<>();
    static final List<UUID> _uuids = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        _uuids.add(uuid);
        _serverSockets.add(serverSocket);
        return serverSocket;
    }

    /** The number of server sockets the app has listened on so far in this process. */
    public static int listenCount() {
        return _serverSockets.size();
    }
}
