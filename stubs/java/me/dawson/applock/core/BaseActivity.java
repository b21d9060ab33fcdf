// Stand-in for the AppLock library's BaseActivity (me.dawson.applock.core): the base of the app's screens.
package me.dawson.applock.core;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
