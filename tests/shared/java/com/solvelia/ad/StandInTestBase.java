package com.solvelia.ad;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.felink.sdk.common.ThreadUtil;
import com.solvelia.adserver.StandInAdServer;
import com.solvelia.adserver.StandInAdServer.Request;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in ad server from stubs/ in this JVM, points Java's proxy settings at it and trusts its key pair. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

	/**
	 * Static, so one server and its proxy settings serve every test in this JVM; only reset runs
	 * per test.
	 */
	protected static StandInAdServer server;
	protected Context ctx;

	@Before
	public void startStandIn() throws Exception {
		if (server == null) {
			server = new StandInAdServer(new String(Files.readAllBytes(Paths.get("../stubs/ads.json")),
					StandardCharsets.UTF_8));
			Path keys = Files.createTempFile("stand-in", ".p12");
			// The value start returns becomes the proxy port for both schemes.
			useStandIn(String.valueOf(server.start(0, keys)), keys);
		}
		server.reset();
		ctx = RuntimeEnvironment.getApplication();
		AdvertSDKManager.init(ctx, 42, "chan9");
	}

	/** Sends this JVM's http and https requests to the stand-in at port and trusts its key pair in keys. */
	static void useStandIn(String port, Path keys) throws Exception {
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", port);
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(StandInAdServer.tls(keys).getSocketFactory());
	}

	@After
	public void drainPool() throws InterruptedException {
		drain();
	}

	/** Waits until the SDK's single worker has run all that was queued so far, and what that queued. */
	protected static void drain() throws InterruptedException {
		// Two rounds: the first latch queues behind all pending tasks, and tasks those tasks queue
		// land after it, so the second round waits for them too; deeper chains are not covered.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			ThreadUtil.executeOnSingleThreadPool(done::countDown);
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	protected static List<Request> to(String path) {
		// Matching by suffix, so a request to any path ending in path counts.
		return server.requests().stream().filter(r -> r.path.endsWith(path)).collect(Collectors.toList());
	}

	/** The first request to a path that ends with path, waiting up to ten seconds for it. */
	protected static Request await(String path) throws InterruptedException {
		waitFor(() -> !to(path).isEmpty(), "a request to " + path);
		return to(path).get(0);
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	protected static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
		// 1000 rounds of 10 ms sleep make the ten-second limit.
		for (int i = 0; i < 1000; i++) {
			// Idling first runs main-thread callbacks the worker posted before done is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("no " + what);
	}

	/** The values of the named headers, joined in that order, as the SDK joins them for the Sign. */
	protected static String joined(Request r, String... headers) {
		String joined = "";
		for (String h : headers) {
			// No separator, so headers valued "1" and "2" join to "12".
			joined += r.header(h);
		}
		return joined;
	}

	protected static String md5(String s) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		// The width pads leading zeros BigInteger drops, keeping all 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	/** The ads at a position, fetched as the host app does. */
	protected List<AdvertSDKManager.AdvertInfo> ads(String pos) {
		return AdvertSDKManager.getAdvertInfos(ctx, pos);
	}
}
