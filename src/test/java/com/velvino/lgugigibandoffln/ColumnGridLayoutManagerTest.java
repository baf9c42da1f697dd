package com.velvino.lgugigibandoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The span count follows the RecyclerView's width on a large screen.
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final RecyclerView recyclerView = new RecyclerView(activity);

	// A 1800 px wide RecyclerView asking for 2 spans, once laid out.
	private int laidOutSpanCount() {
		if (recyclerView.getLayoutManager() == null) {
			recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		}
		activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1800, recyclerView.getWidth());
		return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void largeScreenSpanCountFollowsViewWidth() {
		// Screen 1200 / 2 spans = 600 per column; 1800 / 3 = 600 fits best.
		assertEquals(3, laidOutSpanCount());

		// Attached again, it still aims at the 600 px of the 2 spans asked for.
		activity.setContentView(new View(activity));
		assertEquals(3, laidOutSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void otherScreenKeepsAskedSpanCount() {
		assertEquals(2, laidOutSpanCount());
	}
}
