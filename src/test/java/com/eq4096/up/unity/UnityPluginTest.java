/*
 * Drives UnityPlugin under Robolectric against the com.unity3d.ads classes, which answer listeners
 * on the calling thread. Each test builds a plugin from a unity_params string put into
 * service.config. It then lets the loader threads and the main looper run, and checks the events
 * UP.client records and the answers the request callback receives. setUp stops leftover loader
 * threads and clears the static UnityPlugin.ad map, because that state outlives each plugin and
 * test. Waiting works by polling: the looper is idled only while the loader threads wait, so their
 * posted work runs between their rounds.
 */
package com.eq4096.up.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest{
	/**
	 * Three codes: v has two video placements, with v1 given count 100 and v2 given none; i has
	 * one interstitial; x has no adtype, and the first test expects its entry never to load.
	 */
	static final String PARAMS = "{gameid:'g1',ad_config:["
		+ "{code:'v',adtype:'video',ad:[{pos:'v1',count:100},{pos:'v2'}]},"
		+ "{code:'i',adtype:'interstitial',ad:[{pos:'i1'}]},"
		+ "{code:'x',ad:[{pos:'x1'}]}]}";
	/** UP.client's events as "event ret data-or-error". */
	final List<String> events = new ArrayList<String>();
	/** What the request callbacks get, as "ret json". */
	final List<String> answers = new ArrayList<String>();
	/**
	 * The shared request callback stores each answer as ret, a space, then the JSON text, e.g. "0
	 * {...}".
	 */
	final service_callback.listener answer = (result, ret) -> answers.add(ret + " " + result);
	Activity activity;

	@Before
	public void setUp() throws Exception{
		// Loader threads from an earlier test may still be alive, so each is stopped before the
		// static map is cleared, keeping its posts out of this test's looper.
		for(List<ADInfo> list : UnityPlugin.ad.values()){
			for(ADInfo a : list){
				if(a.loader_thread != null) a.loader_thread.stop_loader();
			}
		}
		UnityPlugin.ad.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UP.act = activity;
		// Records the event name, ret, then data, or error when data is absent, e.g. "ready 0 v1"
		// or "ready -2 f1;INITIALIZE_FAILED;not initialized".
		UP.client = (service_callback.listener) (result, ret) -> {
			try{
				JSONObject j = new JSONObject(result);
				events.add(j.getString("event") + " " + ret + " " + j.optString("data", j.optString("error")));
			}catch(Exception e){throw new RuntimeException(e);}
		};
	}

	/**
	 * The params go into service.config before the constructor runs, so the plugin sees them when
	 * it is made.
	 */
	static UnityPlugin plugin(String params) throws Exception{
		service.config = new JSONObject().put("unity_params", params);
		return new UnityPlugin();
	}

	/** Runs the main looper in short rounds, whenever the loader threads wait, until done holds (2 s at most). */
	static void await(BooleanSupplier done, List<? extends Thread> loaders) throws InterruptedException{
		// 400 rounds of 5 ms bound the wait to about 2 s plus idle time; running out is not a
		// failure here, and the caller's assertions catch it.
		for(int i = 0; i < 400 && !done.getAsBoolean(); i++){
			Thread.sleep(5);
			// The looper is idled only when every loader is WAITING or TIMED_WAITING, so it never
			// runs while a thread is mid-round; allMatch on an empty list is true, so with no
			// loaders it idles every round.
			if(loaders.stream().allMatch(t -> t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING)){
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/**
	 * Collects the loader threads present at call time; entries without one, such as code x, are
	 * skipped.
	 */
	void awaitEvents(int n) throws InterruptedException{
		List<Thread> loaders = new ArrayList<Thread>();
		for(List<ADInfo> list : UnityPlugin.ad.values()){
			for(ADInfo a : list){
				if(a.loader_thread != null) loaders.add(a.loader_thread);
			}
		}
		await(() -> events.size() >= n, loaders);
	}

	@Test
	public void startUpLoadsEachPlacementAndReportsReady() throws Exception{
		plugin(PARAMS);
		awaitEvents(3);
		// Loads finish in an order that varies between runs, so events are sorted before
		// comparing.
		Collections.sort(events);
		assertEquals(Arrays.asList("ready 0 i1", "ready 0 v1", "ready 0 v2"), events);
		// a code with no adtype gets an entry that never loads
		assertEquals(1, UnityPlugin.ad.get("x").size());
		assertFalse(UnityPlugin.ad.get("x").get(0).ready);
	}

	@Test
	public void failedLoadsReportReadyWithError() throws Exception{
		plugin("{gameid:'',ad_config:[{code:'i',adtype:'interstitial',ad:[{pos:'f1'}]}]}");
		awaitEvents(1);
		// An empty gameid makes initialize fail, so load reports INITIALIZE_FAILED; the event
		// carries ret -2 and the text pos;error;message.
		assertEquals(Arrays.asList("ready -2 f1;INITIALIZE_FAILED;not initialized"), events);
		assertFalse(UnityPlugin.ad.get("i").get(0).ready);
	}

	@Test
	public void unsupportedDeviceSkipsSetUpForGood() throws Exception{
		int sdk = Build.VERSION.SDK_INT;
		// 18 is below the threshold of 19 in isSupported; the finally restores the static field
		// for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try{
			UnityPlugin p = plugin(PARAMS);
			p.onResume("", null);
			p.onPause("", null);
			assertTrue(UnityPlugin.ad.isEmpty());
		}finally{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void getInfoNamesThePluginAndItsMethods() throws Exception{
		JSONObject info = new JSONObject(plugin(PARAMS).getInfo());
		assertEquals("UNITY", info.getString("name"));
		String support = info.getJSONArray("support").toString();
		assertTrue(support.contains("\"has_ad\"") && support.contains("\"get_ad\""));
	}

	@Test
	public void hasAdAnswersOnlyOnceAPlacementIsReady() throws Exception{
		UnityPlugin p = plugin(PARAMS);
		p.exec("{method:'has_ad',type:'video',code:'v'}", answer);
		// Before any load finishes, has_ad sends no answer at all rather than a negative one.
		assertEquals(0, answers.size());
		awaitEvents(3);
		p.exec("{method:'has_ad',type:'video',code:'v'}", answer);
		assertEquals(Arrays.asList("0 {\"method\":\"has_ad\",\"type\":\"video\",\"code\":\"v\",\"ret\":0}"), answers);
	}

	@Test
	public void getAdShowsAndLoadsAgainAfterTheFinish() throws Exception{
		UnityPlugin p = plugin(PARAMS);
		awaitEvents(3);
		events.clear();
		p.exec("{method:'get_ad',type:'video',code:'v'}", answer);
		// the placement just shown (v1 nearly always) is not ready, so the other one is shown
		p.exec("{method:'get_ad',type:'video',code:'v'}", answer);
		// show calls its listener synchronously, so both get_ad calls have produced their six
		// events by the time exec returns.
		assertEquals(6, events.size());
		String pos = events.get(0).substring("show 0 ".length());
		String other = "v1".equals(pos) ? "v2" : "v1";
		assertEquals(Arrays.asList("show 0 " + pos, "finish 0 " + pos + ":COMPLETED", "reward 0 " + pos + ":COMPLETED",
			"show 0 " + other, "finish 0 " + other + ":COMPLETED", "reward 0 " + other + ":COMPLETED"), events);
		// Events 6 and 7 are the reloads that follow each finish; sorting removes their order.
		awaitEvents(8);
		assertEquals(Arrays.asList("ready 0 v1", "ready 0 v2"), Arrays.asList(events.get(6), events.get(7)).stream().sorted().toList());

		// a skipped video gets no reward
		events.clear();
		// viewerSkips is static, so the finally resets it and later shows complete.
		UnityAds.viewerSkips = true;
		try{
			p.exec("{method:'get_ad',type:'video',code:'v'}", answer);
		}finally{
			UnityAds.viewerSkips = false;
		}
		pos = events.get(0).substring("show 0 ".length());
		assertEquals(Arrays.asList("show 0 " + pos, "finish 0 " + pos + ":SKIPPED"), events);

		events.clear();
		p.exec("{method:'get_ad',type:'interstitial',code:'i'}", answer);
		assertEquals(Arrays.asList("show 0 i1", "finish 0 i1:COMPLETED"), events);
		// get_ad reports only through UP.client events; the request callback receives nothing.
		assertTrue(answers.isEmpty());
	}

	@Test
	public void failedShowReportsErrorAndLoadsAgain() throws Exception{
		// the first entry is nearly always shown first; the second get_ad must then pick the other
		UnityPlugin p = plugin("{gameid:'g1',ad_config:[{code:'d',adtype:'interstitial',ad:[{pos:'p',count:100},{pos:'p'}]}]}");
		awaitEvents(2);
		events.clear();
		p.exec("{method:'get_ad',type:'interstitial',code:'d'}", answer);
		p.exec("{method:'get_ad',type:'interstitial',code:'d'}", answer);
		// Both entries share placement p, and the loaded set holds p once, so the first show
		// removes it and the second fails with NOT_READY and ret -2.
		assertEquals(Arrays.asList("show 0 p", "finish 0 p:COMPLETED", "show -2 p:NOT_READY:not loaded"), events);
		assertFalse(UnityPlugin.ad.get("d").get(0).ready || UnityPlugin.ad.get("d").get(1).ready);
		awaitEvents(5);
		assertEquals(Arrays.asList("ready 0 p", "ready 0 p"), events.subList(3, events.size()));
	}

	@Test
	public void countZeroIsNeverPicked() throws Exception{
		UnityPlugin p = plugin("{gameid:'g1',ad_config:[{code:'w',adtype:'interstitial',ad:[{pos:'z',count:0},{pos:'y'}]}]}");
		awaitEvents(2);
		events.clear();
		p.exec("{method:'get_ad',type:'interstitial',code:'w'}", answer);
		// With count 0, z gets an empty range, so y is the one shown.
		assertEquals("show 0 y", events.get(0));
		// z alone is ready now, with an empty range
		p.exec("{method:'has_ad',type:'interstitial',code:'w'}", answer);
		// With only z ready, has_ad sends no answer.
		assertTrue(answers.isEmpty());
	}

	@Test
	public void badRequestsComeBackWithError() throws Exception{
		UnityPlugin p = plugin(PARAMS);
		awaitEvents(3);
		p.exec("not json", answer);
		p.exec("{method:'has_ad',type:'video'}", answer);
		p.exec("{method:'pay',code:'v'}", answer);
		// Unparsable text comes back as is with -2; a missing code gets ret -2; an unknown method
		// is answered as pay_result with "exception" fields.
		assertEquals(Arrays.asList("-2 not json",
			"-2 {\"method\":\"has_ad\",\"type\":\"video\",\"ret\":-2}",
			"-2 {\"method\":\"pay_result\",\"code\":\"v\",\"order\":\"exception\",\"orderId\":\"exception\",\"ret\":-2}"), answers);

		p.exec("{method:'has_ad',type:'video',code:'nope'}", answer);
		p.exec("{method:'has_ad',type:'nativeward',code:'v'}", answer);
		// An unknown code or an unsupported type gets no answer, so the count stays at 3.
		assertEquals(3, answers.size());
	}

	@Test
	public void pluginMadeBeforeTheActivitySetsUpOnResume() throws Exception{
		// With no activity the constructor sets nothing up; onResume does it once UP.act is set.
		UP.act = null;
		UnityPlugin p = plugin(PARAMS);
		assertTrue(UnityPlugin.ad.isEmpty());
		UP.act = activity;
		p.onResume("", null);
		awaitEvents(3);
		assertEquals(3, events.size());
	}

	@Test
	public void destroyHidesTheContainer() throws Exception{
		ADInfo a = new ADInfo();
		plugin(PARAMS).createviewgroup(a, new JSONObject());
		a.destroy();
		assertEquals(View.GONE, a.container.getVisibility());
	}

	@Test
	public void loaderPostsAgainWhenResumedAndEndsWhenStopped() throws Exception{
		AtomicInteger posts = new AtomicInteger();
		// With a 60 s timeout, only resume_loader can bring the second post within the 2 s wait.
		LoadThread t = new LoadThread(posts::incrementAndGet, 60000);
		t.start_loader();
		await(() -> posts.get() == 1, Arrays.asList(t));
		t.resume_loader();
		await(() -> posts.get() == 2, Arrays.asList(t));
		assertEquals(2, posts.get());
		t.stop_loader();
		t.join(2000);
		assertFalse(t.isAlive());
	}

	@Test
	public void loaderPostsAgainAfterItsTimeout() throws Exception{
		AtomicInteger posts = new AtomicInteger();
		// A 20 ms timeout lets the thread post again without being resumed; three posts show that
		// it repeats.
		LoadThread t = new LoadThread(posts::incrementAndGet, 20);
		t.start_loader();
		await(() -> posts.get() >= 3, Arrays.asList(t));
		assertTrue(posts.get() >= 3);
		t.stop_loader();
		t.join(2000);
		assertFalse(t.isAlive());
	}
}
