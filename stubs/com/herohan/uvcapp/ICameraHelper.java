/*
 * Stand-in for the UVC camera library's ICameraHelper, which no registry serves: the callbacks
 * through which CameraHelper reports the USB camera's state.
 */
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

/**
 * Declares none of the helper's own methods, unlike the library's interface.
 */
public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }
}
