/*
 * Builds pieces directly on a bare FragmentActivity and checks them without going through any
 * screen. The pieces are the sample grid adapter and its cells, a numbered card fragment, the
 * chapter adapter's animation helpers, the sample book data, MyParcelable's parcel round trip and
 * ALog's warning output.
 */
package com.tellenia.line4love;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.etsy.android.grid.util.DynamicHeightTextView;
import com.tellenia.line4love.adapter.ChapterListAdapter;
import com.tellenia.line4love.adapter.SampleAdapter;
import com.tellenia.line4love.adapter.ZBookListData;
import com.tellenia.line4love.ui.NormalCardFragment;
import com.tellenia.util.ALog;
import com.tellenia.util.MyParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The pieces no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

	static int color(View v) {
		// Cell backgrounds are read as ColorDrawables; the cast fails on any other background.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static double ratio(View v) {
		return ((DynamicHeightTextView) v.findViewById(R.id.txt_line1)).getHeightRatio();
	}

	@Test
	public void gridCellsCardAndAnimations() {
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		SampleAdapter cells = new SampleAdapter(a, R.layout.list_item_new);
		// The five sample entries are added twice, giving ten cells, so position 5 is the first
		// cell of the second copy.
		cells.addAll(ZBookListData.generateSampleData());
		cells.addAll(ZBookListData.generateSampleData());
		GridView grid = new GridView(a);
		View c0 = cells.getView(0, null, grid), c1 = cells.getView(1, null, grid), c5 = cells.getView(5, null, grid);
		assertEquals(asList("SAMPLE #0", "Go"), AppTest.texts(c0));
		assertEquals(a.getColor(R.color.orange), color(c0));
		assertEquals(a.getColor(R.color.green), color(c1));
		// Cell 5 repeats cell 0's colour while cell 1 has a different one.
		assertEquals(color(c0), color(c5));
		double r = ratio(c0);
		assertTrue(r >= 1 && r < 1.5);
		// Rebinding position 0 into cell 1's view must give position 0's ratio again, so the ratio
		// follows the position, not the recycled view.
		assertEquals(r, ratio(cells.getView(0, c1, grid)), 0);
		c5.findViewById(R.id.btn_go).performClick();
		// The toast names the clicked cell's position, here 5.
		assertEquals("Button Clicked Position 5", ShadowToast.getTextOfLatestToast());

		Fragment card = NormalCardFragment.newInstance(2);
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
		// newInstance(2) shows CARD 3, the given index plus one.
		assertEquals(asList("CARD 3"), AppTest.texts(card.getView()));

		ChapterListAdapter verses = new ChapterListAdapter(a, new ArrayList<>(), null, "1");
		View v = new View(a);
		// The fade-out is an AnimationSet of two animations, and stopAnimation must clear whatever
		// animation the view holds.
		verses.runFadeOutAnimationOn(a, v);
		assertEquals(2, ((AnimationSet) v.getAnimation()).getAnimations().size());
		verses.stopAnimation(v);
		assertNull(v.getAnimation());
		verses.runScaleAnimation(a, v);
		assertTrue(v.getAnimation() instanceof ScaleAnimation);
		RelativeLayout rows = new RelativeLayout(a);
		// runAnimation sets a layout animation on the group rather than an animation on the view.
		verses.runAnimation(rows);
		assertNotNull(rows.getLayoutAnimation());
	}

	@Test
	public void sampleDataParcelAndLog() {
		// The data is five identical "SAMPLE #" strings, so the number in the cell text "SAMPLE
		// #0" comes from the adapter's position.
		assertEquals(Collections.nCopies(5, "SAMPLE #"), ZBookListData.generateSampleData());
		String[][] fields = {{"1", "2"}, {"news"}, {"tab"}, {"http://a", "http://b"}};
		Parcel p = Parcel.obtain();
		new MyParcelable(fields[0], fields[1], fields[2], fields[3]).writeToParcel(p, 0);
		// The read position is rewound to 0 so createFromParcel reads from the start of what was
		// written.
		p.setDataPosition(0);
		MyParcelable back = MyParcelable.CREATOR.createFromParcel(p);
		p.recycle();
		// The four arrays must come back in the order the constructor took them.
		assertArrayEquals(fields, new String[][] {back.getBBS_type(), back.getBBS_type_name(), back.getTab_type(), back.getWeb_url()});
		ALog.w("PiecesTest", "hello");
		// ShadowLog captures the ALog.w call as a single WARN entry with the tag and message
		// passed in.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PiecesTest");
		assertEquals(1, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("hello", logs.get(0).msg);
	}
}
