/*
 * Shows the ground_ assets in a three-column grid built in code. Tapping an item opens
 * PreviewActivity for it, with the same adapter feeding the grid and resolving the tapped
 * position.
 */
package com.brivemex.appleslivewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

public class GalleryActivity extends Activity {

    private static final int COLUMNS = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the wallpapers are the ground_ assets
        final ClockIconsAdapter adapter = new ClockIconsAdapter(this, "ground_", COLUMNS);
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is passed through Ncdr.encryptName before use, and the result goes into
                // both extras, so PreviewActivity receives one name under both fileName and
                // previewFileName.
                String fileName = Ncdr.encryptName((String) adapter.getItem(position));
                Intent intent = new Intent(GalleryActivity.this, PreviewActivity.class);
                intent.putExtra("fileName", fileName);
                intent.putExtra("previewFileName", fileName);
                startActivity(intent);
            }
        });
        setContentView(grid);
    }
}
