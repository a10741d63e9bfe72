/*
 * Stand-in for the card reader SDK's ACR3901U-S1 reader: the BluetoothReader stand-in plus
 * bonding and its battery status.
 */
package com.obvario.bluetooth;

import android.bluetooth.BluetoothGatt;

public class Acr3901us1Reader extends BluetoothReader {

    private OnBatteryStatusChangeListener _onBatteryStatusChange;

    Acr3901us1Reader(BluetoothGatt gatt) {
        super(gatt);
    }

    /** Asks Android to bond with the reader; Android then broadcasts the bond state. */
    public boolean startBonding() {
        return _gatt.getDevice().createBond();
    }

    @Override
    void reportBattery() {
        if (_onBatteryStatusChange != null)
            _onBatteryStatusChange.onBatteryStatusChange(this, _battery);
    }

    public void setOnBatteryStatusChangeListener(OnBatteryStatusChangeListener listener) {
        _onBatteryStatusChange = listener;
    }

    public interface OnBatteryStatusChangeListener {
        void onBatteryStatusChange(BluetoothReader reader, int batteryStatus);
    }
}
