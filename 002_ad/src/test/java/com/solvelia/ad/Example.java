package com.solvelia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.felink.sdk.common.ThreadUtil;
import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.solvelia.adserver.StandInAdServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a host app's part, under Robolectric, against the stand-in ad server
 * already running on 127.0.0.1 at -Dadserver.port (8090 unless given), trusting the key pair it made.
 * Not in the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void hostApp() throws Exception {
		StandInTestBase.useStandIn(System.getProperty("adserver.port", "8090"), StandInAdServer.KEYS);
		Context ctx = RuntimeEnvironment.getApplication();

		AdvertSDKManager.init(ctx, 42, "example");
		List<AdvertInfo> ads = AdvertSDKManager.getAdvertInfos(ctx, AdvertSDKManager.TYPE_THEMESHOP_LOADING);
		for (AdvertInfo ad : ads) {
			System.out.println("ad " + ad.showId + " \"" + ad.name + "\" " + ad.picUrl);
		}
		// Takes the second ad, so at least two must come back; otherwise get throws
		// IndexOutOfBoundsException.
		AdvertInfo ad = ads.get(1);

		FrameLayout frame = new FrameLayout(ctx);
		CountDownLatch countedDown = new CountDownLatch(1);
		AdvertSDKManager.addAdvertLogoAndCountdownView(ctx, frame, ad, countedDown::countDown);
		// The countdown only advances when Robolectric runs the main looper. Each pass moves it
		// 100 ms and sleeps 20 ms of real time so that work on other threads can go on. After 100
		// passes, about ten seconds of looper time, it stops waiting whether or not the callback
		// came.
		for (int i = 0; i < 100 && countedDown.getCount() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Assumes the logo container is the frame's first child. If nothing was added, the cast
		// gives null and the loop below throws.
		ViewGroup logo = (ViewGroup) frame.getChildAt(0);
		for (int i = 0; i < logo.getChildCount(); i++) {
			System.out.println("logo view: " + logo.getChildAt(i).getClass().getSimpleName()
					+ (logo.getChildAt(i) instanceof TextView ? " " + ((TextView) logo.getChildAt(i)).getText() : ""));
		}
		System.out.println("countdown callback: " + (countedDown.getCount() == 0));

		Handler handler = new Handler(Looper.getMainLooper());
		AdvertSDKManager.submitShowEvent(ctx, handler, ad);
		AdvertSDKManager.submitClickEvent(ctx, handler, ad);
		for (int i = 0; i < 2; i++) { // the reports, and what they queue, run on the SDK's worker
			// The single-thread pool runs jobs in order, so a no-op queued behind the reports runs
			// only after them. A second round also covers jobs those reports queued in turn. A 30
			// s timeout is not checked.
			CountDownLatch sent = new CountDownLatch(1);
			ThreadUtil.executeOnSingleThreadPool(sent::countDown);
			sent.await(30, TimeUnit.SECONDS);
		}
		// Runs whatever the reports posted back through the main-looper Handler.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("show and click reported; the stand-in ad server printed each request");
	}
}
