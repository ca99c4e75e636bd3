package jp.gr.java_conf.k_arai.fa;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Processes the camera frames for FaActivity: gray preview, recording and multi play of the recorded
 * frames. The modes are read from FaActivity's public statics.
 */
public class FaView {
    private static final String TAG = "FA::FaView";
    /** Length of the fps list, which caps the recording. */
    private static final int MAX_FRAMES = 100;

    private Context mContext;
    private int mDispWidth;
    private List<Mat> mFrames = new ArrayList<Mat>();
    private double[] mFpsList = new double[MAX_FRAMES];
    private long mLastTick = Core.getTickCount();
    private Mat mGray = new Mat();
    private int mPos = 0;
    private int mDownPos = 0;
    public String mFileName = null;

    public FaView(Context context, int cameraNo, int width, int height, int dispWidth, int dispHeight) {
        mContext = context;
        mDispWidth = dispWidth;
    }

    /** Returns the Mat to show: the kept frame in multi play, else the camera's frame, kept while recording. */
    public Mat processFrame(Mat rgba) {
        long tick = Core.getTickCount();
        double fps = Core.getTickFrequency() / (tick - mLastTick);
        mLastTick = tick;
        if (FaActivity.viewMode == FaActivity.VIEW_MODE_MULTI && !mFrames.isEmpty())
            return mFrames.get(mPos);
        if (FaActivity.colorMode == FaActivity.COLOR_MODE_GRAY) {
            Imgproc.cvtColor(rgba, mGray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.cvtColor(mGray, rgba, Imgproc.COLOR_GRAY2RGBA);
        }
        if (FaActivity.playMode == FaActivity.PLAY_MODE_REC && mFrames.size() < MAX_FRAMES) {
            mFpsList[mFrames.size()] = fps;
            mFrames.add(rgba.clone());
        }
        return rgba;
    }

    /** Drops the old recording. */
    public void recStart() {
        for (Mat frame : mFrames)
            frame.release();
        mFrames.clear();
        mPos = 0;
        mFileName = null;
    }

    public void recStop() {
        if (FaActivity.fileSave)
            saveFile();
    }

    public void multiStart() {
        mPos = 0;
    }

    /** The frames stay kept for the next multi play. */
    public void multiStop() {
    }

    /**
     * In multi play, the touch's x across the display width picks the frame. A drag from one frame to
     * another opens the speed dialog for them.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (FaActivity.viewMode != FaActivity.VIEW_MODE_MULTI || mFrames.isEmpty())
            return false;
        mPos = Math.max(0, Math.min(mFrames.size() - 1, (int) (event.getX() * mFrames.size() / mDispWidth)));
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mDownPos = mPos;
        else if (event.getAction() == MotionEvent.ACTION_UP && mPos != mDownPos)
            DialogBuilder.showSpeedDialog(mContext, Math.min(mDownPos, mPos), Math.max(mDownPos, mPos), mFpsList);
        return true;
    }

    /** Writes the frames as numbered images and their fps into a folder of the app's storage. */
    public void saveFile() {
        if (mFileName == null)
            mFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File dir = new File(mContext.getFilesDir(), mFileName);
        dir.mkdirs();
        Mat bgr = new Mat();
        try {
            FileWriter fps = new FileWriter(new File(dir, "fps.txt"));
            for (int i = 0; i < mFrames.size(); i++) {
                Imgproc.cvtColor(mFrames.get(i), bgr, Imgproc.COLOR_RGBA2BGR);
                Imgcodecs.imwrite(new File(dir, i + ".png").getPath(), bgr);
                fps.write(mFpsList[i] + "\n");
            }
            fps.close();
        } catch (IOException e) {
            Log.e(TAG, "saveFile", e);
        }
        bgr.release();
    }

    /** Reads a recording that saveFile wrote. */
    public void loadFile(String name) {
        recStart();
        File dir = new File(mContext.getFilesDir(), name);
        try {
            Scanner fps = new Scanner(new File(dir, "fps.txt"));
            while (fps.hasNext()) {
                mFpsList[mFrames.size()] = Double.parseDouble(fps.next());
                Mat rgba = new Mat();
                Imgproc.cvtColor(Imgcodecs.imread(new File(dir, mFrames.size() + ".png").getPath()), rgba,
                        Imgproc.COLOR_BGR2RGBA);
                mFrames.add(rgba);
            }
            fps.close();
        } catch (IOException e) {
            Log.e(TAG, "loadFile", e);
        }
    }
}
