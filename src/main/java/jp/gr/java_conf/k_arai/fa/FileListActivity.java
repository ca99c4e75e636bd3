/*
 * The names are read once in onCreate into mNames, which both the rows and the click handler index
 * by list position, so the picked name always matches its row.
 */
package jp.gr.java_conf.k_arai.fa;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the recordings that FaView.saveFile wrote, each with its first frame. A tap returns the
 * recording's name as the result intent's action.
 */
public class FileListActivity extends ListActivity {
    private String[] mNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        mNames = getFilesDir().list();
        // saveFile names folders yyyyMMdd_HHmmss, so text order is time order, oldest first.
        Arrays.sort(mNames);
        setListAdapter(new ArrayAdapter<String>(this, R.layout.list_row, R.id.text1, mNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // decodeFile gives null if 0.png can't be read, leaving the row's image empty.
                File thumbnail = new File(new File(getFilesDir(), mNames[position]), "0.png");
                ((ImageView) row.findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The name travels as the intent's action, not an extra.
        setResult(RESULT_OK, new Intent(mNames[position]));
        finish();
    }
}
