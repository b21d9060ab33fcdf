/*
 * Drives the launcher under Robolectric and prints the text of each screen it reaches. It builds
 * MainActivity and opens whatever activity that launch asked to start. It then walks every pager
 * position, waiting before it reads the tab fragment's views.
 */
package com.tellenia.line4love;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellenia.line4love.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here: the launcher activity under Robolectric, talking to the
 * content server stand-in, and prints what each screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The shadow hands out each started intent once; null means the launcher started nothing,
		// so no extra screen is printed.
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			// The started intent names its target only by class name, so the class is loaded by
			// reflection; this is the unchecked cast the method's SuppressWarnings covers.
			Class<? extends Activity> shown = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(shown, next).setup().get();
			System.out.println("== " + shown.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
		}
		ViewPager pager = main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			settle(1500);
			// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so
			// rebuilding that tag finds the fragment for position i once the wait before it has
			// let the page be created.
			Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			System.out.println("== " + pager.getAdapter().getPageTitle(i) + ": " + texts(page.getView()));
		}
	}
}
