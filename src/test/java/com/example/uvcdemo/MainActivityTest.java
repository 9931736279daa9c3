/*
 * Runs MainActivity under Robolectric through its permission, USB and preview flows, and checks
 * the status text, buttons, dialogs and started intents each flow leaves. Every test builds a
 * fresh activity through launch, then feeds it events one at a time: permission results, USB
 * broadcasts carrying mocked UsbDevice objects, clicks, a surface texture and a pause. Each helper
 * that posts work ends by idling the main looper, so the activity has handled the event before the
 * next assertion reads the views. The permission broadcast action the tests send matches the one
 * the CameraHelper stub listens for, built from the package name.
 */
package com.example.uvcdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Android 13 and later never grant the legacy storage permissions, so SDK 35 asks for the
    // camera alone.
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Shared by every helper: shadowOf(mApp) grants permissions and records started activities,
     * and broadcasts sent through it reach receivers registered on the application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The shadowed service: a device added with addOrUpdateUsbDevice shows in getDeviceList, and
     * its permitted flag is what hasPermission answers.
     */
    private final UsbManager mUsbManager = (UsbManager) mApp.getSystemService(Context.USB_SERVICE);
    /**
     * Kept so a test can drive later lifecycle steps, as pause does in
     * disconnectAndPauseCloseTheCamera.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Test
    public void launchAsksForPermissions() {
        launch(false);
        assertEquals("Status: Checking permissions...", text(R.id.tv_status));
        Spinner spinner = mActivity.findViewById(R.id.spinner_resolution);
        // Five resolutions, with the 1080p entry selected by default; index 3 is 1280x720, as
        // chosenResolutionIsPreviewed relies on.
        assertEquals(5, spinner.getCount());
        assertEquals("1920x1080 (1080p)", spinner.getSelectedItem());
        assertFalse(mActivity.findViewById(R.id.btn_connect).isEnabled());
        assertFalse(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
        // Only the camera is asked for, matching PERMISSIONS exactly.
        assertArrayEquals(PERMISSIONS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        // Nothing was answered yet, so no denial shows.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void grantedPermissionsMakeItReady() {
        launch(false);
        // Granted in the shadow as well, so later permission checks agree with the result passed
        // below.
        shadowOf(mApp).grantPermissions(PERMISSIONS);
        // Request code 100, the same one answerPermissions uses.
        mActivity.onRequestPermissionsResult(100, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: Ready - Connect UVC camera via USB OTG", text(R.id.tv_status));
    }

    @Test
    public void refusedPermissionLeadsToSettings() {
        launch(false);
        AlertDialog dialog = answerPermissions(new int[] {PackageManager.PERMISSION_DENIED});
        // Dropped first, so the next started activity read below can only be the one the dialog
        // button starts.
        shadowOf(mApp).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package URI naming this app, so settings opens on its details page.
        assertEquals("package:com.example.uvcdemo", settings.getDataString());
    }

    @Test
    public void emptyPermissionResultOffersExit() {
        launch(false);
        // An empty result array still counts as a refusal and shows the same dialog; its negative
        // button finishes the activity.
        answerPermissions(new int[0]).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void attachAndDetachShowTheCamera() {
        launch(true);
        UsbDevice camera = camera("Cam A");
        attach(camera, true);
        // The mock's vendor id 1133 prints as 0x046D and its product id 2085 as 0x0825.
        assertEquals("Device: Cam A\nVID: 0x046D\nPID: 0x0825\n", text(R.id.tv_device_info));
        assertEquals("Status: Camera detected - Click Connect", text(R.id.tv_status));
        assertTrue(mActivity.findViewById(R.id.btn_connect).isEnabled());

        // A null product name makes the device info fall back to "UVC Camera"; its device name
        // becomes the path ending in "null".
        attach(camera(null), true);
        assertTrue(text(R.id.tv_device_info).startsWith("Device: UVC Camera\n"));

        // The detach carries the first mock, so the activity is checked against that device, not
        // the nameless one attached last.
        send(UsbManager.ACTION_USB_DEVICE_DETACHED, camera, false);
        assertEquals("Status: Camera removed", text(R.id.tv_status));
        assertFalse(mActivity.findViewById(R.id.btn_connect).isEnabled());
    }

    @Test
    public void connectPreviewsOnceUsbPermissionIsGranted() {
        UsbDevice camera = camera("Cam A");
        // Already plugged in at start, not yet allowed.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(camera, false);
        // The camera is in the device list before launch, so the activity learns of it on resume
        // without an attach broadcast.
        launch(true);
        giveSurface();
        click(R.id.btn_connect);
        // USB permission is not yet given, so connect stops at requesting it.
        assertEquals("Status: Connecting...", text(R.id.tv_status));

        send("com.example.uvcdemo.USB_PERMISSION", camera, true);
        // The answer carries no size choice, so the preview uses the default 1920x1080.
        assertEquals("Status: Preview: 1920x1080", text(R.id.tv_status));
        assertEquals(View.GONE, mActivity.findViewById(R.id.tv_preview_placeholder).getVisibility());
        assertFalse(mActivity.findViewById(R.id.btn_connect).isEnabled());
        assertFalse(mActivity.findViewById(R.id.spinner_resolution).isEnabled());
        assertTrue(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
    }

    @Test
    public void connectReportsWhatStopsIt() {
        launch(true);
        click(R.id.btn_connect);
        assertEquals("No camera found. Connect via USB OTG.", ShadowToast.getTextOfLatestToast());

        UsbDevice camera = camera("Cam A");
        // Attached without permission, so each connect below sends a request that the next
        // broadcast answers.
        attach(camera, false);
        click(R.id.btn_connect);
        send("com.example.uvcdemo.USB_PERMISSION", camera, false);
        assertEquals("Status: USB permission cancelled", text(R.id.tv_status));

        // Robolectric gives the TextureView no surface of its own.
        click(R.id.btn_connect);
        send("com.example.uvcdemo.USB_PERMISSION", camera, true);
        // The shadow still reports no permission, yet the granted answer alone lets the connect go
        // ahead as far as the surface check.
        assertEquals("Status: Preview surface not ready", text(R.id.tv_status));
    }

    @Test
    public void chosenResolutionIsPreviewed() {
        launch(true);
        attach(camera("Cam A"), true);
        giveSurface();
        ((Spinner) mActivity.findViewById(R.id.spinner_resolution)).setSelection(3);
        // Idled so the spinner's selection listener has run before connect reads the size.
        shadowOf(Looper.getMainLooper()).idle();
        // Permission was given at attach, so connect opens the camera at once, with no broadcast
        // needed.
        click(R.id.btn_connect);
        assertEquals("Status: Preview: 1280x720", text(R.id.tv_status));
    }

    @Test
    public void disconnectAndPauseCloseTheCamera() {
        launch(true);
        attach(camera("Cam A"), true);
        giveSurface();
        click(R.id.btn_connect);
        click(R.id.btn_disconnect);
        assertEquals("Status: Camera disconnected", text(R.id.tv_status));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_preview_placeholder).getVisibility());
        assertTrue(mActivity.findViewById(R.id.btn_connect).isEnabled());
        assertFalse(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
        assertTrue(mActivity.findViewById(R.id.spinner_resolution).isEnabled());

        click(R.id.btn_connect);
        // Pausing with the camera open must close it just as the disconnect button does.
        mController.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Status: Camera disconnected", text(R.id.tv_status));
        assertFalse(mActivity.findViewById(R.id.btn_disconnect).isEnabled());
    }

    private void launch(boolean granted) {
        // Granting before the build makes the permission check during setup pass, so no request is
        // made.
        if (granted) shadowOf(mApp).grantPermissions(PERMISSIONS);
        // setup runs create, start, resume and makes the activity visible.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    /**
     * Sends a permission result and returns the dialog it raises, after checking that the dialog
     * shows and cannot be cancelled, so the user must pick a button.
     */
    private AlertDialog answerPermissions(int[] results) {
        mActivity.onRequestPermissionsResult(100, PERMISSIONS, results);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    /**
     * Identity equality: two calls, even with the same name, give devices that do not equal each
     * other.
     */
    private UsbDevice camera(String name) {
        UsbDevice device = mock(UsbDevice.class);
        // The name is part of the path, so cameras with different names get different device
        // names.
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + name);
        when(device.getProductName()).thenReturn(name);
        when(device.getVendorId()).thenReturn(1133);
        when(device.getProductId()).thenReturn(2085);
        // One interface of the video class, which is what the CameraHelper stub's isCamera looks
        // for.
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(
                new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VIDEO, 0, 0));
        return device;
    }

    private void attach(UsbDevice device, boolean permitted) {
        // The permitted flag decides whether connect opens the device straight away or first
        // requests permission.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device, permitted);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED, device, false);
    }

    private void send(String action, UsbDevice device, boolean granted) {
        // Both extras go on every intent; the granted flag only matters for the permission action.
        mApp.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // The broadcast is queued on the main looper and reaches the receivers only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Must come before connect; without it the status reads "Preview surface not ready", as
     * connectReportsWhatStopsIt shows.
     */
    private void giveSurface() {
        // The window system's part: Robolectric never makes the TextureView's surface.
        ((TextureView) mActivity.findViewById(R.id.camera_view)).setSurfaceTexture(new SurfaceTexture(0));
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
