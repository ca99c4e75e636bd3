/*
 * Runs the main camera screen. OpenCV is loaded asynchronously on resume, and the camera view is
 * enabled once loading succeeds. Each camera frame is handed to an FaView, which exists only once
 * a preview resolution is known. The public static mode fields hold recording, multi-view and
 * color state; the button handlers change them and setupButton reflects them in which buttons show
 * or are enabled. Settings for file saving, the FPS meter and resolution live in default
 * SharedPreferences and are edited in SettingActivity under request code 100. FileListActivity,
 * under request code 101, returns a file to load into the FaView.
 */
package jp.gr.java_conf.k_arai.fa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;

public class FaActivity extends Activity implements CameraBridgeViewBase.CvCameraViewListener {
    private static final String TAG = "FA::Activity";

    public static final int VIEW_MODE_PREV    = 0;
    public static final int VIEW_MODE_MULTI    = 1;
    public static final int COLOR_MODE_RGBA = 0;
    public static final int COLOR_MODE_GRAY = 1;
    public static final int PLAY_MODE_NORMAL = 0;
    public static final int PLAY_MODE_REC    = 1;
    public static final int PLAY_MODE_FRAME = 2;
    /**
     * These are plain statics, so they outlive the activity instance, and onCreate resets the
     * three modes itself.
     */
    public static             int viewMode = VIEW_MODE_PREV;
    public static             int colorMode = COLOR_MODE_RGBA;
    public static             int playMode = PLAY_MODE_NORMAL;
    /**
     * Loaded from preferences in onCreate and refreshed when SettingActivity returns.
     */
    public static          boolean fileSave = false;
    public static          boolean fpsDisp = false;
    /**
     * Preview size as "WIDTHxHEIGHT", e.g. "640x480". It stays empty until one is stored, which
     * makes onCameraViewStarted open the settings instead of building the view.
     */
    public static        String resolution = null;

    /**
     * Flipped by the camera button, which then reruns setupView with 1 or 0.
     */
    private boolean mCameraChange = false;
    private FaJavaCameraView mOpenCvCameraView;
    /**
     * Created in onCameraViewStarted once a resolution is set, and cleared when the resolution
     * changes. Each use of it below first checks for null.
     */
    private FaView mView = null;

    private Button mBtnRec = null;
    private Button mBtnColor = null;
    private Button mBtnMulti = null;
    private Button mBtnCamera = null;
    private Button mBtnLoad = null;
    private Button mBtnStartPos = null;
    private Button mBtnEndPos = null;
    private Button mBtnSave = null;

    /**
     * Runs after initAsync in onResume. The camera view is enabled only on a successful load; any
     * other status goes to the base class handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i(TAG, "OpenCV loaded successfully");
                    mOpenCvCameraView.enableView();
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    public FaActivity() {
        Log.i(TAG, "Instantiated new " + this.getClass());
    }

    /** アクティビティ生成時に呼ばれます */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Reset before setupView, which picks button labels and icons from these modes.
        viewMode = VIEW_MODE_PREV;
        colorMode = COLOR_MODE_RGBA;
        playMode = PLAY_MODE_NORMAL;
        setContentView(R.layout.main);
        setupView(0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fileSave = prefs.getBoolean(getString(R.string.pref_key_01_1), false);
        fpsDisp = prefs.getBoolean(getString(R.string.pref_key_01_2), false);
        // The empty default means no resolution has been stored yet.
        resolution = prefs.getString(getString(R.string.pref_key_01_3), "");
        mOpenCvCameraView = findViewById(R.id.Camera_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);
        if (fpsDisp)
            mOpenCvCameraView.enableFpsMeter();
        // "640x480" caps frames at 640 by 480. An empty or malformed value splits into one piece,
        // so no limit is set here.
        String[] res = resolution.split("x");
        if (res != null && 2 == res.length)
            mOpenCvCameraView.setMaxFrameSize(Integer.valueOf(res[0]), Integer.valueOf(res[1]));
    }

    /**
     * Finds each button and sets its label, icon and click handler from the current modes.
     * setupButton then settles which buttons are shown and enabled. The camera button calls this
     * again to rebuild everything.
     */
    private void setupView(int no) {
        Log.i(TAG, "setupView");

        //// record start/stop button
        mBtnRec = findViewById(R.id.BtnRec);
        if (playMode == PLAY_MODE_NORMAL) {
            mBtnRec.setText(getString(R.string.btn6));
            mBtnRec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.record, 0, 0);
        } else  {
            mBtnRec.setText(getString(R.string.btn7));
            mBtnRec.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
        }
        mBtnRec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mView == null) 
                    return;

                // Toggles between recording and normal play, switching the button's own label and
                // icon to stop or record to match.
                if (playMode == PLAY_MODE_NORMAL) {
                    mView.recStart();
                    playMode = PLAY_MODE_REC;
                    setupButton();
                    ((Button)v).setText(getString(R.string.btn7));
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
                } else {
                    playMode = PLAY_MODE_NORMAL;
                    mView.recStop();
                    setupButton();
                    ((Button)v).setText(getString(R.string.btn6));
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.record, 0, 0);
                }
            }
        });

        //// color mode button
        mBtnColor = findViewById(R.id.BtnColor);
        if (colorMode == COLOR_MODE_RGBA) {
            mBtnColor.setText(getString(R.string.btn2));
            mBtnColor.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_off, 0, 0);
        } else {
            mBtnColor.setText(getString(R.string.btn3));
            mBtnColor.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_on, 0, 0);
        }
        mBtnColor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the static colorMode and this button's look change here.
                if (colorMode == COLOR_MODE_RGBA) {
                    ((Button)v).setText(getString(R.string.btn3));
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_on, 0, 0);
                    colorMode = COLOR_MODE_GRAY;
                } else {
                    ((Button)v).setText(getString(R.string.btn2));
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star_off, 0, 0);
                    colorMode = COLOR_MODE_RGBA;
                }
            }
        });

        // The start and end position buttons are hidden on every setup.
        mBtnStartPos = findViewById(R.id.BtnStartPos);
        mBtnStartPos.setVisibility(View.GONE);
        mBtnEndPos = findViewById(R.id.BtnEndPos);
        mBtnEndPos.setVisibility(View.GONE);

        //// multi play start/stop button
        mBtnMulti = findViewById(R.id.BtnMulti);
        mBtnMulti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mView == null) 
                    return;

                // Toggles between live preview and multi view, starting or stopping it in FaView
                // before setupButton relabels the button.
                if (viewMode != VIEW_MODE_MULTI) {
                    viewMode = VIEW_MODE_MULTI;
                    mView.multiStart();
                } else {
                    viewMode = VIEW_MODE_PREV;
                    mView.multiStop();
                }
                setupButton();
            }
        });

        mBtnLoad = findViewById(R.id.BtnLoad);
        mBtnLoad.setText(getString(R.string.btn8));
        mBtnLoad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(FaActivity.this, FileListActivity.class);
                // Request code 101 routes the chosen file to onActivityResult.
                startActivityForResult(intent, 101);
            }
        });
        mBtnLoad.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder_l, 0, 0);
        mBtnLoad.setTextSize(12);

        //// capture button for multi play
        mBtnSave = findViewById(R.id.BtnSave);
        mBtnSave.setText(getString(R.string.btn11));
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mView != null)
                    mView.saveFile();
            }
        });
        mBtnSave.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.folder_s, 0, 0);
        mBtnSave.setTextSize(12);

        //// camera change button
        mBtnCamera = findViewById(R.id.BtnCamera);
        mBtnCamera.setText(getString(R.string.btn1));
        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera button's handler flips mCameraChange and rebuilds all button setup.
                mCameraChange = !mCameraChange;
                setupView(mCameraChange ? 1 : 0);
            }
        });
        mBtnCamera.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.switcher, 0, 0);
        mBtnCamera.setTextSize(12);

        setupButton();
    }

    /**
     * While recording, the multi view, color and load buttons are disabled. Multi view hides
     * record and color and shows the save button, and preview does the reverse. The camera button
     * is disabled in both view modes.
     */
    private void setupButton() {
        if (playMode == PLAY_MODE_REC) {
            mBtnMulti.setEnabled(false);
            mBtnColor.setEnabled(false);
            mBtnLoad.setEnabled(false);
        } else {
            mBtnMulti.setEnabled(true);
            mBtnColor.setEnabled(true);
            mBtnLoad.setEnabled(true);
        }

        if (viewMode != VIEW_MODE_MULTI) {
            mBtnMulti.setText(getString(R.string.btn4));
            mBtnMulti.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pictures, 0, 0);
            mBtnRec.setVisibility(View.VISIBLE);
            mBtnColor.setVisibility(View.VISIBLE);
            mBtnCamera.setEnabled(false);
            mBtnSave.setVisibility(View.GONE);
        } else {
            mBtnMulti.setText(getString(R.string.btn5));
            mBtnMulti.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.camera, 0, 0);
            mBtnRec.setVisibility(View.GONE);
            mBtnColor.setVisibility(View.GONE);
            mBtnCamera.setEnabled(false);
            mBtnSave.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to FaView; before it exists they are not consumed.
        return mView == null ? false : mView.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        menu.add("Settings").setIcon(android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        Intent intent = new Intent(this, SettingActivity.class);
        // Returns false without opening the settings while no camera is connected.
        List<Camera.Size> list = mOpenCvCameraView.getResolutionList();
        if (list == null)
            return false;
        ArrayList<String> strList = new ArrayList<String>();
        // Each size becomes "WxH", the same form resolution uses, so 1280 by 720 gives "1280x720".
        for (Camera.Size size : list) {
            strList.add(size.width + "x" + size.height);
        }

        intent.putStringArrayListExtra("resList", strList);
        // With nothing stored, the current preview size is saved as the resolution. The settings
        // screen then opens on it, and later calls skip this branch.
        if (resolution == null || resolution.length() == 0) {
            Camera.Size size = mOpenCvCameraView.getResolution();
            resolution = size.width + "x" + size.height;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString(getString(R.string.pref_key_01_3), resolution).commit();
        }
        intent.putExtra(getString(R.string.pref_s_01_3), resolution);
        // Request code 100 makes onActivityResult re-read the preferences.
        startActivityForResult(intent, 100);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (requestCode == 100) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            fileSave = prefs.getBoolean(getString(R.string.pref_key_01_1), false);

            fpsDisp = prefs.getBoolean(getString(R.string.pref_key_01_2), false);

            String tempResolution = prefs.getString(getString(R.string.pref_key_01_3), "");
            // A new resolution drops the FaView so that the next onCameraViewStarted builds one
            // for the new frame size. Until then onCameraFrame passes frames through unchanged.
            if (!tempResolution.equals(resolution)) {
                mView = null;
                resolution = tempResolution;
                mOpenCvCameraView.setResolution(resolution);
            }
            // The meter is switched on or off each time, since the setting may have changed either
            // way.
            if (fpsDisp)
                mOpenCvCameraView.enableFpsMeter();
            else
                mOpenCvCameraView.disableFpsMeter();
        } else if (requestCode == 101) {
            // Without a result intent, or before onCameraViewStarted has created the FaView, there
            // is nothing to load. The action string carries the chosen file name.
            if (data == null || mView == null)
                return;
            // Loading a file switches to multi view.
            mView.loadFile(data.getAction());
            // Multi view is set here directly, without multiStart, and the buttons are relabelled
            // to match.
            viewMode = VIEW_MODE_MULTI;
            setupButton();
            mView.mFileName = data.getAction();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // disableView stops the camera; onResume enables it again through the loader callback.
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading is asynchronous, and the camera view is enabled from mLoaderCallback, not here.
        OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, this, mLoaderCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOpenCvCameraView != null)
            mOpenCvCameraView.disableView();
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Raises the preview frame rate before any frame is processed.
        mOpenCvCameraView.configCameraParameters();
        if (mView == null) {
            // On a first run with no resolution, the settings screen opens instead, and no FaView
            // is built on this start.
            if (resolution == null || resolution.length() == 0) {
                onOptionsItemSelected(null);
            } else {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                // The FaView gets both the camera frame size and the screen size, e.g. a 640x480
                // frame on a 1920x1080 display.
                mView = new FaView(this, 0, width, height, disp.getWidth(), disp.getHeight());
            }
        }
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(Mat inputFrame) {
        // no view yet (e.g. resolution not chosen): pass the frame through
        if (mView == null)
            return inputFrame;
        // The Mat returned here is what the camera view draws.
        return mView.processFrame(inputFrame);
    }
}
