/*
 * Screen shown when external storage is not mounted. Its static closed flag tells PostsActivity
 * not to open it again after the user has dismissed it with OK, unless the launch intent carried a
 * "root" extra.
 */
package ru.qualatix.myreader.feeds;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ru.qualatix.myreader.R;

public final class UnmountedActivity extends Activity {
    public static boolean isClosed() { return closed; }
    public static void setClosed(boolean value) { closed = value; }
    private static boolean closed = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unmounted);
 
        // Each time the screen is created it counts as open again.
        closed = false;
        
        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getIntent().hasExtra("root")) {
                    closed = true;
                }
                finish();
            }
        });
    }
}
