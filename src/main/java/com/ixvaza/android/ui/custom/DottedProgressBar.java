/*
 * Animates five dots in turn on a background thread: each step gives one dot its own drawable,
 * waits 350 ms, resets it to the white drawable, then moves to the next dot and wraps after the
 * last. start() hands this view to a single-thread executor as a Runnable. stop() clears the flag
 * the loop checks once per step. Every view change is posted through the context, which must be an
 * Activity for the casts to succeed.
 */
package com.ixvaza.android.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvaza.android.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DottedProgressBar extends RelativeLayout implements Runnable {

	/**
	 * Index-aligned with dotDrawables: dot i lights up with drawable i.
	 */
	private RelativeLayout[] dots;
	private int[] dotDrawables;
	private boolean running = false;
	private Context context;
	
	public DottedProgressBar(Context context) {
		super(context);	
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.context = context;
		// Passing this as root attaches the inflated layout to this view, so the dot lookups
		// search its children.
		View progressBarView = LayoutInflater.from(context).inflate(R.layout.dotted_progressbar, this);
		
		//create progress bar dots
		dots = new RelativeLayout[5];
		dots[0] = (RelativeLayout) progressBarView.findViewById(R.id.inner_dot1);
		dots[1] = (RelativeLayout) progressBarView.findViewById(R.id.inner_dot2);
		dots[2] = (RelativeLayout) progressBarView.findViewById(R.id.inner_dot3);
		dots[3] = (RelativeLayout) progressBarView.findViewById(R.id.inner_dot4);
		dots[4] = (RelativeLayout) progressBarView.findViewById(R.id.inner_dot5);
		
		//dots drawables
		dotDrawables = new int[]{R.drawable.progressbar_dot1_bg, R.drawable.progressbar_dot2_bg, R.drawable.progressbar_dot3_bg,
               			   		R.drawable.progressbar_dot4_bg, R.drawable.progressbar_dot5_bg};
	}
	
	/**
	 * Each call creates a new executor and submits this view; the loop runs until stop() is
	 * called.
	 */
	public void start() {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(this);
	}
	
	public void stop() {
		this.running = false;
	}
	
	@Override
	public void run() {
		int i = 0;
		running = true;
		while (running) {
			// Wraps the index, e.g. after dot 4 is handled i becomes 5 and resets to 0.
			if (i == dots.length) {
				i = 0;
			}
			
			// Final copy so both posted Runnables see this step's index after i moves on.
			final int currentDotNo = i;
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dots[currentDotNo].setBackgroundResource(dotDrawables[currentDotNo]);
				}
			});
			
			try {
				// Sets how long each dot stays lit; an interrupt is printed and the loop carries
				// on.
				Thread.sleep(350);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dots[currentDotNo].setBackgroundResource(R.drawable.progressbar_white_dot_bg);
				}
			});
			
			i++;
		}
	}
}
