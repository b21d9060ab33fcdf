// Stand-in for the AppLock library's AppLockActivity (me.dawson.applock.core): a plain lock screen.
package me.dawson.applock.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppLockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);

        TextView label = new TextView(this);
        label.setText("Locked");
        root.addView(label);

        Button unlock = new Button(this);
        unlock.setText("Unlock");
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen unlocks without asking for anything, unlike the library's lock
                // screen, which asks for a passcode first.
                finish();
            }
        });
        root.addView(unlock);

        setContentView(root);
    }
}
