/*
 * Stand-in for the card reader SDK's reader manager: tells the reader model from the connected
 * device's name and reports the reader to its detection listener.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Picks the reader class by device-name substring, stores it in BluetoothReader._connected, queues
 * the listener call through later, and always returns true.
 */
public class BluetoothReaderManager {

    private OnReaderDetectionListener _listener;

    public void setOnReaderDetectionListener(OnReaderDetectionListener listener) {
        _listener = listener;
    }

    public boolean detectReader(BluetoothGatt gatt, BluetoothReaderGattCallback callback) {
        String name = gatt.getDevice().getName();
        final BluetoothReader reader;
        if (name != null && name.contains("ACR1255")) {
            reader = new Acr1255uj1Reader(gatt);
        } else if (name != null && name.contains("ACR3901")) {
            reader = new Acr3901us1Reader(gatt);
        } else {
            reader = new BluetoothReader(gatt);
        }
        BluetoothReader._connected = reader;
        reader.later(new Runnable() {
            public void run() {
                if (_listener != null)
                    _listener.onReaderDetection(reader);
            }
        });
        return true;
    }

    public interface OnReaderDetectionListener {
        void onReaderDetection(BluetoothReader reader);
    }
}
