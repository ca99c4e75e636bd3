/*
 * Extends OpenCV's JavaCameraView with access to the open camera's parameters. This lets the
 * activity list preview sizes, read the current one, change the maximum frame size and raise the
 * preview frame rate.
 */
package jp.gr.java_conf.k_arai.fa;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;

import java.util.List;

import org.opencv.android.JavaCameraView;

public class FaJavaCameraView extends JavaCameraView {
    private static final String TAG = "FA::View";

    public FaJavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }

    public FaJavaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Null when no camera is open, which the settings menu treats as nothing to offer.
     */
    public List<Camera.Size> getResolutionList() {
        return mCamera != null && mCamera.getParameters() != null ? 
                mCamera.getParameters().getSupportedPreviewSizes() : null;
    }

    public void setResolution(Camera.Size resolution) {
        disconnectCamera();
        mMaxWidth = resolution.width;
        mMaxHeight = resolution.height;
        connectCamera(getWidth(), getHeight());
    }

    /**
     * Unlike the Camera.Size overload, this one only disconnects and stores the new limits, e.g.
     * "1280x720" gives 1280 by 720. A string without exactly one x leaves the old limits in place.
     */
    public void setResolution(String size) {
        disconnectCamera();
        String[] res = size.split("x");
        if (res != null && 2 == res.length) {
            mMaxWidth = Integer.valueOf(res[0]);
            mMaxHeight = Integer.valueOf(res[1]);
        }
    }

    public Camera.Size getResolution() {
        return mCamera.getParameters().getPreviewSize();
    }

    /**
     * Picks the highest preview frame rate the camera reports and applies it. Any exception while
     * reading or setting parameters is only logged.
     */
    public void configCameraParameters() {
        try {
            Camera.Parameters params = mCamera.getParameters();
            List<Integer> fpsList = params.getSupportedPreviewFrameRates();
            int fps = 0;
            if (fpsList != null) {
                for (Integer i : fpsList) {
                    fps = Math.max(fps, i);
                }
                if (fps != 0)
                    params.setPreviewFrameRate(fps);
            }
            mCamera.setParameters(params);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
