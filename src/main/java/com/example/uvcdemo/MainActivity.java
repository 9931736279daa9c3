/*
 * Drives a USB UVC camera demo. It asks for runtime permissions, then builds a CameraHelper whose
 * state callback follows the attached device, and on Connect opens that device at a size picked
 * from a fixed spinner list, previewing into a TextureView. Control moves from onResume to
 * checkPermissions, then onPermissionsGranted and initCameraHelper, then onAttach, connectCamera,
 * onCameraOpen and startPreview. The callbacks and the buttons share mTargetDevice, mSelectedSize,
 * isPreviewing and mPermissionsGranted. Status and device-info text is posted through mMainHandler
 * so it lands on the main looper. onPause closes the camera and unregisters the callback, and
 * onDestroy releases the helper.
 */
package com.example.uvcdemo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UVC camera demo with resolution selection and TextureView preview.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "UVCDemo";
    /**
     * onRequestPermissionsResult acts only on answers carrying this code and ignores any other
     * code.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Stays null until permissions are granted and becomes null again after onDestroy, so every
     * use checks for null first.
     */
    private CameraHelper mCameraHelper;
    /**
     * Set by onAttach and cleared by onDetach. connectCamera refuses to run while it is null.
     */
    private UsbDevice mTargetDevice;
    private boolean isCameraConnected = false;
    /**
     * True from a successful startPreview until stopPreview or onCameraClose. The spinner listener
     * restarts the preview only while it is set.
     */
    private boolean isPreviewing = false;
    /**
     * Non-null from initViews onward, because updateSelectedSize(2) runs there before any Connect
     * can happen.
     */
    private Size mSelectedSize;
    /**
     * Replaced only when the helper reports a non-empty list, so a null or empty report keeps the
     * previous contents.
     */
    private List<Size> mSupportedSizes = new ArrayList<>();

    // UI Components
    private TextureView mTextureView;
    private TextView mTvStatus;
    private TextView mTvDeviceInfo;
    private TextView mTvPreviewPlaceholder;
    private Button mBtnConnect;
    private Button mBtnDisconnect;
    private Spinner mSpinnerResolution;

    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Once true it is never reset, so onResume stops re-checking for the rest of this activity
     * instance.
     */
    private boolean mPermissionsGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
    }

    private void initViews() {
        mTextureView = findViewById(R.id.camera_view);
        mTvStatus = findViewById(R.id.tv_status);
        mTvDeviceInfo = findViewById(R.id.tv_device_info);
        mTvPreviewPlaceholder = findViewById(R.id.tv_preview_placeholder);
        mBtnConnect = findViewById(R.id.btn_connect);
        mBtnDisconnect = findViewById(R.id.btn_disconnect);
        mSpinnerResolution = findViewById(R.id.spinner_resolution);

        // Button click listeners
        mBtnConnect.setOnClickListener(v -> connectCamera());
        mBtnDisconnect.setOnClickListener(v -> disconnectCamera());

        // Initialize resolution spinner with default options
        List<String> sizeStrings = new ArrayList<>();
        // Labels must stay in the same order as the cases in updateSelectedSize, because a spinner
        // position is passed there as the case index.
        sizeStrings.add("3840x2160 (4K)");
        sizeStrings.add("2560x1440 (2K)");
        sizeStrings.add("1920x1080 (1080p)");
        sizeStrings.add("1280x720 (720p)");
        sizeStrings.add("640x480 (VGA)");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sizeStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerResolution.setAdapter(adapter);
        // The listener is attached only afterwards, so the size is also stored directly below. Any
        // later report of position 2 yields the same 1920x1080 size.
        mSpinnerResolution.setSelection(2); // Default to 1920x1080

        // Set initial size immediately
        updateSelectedSize(2);

        mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSelectedSize(position);
                // When no preview is running, the new size is only stored and takes effect on the
                // next connectCamera.
                if (isPreviewing) {
                    restartPreview();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        updateStatus("Checking permissions...");
        // Both buttons start disabled. onAttach enables Connect once a device is seen.
        mBtnConnect.setEnabled(false);
        mBtnDisconnect.setEnabled(false);
    }

    /**
     * Maps a spinner position to a fixed size. For example, position 3 stores 1280x720 and logs
     * "Selected resolution: 1280x720". A position outside 0–4 leaves the previous size in place.
     */
    private void updateSelectedSize(int position) {
        // Fixed sizes, all at 30fps
        List<Integer> fpsList = Arrays.asList(30);
        switch (position) {
            case 0: mSelectedSize = new Size(6, 3840, 2160, 30, fpsList); break;  // 4K @ 30fps
            case 1: mSelectedSize = new Size(6, 2560, 1440, 30, fpsList); break;  // 2K @ 30fps
            case 2: mSelectedSize = new Size(6, 1920, 1080, 30, fpsList); break;  // 1080p @ 30fps
            case 3: mSelectedSize = new Size(6, 1280, 720, 30, fpsList); break;   // 720p @ 30fps
            case 4: mSelectedSize = new Size(6, 640, 480, 30, fpsList); break;    // VGA @ 30fps
        }
        Log.d(TAG, "Selected resolution: " + mSelectedSize.width + "x" + mSelectedSize.height);
    }

    private void checkPermissions() {
        String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Android 13 and later never grant the legacy storage permissions, so only the camera is
        // asked for there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {Manifest.permission.CAMERA};
        }

        // Stops at the first permission not yet held. Even then the whole array is requested, and
        // the answer arrives in onRequestPermissionsResult.
        boolean allGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            mPermissionsGranted = true;
            onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            // An empty result array counts as a denial, just like any single refused permission.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            if (allGranted) {
                mPermissionsGranted = true;
                onPermissionsGranted();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    private void showPermissionDeniedDialog() {
        // The dialog cannot be dismissed, so the user must pick Settings or Exit. Coming back from
        // Settings runs onResume, which checks again.
        new AlertDialog.Builder(this)
            .setTitle("权限 required")
            .setMessage("Camera and storage permissions are required to use the UVC camera. " +
                "Please grant permissions in Settings.")
            .setPositiveButton("Go to Settings", (dialog, which) -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI naming this app makes the settings screen open this app's own
                // details page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            })
            .setNegativeButton("Exit", (dialog, which) -> finish())
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks on each resume until granted, which covers the launch and returning from the
        // settings screen opened by the denial dialog. Only here: a second request while one is
        // pending is answered as a denial.
        if (!mPermissionsGranted) {
            checkPermissions();
        }
        // On the first resume the helper is still null. Its first registration happens in
        // initCameraHelper instead.
        if (mCameraHelper != null) {
            mCameraHelper.registerCallback(); // Re-register the USB callback
        }
    }

    private void onPermissionsGranted() {
        Log.d(TAG, "All permissions granted, initializing camera...");
        updateStatus("Permissions granted - Connect camera");
        initCameraHelper();
    }

    private void initCameraHelper() {
        try {
            // A new helper and callback are built each time this runs. Connecting stays impossible
            // until onAttach reports a device.
            mCameraHelper = new CameraHelper();

            mCameraHelper.setStateCallback(new ICameraHelper.StateCallback() {
                @Override
                public void onAttach(UsbDevice device) {
                    Log.d(TAG, "Camera attached: " + device.getDeviceName());
                    mTargetDevice = device;
                    updateDeviceInfo(device);
                    updateStatus("Camera detected - Click Connect");
                    // Only Connect is enabled here. Disconnect waits until a preview has actually
                    // started.
                    mMainHandler.post(() -> mBtnConnect.setEnabled(true));
                }

                @Override
                public void onDeviceOpen(UsbDevice device, boolean isFirstOpen) {
                    Log.d(TAG, "Camera device opened");
                }

                @Override
                public void onCameraOpen(UsbDevice device) {
                    Log.d(TAG, "Camera opened");
                    isCameraConnected = true;
                    updateStatus("Camera opened - Starting preview...");
                    // The preview starts as soon as the camera opens, so one Connect press leads
                    // straight to a live picture when the surface is ready.
                    loadSupportedSizes();
                    startPreview();
                }

                @Override
                public void onCameraClose(UsbDevice device) {
                    Log.d(TAG, "Camera closed");
                    isCameraConnected = false;
                    // Both flags are cleared here as well as in disconnectCamera, which covers a
                    // close the user did not start.
                    isPreviewing = false;
                    updateStatus("Camera closed");
                }

                @Override
                public void onDeviceClose(UsbDevice device) {
                    Log.d(TAG, "Device closed");
                }

                @Override
                public void onDetach(UsbDevice device) {
                    Log.d(TAG, "Camera detached");
                    mTargetDevice = null;
                    updateStatus("Camera removed");
                    // Connect stays disabled until another onAttach arrives.
                    mMainHandler.post(() -> mBtnConnect.setEnabled(false));
                }

                @Override
                public void onCancel(UsbDevice device) {
                    Log.d(TAG, "Camera permission cancelled");
                    updateStatus("USB permission cancelled");
                }
            });

            mCameraHelper.registerCallback();
            updateStatus("Ready - Connect UVC camera via USB OTG");

        } catch (Exception e) {
            // If construction or registration throws, the helper may already be assigned. The
            // status line then shows the exception message.
            Log.e(TAG, "Failed to initialize camera helper", e);
            updateStatus("Init error: " + e.getMessage());
        }
    }

    private void loadSupportedSizes() {
        if (mCameraHelper == null) return;
        List<Size> sizes = mCameraHelper.getSupportedSizeList();
        if (sizes != null && !sizes.isEmpty()) {
            mSupportedSizes = sizes;
            Log.d(TAG, "Found " + sizes.size() + " supported sizes");
        }
    }

    private void connectCamera() {
        if (!mPermissionsGranted) {
            Toast.makeText(this, "Please grant permissions first", Toast.LENGTH_SHORT).show();
            checkPermissions();
            return;
        }
        if (mTargetDevice == null) {
            Toast.makeText(this, "No camera found. Connect via USB OTG.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mCameraHelper == null) {
            Toast.makeText(this, "Camera helper not initialized", Toast.LENGTH_SHORT).show();
            return;
        }

        updateStatus("Connecting...");
        // The device is selected before opening, because openCamera takes no device argument.
        mCameraHelper.selectDevice(mTargetDevice);

        // Set preview size before opening camera
        if (mSelectedSize != null) {
            mCameraHelper.setPreviewSize(mSelectedSize);
            mCameraHelper.openCamera(mSelectedSize);
        } else {
            mCameraHelper.openCamera();
        }
    }

    /**
     * Called from onCameraOpen and, after a delay, from restartPreview. If the TextureView has no
     * surface yet, it only reports the status and returns without starting a preview.
     */
    private void startPreview() {
        if (mCameraHelper == null) return;

        // TextureView must be available
        if (!mTextureView.isAvailable()) {
            updateStatus("Preview surface not ready");
            return;
        }

        SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
        if (surfaceTexture != null) {
            mCameraHelper.addSurface(surfaceTexture, false);
            mCameraHelper.startPreview();
            isPreviewing = true;
            // With the default selection the status reads "Status: Preview: 1920x1080".
            updateStatus("Preview: " + mSelectedSize.width + "x" + mSelectedSize.height);

            // Posted together so the placeholder hide, the button swap and the spinner lock all
            // happen in a single main-looper pass.
            mMainHandler.post(() -> {
                mTvPreviewPlaceholder.setVisibility(View.GONE);
                mBtnConnect.setEnabled(false);
                mBtnDisconnect.setEnabled(true);
                mSpinnerResolution.setEnabled(false); // Disable during preview
            });
        } else {
            updateStatus("Surface texture is null");
        }
    }

    /**
     * Stops the stream before detaching the TextureView surface. isPreviewing is cleared even when
     * there is no helper.
     */
    private void stopPreview() {
        if (mCameraHelper != null) {
            mCameraHelper.stopPreview();
            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
            if (surfaceTexture != null) {
                mCameraHelper.removeSurface(surfaceTexture);
            }
        }
        isPreviewing = false;
    }

    /**
     * Stops the preview, applies the stored size, and calls startPreview again 300 ms later on the
     * main looper.
     */
    private void restartPreview() {
        stopPreview();
        if (mCameraHelper != null && mSelectedSize != null) {
            mCameraHelper.setPreviewSize(mSelectedSize);
            // Restart preview after a short delay
            mMainHandler.postDelayed(() -> startPreview(), 300);
        }
    }

    /**
     * Runs from the Disconnect button, onPause and onDestroy. Connect is re-enabled only while a
     * device is still recorded as attached.
     */
    private void disconnectCamera() {
        stopPreview();
        if (mCameraHelper != null) {
            mCameraHelper.closeCamera();
        }
        isCameraConnected = false;

        mMainHandler.post(() -> {
            mTvPreviewPlaceholder.setVisibility(View.VISIBLE);
            mBtnConnect.setEnabled(mTargetDevice != null);
            mBtnDisconnect.setEnabled(false);
            mSpinnerResolution.setEnabled(true);
            updateStatus("Camera disconnected");
        });
    }

    /**
     * Writes vendor and product ids as four uppercase hex digits, so a vendor id of 1133 appears
     * as "VID: 0x046D". The text is built on the calling thread and then posted.
     */
    private void updateDeviceInfo(UsbDevice device) {
        StringBuilder info = new StringBuilder();
        info.append("Device: ").append(device.getProductName() != null ? device.getProductName() : "UVC Camera").append("\n");
        info.append("VID: 0x").append(String.format("%04X", device.getVendorId())).append("\n");
        info.append("PID: 0x").append(String.format("%04X", device.getProductId())).append("\n");
        mMainHandler.post(() -> mTvDeviceInfo.setText(info.toString()));
    }

    private void updateStatus(String status) {
        // Every status message gets the "Status: " prefix and is applied on the main looper.
        mMainHandler.post(() -> mTvStatus.setText("Status: " + status));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is closed whenever the activity leaves the foreground. Returning does not
        // reopen it, so the user has to press Connect again.
        disconnectCamera();
        if (mCameraHelper != null) {
            mCameraHelper.unregisterCallback(); // Unregister the USB callback while paused
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectCamera();
        if (mCameraHelper != null) {
            // The helper is nulled after release so the null checks elsewhere skip it from then
            // on.
            mCameraHelper.release();
            mCameraHelper = null;
        }
    }
}
