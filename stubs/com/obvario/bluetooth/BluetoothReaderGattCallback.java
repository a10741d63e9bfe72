/*
 * Stand-in for the card reader SDK's GATT callback: hands connection changes to its listener.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

/**
 * Clears BluetoothReader._connected on disconnect, then forwards every state change to the
 * listener when one is set.
 */
public class BluetoothReaderGattCallback extends BluetoothGattCallback {

    private OnConnectionStateChangeListener _listener;

    public void setOnConnectionStateChangeListener(OnConnectionStateChangeListener listener) {
        _listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BluetoothReader._connected = null;
        }
        if (_listener != null) {
            _listener.onConnectionStateChange(gatt, status, newState);
        }
    }

    public interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }
}
