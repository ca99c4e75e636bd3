// Stand-in for OpenCV's Android bridge (org.opencv.android), whose natives run only on Android and
// come from the separate OpenCV Manager app: this one loads the host's OpenCV natives instead.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    private static final String TAG = "OpenCV::Loader";
    public static final String OPENCV_VERSION_2_4_3 = "2.4.3";

    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        int status = LoaderCallbackInterface.SUCCESS;
        try {
            Loader.load(opencv_java.class);
        } catch (Throwable e) {
            Log.e(TAG, "Cannot load OpenCV natives", e);
            status = LoaderCallbackInterface.INIT_FAILED;
        }
        Callback.onManagerConnected(status);
        return status == LoaderCallbackInterface.SUCCESS;
    }
}
