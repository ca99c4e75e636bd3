/*
 * Runs FaActivity under Robolectric and checks what the screen shows. Each test saves a resolution
 * preference and builds the activity. It then feeds NV21 frames straight into the camera view's
 * preview callback and reads back the bitmap the view last produced. Activities started for a
 * result are built from the captured intent while FaActivity is paused, and their result is handed
 * back before it resumes. Private fields of FaActivity, FaView and the camera view are read
 * through reflection.
 */
package jp.gr.java_conf.k_arai.fa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FaActivityTest {
    private ActivityController<FaActivity> mController;
    private Intent mStarted;
    private FaActivity mActivity;
    private FaJavaCameraView mCamera;

    /** Starts FaActivity with this resolution saved, "" for none. */
    private void start(String resolution) {
        // commit writes at once, so FaActivity sees the value when setup builds it; "" makes it
        // act as a first start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("resolution", resolution).commit();
        // setup runs create, start, resume and makes the window visible, so the camera view is
        // already connected.
        mController = Robolectric.buildActivity(FaActivity.class).setup();
        mActivity = mController.get();
        mCamera = mActivity.findViewById(R.id.Camera_surface_view);
    }

    /** Hands in a coloured camera frame of brightness y and returns what the screen shows. */
    private Bitmap frame(int y) throws Exception {
        Camera.Size size = mCamera.getResolution();
        // NV21 is a full luma plane plus half as many interleaved chroma bytes, for example
        // 640*480*3/2 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 60 is away from the neutral middle, so the RGBA result has unequal channels; only
        // the luma plane, the first width*height bytes, gets y.
        Arrays.fill(nv21, (byte) 60);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) y);
        // onPreviewFrame uses only the bytes, so no Camera is needed.
        mCamera.onPreviewFrame(nv21, null);
        // mCacheBitmap holds what the last deliverAndDrawFrame showed.
        return (Bitmap) field(mCamera, CameraBridgeViewBase.class, "mCacheBitmap");
    }

    private int pixel(int y) throws Exception {
        // The frame is uniform, so one corner pixel stands for the whole screen.
        return frame(y).getPixel(0, 0);
    }

    private static boolean gray(int pixel) {
        return Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel);
    }

    private static Object field(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private FaView view() throws Exception {
        // null until FaActivity has made its FaView, as on a first start before settings return.
        return (FaView) field(mActivity, FaActivity.class, "mView");
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
    }

    private boolean touch(int action, float x) {
        // FaView picks the frame from x alone, so the fixed y of 10 does not matter.
        return mActivity.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** Records frames of these brightnesses and returns their pixels as shown. */
    private int[] record(int... ys) throws Exception {
        // BtnRec toggles, so the first click starts recording and the second stops it.
        click(R.id.BtnRec);
        int[] pixels = new int[ys.length];
        for (int i = 0; i < ys.length; i++)
            pixels[i] = pixel(ys[i]);
        click(R.id.BtnRec);
        return pixels;
    }

    /** Runs the activity that FaActivity started for a result, with FaActivity paused. */
    private <T extends Activity> T open(Class<T> type, int requestCode) {
        IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        mStarted = started.intent;
        // The caller is paused before the child runs, as Android does.
        mController.pause();
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the started activity's result back to FaActivity, as Android does. */
    private void back(Activity started) {
        // Passing the captured intent lets receiveResult match it to its request code.
        shadowOf(mActivity).receiveResult(mStarted, shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        mController.resume();
    }

    private SettingActivity openSettings() {
        // Menu item 0 opens the settings, with request code 100.
        shadowOf(mActivity).clickMenuItem(0);
        return open(SettingActivity.class, 100);
    }

    @Test
    public void startShowsCameraFramesThroughFaView() throws Exception {
        start("640x480");
        assertNotNull(view());
        Bitmap shown = frame(100);
        assertEquals(640, shown.getWidth());
        assertEquals(480, shown.getHeight());
        // Colour mode keeps the tinted frame as it is.
        assertFalse(gray(shown.getPixel(0, 0)));
    }

    @Test
    public void firstStartOpensSettingsWithCameraSizes() throws Exception {
        start("");
        assertNull(view());
        SettingActivity settings = open(SettingActivity.class, 100);
        ListPreference list = (ListPreference) settings.findPreference("resolution");
        // The camera under Robolectric reports these two sizes; FaActivity has already chosen
        // 640x480 and stored it.
        assertArrayEquals(new String[] {"320x240", "640x480"}, list.getEntryValues());
        assertEquals("640x480", list.getValue());
        assertEquals("640x480", PreferenceManager.getDefaultSharedPreferences(mActivity).getString("resolution", ""));
        back(settings);
        // Returning from settings is what lets FaActivity make its FaView.
        assertNotNull(view());
    }

    @Test
    public void settingsAreAppliedOnReturn() throws Exception {
        start("640x480");
        FaView before = view();
        SettingActivity settings = openSettings();
        ((CheckBoxPreference) settings.findPreference("file_save")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("fps_disp")).setChecked(true);
        ((ListPreference) settings.findPreference("resolution")).setValue("320x240");
        back(settings);
        assertTrue(FaActivity.fileSave);
        assertNotNull(field(mCamera, CameraBridgeViewBase.class, "mFpsMeter"));
        // A changed resolution makes FaActivity build a new FaView, and frames come out 320 wide.
        assertNotSame(before, view());
        assertEquals(320, frame(100).getWidth());
    }

    @Test
    public void recordKeepsFramesWithFpsAndSavesOnStop() throws Exception {
        start("640x480");
        click(R.id.BtnRec);
        // While recording, the other mode buttons stay disabled until the stop click.
        for (int id : new int[] {R.id.BtnMulti, R.id.BtnColor, R.id.BtnLoad})
            assertFalse(mActivity.findViewById(id).isEnabled());
        frame(50);
        frame(100);
        // fileSave is read at recStop, so setting it just before the stop click is enough for
        // saveFile to run.
        FaActivity.fileSave = true;
        click(R.id.BtnRec);
        for (int id : new int[] {R.id.BtnMulti, R.id.BtnColor, R.id.BtnLoad})
            assertTrue(mActivity.findViewById(id).isEnabled());
        assertEquals(2, ((List<?>) field(view(), FaView.class, "mFrames")).size());
        double[] fps = (double[]) field(view(), FaView.class, "mFpsList");
        // Each fps is tick frequency over the gap since the last frame, so it is positive whenever
        // time advances.
        assertTrue(fps[0] > 0 && fps[1] > 0);
        assertTrue(new File(mActivity.getFilesDir(), view().mFileName + "/1.png").exists());
    }

    @Test
    public void recordingIsCappedByFpsList() throws Exception {
        start("320x240");
        click(R.id.BtnRec);
        double[] fps = (double[]) field(view(), FaView.class, "mFpsList");
        // The loop runs fps.length + 1 times, 101 frames; the last is dropped because the kept
        // count already equals the list length.
        for (int i = 0; i <= fps.length; i++)
            frame(i);
        click(R.id.BtnRec);
        assertEquals(fps.length, ((List<?>) field(view(), FaView.class, "mFrames")).size());
    }

    @Test
    public void colourModeGraysPreviewAndRecording() throws Exception {
        start("640x480");
        click(R.id.BtnColor);
        // Gray mode turns the live preview gray.
        assertTrue(gray(pixel(100)));
        record(100);
        click(R.id.BtnColor);
        // Back in colour, the live preview is tinted again.
        assertFalse(gray(pixel(100)));
        click(R.id.BtnMulti);
        // Multi play returns the kept gray frame before any colour handling, so it stays gray.
        assertTrue(gray(pixel(100)));
    }

    @Test
    public void multiPlayShowsTheTouchedFrame() throws Exception {
        start("640x480");
        int[] recorded = record(40, 120, 200);
        click(R.id.BtnMulti);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.BtnSave).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.BtnRec).getVisibility());
        // Whatever frame comes in, multi play shows the frame at mPos, here 0.
        assertEquals(recorded[0], pixel(90));
        int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        // x = width - 1 gives (width - 1) * 3 / width, just under 3, so frame 2.
        assertTrue(touch(MotionEvent.ACTION_DOWN, width - 1));
        assertEquals(recorded[2], pixel(90));
        // width / 2 gives 1.5, truncated to frame 1.
        touch(MotionEvent.ACTION_MOVE, width / 2);
        assertEquals(recorded[1], pixel(90));
        click(R.id.BtnMulti);
        // Outside multi play FaView declines the touch, so onTouchEvent reports false.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0));
        assertEquals(frame(90).getPixel(0, 0), pixel(90));
        // Brightness 90 matches none of the recorded frames, so the screen is now live.
        assertFalse(Arrays.asList(recorded[0], recorded[1], recorded[2]).contains(pixel(90)));
    }

    @Test
    public void dragOpensSpeedDialogFromLowerFrame() throws Exception {
        start("640x480");
        record(40, 120, 200);
        click(R.id.BtnMulti);
        int width = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        // Down on frame 2 and up on frame 0 counts as a drag, and the dialog gets the lower index
        // first.
        touch(MotionEvent.ACTION_DOWN, width - 1);
        touch(MotionEvent.ACTION_UP, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Frames 0 to 2 span two intervals.
        assertEquals("2", ((TextView) dialog.findViewById(R.id.l_num)).getText().toString());
        double[] fps = (double[]) field(view(), FaView.class, "mFpsList");
        double mean = Double.parseDouble(((TextView) dialog.findViewById(R.id.l_fps)).getText().toString());
        // The shown fps is the mean over the three frames, from the first to the last.
        assertEquals((fps[0] + fps[1] + fps[2]) / 3, mean, 0.01);
        ((EditText) dialog.findViewById(R.id.l_dist)).setText("20");
        dialog.findViewById(R.id.calc).performClick();
        double speed = Double.parseDouble(((TextView) dialog.findViewById(R.id.l_speed2)).getText().toString());
        // Speed is distance over intervals times mean fps, 20 / 2 * mean; integer 20 / 2 is
        // exactly 10.
        assertEquals(20 / 2 * mean, speed, 0.1);
        ((EditText) dialog.findViewById(R.id.l_dist)).setText("");
        // An empty distance must not throw when calc is pressed.
        dialog.findViewById(R.id.calc).performClick();
        // Called directly with the bounds reversed, the dialog still reports the same mean.
        DialogBuilder.showSpeedDialog(mActivity, 2, 0, fps);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(mean, Double.parseDouble(((TextView) dialog.findViewById(R.id.l_fps)).getText().toString()), 0.01);
    }

    @Test
    public void saveWritesFramesAndFps() throws Exception {
        start("640x480");
        record(40, 120);
        click(R.id.BtnMulti);
        click(R.id.BtnSave);
        // mFileName is null after recStart, so saveFile names the folder itself.
        File dir = new File(mActivity.getFilesDir(), view().mFileName);
        // Only the two numbered frames and fps.txt are written.
        assertEquals(Arrays.asList("0.png", "1.png", "fps.txt"), Arrays.asList(dir.list()).stream().sorted().toList());
    }

    @Test
    public void loadsThePickedRecordingIntoMultiPlay() throws Exception {
        start("640x480");
        // Only this recording is saved; the next one, with fileSave off, leaves no folder.
        FaActivity.fileSave = true;
        int[] saved = record(40, 120);
        String name = view().mFileName;
        FaActivity.fileSave = false;
        record(200);
        click(R.id.BtnLoad);
        FileListActivity list = open(FileListActivity.class, 101);
        ListView rows = list.getListView();
        View row = rows.getAdapter().getView(0, null, rows);
        // The single saved folder is row 0, and the adapter shows its name.
        assertEquals(name, ((TextView) row.findViewById(R.id.text1)).getText().toString());
        shadowOf(rows).performItemClick(0);
        back(list);
        // Loading switches FaActivity to multi play with the picked name.
        assertEquals(FaActivity.VIEW_MODE_MULTI, FaActivity.viewMode);
        assertEquals(name, view().mFileName);
        // The loaded frame matches the saved one; PNG is lossless and RGBA to BGR and back keeps
        // the colour.
        assertEquals(saved[0], pixel(90));
        touch(MotionEvent.ACTION_DOWN, mActivity.getWindowManager().getDefaultDisplay().getWidth() - 1);
        assertEquals(saved[1], pixel(90));
        // Android may recreate FaActivity while the list is open: the pick then comes before the camera starts.
        mController = Robolectric.buildActivity(FaActivity.class).create().start();
        mActivity = mController.get();
        shadowOf(mActivity).receiveResult(mStarted, Activity.RESULT_OK, new Intent(name));
        mController.resume();
        assertNotNull(view());
    }

    @Test
    public void backingOutOfFileListChangesNothing() throws Exception {
        start("640x480");
        click(R.id.BtnLoad);
        FileListActivity list = open(FileListActivity.class, 101);
        // No recordings gives an empty list, so the empty view shows the nodata text.
        assertEquals(0, list.getListView().getCount());
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.nodata), empty.getText().toString());
        // Back finishes with the default RESULT_CANCELED, which FaActivity ignores.
        list.onBackPressed();
        back(list);
        assertEquals(FaActivity.VIEW_MODE_PREV, FaActivity.viewMode);
    }

    @Test
    public void aboutOpensInADialog() throws Exception {
        start("640x480");
        SettingActivity settings = openSettings();
        // List position 5 of the preference screen is the about item.
        settings.getPreferenceScreen().onItemClick(null, null, 5, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about));
    }

    @Test
    public void cameraViewResolutionCalls() throws Exception {
        start("640x480");
        Camera camera = (Camera) field(mCamera, JavaCameraView.class, "mCamera");
        Camera.Parameters params = camera.getParameters();
        // The rate is lowered first, so the 30 asserted below can only come from
        // onCameraViewStarted.
        params.setPreviewFrameRate(10);
        camera.setParameters(params);
        mActivity.onCameraViewStarted(640, 480);
        assertEquals(30, camera.getParameters().getPreviewFrameRate());
        // Entry 0 of the resolution list is the 320-wide size, applied at once.
        mCamera.setResolution(mCamera.getResolutionList().get(0));
        assertEquals(320, mCamera.getResolution().width);
        mCamera.setResolution("640x480");
        // The string form clears the list, and the size only takes effect at the next enableView.
        assertNull(mCamera.getResolutionList());
        mCamera.enableView();
        assertEquals(640, mCamera.getResolution().width);
    }
}
