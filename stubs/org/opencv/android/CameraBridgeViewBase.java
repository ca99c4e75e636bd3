// Stand-in for OpenCV's Android bridge (org.opencv.android), whose frame drawing calls an Android-only
// native: a SurfaceView that connects the camera, hands each frame to the listener and shows the Mat it
// returns. The camera connects at enableView, as no SurfaceHolder callbacks come on the host.
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import org.opencv.core.Mat;

public abstract class CameraBridgeViewBase extends SurfaceView {
    private static final String TAG = "CameraBridge";

    protected int mFrameWidth;
    protected int mFrameHeight;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected FpsMeter mFpsMeter = null;
    protected Bitmap mCacheBitmap;
    /** The shown frame's bytes and colours, made with mCacheBitmap and reused while the size holds. */
    private byte[] mPixels;
    private int[] mColors;
    private CvCameraViewListener mListener;

    public interface CvCameraViewListener {
        public void onCameraViewStarted(int width, int height);

        public void onCameraViewStopped();

        public Mat onCameraFrame(Mat inputFrame);
    }

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener listener) {
        mListener = listener;
    }

    public void enableView() {
        if (!connectCamera(getWidth(), getHeight())) {
            Log.e(TAG, "Camera is not available");
            return;
        }
        if (mFpsMeter != null)
            mFpsMeter.setResolution(mFrameWidth, mFrameHeight);
        if (mListener != null)
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
    }

    public void disableView() {
        disconnectCamera();
        if (mListener != null)
            mListener.onCameraViewStopped();
    }

    public void setMaxFrameSize(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public void enableFpsMeter() {
        if (mFpsMeter == null) {
            mFpsMeter = new FpsMeter();
            mFpsMeter.setResolution(mFrameWidth, mFrameHeight);
        }
    }

    public void disableFpsMeter() {
        mFpsMeter = null;
    }

    /** Shows what the listener makes of the RGBA frame: kept in mCacheBitmap, drawn when a canvas is had. */
    protected void deliverAndDrawFrame(Mat frame) {
        Mat modified = mListener != null ? mListener.onCameraFrame(frame) : frame;
        if (mCacheBitmap == null || mCacheBitmap.getWidth() != modified.cols() || mCacheBitmap.getHeight() != modified.rows()) {
            mCacheBitmap = Bitmap.createBitmap(modified.cols(), modified.rows(), Bitmap.Config.ARGB_8888);
            mPixels = new byte[(int) (modified.total() * modified.channels())];
            mColors = new int[(int) modified.total()];
        }
        modified.get(0, 0, mPixels);
        // RGBA bytes read as big-endian ints are 0xRRGGBBAA; the bitmap takes 0xAARRGGBB.
        ByteBuffer.wrap(mPixels).asIntBuffer().get(mColors);
        for (int i = 0; i < mColors.length; i++)
            mColors[i] = Integer.rotateRight(mColors[i], 8);
        mCacheBitmap.setPixels(mColors, 0, modified.cols(), 0, 0, modified.cols(), modified.rows());
        if (mFpsMeter != null)
            mFpsMeter.measure();
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, null);
            if (mFpsMeter != null)
                mFpsMeter.draw(canvas, 20, 30);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();
}
