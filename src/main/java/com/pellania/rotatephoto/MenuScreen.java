package com.pellania.rotatephoto;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.pellania.framework.screen.Screen;

/**
 * The menu: one row for each picker (gallery, camera, Google Photos, files), each behind the
 * storage permission it needs, and a last row that switches the sound and shows a cross while it
 * is off. Back ends the app.
 */
public class MenuScreen extends Screen {
	/**
	 * The launchPicker request code of each picker row, top to bottom.
	 */
	static final int[] PICKERS = { 5, 6, 7, 8 };
	/**
	 * Set while a picker is open, so that a second pick cannot start; onActivityResult clears it.
	 */
	public boolean pickStarted = false;
	PhotoLayer background;
	PhotoLayer[] buttons = new PhotoLayer[5];

	public MenuScreen(final MainActivity activity) {
		super(activity);
		// minis.png holds the five rows' art, one above the other; bgbutt.png is the plate behind
		// them.
		Bitmap sheet = SharedBitmaps.menuSheet.getBitmap();
		int rowHeight = sheet.getHeight() / buttons.length;
		int width = (int) DensityUtil.dpToPx(activity, 240);
		int height = (int) DensityUtil.dpToPx(activity, 60);
		int gap = (int) DensityUtil.dpToPx(activity, 12);
		int left = (activity.renderView.getWidth() - width) / 2;
		int top = (activity.renderView.getHeight() - buttons.length * (height + gap)) / 2;
		Rect buttonScreenRect = new Rect();
		Rect iconSourceRect = new Rect();

		for (int i = 0; i < buttons.length; i++) {
			int buttonTop = top + i * (height + gap);
			buttonScreenRect.set(left, buttonTop, left + width, buttonTop + height);
			iconSourceRect.set(0, i * rowHeight, sheet.getWidth(), (i + 1) * rowHeight);
			buttons[i] = new PhotoLayer(sheet, buttonScreenRect, iconSourceRect, i);
		}
		buttons[4].showCross = !activity.soundOn;

		Bitmap plate = SharedBitmaps.menuBackground.getBitmap();
		buttonScreenRect.set(left - gap, top - gap, left + width + gap, top + buttons.length * (height + gap));
		iconSourceRect.set(0, 0, plate.getWidth(), plate.getHeight());
		background = new PhotoLayer(plate, buttonScreenRect, iconSourceRect, -1);

		View privacyPolicy = activity.rootLayout.findViewById(R.id.privacy_policy);
		privacyPolicy.setVisibility(View.VISIBLE);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openUrl(activity.getString(R.string.privacy_url));
			}
		});
	}

	/**
	 * Runs once the storage permission for a picker is granted.
	 */
	public void startPick(int requestCode) {
		pickStarted = true;
		activity.retriedLoad = false;
		activity.launchPicker(requestCode);
	}

	private void press(PhotoLayer button) {
		if (activity.soundOn) {
			SharedBitmaps.clickSound.play();
		}
		if (button.id == 4) {
			activity.toggleSound();
			button.showCross = !activity.soundOn;
		} else if (!pickStarted) {
			// The camera writes its photo into Pictures; the other pickers read.
			String permission = button.id == 1 ? Manifest.permission.WRITE_EXTERNAL_STORAGE
					: Manifest.permission.READ_EXTERNAL_STORAGE;
			int requestCode = PICKERS[button.id];
			if (activity.requestPermissionIfNeeded(permission, requestCode)) {
				startPick(requestCode);
			}
		}
	}

	private PhotoLayer buttonAt(int x, int y) {
		for (PhotoLayer button : buttons) {
			if (button.dstRect.contains(x, y)) {
				return button;
			}
		}
		return null;
	}

	@Override
	public void onTouchDown(int x, int y) {
		PhotoLayer button = buttonAt(x, y);
		if (button != null) {
			button.shift();
			activity.renderView.invalidate();
		}
	}

	@Override
	public void onTouchUp(int x, int y) {
		// A press runs when the release lands on the button that the touch went down on.
		PhotoLayer button = buttonAt(x, y);
		if (button != null && button.isShifted()) {
			press(button);
		}
		for (PhotoLayer b : buttons) {
			b.unshift();
		}
		activity.renderView.invalidate();
	}

	@Override
	public boolean isTap(int x, int y) {
		// Every touch on the menu is a tap, drawn by onDraw.
		activity.renderView.setDrawingEnabled(false);
		return true;
	}

	@Override
	public void draw(Canvas canvas, float deltaTime) {
		background.draw(canvas);
		for (PhotoLayer button : buttons) {
			button.draw(canvas);
		}
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public void update(float deltaTime) {
	}

	@Override
	public void lateUpdate(float deltaTime) {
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
	public void onTouchEnd(int x, int y) {
	}

	@Override
	public void handleKey(int keyCode) {
	}

	@Override
	public void onFling(int deltaX, int deltaY) {
	}
}
