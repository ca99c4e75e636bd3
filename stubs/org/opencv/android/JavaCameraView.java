// Stand-in for OpenCV's Android bridge (org.opencv.android), whose natives run only on Android: opens
// android.hardware.Camera, turns each NV21 preview frame into RGBA with Imgproc and hands it on.
package org.opencv.android;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class JavaCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {
    protected Camera mCamera;
    /** The frame buffers, made once the camera connects and reused for every frame. */
    private Mat mYuv;
    private Mat mRgba;

    public JavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public JavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the camera at the largest preview size within mMaxWidth x mMaxHeight (no cap when unset). */
    @Override
    protected boolean connectCamera(int width, int height) {
        mCamera = Camera.open();
        if (mCamera == null)
            return false;
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if ((mMaxWidth <= 0 || size.width <= mMaxWidth) && (mMaxHeight <= 0 || size.height <= mMaxHeight)
                    && (best == null || size.width * size.height > best.width * best.height))
                best = size;
        }
        if (best != null)
            params.setPreviewSize(best.width, best.height);
        mCamera.setParameters(params);
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mFrameWidth = size.width;
        mFrameHeight = size.height;
        mYuv = new Mat(mFrameHeight + mFrameHeight / 2, mFrameWidth, CvType.CV_8UC1);
        mRgba = new Mat();
        mCamera.setPreviewCallback(this);
        mCamera.startPreview();
        return true;
    }

    @Override
    protected void disconnectCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            mYuv.release();
            mRgba.release();
        }
    }

    public void onPreviewFrame(byte[] frame, Camera camera) {
        mYuv.put(0, 0, frame);
        Imgproc.cvtColor(mYuv, mRgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        deliverAndDrawFrame(mRgba);
    }
}
