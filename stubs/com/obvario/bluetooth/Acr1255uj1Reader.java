/*
 * Stand-in for the card reader SDK's ACR1255U-J1 reader: the BluetoothReader stand-in plus its
 * battery level.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;

public class Acr1255uj1Reader extends BluetoothReader {

    private OnBatteryLevelChangeListener _onBatteryLevelChange;
    private OnBatteryLevelAvailableListener _onBatteryLevelAvailable;

    Acr1255uj1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    public boolean getBatteryLevel() {
        later(new Runnable() {
            public void run() {
                if (_onBatteryLevelAvailable != null)
                    _onBatteryLevelAvailable.onBatteryLevelAvailable(Acr1255uj1Reader.this, _battery, ERROR_SUCCESS);
            }
        });
        return true;
    }

    @Override
    void reportBattery() {
        if (_onBatteryLevelChange != null)
            _onBatteryLevelChange.onBatteryLevelChange(this, _battery);
    }

    public void setOnBatteryLevelChangeListener(OnBatteryLevelChangeListener listener) {
        _onBatteryLevelChange = listener;
    }

    public void setOnBatteryLevelAvailableListener(OnBatteryLevelAvailableListener listener) {
        _onBatteryLevelAvailable = listener;
    }

    public interface OnBatteryLevelChangeListener {
        void onBatteryLevelChange(BluetoothReader reader, int batteryLevel);
    }

    public interface OnBatteryLevelAvailableListener {
        void onBatteryLevelAvailable(BluetoothReader reader, int batteryLevel, int errorCode);
    }
}
