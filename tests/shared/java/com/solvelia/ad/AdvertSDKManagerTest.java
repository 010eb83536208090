package com.solvelia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.solvelia.adserver.StandInAdServer.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The jobs that both parts offer, through AdvertSDKManager as a host app calls it. */
@Config(shadows = AdvertSDKManagerTest.RecordingWebView.class)
public class AdvertSDKManagerTest extends StandInTestBase {

	/** Keeps what each WebView was given to load, as a WebView reads it: base64, or else URL-encoded up to a '#'. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static and shared by every test, so each test that reads it clears it first.
		 */
		static final List<String> loaded = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			// Base64 data is decoded as UTF-8. Other data is cut at the first raw '#' and then
			// percent-decoded. So a script holding '%' or '#' matches only if the SDK sends it
			// base64 or percent-encoded.
			loaded.add("base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8)
					: Uri.decode(data.split("#")[0]));
		}
	}

	/**
	 * Gives an empty string when the body has no such key.
	 */
	private static String body(Request r, String key) throws Exception {
		return new JSONObject(r.body).optString(key);
	}

	@Test
	public void initPutsProductIntoRequestsAndReadsVersionOncePerProcess() throws Exception {
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "9.9";
		AdvertSDKManager.init(ctx, 43, "chan10");
		AdvertSDKManager.submitExposureEvent(ctx, ads("0").get(2));
		// The ad request made by ads() must carry the pid given to this init as the PID header.
		Request adRequest = to("/otheraction/9004").get(0);
		assertEquals("43", adRequest.header("PID"));
		// the version was read at the process's first init, before this test changed it
		assertNotEquals("9.9", adRequest.header("DivideVersion"));
		// Registration at commonaction/7 must happen before the exposure is charged, and its body
		// must carry the channel and pid from init.
		Request register = await("/commonaction/7");
		assertEquals("chan10", body(register, "Channel"));
		assertEquals("43", body(register, "Pid"));
		await("/show/102");
	}

	@Test
	public void getAdvertInfosSignsTheRequestAndParsesEachPicture() throws Exception {
		List<AdvertInfo> ads = ads("0");
		Request r = await("/otheraction/9004");
		assertEquals("POST", r.method);
		assertEquals("0", body(r, "Position"));
		assertEquals(String.valueOf(ctx.getResources().getDisplayMetrics().widthPixels), body(r, "Width"));
		// Sign must be the MD5 of these header values in this order, then the body, then
		// REQUEST_KEY. The body must also hold the position and the screen width.
		String signed = joined(r, "PID", "MT", "DivideVersion", "SupPhone", "SupFirm", "IMEI", "IMSI",
				"SessionId", "CUID", "ProtocolVersion");
		assertEquals(md5(signed + r.body + AdvertRequestHandler.REQUEST_KEY), r.header("Sign"));

		// 101 has two pictures and two actions; 103, two pictures and one action, is skipped
		assertEquals(3, ads.size());
		// Ad 101 becomes one AdvertInfo per picture, with showIds 101_0 and 101_1. The first takes
		// the H5 action and the second the script action, with its tap area.
		AdvertInfo h5 = ads.get(0), script = ads.get(1), plain = ads.get(2);
		assertEquals("101_0", h5.showId);
		assertEquals("101_1", script.showId);
		assertEquals("http://img.stand-in.example/101b.png", script.picUrl);
		assertEquals("http://h5.stand-in.example/page", h5.h5Url);
		assertEquals("uid=7&from=ad", h5.h5Data);
		assertNull(h5.actionIntent);
		assertEquals("<script>var adContext={id:101};</script>", script.inmobiContextCode);
		assertEquals("adContext.show=1;", script.inmobiShowAction);
		assertEquals("adContext.click=1;", script.inmobiClickAction);
		assertEquals("http://link.stand-in.example/link/101", script.actionIntent);
		assertNull(script.linkUrl);
		assertEquals(new Rect(0, 900, 720, 1280), script.actionArea);
		assertEquals("http://shop.stand-in.example/102", plain.actionIntent);
		assertEquals("http://link.stand-in.example/link/102", plain.linkUrl);
		assertNull(plain.actionArea);

		// With an explicit width and height, the next ad request must send the given height, 200.
		AdvertSDKManager.getAdvertInfos(ctx, "0", 300, 200);
		assertEquals("200", body(to("/otheraction/9004").get(1), "Height"));
	}

	@Test
	public void emptyOrFailedAnswerGivesNoAds() {
		assertTrue(ads("99").isEmpty());
		server.fail("/action.ashx/otheraction/9004");
		assertTrue(ads("0").isEmpty());
	}

	@Test
	public void logoViewShowsAdWordAndDownloadedSourceIcon() throws Exception {
		FrameLayout frame = new FrameLayout(ctx);
		AdvertSDKManager.addAdvertLogoView(ctx, frame, ads("0").get(0));
		waitFor(() -> frame.getChildCount() > 0, "logo container");
		assertEquals(1, frame.getChildCount());
		ViewGroup container = (ViewGroup) frame.getChildAt(0);
		assertEquals(2, container.getChildCount());
		assertNotNull(((ImageView) container.getChildAt(0)).getDrawable());
		assertEquals("广告", ((TextView) container.getChildAt(1)).getText().toString());
		assertEquals("GET", await("/src.png").method);
	}

	@Test
	public void countdownShowsThreeTwoOneThenCallsBack() throws Exception {
		FrameLayout frame = new FrameLayout(ctx);
		boolean[] called = { false };
		AdvertSDKManager.addAdvertLogoAndCountdownView(ctx, frame, ads("0").get(2), () -> called[0] = true);
		waitFor(() -> frame.getChildCount() > 0, "logo container");
		ViewGroup container = (ViewGroup) frame.getChildAt(0);
		assertEquals("广告", ((TextView) container.getChildAt(0)).getText().toString());
		TextView countdown = (TextView) container.getChildAt(1);
		// Starts at 03 and steps down once per simulated second. The callback comes 2.5 s in, half
		// a second after 01 shows: it has not run at 499 ms and has run 1 ms later.
		assertEquals("03", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("02", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("01", countdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
		assertFalse(called[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(called[0]);
	}

	@Test
	public void showRunsScriptRegistersThenPostsSignedChargeOncePerEvent() throws Exception {
		AdvertInfo script = ads("0").get(1);
		Handler handler = new Handler(Looper.getMainLooper());
		RecordingWebView.loaded.clear();
		AdvertSDKManager.submitShowEvent(ctx, handler, script);
		// The script ad charges two addresses, /show/101a and /show/101b. Comparing list positions
		// checks that registration went out before the first charge.
		Request second = await("/show/101b");
		Request register = to("/commonaction/7").get(0);
		assertTrue(server.requests().indexOf(register) < server.requests().indexOf(to("/show/101a").get(0)));
		assertEquals(md5(register.header("NetMode") + "1.1" + register.body + AdvertRequestHandler.REQUEST_KEY_SMART),
				register.header("Sign"));
		assertEquals("POST", second.method);
		assertEquals("1", body(second, "StatType"));
		assertEquals("T", second.header("TerminalID").substring(0, 1));
		assertEquals(md5(second.header("NetMode") + "1.1" + second.header("TerminalID") + second.body
				+ AdvertRequestHandler.REQUEST_KEY_SMART), second.header("Sign"));
		waitFor(() -> !RecordingWebView.loaded.isEmpty(), "show script");
		// The show script must be the ad's context code, followed by its show action inside a
		// script tag.
		assertEquals(script.inmobiContextCode + "<script>adContext.show=1;</script>", RecordingWebView.loaded.get(0));

		// A second show of the same ad must neither charge nor register again.
		AdvertSDKManager.submitShowEvent(ctx, handler, script);
		drain();
		assertEquals(1, to("/show/101a").size());
		assertEquals(1, to("/commonaction/7").size());
	}

	@Test
	public void showOfPlainAdGetsLinkUrlAndReportsByGetAsOptSays() throws Exception {
		// A null Handler is accepted here. Ad 102's show and link addresses must both be fetched
		// by GET.
		AdvertSDKManager.submitShowEvent(ctx, null, ads("0").get(2));
		assertEquals("GET", await("/show/102").method);
		assertEquals("GET", await("/link/102").method);
	}

	@Test
	public void clickRunsScriptAndChargesClickUrlOncePerEvent() throws Exception {
		AdvertInfo script = ads("0").get(1);
		// The '%' and '#' check that the script survives the WebView data encoding; see
		// RecordingWebView.
		script.inmobiClickAction = "adContext.click='100% #1';";
		RecordingWebView.loaded.clear();
		AdvertSDKManager.submitClickEvent(ctx, new Handler(Looper.getMainLooper()), script);
		assertEquals("2", body(await("/click/101"), "StatType"));
		waitFor(() -> !RecordingWebView.loaded.isEmpty(), "click script");
		assertTrue(RecordingWebView.loaded.get(0).endsWith("<script>adContext.click='100% #1';</script>"));
		AdvertSDKManager.submitClickEvent(ctx, null, script);
		drain();
		assertEquals(1, to("/click/101").size());
	}

	@Test
	public void startDownloadAndInstallSendDistributionReports() throws Exception {
		AdvertInfo ad = ads("0").get(2);
		AdvertSDKManager.submitStartDownloadEvent(ctx, ad, "com.example.game");
		AdvertSDKManager.submitInstallAppEvent(ctx, ad, "com.example.game");
		drain();
		List<Request> reports = to("/distributeaction/5002");
		assertEquals(2, reports.size());
		// SP must be 2100 and the package name must go under the key Indentifier as spelled.
		// StatType 1 means start download and 5 means install.
		assertEquals("2100", body(reports.get(0), "SP"));
		assertEquals("com.example.game", body(reports.get(0), "Indentifier"));
		assertEquals("1", body(reports.get(0), "StatType"));
		assertEquals("5", body(reports.get(1), "StatType"));
		assertNotNull(reports.get(0).header("Sign"));
	}

	@Test
	public void finishDownloadChargesTrackUrlThenReports() throws Exception {
		// A finished download must charge the track address with StatType 3, then send the
		// distribution report with StatType 4.
		AdvertSDKManager.submitFinishDownloadEvent(ctx, ads("0").get(0), "com.example.game");
		assertEquals("3", body(await("/track/101"), "StatType"));
		assertEquals("4", body(await("/distributeaction/5002"), "StatType"));
	}

	@Test
	public void invokeSendsNothingPastRegistrationButTheReport() throws Exception {
		AdvertSDKManager.submitInvokeAppEvent(ctx, ads("0").get(0), "com.example.game");
		assertEquals("10", body(await("/distributeaction/5002"), "StatType"));
		// Beyond the ad request and registration, invoking must send only the distribution report.
		List<String> paths = server.requests().stream().map(r -> r.path).collect(Collectors.toList());
		assertEquals(List.of("/action.ashx/otheraction/9004", "/action/commonaction/7",
				"/action.ashx/distributeaction/5002"), paths);
		assertTrue(server.requests().stream().allMatch(r -> r.tls)); // the device's ids go over TLS only
	}

	@Test
	public void ecShowAsksForAnAddressThenGetsIt() throws Exception {
		AdvertSDKManager.submitECShowURL(ctx, -1, 0);
		AdvertSDKManager.submitECShowURL(ctx, 7, 0);
		assertEquals("GET", await("/show/7").method);
		List<Request> asks = to("/otheraction/9031");
		assertEquals(1, asks.size());
		assertTrue(asks.get(0).tls);
		assertEquals("14", body(asks.get(0), "AdSourceID"));
	}

	@Test
	public void exposureChargesEveryCall() throws Exception {
		AdvertInfo ad = ads("0").get(2);
		AdvertSDKManager.submitExposureEvent(ctx, ad);
		AdvertSDKManager.submitExposureEvent(ctx, ad);
		drain();
		// Unlike show, exposure charges on every call, and it sends no link request.
		assertEquals(2, to("/show/102").size());
		assertEquals(1, to("/commonaction/7").size()); // the terminal id is stored and kept
		assertTrue(to("/link/102").isEmpty());
	}

	@Test
	public void noChargeWhenRegistrationFails() throws Exception {
		// With registration answered 500 there is no terminal id, so the exposure must not be
		// charged at all.
		server.fail("/action/commonaction/7");
		AdvertSDKManager.submitExposureEvent(ctx, ads("0").get(2));
		drain();
		assertEquals(1, to("/commonaction/7").size());
		assertTrue(to("/show/102").isEmpty());
	}

	@Test
	public void advertInfoSurvivesParcelAndSerialization() throws Exception {
		List<AdvertInfo> ads = ads("0");
		Parcel parcel = Parcel.obtain();
		// Round-trips ad 101_1 through a Parcel and through Java serialization, and checks that
		// the script code, the Rect tap area and the event id survive both.
		ads.get(1).writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the start.
		parcel.setDataPosition(0);
		AdvertInfo parcelled = AdvertInfo.CREATOR.createFromParcel(parcel);
		assertEquals(ads.get(1).inmobiContextCode, parcelled.inmobiContextCode);
		assertEquals(ads.get(1).actionArea, parcelled.actionArea);
		assertEquals(ads.get(1).eventId, parcelled.eventId);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ads.get(1));
		AdvertInfo copy = (AdvertInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(ads.get(1).inmobiContextCode, copy.inmobiContextCode);
		assertEquals(ads.get(1).actionArea, copy.actionArea);
		assertEquals(ads.get(1).eventId, copy.eventId);
	}
}
