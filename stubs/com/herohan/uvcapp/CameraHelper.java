/*
 * Stand-in for the UVC camera library's CameraHelper, which no registry serves. It finds, permits,
 * opens and closes USB video devices through Android's own UsbManager, but has no UVC driver: it
 * reads no descriptors and sends no frames to the preview surfaces.
 */
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper implements ICameraHelper {

    private final Context mContext = ActivityThread.currentApplication();
    private final UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
    private final String mPermissionAction = mContext.getPackageName() + ".USB_PERMISSION";

    private StateCallback mCallback;
    private boolean mRegistered;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private Size mPreviewSize;
    private boolean mOpenRequested;
    private boolean mCameraOpen;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isCamera(device)) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mCallback.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                if (device.equals(mDevice)) closeCamera();
                mCallback.onDetach(device);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openDevice();
            } else {
                mCallback.onCancel(device);
            }
        }
    };

    public void setStateCallback(StateCallback callback) {
        mCallback = callback;
    }

    public void registerCallback() {
        // Called on every resume: one receiver at a time.
        if (mRegistered) return;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(mPermissionAction);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        mRegistered = true;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (isCamera(device)) mCallback.onAttach(device);
        }
    }

    public void unregisterCallback() {
        if (!mRegistered) return;
        mContext.unregisterReceiver(mReceiver);
        mRegistered = false;
    }

    public void selectDevice(UsbDevice device) {
        closeCamera();
        mDevice = device;
        if (mUsbManager.hasPermission(device)) {
            openDevice();
        } else {
            Intent answer = new Intent(mPermissionAction).setPackage(mContext.getPackageName());
            // Mutable, so that the system can add the device and its answer.
            mUsbManager.requestPermission(device,
                    PendingIntent.getBroadcast(mContext, 0, answer, PendingIntent.FLAG_MUTABLE));
        }
    }

    public void setPreviewSize(Size size) {
        mPreviewSize = size;
    }

    public void openCamera(Size size) {
        mPreviewSize = size;
        openCamera();
    }

    public void openCamera() {
        // Before the device is open the request waits for it.
        mOpenRequested = true;
        if (mConnection == null) return;
        mCameraOpen = true;
        mCallback.onCameraOpen(mDevice);
    }

    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        // Gives back only the last size set, and only while the camera counts as open, where the
        // library lists the sizes the camera itself reports.
        if (mCameraOpen && mPreviewSize != null) sizes.add(mPreviewSize);
        return sizes;
    }

    // No UVC driver, so no frames: the surfaces and the preview state are not kept.
    public void addSurface(Object surface, boolean isRecordable) {}

    public void removeSurface(Object surface) {}

    public void startPreview() {}

    public void stopPreview() {}

    public void closeCamera() {
        if (mConnection == null) return;
        mOpenRequested = false;
        if (mCameraOpen) {
            mCameraOpen = false;
            mCallback.onCameraClose(mDevice);
        }
        mConnection.close();
        mConnection = null;
        mCallback.onDeviceClose(mDevice);
    }

    public void release() {
        closeCamera();
        unregisterCallback();
        mCallback = null;
    }

    private void openDevice() {
        mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null) return;
        mCallback.onDeviceOpen(mDevice, true);
        if (mOpenRequested) openCamera();
    }

    private static boolean isCamera(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }
}
