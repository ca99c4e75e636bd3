// Stand-in for OpenCV's Android bridge (org.opencv.android), whose natives run only on Android:
// the default handling of a failed load, which logs it and closes the activity.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    private static final String TAG = "OpenCV::Loader";
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    public void onManagerConnected(int status) {
        Log.e(TAG, "OpenCV loading failed, status " + status);
        if (mAppContext instanceof Activity)
            ((Activity) mAppContext).finish();
    }
}
