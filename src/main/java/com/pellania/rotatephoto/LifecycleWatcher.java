package com.pellania.rotatephoto;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pellania.framework.impl.AndroidFastRenderView;
import com.pellania.framework.impl.ObjectPool;
import com.pellania.framework.screen.Shapes;

import java.util.ArrayList;
import java.util.List;

/**
 * The render view's touch input and the activity's pause/resume watcher. A gesture that the
 * screen's isTap calls a plain tap is released on the UI thread (touchEnd, then touchUp unless
 * it was flung); any other gesture is queued as events, typed as MotionEvent's actions, for the
 * render loop's update() to read through getEvents.
 */
public class LifecycleWatcher implements View.OnTouchListener, Application.ActivityLifecycleCallbacks {

	public interface LifecycleCallback {
		void onPaused();

		void onResumed();
	}

	MainActivity activity;
	GestureDetector gestureDetector;
	ObjectPool<Shapes.Bounds> eventPool;
	List<Shapes.Bounds> eventBuffer = new ArrayList<>();
	List<Shapes.Bounds> events = new ArrayList<>();
	List<LifecycleCallback> callbacks = new ArrayList<>();
	boolean tapping = true;
	boolean flung = false;
	/**
	 * A tap's release may restart the render thread (posted) while touchUp starts a zoom, which
	 * only onDraw animates: once the restart has run, the zoom gets the view back.
	 */
	final Runnable zoomDrawer = new Runnable() {
		@Override
		public void run() {
			AndroidFastRenderView view = activity.renderView;
			if (view.animating) {
				view.setDrawingEnabled(false);
				view.invalidate();
			}
		}
	};

	public LifecycleWatcher(MainActivity activity) {
		this.activity = activity;
		eventPool = new ObjectPool<>(new ObjectPool.ObjectFactory<Shapes.Bounds>() {
			@Override
			public Shapes.Bounds create() {
				return new Shapes.Bounds();
			}
		}, 100);
		gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
				if (!tapping) return false;
				// The image is thrown from where it stands; computeScroll moves it and stops it.
				flung = true;
				AndroidFastRenderView view = LifecycleWatcher.this.activity.renderView;
				view.scroller.fling((int) view.destRect.left, (int) view.destRect.top,
						(int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
						Integer.MIN_VALUE, Integer.MAX_VALUE);
				ViewCompat.postInvalidateOnAnimation(view);
				LifecycleWatcher.this.activity.getScreen().onFling((int) up.getX(), (int) up.getY());
				return true;
			}
		});
		activity.renderView.setOnTouchListener(this);
		activity.getApplication().registerActivityLifecycleCallbacks(this);
	}

	/**
	 * The events queued since the last call; the list is reused, so it is read before the next
	 * call.
	 */
	public synchronized List<Shapes.Bounds> getEvents() {
		for (Shapes.Bounds event : events) {
			eventPool.release(event);
		}
		events.clear();
		events.addAll(eventBuffer);
		eventBuffer.clear();
		return events;
	}

	public void addCallback(LifecycleCallback callback) {
		callbacks.add(callback);
	}

	private synchronized void addEvent(int type, int x, int y) {
		Shapes.Bounds event = eventPool.acquire();
		event.type = type;
		event.x = x;
		event.y = y;
		eventBuffer.add(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AndroidFastRenderView view = activity.renderView;
		int x = (int) event.getX();
		int y = (int) event.getY();
		gestureDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Events of an earlier gesture that the render loop did not read are dropped.
			synchronized (this) {
				for (Shapes.Bounds old : eventBuffer) {
					eventPool.release(old);
				}
				eventBuffer.clear();
			}
			view.scroller.forceFinished(true);
			flung = false;
			view.touchDown(x, y);
			tapping = activity.getScreen().isTap(x, y);
			if (!tapping) {
				addEvent(MotionEvent.ACTION_DOWN, x, y);
				view.startThread();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!tapping) addEvent(MotionEvent.ACTION_MOVE, x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!tapping) {
				addEvent(MotionEvent.ACTION_UP, x, y);
			} else {
				view.touchEnd(x, y);
				if (!flung) view.touchUp(x, y);
				view.post(zoomDrawer);
			}
			break;
		}
		return true;
	}

	@Override
	public void onActivityResumed(Activity a) {
		if (a != activity) return;
		for (LifecycleCallback callback : callbacks) {
			callback.onResumed();
		}
	}

	@Override
	public void onActivityPaused(Activity a) {
		if (a != activity) return;
		for (LifecycleCallback callback : callbacks) {
			callback.onPaused();
		}
	}

	@Override
	public void onActivityDestroyed(Activity a) {
		if (a == activity) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity a, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity a) {
	}

	@Override
	public void onActivityStopped(Activity a) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity a, Bundle outState) {
	}
}
