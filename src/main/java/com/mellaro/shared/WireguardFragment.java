/*
 * Screen for entering a WireGuard configuration as text or by QR code and applying it through
 * QSCtl. The camera icon and the stop button both call scanQrCode, which asks for camera
 * permission, builds the detector and camera on first use, or toggles scanning later; setupCamera
 * waits for the surface view's layout to size the CameraSource, then startCameraPreview starts it
 * and ties it to the surface lifecycle. Each detected code replaces the text field's contents on
 * the UI thread. Saving runs on a worker thread and reports through a dialog; an empty config
 * first needs confirmation. The scanning and saving flags keep the camera from double starts and
 * saves from double submits.
 */
package com.mellaro.shared;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.mellaro.shared.configuration.QSCtl;
import com.mellaro.shared.dialog.MessageDialog;
import com.mellaro.shared.ui.AnimFragment;

import java.util.concurrent.Executors;

public class WireguardFragment extends AnimFragment {
    private View rootView;
    private SurfaceView surfaceView;
    private EditText text_wireguard_config;
    private ImageView iv_camera;
    private ImageView button_stop;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;

    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    private boolean scanning = false;
    private boolean saving = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera and the detector are released with the screen.
        if (cameraSource != null)
            cameraSource.release();
        if (barcodeDetector != null)
            barcodeDetector.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept and reused, so the listeners and the permission launcher are
        // set up only on the first call, before the fragment starts.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wireguard, container, false);
            surfaceView = rootView.findViewById(R.id.surface_view);
            text_wireguard_config = rootView.findViewById(R.id.text_wireguard_config);
            iv_camera = rootView.findViewById(R.id.iv_camera);
            rootView.findViewById(R.id.ll_back).setOnClickListener((view)->{
                goback();
            });
            rootView.findViewById(R.id.button_save).setOnClickListener((view)->{
                save();
            });
            iv_camera.setOnClickListener((view)->{
                scanQrCode();
            });
            button_stop = rootView.findViewById(R.id.button_stop);
            button_stop.setOnClickListener((view)->{
                scanQrCode();
            });

            // Set up the permission request
            requestPermissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                        // Only CAMERA is requested, so allMatch is true only when it was granted;
                        // the camera is then built at once.
                        boolean allGranted = permissions.values().stream().allMatch(it -> it);
                        if (allGranted) {
                            setupCamera();
                        } else {
                            Toast.makeText(requireContext(), "Camera permission is required to use this feature", Toast.LENGTH_SHORT).show();
                        }
                    });

        }
        return rootView;
    }

    /**
     * popBackStack can throw when the fragment is not attached; that failure is ignored.
     */
    private void goback() {
        try {
            getParentFragmentManager().popBackStack();
        } catch (Exception e){

        }
    }

    /**
     * Each save creates a new single-thread executor. setupWireguard's 0 means success; any other
     * code is formatted into the failure text.
     */
    private void doSave(){
        saving = true;
        String config = text_wireguard_config.getText().toString().trim();
        Executors.newSingleThreadExecutor().execute(()->{
            int ret = QSCtl.instance().setupWireguard(config);

            // The dialog is posted to the UI thread through rootView, since this block runs on the
            // worker.
            rootView.post(()->{
                MessageDialog d;
                if (ret == 0) {
                    d = MessageDialog.dialogWarnMessage(R.string.suceeded_to_setup_wireguard, R.string.information);
                } else {
                    d = MessageDialog.dialogWarnMessage(String.format(UiUtils.getString(R.string.failed_to_setup_wireguard), ret), UiUtils.getString(R.string.warning));
                }
                d.show(getParentFragmentManager(), "wireguard.setup");
            });
            // saving is cleared on the worker right after posting, so a new save can begin before
            // the dialog appears.
            saving = false;
        });
    }

    /**
     * While a save is running further taps are ignored. A blank config, after trimming, shows a
     * dialog with its cancel button visible; only confirming it runs doSave with the empty text.
     */
    private void save(){
        if (saving)
            return;
        if (TextUtils.isEmpty(text_wireguard_config.getText().toString().trim())) {
            MessageDialog d = MessageDialog.dialogInfoMessage(R.string.disable_wireguard_tip, R.string.disable_wireguard);
            d.cancelButtonHidden = false;
            d.setOnDialogClickListener(new MessageDialog.OnDialogClickListener() {
                @Override
                public void onConfirm(MessageDialog dialog, Object tag) {
                    doSave();
                }

                @Override
                public void onCancel(MessageDialog dialog) {

                }
            });
            d.show(getParentFragmentManager(), "disable.wireguard");
        } else {
            doSave();
        }
    }

    /**
     * If start throws, the flag and buttons stay as they were, since the later lines are skipped.
     */
    private void startCamera(){
        try {
            cameraSource.start(surfaceView.getHolder());
            scanning = true;
            button_stop.setVisibility(View.VISIBLE);
            iv_camera.setVisibility(View.GONE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void stopCamera(){
        try {
            // Like startCamera, a failure here leaves scanning and the buttons unchanged.
            cameraSource.stop();
            scanning = false;
            button_stop.setVisibility(View.GONE);
            iv_camera.setVisibility(View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without permission the launcher asks, and its callback builds the camera. With permission,
     * no CameraSource yet means setup; otherwise the tap toggles between start and stop.
     */
    private void scanQrCode() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request camera permission using the new permission request mechanism
            requestPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
        } else {
            if (cameraSource == null) {
                setupCamera();
            } else {
                try {
                    if (!scanning) {
                        startCamera();
                    } else {
                        stopCamera();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setupCamera() {
        // Only QR codes are decoded.
        barcodeDetector = new BarcodeDetector.Builder(requireContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // Add a global layout listener to the SurfaceView
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the camera is built a single time, on the first layout.
                surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get the dimensions (width and height) of the SurfaceView
                int width = surfaceView.getWidth();
                int height = surfaceView.getHeight();

                // Configure the cameraSource with the retrieved dimensions
                cameraSource = new CameraSource.Builder(requireContext(), barcodeDetector)
                        .setRequestedPreviewSize(width, height)
                        .setAutoFocusEnabled(true)
                        .build();

                startCameraPreview();
            }
        });

        // Forces a layout pass so the listener fires even if the view was laid out already.
        surfaceView.requestLayout();

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Only the first detected code is used, and each frame with a code overwrites the
                // field until scanning stops.
                if (barcodes.size() != 0) {
                    requireActivity().runOnUiThread(() -> {
                        String qrCodeValue = barcodes.valueAt(0).displayValue;
                        text_wireguard_config.setText(qrCodeValue);
                    });
                }
            }
        });
    }

    private void startCameraPreview() {
        // The camera starts when the surface is created, if it is not already scanning and
        // permission holds, and stops when the surface is destroyed.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                if (!scanning) {
                    try {
                        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            startCamera();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                if (scanning) {
                    stopCamera();
                }
            }
        });

        // The surface may exist before the callback is added, so a direct start is tried as well;
        // the scanning flag keeps the callback from starting it again.
        if (!scanning) {
            try {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
