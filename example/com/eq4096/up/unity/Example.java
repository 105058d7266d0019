package com.eq4096.up.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eq4096.up.core.UP;
import com.eq4096.up.core.service;
import com.eq4096.up.core.service_callback;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the host's part: sets UP.act, UP.client and service.config, creates UnityPlugin and hands
 * it the requests, one a line. Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example{
	@Test
	public void run() throws Exception{
		UP.act = Robolectric.buildActivity(Activity.class).setup().get();
		UP.client = (service_callback.listener) (result, ret) -> System.out.println("client: " + ret + " " + result);
		String params = new String(Files.readAllBytes(Paths.get(System.getProperty("params", "example/unity_params.json"))), "UTF-8");
		service.config = new JSONObject().put("unity_params", params);
		UnityPlugin plugin = new UnityPlugin();
		System.out.println("info: " + plugin.getInfo());
		run_loaders();
		service_callback.listener callback = (result, ret) -> System.out.println("callback: " + ret + " " + result);
		for(String line : Files.readAllLines(Paths.get(System.getProperty("requests", "example/requests.txt")))){
			System.out.println("request: " + line);
			plugin.exec(line, callback);
			run_loaders();
		}
	}

	/** Lets the main looper run what the loader threads post, in short rounds while they wait. */
	static void run_loaders() throws InterruptedException{
		for(int i = 0; i < 20; i++){
			Thread.sleep(10);
			boolean waiting = true;
			for(List<ADInfo> list : UnityPlugin.ad.values()){
				for(ADInfo a : list){
					if(a.loader_thread != null && a.loader_thread.getState() != Thread.State.TIMED_WAITING) waiting = false;
				}
			}
			if(waiting) shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
