/*
 * Posts the loader Runnable to the Android main looper again and again, waiting up to time ms
 * between posts. stop_loader ends the loop, and resume_loader cuts the current wait short.
 * start_loader calls Thread.start, so it can succeed only once per instance.
 */
package com.eq4096.up.unity;

import android.os.Handler;
import android.os.Looper;

import com.eq4096.up.debug.debug;

public class LoadThread extends Thread{
	public boolean running = false;
	public Runnable loader = null;
	public int time = 0;
	public boolean woken = false;
	
    public LoadThread(Runnable r, int timeout) {
		loader = r;
		time = timeout;
    }
	public void start_loader(){
		running = true;
		start();
	}
	public void stop_loader(){
		if(running){
			synchronized(this){
				running = false;
				notify();
			}
		}
	}
	public void resume_loader(){
		synchronized(this){
			woken = true;
			// The thread is notified only while it is blocked; otherwise woken stays set and the
			// next wait in run is skipped.
			if(Thread.State.TIMED_WAITING == this.getState() || Thread.State.WAITING == this.getState()){
				notify();
			}
		}
	}
    public void run() {
         while(running){
			 debug.out("run loader");
			 try{
			 Handler mainhandler = new Handler(Looper.getMainLooper());
			 mainhandler.post(loader);
			 synchronized(this){
			 // Posts again after time ms, or sooner when resume_loader or stop_loader calls notify
			 // or was called since the last post.
			 if(running && !woken) this.wait(time);
			 woken = false;}
			 }catch(Exception e){e.printStackTrace();}
		 }
    }
}
