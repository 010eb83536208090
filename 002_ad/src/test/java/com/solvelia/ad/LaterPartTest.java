package com.solvelia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.solvelia.adserver.StandInAdServer.Request;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The jobs that only 002_ad offers: video reports, the V2 logo view, refreshing a logo container, https reports. */
public class LaterPartTest extends StandInTestBase {

	/**
	 * Returns the first direct child of group that is of type, or null. It does not search deeper,
	 * so callers pass the container that holds the view.
	 */
	private static <T extends View> T child(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (type.isInstance(group.getChildAt(i))) {
				return type.cast(group.getChildAt(i));
			}
		}
		return null;
	}

	@Test
	public void countdownOnAFrameWithLogoRefreshesThatContainerAndKeepsTheIcon() throws Exception {
		FrameLayout frame = new FrameLayout(ctx);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(frame);
		AdvertSDKManager.addAdvertLogoView(ctx, frame, ads("0").get(2));
		waitFor(() -> frame.getChildCount() > 0, "logo container");
		ViewGroup container = (ViewGroup) frame.getChildAt(0);
		// Ad 102 brings no source icon, so any ImageView found later can only come from refreshing
		// this same container.
		assertEquals(null, child(container, ImageView.class));

		AdvertInfo withIcon = ads("1").get(0);
		withIcon.adLogoText = "推广";
		AdvertSDKManager.addAdvertLogoAndCountdownView(ctx, frame, withIcon, null);
		waitFor(() -> child(container, ImageView.class) != null, "source icon in the container");
		// Still one child: the countdown call reused the existing container rather than adding
		// one, and its label now shows the ad's own adLogoText.
		assertEquals(1, frame.getChildCount());
		assertEquals("推广", child(container, TextView.class).getText().toString());
	}

	@Test
	public void skipCountdownCountsToZeroOrStopsOnATap() throws Exception {
		FrameLayout frame = new FrameLayout(ctx);
		frame.layout(0, 0, 480, 800);
		boolean[] counted = { false }, skipped = { false };
		AdvertSDKManager.addAdvertLogoAndCountdownViewV2(ctx, frame, ads("0").get(2), 40, () -> counted[0] = true,
				() -> skipped[0] = true);
		waitFor(() -> frame.getChildCount() == 2, "skip button and ad word");
		TextView skip = child((ViewGroup) frame.getChildAt(0), TextView.class);
		assertEquals("跳过 3", skip.getText().toString());
		TextView word = (TextView) frame.getChildAt(1);
		assertEquals("广告", word.getText().toString());
		FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) word.getLayoutParams();
		// The label is placed at the right edge and the given 40 px above the bottom. For example,
		// a label 100 px tall gets a top margin of 800 - 100 - 40 = 660.
		assertEquals(480 - at.width, at.leftMargin);
		assertEquals(800 - at.height - 40, at.topMargin);
		// Each simulated second lowers the skip label by one, from 3. The count callback must not
		// run before the label reaches 0 at the end of the loop.
		for (int n = 2; n >= 0; n--) {
			assertFalse(counted[0]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("跳过 " + n, skip.getText().toString());
		}
		assertTrue(counted[0]);
		assertFalse(skipped[0]);

		counted[0] = false;
		FrameLayout tapped = new FrameLayout(ctx);
		AdvertSDKManager.addAdvertLogoAndCountdownViewV2(ctx, tapped, ads("0").get(2), 0, () -> counted[0] = true,
				() -> skipped[0] = true);
		waitFor(() -> tapped.getChildCount() == 2, "skip button");
		TextView tapSkip = child((ViewGroup) tapped.getChildAt(0), TextView.class);
		// A tap runs the skip callback at once and stops the timer. Four simulated seconds later
		// the label still shows 3, and the count callback never ran.
		tapSkip.performClick();
		assertTrue(skipped[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("跳过 3", tapSkip.getText().toString());
		assertFalse(counted[0]);
	}

	@Test
	public void videoShowAndClickChargeOncePerEventSharingTheShowAndClickLists() throws Exception {
		AdvertInfo video = ads("1").get(0);
		AdvertSDKManager.submitVideoShowEvent(ctx, video);
		AdvertSDKManager.submitVideoClickEvent(ctx, video);
		// Video show and click report StatType 21 and 22. Awaiting both means the repeat calls
		// below surely come after them.
		assertEquals(21, new JSONObject(await("/videoshow/201").body).getInt("StatType"));
		assertEquals(22, new JSONObject(await("/videoclick/201").body).getInt("StatType"));
		// After one video show and click, neither a second video show nor a plain show or click of
		// the same ad may send anything. None may reach /show or /click either.
		AdvertSDKManager.submitVideoShowEvent(ctx, video);
		AdvertSDKManager.submitShowEvent(ctx, null, video);
		AdvertSDKManager.submitClickEvent(ctx, null, video);
		drain();
		assertEquals(1, to("/videoshow/201").size());
		assertEquals(1, to("/videoclick/201").size());
		assertTrue(to("/show/201").isEmpty());
		assertTrue(to("/click/201").isEmpty());
	}

	@Test
	public void videoPlayReportsEachCallToTheTrackOfItsState() throws Exception {
		AdvertInfo video = ads("1").get(0);
		// Relies on the state constants from VIDEO_PLAY_CREATE_VIEW to VIDEO_PLAY_SKIP being
		// consecutive. The extra PAUSE checks that play events, unlike show and click, report on
		// every call.
		for (int state = AdvertSDKManager.VIDEO_PLAY_CREATE_VIEW; state <= AdvertSDKManager.VIDEO_PLAY_SKIP; state++) {
			AdvertSDKManager.submitVideoPlayEvent(ctx, video, state);
		}
		AdvertSDKManager.submitVideoPlayEvent(ctx, video, AdvertSDKManager.VIDEO_PLAY_PAUSE);
		drain();
		List<String> tracks = new ArrayList<String>();
		for (Request r : server.requests()) {
			if (r.path.startsWith("/track/")) {
				// substring(7) drops the leading "/track/", pairing each track name with its
				// StatType.
				tracks.add(r.path.substring(7) + " " + new JSONObject(r.body).getInt("StatType"));
			}
		}
		assertEquals(List.of("creativeView 10", "start 11", "firstQuartile 12", "midPoint 13", "thirdQuartile 14",
				"complete 15", "pause 16", "resume 17", "skip 18", "pause 16"), tracks);
	}

	@Test
	public void httpsReportGoesOutAsGetOverHttps() throws Exception {
		AdvertInfo ad = ads("0").get(0);
		ad.showUrl = "https://track.service.example/show/tls";
		AdvertSDKManager.submitExposureEvent(ctx, ad);
		Request r = await("/show/tls");
		assertEquals("GET", r.method);
		assertTrue(r.tls);
	}
}
