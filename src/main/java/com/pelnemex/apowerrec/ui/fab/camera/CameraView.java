/*
 * Shows a live camera preview in a TextureView. When the camera shape setting is 1, it also copies
 * each frame into a second TextureView through a circular mask. Once the preview texture is
 * available, openCamera picks a front or back camera according to the orientation setting, chooses
 * its smallest output size and computes the view transform. The device's onOpened starts
 * createPreviewSession, and that session's onConfigured calls updatePreview to begin the repeating
 * request. Failures at each stage go to the CameraCallback. closeCamera, which also runs when the
 * texture is destroyed, releases the session, the device and the callback thread in that order.
 */
package com.pelnemex.apowerrec.ui.fab.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.manager.SettingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraView extends LinearLayout {
		/**
		 * The size in pixels this view shows. It sizes the per-frame copy bitmap and the view
		 * rectangle in updateTransform, and only the three-argument constructor sets it.
		 */
		int previewWidth;
		int previewHeight;
    /**
     * Receives failures. It may stay null, and every call site checks for that.
     */
    CameraCallback callback;
    private Context context;
    private TextureView previewView;
    private TextureView overlayView;
    private CameraDevice cameraDevice;
    private Size previewSize;
    private CaptureRequest.Builder requestBuilder;

    /**
     * Set once the session is configured; closeCamera closes it and clears it.
     */
    private CameraCaptureSession captureSession;

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CameraView(Context context, int previewWidth, int previewHeight) {
        super(context);
        this.context = context;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        initView();
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * Inflates the layout and attaches the texture listener, so opening the camera waits until the
     * preview texture becomes available. A repeated call removes the previous layout first.
     */
    protected void initView() {
        Logger.debug("CameraView", "init");
        if (rootView != null) {
            removeAllViews();
            rootView = null;
        }
        // Sets a thread policy that logs every detected violation, for the thread that runs the
        // constructor.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectAll().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        rootView = LayoutInflater.from(context).inflate(R.layout.fab_camera, null);
        previewView = rootView.findViewById(R.id.camera2_view);
        overlayView = rootView.findViewById(R.id.camera2_view2);
        previewView.setSurfaceTextureListener(surfaceListener);
        addView(rootView);
    }

    /**
     * The session closes before the device, and the callback thread quits last; quitSafely lets
     * callbacks already queued finish first. Each step checks for null, so a second call does
     * nothing.
     */
    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewThread != null) {
            previewThread.quitSafely();
            previewThread = null;
        }
    }

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Logger.debug("CameraView", "初始化 texture view w:" + width + "H" + ":" + height);
            // One bitmap of the given preview size is made for each texture, and getBitmap reuses
            // it on every frame instead of allocating a new one.
            previewBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.RGB_565);
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
            // Nothing draws to the texture any more: the camera stops streaming to it and returning
            // true lets the view release it. A new texture opens the camera again.
            closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Shape 1 draws the masked copy on the overlay. Any other shape hides the overlay and
            // leaves only the plain preview.
            if (SettingManager.getInstance().getCameraShape() == 1) {
                if (overlayView.getVisibility() == GONE) {
                    overlayView.setVisibility(VISIBLE);
                }

                // getBitmap fills previewBitmap in place. If it returns null, this frame is
                // skipped.
                final Bitmap bitmap = previewView.getBitmap(previewBitmap);
                if (bitmap != null) {
                    Canvas overlayCanvas = overlayView.lockCanvas();
										try {
												int w = bitmap.getWidth();
												int h = bitmap.getHeight();

												// The circle is drawn under overlayMatrix, which
												// maps buffer coordinates to view coordinates.
												// restore then drops that matrix, so the bitmap is
												// painted unscaled, and SRC_IN keeps bitmap pixels
												// only where the circle was drawn.
												overlayCanvas.save();
												overlayCanvas.setMatrix(overlayMatrix);
												overlayCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

												Paint paint = new Paint();
												paint.setAntiAlias(true);
												paint.setStyle(Paint.Style.FILL);

												// Worked case for a 300x300 view and a 640x480
												// preview: scale is 0.625, so the radius is 300/1.25
												// = 240, centred at (150,150). overlayMatrix turns
												// this into a 150 by 112.5 ellipse, and the
												// overlay's own transform stretches the height by
												// 4/3, giving a circle of radius 150 that spans the
												// view's width.
												overlayCanvas.drawCircle(w / 2, w / 2, w / (scale * 2f), paint); // 画一个圆
												paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
												overlayCanvas.restore();
												overlayCanvas.drawBitmap(bitmap, new Matrix(), paint); // 在做好的遮罩上绘制bitmap
										} catch (Exception e) {
												e.printStackTrace();
										} finally {
                        // Posting in finally releases the canvas lock even when drawing throws, so
                        // the next frame can lock it again.
                        overlayView.unlockCanvasAndPost(overlayCanvas);
										}
                }

            } else {
                previewView.setAlpha(1f);

                if (overlayView.getVisibility() == VISIBLE) {
                    overlayView.setVisibility(GONE);
                }
            }
        }
    };

    private void openCamera() {
        CameraManager cameraManager = (CameraManager) context.getSystemService(context.CAMERA_SERVICE);
        try {
            int orientation = SettingManager.getInstance().getCameraOrientation();
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                // Orientation 0 skips back cameras, so a front camera is chosen. Any other value
                // skips front cameras. Only the first camera that matches is opened.
                if (orientation == 0) {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }
                } else {
                    if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Uses the smallest output size by area; for example, between 640x480 and 1280x720
                // it picks 640x480. previewSize must be set before updateTransform runs, because
                // that method returns early without it.
                previewSize = Collections.min(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)), new PreviewSizeComparator());
                Logger.debug("CameraView", "mPreviewSize:" + previewSize.getWidth() + "/" + previewSize.getHeight());
                updateTransform();

                // A null handler delivers the device callbacks on the current thread's looper.
                // onDisconnected and onError only close the device; neither of them calls the
                // callback.
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        Logger.debug("openCamera onOpened");
                        cameraDevice = camera;
                        createPreviewSession();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        Logger.debug("openCamera Disconnected");
                        camera.close();
                        cameraDevice = null;
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Logger.debug("openCamera onError");
                        camera.close();
                        cameraDevice = null;
                    }
                }, null);
                // Stops after the first matching camera. If no camera matches, nothing is opened
                // and no callback runs.
                break;
            }
        } catch (Exception e) {
            // Exceptions, such as a SecurityException from openCamera, and Errors as well, both
            // end in onOpenFailed.
            Logger.error(e, "相机无法打开：");
            if (callback != null)
                callback.onOpenFailed();
        } catch (Error error) {
            Logger.error(error, "相机无法打开：");
            if (callback != null)
                callback.onOpenFailed();
        }
    }

    protected void createPreviewSession() {
        // Needs an open device, an available texture and a chosen size. If any of these is
        // missing, the method returns without reporting anything.
        if (cameraDevice == null || !previewView.isAvailable() || previewSize == null) {
            Logger.debug("createCameraPreviewSession return 掉了！");
            return;
        }
        SurfaceTexture texture = previewView.getSurfaceTexture();
        if (texture == null) {
            Logger.debug("createCameraPreviewSession texture 为空");
            return;
        }
        if (previewSize == null) {
            Logger.debug("createCameraPreviewSession mPreviewSize 为空");
            return;
        }
        Logger.debug("CameraView", "mPreviewSize :" + previewSize.getWidth() + "/" + previewSize.getHeight());
        // The texture buffer takes the same preview size that updateTransform used, so the
        // transform matches the frames that arrive.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            Logger.debug("createCameraPreviewSession createCaptureRequest");
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The same surface is both the request target and the session's only output; a
            // request's targets must be among the session's outputs.
            requestBuilder.addTarget(surface);
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(surface);
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Logger.debug("createCameraPreviewSession onConfigured");
                    captureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Logger.debug("createCameraPreviewSession 摄像头配置失败");

                    if (callback != null)
                        callback.onConfigureFailed();
                }
            }, null);
        } catch (CameraAccessException e) {
            Logger.error(e, "配置摄像头失败！error:");
            if (callback != null) {
                callback.onConfigureFailed();
            }
        }
    }

    protected void updatePreview() {
        if (cameraDevice == null || requestBuilder == null) {
            Logger.debug("updatePreview mCameraDevice为空");
            return;
        }
        Logger.info("CameraView", "updatePreview");
        // Continuous-picture autofocus is set on the builder before the builder is turned into the
        // repeating request.
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // Each session gets a handler thread for the capture callbacks; closeCamera stops it.
        HandlerThread thread = new HandlerThread("CameraPreview");
        thread.start();
        previewThread = thread;
        Handler backgroundHandler = new Handler(thread.getLooper());
        try {
            // The request repeats until the session closes, and capture results arrive on the
            // handler thread.
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onRuntimeError();
        } catch (Exception e) {
            Logger.error(e, "run time error:");
            if (callback != null)
                callback.onRuntimeError();
        }

    }

    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // These builder changes apply only to requests built from it afterwards, not to the
            // repeating request that is already running.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    };

    /**
     * Recomputes the transform, for example after the display rotates. It does nothing before a
     * preview size has been chosen.
     */
    public void refresh() {
        updateTransform();
    }

    /**
     * Maps buffer coordinates to view coordinates; the overlay draws its circle mask through it.
     */
    Matrix overlayMatrix = new Matrix();

    private void updateTransform() {
        try {
            if (previewView == null || previewSize == null) {
                return;
            }

            WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int rotation = window.getDefaultDisplay().getRotation();
            Matrix matrix = new Matrix();

            RectF viewRect = new RectF(0, 0, previewWidth, previewHeight);
            // The buffer rectangle is the preview size with width and height swapped; the next
            // steps centre it on the view.
            RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());

            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            overlayMatrix.setRectToRect(bufferRect, viewRect, Matrix.ScaleToFit.FILL);

            // Crops to the centre: the view is first mapped onto the buffer, then scaled by the
            // larger of the two ratios. For a 300x300 view and a 640x480 preview, FILL scales x by
            // 1.6 and y by about 2.13; scale is max(0.469, 0.625) = 0.625, leaving x at 1.0 and y
            // at 1.333, so the width fits and the height is cropped.
            float scale = Math.max(viewRect.width() / previewSize.getWidth(), viewRect.height() / previewSize.getHeight());
            matrix.postScale(scale, scale, centerX, centerY);

            // Stored for the circle radius used in onSurfaceTextureUpdated.
            this.scale = scale;

            // Rotates opposite to the display: 90 becomes 270 and 270 becomes 90. Any other value
            // adds no rotation.
            switch (rotation) {
                case Surface.ROTATION_0:
                    matrix.postRotate(0, centerX, centerY);
                    break;
                case Surface.ROTATION_90:
                    matrix.postRotate(270, centerX, centerY);
                    break;
                case Surface.ROTATION_180:
                    matrix.postRotate(180, centerX, centerY);
                    break;
                case Surface.ROTATION_270:
                    matrix.postRotate(90, centerX, centerY);
                    break;
            }

            // Both views get the same matrix, so the masked copy lines up with the preview.
            overlayView.setTransform(matrix);
            previewView.setTransform(matrix);
        } catch (Exception e) {
            Logger.error(e, "run time error:");
            if (callback != null)
                callback.onRuntimeError();
        }
    }

    /**
     * The reused copy target for each frame; it is recycled and cleared when the texture is
     * destroyed.
     */
    Bitmap previewBitmap;
    /**
     * The callback thread of the running repeating request; updatePreview sets it and closeCamera
     * quits it.
     */
    HandlerThread previewThread;
    float scale = 1f;
    View rootView;

    static class PreviewSizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Compares sizes by area in long, so large sizes cannot overflow an int; signum keeps
            // the result to -1, 0 or 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
