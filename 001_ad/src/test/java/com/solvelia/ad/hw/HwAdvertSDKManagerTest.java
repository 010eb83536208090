package com.solvelia.ad.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvelia.ad.AdvertSDKManager.AdvertInfo;
import com.solvelia.ad.StandInTestBase;
import com.solvelia.adserver.StandInAdServer.Request;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class HwAdvertSDKManagerTest extends StandInTestBase {

	@Test
	public void getAdvertInfosAsksTheLauncherAddressWithCountryAndChannel() throws Exception {
		HwAdvertSDKManager.init(ctx, 7, "hwchan");
		List<AdvertInfo> ads = HwAdvertSDKManager.getAdvertInfos(ctx, "3", "US", "gp");
		Request r = await("/otheraction/9001");
		assertTrue(r.tls);
		JSONObject body = new JSONObject(r.body);
		assertEquals("US", body.getString("countrycode"));
		assertEquals("gp", body.getString("ShowChannel"));
		assertFalse(body.has("gadid")); // no Google Play on this host
		assertEquals("hwchan", r.header("ChannelID"));
		// Sign must be the MD5 of these header values in exactly this order, then the raw body,
		// then REQUEST_KEY. Reordering the names here breaks the check.
		String signed = joined(r, "PID", "MT", "DivideVersion", "SupPhone", "SupFirm", "IMEI", "IMSI",
				"SessionId", "CUID", "ProtocolVersion", "ChannelID", "Language");
		assertEquals(md5(signed + r.body + HwAdvertSDKManager.REQUEST_KEY), r.header("Sign"));

		assertEquals(1, ads.size());
		AdvertInfo ad = ads.get(0);
		assertEquals("http://img.stand-in.example/301.png", ad.picUrl);
		assertEquals("4.5", ad.rate);
		assertEquals("http://img.stand-in.example/301icon.png", ad.iconUrl);
	}

	@Test
	public void submitCallsHandOnWithoutAHandler() throws Exception {
		AdvertInfo ad = HwAdvertSDKManager.getAdvertInfos(ctx, "3", "US", "gp").get(0);
		HwAdvertSDKManager.submitShowEvent(ctx, ad);
		HwAdvertSDKManager.submitClickEvent(ctx, ad);
		HwAdvertSDKManager.submitStartDownloadEvent(ctx, ad, "com.example.app");
		HwAdvertSDKManager.submitFinishDownloadEvent(ctx, ad, "com.example.app");
		HwAdvertSDKManager.submitInstallAppEvent(ctx, ad, "com.example.app");
		HwAdvertSDKManager.submitInvokeAppEvent(ctx, ad, "com.example.app");
		drain();
		assertEquals(1, to("/show/301").size());
		assertEquals(1, to("/link/301").size());
		assertEquals(1, to("/click/301").size());
		assertEquals(1, to("/track/301").size());
		// Distribution reports must come in call order. Start download is 1, finish download 4,
		// install 5 and invoke 10. Show and click add none here; they go to /show, /link and
		// /click.
		String statTypes = "";
		for (Request report : to("/distributeaction/5002")) {
			statTypes += new JSONObject(report.body).getInt("StatType") + " ";
		}
		assertEquals("1 4 5 10 ", statTypes);
	}
}
