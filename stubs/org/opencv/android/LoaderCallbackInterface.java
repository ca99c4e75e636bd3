// Stand-in for OpenCV's Android bridge (org.opencv.android), whose natives run only on Android:
// the result codes that OpenCVLoader hands to the app's callback.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
