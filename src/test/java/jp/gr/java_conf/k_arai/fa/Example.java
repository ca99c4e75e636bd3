package jp.gr.java_conf.k_arai.fa;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start: does the host's part for FaActivity under Robolectric. It launches the app, returns from
 * the settings screen that a first start opens, hands camera frames in through the camera stand-in and
 * prints what the screen shows. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ActivityController<FaActivity> controller = Robolectric.buildActivity(FaActivity.class).setup();
        FaActivity activity = controller.get();
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("FaActivity running; first start opened " + settings.intent.getComponent().getShortClassName()
                + " with sizes " + settings.intent.getStringArrayListExtra("resList"));
        controller.pause();
        shadowOf(activity).receiveResult(settings.intent, FaActivity.RESULT_CANCELED, null);
        controller.resume();

        FaJavaCameraView view = activity.findViewById(R.id.Camera_surface_view);
        Field shown = CameraBridgeViewBase.class.getDeclaredField("mCacheBitmap");
        shown.setAccessible(true);
        Camera.Size size = view.getResolution();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < 3; i++) {
            Arrays.fill(nv21, (byte) (50 + 60 * i));
            view.onPreviewFrame(nv21, null);
            Bitmap screen = (Bitmap) shown.get(view);
            System.out.printf("frame %d passed through FaView: screen shows %dx%d, pixel #%08x%n", i,
                    screen.getWidth(), screen.getHeight(), screen.getPixel(0, 0));
        }
    }
}
