package com.pellania.rotatephoto;

import android.graphics.Canvas;

import com.pellania.framework.screen.Screen;

/**
 * The first screen: it makes sure the art that the screens share is loaded, then hands the start's
 * intent to handleIncomingIntent, which loads a shared photo or goes on to the menu.
 */
public class LoadingScreen extends Screen {

	public LoadingScreen(MainActivity activity) {
		super(activity);
		if (SharedBitmaps.buttonSheet == null) {
			RotatePhotoScreen.loadAssets(activity);
		}
		activity.handleIncomingIntent();
	}

	/**
	 * The answer to the storage permission (code 100) that a shared photo asked for: granted loads
	 * the photo kept in pendingUri, denied goes on to the menu.
	 */
	public void handleLoadResult(boolean granted) {
		if (granted) {
			activity.loadImage(activity.resolveMediaUri(activity.pendingUri));
		} else {
			activity.setScreen(new MenuScreen(activity));
			activity.renderView.invalidate();
		}
	}

	@Override
	public void update(float deltaTime) {
	}

	@Override
	public void lateUpdate(float deltaTime) {
	}

	@Override
	public void draw(Canvas canvas, float deltaTime) {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isTap(int x, int y) {
		return true;
	}

	@Override
	public void onTouchDown(int x, int y) {
	}

	@Override
	public void onTouchEnd(int x, int y) {
	}

	@Override
	public void onTouchUp(int x, int y) {
	}

	@Override
	public void handleKey(int keyCode) {
	}

	@Override
	public void onFling(int deltaX, int deltaY) {
	}
}
