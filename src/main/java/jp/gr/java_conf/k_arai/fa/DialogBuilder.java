/*
 * Shows a speed measurement dialog for a span of frames. calc reads the distance typed into the
 * dialog and averages the per-frame rates in fpsList over the span. It then fills in the frame
 * count, the mean rate and two speeds. It runs once when the dialog opens and again on each press
 * of the calc button, so a new distance followed by a press updates the results.
 */
package jp.gr.java_conf.k_arai.fa;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class DialogBuilder {
    private static DecimalFormat twoPlaces = new DecimalFormat("0.00");
    public static EditText mEditView = null;

    public static void showSpeedDialog(
                Context con, final int start, final int end, final double[] fpsList) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);
        final View inputView = LayoutInflater.from(con).inflate(R.layout.speed, null);
        alertDialog.setView(inputView);
        alertDialog.setTitle("スピード測定");

        calc(inputView, start, end, fpsList);
        
        Button btn = inputView.findViewById(R.id.calc);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calc(inputView, start, end, fpsList);
            }
        });
        alertDialog.show();
    }
    
    private static void calc(View inputView, int start, int end, double[] fpsList) {
        float dist;
        try {
            dist = Float.valueOf(((EditText)inputView.findViewById(R.id.l_dist)).getText().toString());
        } catch (NumberFormatException e) {
            // No number in the distance field: nothing is recalculated.
            return;
        }
        // These are the frames elapsed between the two marks, and the averaged span holds one more
        // entry. For example, start 5 and end 2 give frame 3, and indexes 2 to 5 are summed and
        // divided by 4.
        int frame = Math.abs(end - start);
        double fps = 0.0;
        // Both ends are indexes into fpsList, in either order.
        for (int i = Math.min(start, end); i <= Math.max(start, end); i++) {
            fps += fpsList[i];
        }
        fps /= frame + 1;
        ((TextView)inputView.findViewById(R.id.l_num)).setText(String.valueOf(frame));
        ((TextView)inputView.findViewById(R.id.l_fps)).setText(twoPlaces.format(fps));
        // Distance per frame times frames per second gives distance per second. Multiplying by
        // 3600/1000 turns metres per second into kilometres per hour. For example, 10 over 30
        // frames at 30 fps gives 36 here and 10 below.
        double speed = dist / frame * fps * 3600 / 1000;
        double speedPerSecond = dist / frame * fps;
        ((TextView)inputView.findViewById(R.id.l_speed)).setText(twoPlaces.format(speed));
        ((TextView)inputView.findViewById(R.id.l_speed2)).setText(twoPlaces.format(speedPerSecond));
    }
}
