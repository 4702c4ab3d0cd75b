/*
 * Shows a floating overlay of navigation buttons and turns taps on them into key events sent
 * through a root shell. onCreate reads the saved side, color, orientation and size, builds the
 * window with buildViews, and registers four local broadcast receivers that re-apply color,
 * orientation, size or button order. It also starts a timer that dims the launcher icon.
 * onStartCommand moves the service to the foreground and opens the shell: a libsuperuser su shell
 * running "input keyevent" on API 24+, or ShellKeyInjector below that. The drag listeners,
 * expand/collapse and rotation handling all share layoutParams, savedY and isLeft, and onDestroy
 * writes side, orientation and size back to preferences.
 */
package wq.myhomebutton;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import eu.chainfire.libsuperuser.Shell;
import wq.myhomebutton.input.ShellKeyInjector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FloatingService extends Service {
	/**
	 * Set true in onCreate and false in onDestroy, so other classes can see whether the overlay is
	 * up without binding.
	 */
	public static boolean isRunning = false;
	/**
	 * The stored color's alpha channel also serves as the buttons' opacity (see onCreate).
	 */
	public static final int DEFAULT_COLOR = Color.parseColor("#ff04aeda");

	private LinearLayout buttonLayout;
	private ImageView homeButton;
	private ImageView longHomeButton;
	private ImageView menuButton;
	private ImageView lockButton;
	private ImageView backButton;
	private ImageView screenshotButton;
	private ImageView floatingButton;
	private FrameLayout container;
	private WindowManager windowManager;
	private LayoutParams layoutParams;
	private SharedPreferences prefs;
	private BroadcastReceiver colorReceiver;
	private BroadcastReceiver orientationReceiver;
	private BroadcastReceiver sizeReceiver;
	private BroadcastReceiver reorderReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Display size in pixels, re-read on every rotation in onConfigurationChanged.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Number of buttons built; 1 means single-button mode, which has no launcher icon, no button
	 * row and no expand/collapse.
	 */
	private int buttonCount;
	/**
	 * Counts ACTION_MOVE events since the last ACTION_DOWN; fewer than 2 on release counts as a
	 * tap, not a drag.
	 */
	private int moveCount;
	/**
	 * Side length in pixels of every button, equal to baseSize times the user's scale.
	 */
	private int buttonSize;
	/**
	 * ARGB color with its alpha forced to 0xff; the user's opacity is held separately in alpha.
	 */
	private int color;
	private int alpha;
	private boolean isLeft;
	private boolean isHorizontal;
	/**
	 * Taken as 25dp rather than measured; it narrows the vertical range the window may occupy.
	 */
	private float statusBarHeight;
	private float baseSize;
	/**
	 * Touch offset inside the touched view at ACTION_DOWN, subtracted from raw coordinates so the
	 * window does not jump under the finger.
	 */
	private float downX;
	private float downY;
	/**
	 * Last settled window y, measured from the vertical center; collapse restores it and rotation
	 * rescales it.
	 */
	private float savedY;
	/**
	 * Dims one view to ALPHA_ON_INACTIVE once no touch has occurred for FADE_DELAY ms, and
	 * restores the user's opacity on resetAlpha. It holds only a weak reference to the view. In
	 * single-button mode the view is null, so both steps do nothing. Created on the main thread in
	 * onCreate, it runs its messages there.
	 */
	public static class FadeHandler extends Handler {
		private int alpha = 255;
		private WeakReference<ImageView> viewRef;

		/**
		 * Cancels any pending dim so it cannot fire mid-touch, then puts back the user's opacity;
		 * setView must have been called first.
		 */
		void resetAlpha() {
			removeMessages(WHAT_FADE);
			ImageView view = viewRef.get();
			if (view != null) {
				view.setAlpha(alpha);
			}
		}

		void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public void setView(ImageView view) {
			viewRef = new WeakReference<>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == WHAT_FADE) {
				ImageView view = viewRef.get();
				// It only ever dims: a user opacity at or below 0x50 is left as it is.
				if (view != null && alpha > ALPHA_ON_INACTIVE) {
					view.setAlpha(ALPHA_ON_INACTIVE);
				}
			}
		}
	}
	private FadeHandler fadeHandler;
	static final int WHAT_FADE = 1;
	/**
	 * Opacity on the 0–255 scale of ImageView.setAlpha(int).
	 */
	private static final int ALPHA_ON_INACTIVE = 0x50;
	/**
	 * Milliseconds of inactivity before the dim message is handled.
	 */
	static final int FADE_DELAY = 5000;

	private final int defaultButtonCount = 5;
	/**
	 * Used only on API 24+; each press method picks this or legacyShell by SDK level.
	 */
	private Shell.Interactive shell;
	private ShellKeyInjector legacyShell;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Only orientation changes reach this method; it re-anchors the window for the new screen
	 * size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
		    newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			screenHeight = this.getResources().getDisplayMetrics().heightPixels;
			screenWidth = this.getResources().getDisplayMetrics().widthPixels;
			// With START gravity x counts from the left edge, so the right side is screenWidth -
			// buttonSize; e.g. 1080 - 172 = 908.
			layoutParams.x = isLeft ? 0 : screenWidth - buttonSize;

			// Scales y by the new height/width ratio. Rotating a 1080x1920 portrait screen to
			// landscape with savedY 400 gives 400 * 1080 / 1920 = 225, which is then clamped to
			// the top and bottom bounds.
			int y = (int) (savedY * screenHeight / screenWidth);
			if (y < (int)(statusBarHeight - screenHeight) / 2) {
				layoutParams.y = (int)(statusBarHeight - screenHeight) / 2;
			} else if (buttonSize + y > screenHeight / 2) {
				layoutParams.y = (int)(screenHeight - statusBarHeight) / 2 - buttonSize;
			} else {
				layoutParams.y = y;
			}
			// Stores the clamped value so the next rotation scales from where the window actually
			// is.
			savedY = layoutParams.y;

			windowManager.updateViewLayout(container, layoutParams);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.screenWidth = this.getResources().getDisplayMetrics().widthPixels;
		this.screenHeight = this.getResources().getDisplayMetrics().heightPixels;

		float density = this.getResources().getDisplayMetrics().density;
		// 48dp base button size; at density 3 that is 144 px.
		this.baseSize = Math.round(48 * density);
		this.statusBarHeight = 25 * density;

		this.windowManager =
				(WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		this.layoutParams = new LayoutParams();

		// System alert window type, so the overlay floats above other apps.
		layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE lets key input still reach the app underneath. NO_LIMITS lets the window
		// move past the screen edges. WATCH_OUTSIDE_TOUCH delivers the ACTION_OUTSIDE that makes
		// the container collapse the button row.
		layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
		                     | LayoutParams.FLAG_LAYOUT_NO_LIMITS
		                     | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		// Because of CENTER_VERTICAL, layoutParams.y is an offset from the screen's vertical
		// center. That is why every y bound here is ±(screenHeight - statusBarHeight) / 2.
		layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.isLeft = prefs.getBoolean("isLeft", false);
		this.color = prefs.getInt("color", DEFAULT_COLOR);
		this.isHorizontal = prefs.getBoolean("orientation", false);
		// A stored size of 10 means scale 1, and each step adds 5%; size 14 gives 144 * 1.2 =
		// 172.8, truncated to 172 px.
		this.buttonSize = (int)(baseSize * (1 + 0.05F * (prefs.getInt("size", 10) - 10)));
		// The alpha is split off and the color made opaque, so the tint and the view opacity are
		// set separately in applyColor.
		this.alpha = Color.alpha(color);
		this.color |= 0xff << 24;

		layoutParams.x = isLeft ? 0 : screenWidth - buttonSize;
		layoutParams.y = 0;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;

		if (android.os.Build.VERSION.SDK_INT < 24) {
			legacyShell = new ShellKeyInjector(this.getApplicationContext());
		}

		isRunning = true;
		// Must run before fadeHandler.setView below, since the launcher icon it targets is created
		// here.
		buildViews(prefs.getInt("rootOrder", 0));
		// Re-reads the color from preferences rather than from the intent. The handler's alpha is
		// updated too, so later resetAlpha calls restore the new opacity.
		colorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				color = prefs.getInt("color", DEFAULT_COLOR);
				alpha = Color.alpha(color);
				color |= 0xff << 24;
				applyColor();
				fadeHandler.setAlpha(alpha);
				fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
			}
		};
		orientationReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				isHorizontal = prefs.getBoolean("orientation", false);
				applyOrientation();
				fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
			}
		};
		// The scale comes from the intent extra (default 1.0), not from preferences. The size is
		// stored only in onDestroy.
		sizeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				float rate = intent.getFloatExtra("size", 1.0F);
				buttonSize = (int)(baseSize * rate);
				applySize(false);
				fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
			}
		};
		// Rebuilds the whole window in the new order. The fade handler is then pointed at the new
		// launcher, because the old view has been discarded (it is null in single-button mode).
		reorderReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fadeHandler.resetAlpha();
				removeViews();
				int reOrder = intent.getIntExtra("reOrder", 0);
				buildViews(reOrder);
				fadeHandler.setView(floatingButton);
				fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
			}
		};
		// Local broadcasts stay inside this app's process; onDestroy unregisters all four
		// receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(colorReceiver, new IntentFilter("wq.myhomebutton.colorchanged"));
		localBroadcastManager.registerReceiver(orientationReceiver, new IntentFilter("wq.myhomebutton.orientation_changed"));
		localBroadcastManager.registerReceiver(sizeReceiver, new IntentFilter("wq.myhomebutton.size_changed"));
		localBroadcastManager.registerReceiver(reorderReceiver, new IntentFilter("wq.myhomebutton.reorder.root"));

		fadeHandler = new FadeHandler();
		fadeHandler.setAlpha(alpha);
		fadeHandler.setView(floatingButton);
		fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);

		checkSelinux();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels the pending dim before the views go away.
		fadeHandler.removeMessages(WHAT_FADE);
		windowManager.removeView(container);
		if (shell != null) {
			shell.close();
		}
		stopForeground(true);
		isRunning = false;

		// commit writes synchronously. The size is turned back into the 0-centered step scale: 172
		// / 144 ≈ 1.194 gives 10 + 20 * 0.194 ≈ 13.9, which rounds to 14.
		prefs.edit().putBoolean("isLeft", isLeft).putBoolean("floating", false)
		            .putBoolean("orientation", isHorizontal)
		            .putInt("size", Math.round(10 + 20 * (buttonSize / baseSize - 1))).commit();
		localBroadcastManager.unregisterReceiver(colorReceiver);
		localBroadcastManager.unregisterReceiver(orientationReceiver);
		localBroadcastManager.unregisterReceiver(sizeReceiver);
		localBroadcastManager.unregisterReceiver(reorderReceiver);
	}

	@TargetApi(16)
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The notification has no icon or text; tapping it opens MainSetting.
		Notification notification = new Notification(0, "", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "", "", PendingIntent.getActivity(this, 0, new Intent(this, MainSetting.class), 0));
		if (Build.VERSION.SDK_INT >= 16) {
			notification.priority = Notification.PRIORITY_MIN;
		}
		if (Build.VERSION.SDK_INT < 18) {
			startForeground(R.id.floatingSign, notification);
		} else {
			// On API 18+ a helper service is started first; it claims and drops a foreground
			// notification with the same id R.id.floatingSign.
			startService(new Intent(this, FloatingInnerService.class));
			startForeground(R.id.floatingSign, notification);
		}

		// If either branch throws, a toast is shown. Below API 24 the service keeps running and each
		// key send reports its failure; on API 24+ it stops, since its buttons need the shell.
		try {
			if (Build.VERSION.SDK_INT >= 24) {
				// A repeated start replaces the shell, so the old one is closed first.
				if (shell != null) {
					shell.close();
				}
				// Opens an interactive su shell with stderr captured and a 5-second watchdog. The
				// callback only logs the open result, and later addCommand calls queue without
				// their own callbacks.
				shell = new Shell.Builder().useSU().setWantSTDERR(true).setWatchdogTimeout(5).setMinimalLogging(true).open(new Shell.OnCommandResultListener() {
					@Override
					public void onCommandResult(int code, int exitCode, List<String> output) {
						Log.e("tester3", code + "," + exitCode);
					}
				});
			} else {
				// Asks the legacy injector for its shell now, so a root failure surfaces here and
				// triggers the toast.
				legacyShell.getShell();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Get root access failed.", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			if (Build.VERSION.SDK_INT >= 24) {
				stopSelf();
			}
		}
		// After a failed start on API 24+, the onDestroy that follows stopSelf overwrites this
		// with false.
		prefs.edit().putBoolean("floating", true).commit();

		// Returns the base class's default start mode.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Used only in single-button mode, where the lone button both drags the window and fires its
	 * own action on a tap. buttonId uses the same ids 1–6 as createButton.
	 */
	private class ButtonTouchListener implements View.OnTouchListener {
		private int buttonId;
		public void setButtonId(int id) {
			buttonId = id;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels the dim and remembers where inside the view the finger
                    // landed.
                    fadeHandler.resetAlpha();
                    moveCount = 0;
	                downX = event.getX();
	                downY = event.getY();
                    v.setBackgroundColor(getResources().getColor(R.color.holo_blue_dark));
                    break;
                case MotionEvent.ACTION_MOVE:
                    moveCount++;
                    // The first move event is ignored, so small jitter during a tap does not move
                    // the window.
                    if (moveCount > 1) {
                        layoutParams.x = (int) (event.getRawX() - downX);
                        // Raw y counts from the screen top, while window y counts from the center.
                        // With screenHeight 1920, statusBarHeight 75, raw y 960 and downY 50: 960
                        // - 50 - 922.5 = -12.5, which becomes -12.
                        layoutParams.y = (int) (event.getRawY() - downY - (screenHeight- statusBarHeight) / 2);
                        windowManager.updateViewLayout(container, layoutParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    if (moveCount < 2) {
                        if (buttonId == 1) {
                            pressHome();
                        } else if (buttonId == 2) {
                            pressRecents();
                        } else if (buttonId == 3) {
                            pressMenu();
                        } else if (buttonId == 4) {
    	                    pressScreenshot();
                        } else if (buttonId == 5) {
                            pressPower();
                        } else if (buttonId == 6) {
                            pressBack();
                        }
                    } else {
                        // After a drag the window snaps to whichever side edge the finger was
                        // released nearer to.
                        if (event.getRawX() < screenWidth / 2) {
                            layoutParams.x = 0;
                            windowManager.updateViewLayout(container, layoutParams);
                            isLeft = true;
                        } else {
                            layoutParams.x = screenWidth - buttonSize;
                            windowManager.updateViewLayout(container, layoutParams);
                            isLeft = false;
                        }

                        // Top of the window in screen coordinates. If it is off the top, or the
                        // button would pass the bottom, y is clamped to the matching bound.
                        y = event.getRawY() - downY;
                        if (y < 0) {
                            layoutParams.y = (int) (statusBarHeight + buttonSize - screenHeight) / 2;
                            windowManager.updateViewLayout(container, layoutParams);
                        } else if (y + buttonSize > screenHeight) {
                            layoutParams.y = (int) (screenHeight - statusBarHeight - buttonSize) / 2;
                            windowManager.updateViewLayout(container, layoutParams);
                        }

                        // The settled y is remembered for collapse and for rescaling on rotation.
                        savedY = layoutParams.y;
                        moveCount = 0;
                        fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
                    }
                    break;
            }
			// Returning true consumes every event, so the view's own click handling never sees
			// them.
			return true;
		}

	}
	/**
	 * Builds the container window from a packed order and attaches it to the window manager;
	 * removeViews must run first if a window already exists.
	 */
	private void buildViews(int reOrder) {
		// each 3-bit group of reOrder holds one button id
		List<Integer> order = new ArrayList<>();
		while (reOrder > 0) {
			order.add(reOrder & 7);
			reOrder >>= 3;
		}

		if (Build.VERSION.SDK_INT < 24) {
			this.buttonCount = order.size();
			if (buttonCount == 0) {
				this.buttonCount = 6;
				order.addAll(Arrays.asList(1, 2, 3, 4, 5, 6));
			}
		} else {
			// Boxing forces List.remove(Object), so the value 4 (screenshot) is removed rather
			// than the element at index 4. The screenshot button is therefore built only below API
			// 24, the only case where legacyShell exists.
			order.remove(new Integer(4));
			this.buttonCount = order.size();
			if (buttonCount == 0) {
				this.buttonCount = 5;
				order.addAll(Arrays.asList(1, 2, 3, 5, 6));
			}
		}

		container = new FrameLayout(this);
		container.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		container.setBackgroundColor(getResources().getColor(
				android.R.color.transparent));

		// Single-button mode: the one button sits directly in the container, and floatingButton
		// and buttonLayout stay null.
		if (buttonCount == 1) {
			ImageView btn = createButton(order.get(0), true);
			if (btn != null)
				container.addView(btn);
		} else {
			container.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					// Needs FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves the event to the
					// views inside.
					if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
						collapse();
					}
					return false;
				}
			});

			FrameLayout.LayoutParams floatingButtonLayoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			floatingButtonLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

			floatingButton = new ImageView(this);
			floatingButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			floatingButton.setImageResource(R.drawable.ic_floating_launcher);
			container.addView(floatingButton, floatingButtonLayoutParams);
			// Same drag-and-snap logic as ButtonTouchListener, but a tap opens the button row
			// instead of pressing a key.
			floatingButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				@SuppressWarnings("deprecation")
				public boolean onTouch(View v, MotionEvent event) {
					float y;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							fadeHandler.resetAlpha();
							moveCount = 0;
							downX = event.getX();
							downY = event.getY();
							break;
						case MotionEvent.ACTION_MOVE:
							moveCount++;
							if (moveCount > 1) {
								layoutParams.x = (int) (event.getRawX() - downX);
								layoutParams.y = (int) (event.getRawY()
										- downY - (screenHeight - statusBarHeight) / 2);
								windowManager.updateViewLayout(container, layoutParams);
							}
							break;
						case MotionEvent.ACTION_UP:
							if (moveCount < 2) {
								expand();
							} else {
								if (event.getRawX() < screenWidth / 2) {
									layoutParams.x = 0;
									windowManager.updateViewLayout(container, layoutParams);
									isLeft = true;
								} else {
									layoutParams.x = screenWidth - buttonSize;
									windowManager.updateViewLayout(container, layoutParams);
									isLeft = false;
								}

								y = event.getRawY() - downY;
								if (y < 0) {
									layoutParams.y = (int) (statusBarHeight + buttonSize - screenHeight) / 2;
									windowManager.updateViewLayout(container, layoutParams);
								} else if (y + buttonSize > screenHeight) {
									layoutParams.y = (int) (screenHeight - statusBarHeight - buttonSize) / 2;
									windowManager.updateViewLayout(container, layoutParams);
								}

								savedY = layoutParams.y;
								moveCount = 0;

								fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
							}
							break;
					}
					return true;
				}
			});

			buttonLayout = new LinearLayout(this);
			buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			buttonLayout.setOrientation(LinearLayout.VERTICAL);

			// The orientation preference decides the row's direction.
			buttonLayout.setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

			for (int i = 0; i < buttonCount; i++) {
				ImageView btn = createButton(order.get(i), false);
				buttonLayout.addView(btn);
			}

			// The row starts hidden; expand shows it and hides the launcher icon.
			buttonLayout.setVisibility(View.GONE);
			container.addView(buttonLayout);
		}
		// Color and size are applied before addView, so applySize(true) skips updateViewLayout,
		// which needs a view that is already attached.
		applyColor();
		applySize(true);
		windowManager.addView(container, layoutParams);
	}
	/**
	 * beforeAttach is true while the container is not yet attached. Otherwise the right-edge x is
	 * recomputed for the new size and the window is updated.
	 */
	private void applySize(boolean beforeAttach) {
		// Every built view gets square buttonSize params; a field is null when its id was not
		// built, and is then skipped.
		if (floatingButton != null) {
			ViewGroup.LayoutParams params = floatingButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			floatingButton.setLayoutParams(params);
		}

		if (homeButton != null) {
			ViewGroup.LayoutParams params = homeButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			homeButton.setLayoutParams(params);
		}

		if (longHomeButton != null) {
			ViewGroup.LayoutParams params = longHomeButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			longHomeButton.setLayoutParams(params);
		}

		if (menuButton != null) {
			ViewGroup.LayoutParams params = menuButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			menuButton.setLayoutParams(params);
		}

		if (lockButton != null) {
			ViewGroup.LayoutParams params = lockButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			lockButton.setLayoutParams(params);
		}

		if (backButton != null) {
			ViewGroup.LayoutParams params = backButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			backButton.setLayoutParams(params);
		}

		if (screenshotButton != null) {
			ViewGroup.LayoutParams params = screenshotButton.getLayoutParams();
			params.width = buttonSize;
			params.height = buttonSize;
			screenshotButton.setLayoutParams(params);
		}

		if (!beforeAttach) {
			// Re-anchors to the right edge for the new width; the left edge stays at 0.
			layoutParams.x = isLeft ? 0 : screenWidth - buttonSize;
			windowManager.updateViewLayout(container, layoutParams);
		}
	}
	private void applyOrientation() {
		// The window is re-anchored to its side, since the new row direction changes its width.
		layoutParams.x = isLeft ? 0 : screenWidth - buttonSize;
		// Single-button mode has no button row to turn.
		if (buttonLayout != null) {
			buttonLayout.setOrientation(!isHorizontal ? LinearLayout.VERTICAL :
					LinearLayout.HORIZONTAL);
		}
		windowManager.updateViewLayout(container, layoutParams);
	}
	private void applyColor() {
		// setColorFilter(int) tints each icon with the opaque color, and setAlpha(int) applies the
		// user's opacity on a 0–255 scale; views that were not built are skipped.
		if (floatingButton != null) {
			floatingButton.setColorFilter(color);
			floatingButton.setAlpha(alpha);
		}

		if (homeButton != null) {
			homeButton.setColorFilter(color);
			homeButton.setAlpha(alpha);
		}

		if (longHomeButton != null) {
			longHomeButton.setColorFilter(color);
			longHomeButton.setAlpha(alpha);
		}

		if (menuButton != null) {
			menuButton.setColorFilter(color);
			menuButton.setAlpha(alpha);
		}

		if (screenshotButton != null) {
			screenshotButton.setColorFilter(color);
			screenshotButton.setAlpha(alpha);
		}

		if (lockButton != null) {
			lockButton.setColorFilter(color);
			lockButton.setAlpha(alpha);
		}

		if (backButton != null) {
			backButton.setColorFilter(color);
			backButton.setAlpha(alpha);
		}
	}
	/**
	 * Creates the view for an id and stores it in the matching field, so applySize, applyColor and
	 * removeViews can reach it. In single-button mode the view gets a ButtonTouchListener;
	 * otherwise a click sends the key and, except for back, collapses the row. Ids outside 1–6
	 * return null.
	 */
	private ImageView createButton(int id, boolean singleButton) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (id == 1) {
			homeButton = new ImageView(this);
			homeButton.setLayoutParams(params);
			homeButton.setImageResource(R.drawable.ic_home_launcher);
			homeButton.setBackgroundResource(R.drawable.combined_notification_press);
			homeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				homeButton.setOnTouchListener(touchListener);
			} else {
				homeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressHome();
						collapse();
					}
				});
			}
			return homeButton;
		} else if (id == 2) {
			longHomeButton = new ImageView(this);
			longHomeButton.setLayoutParams(params);
			longHomeButton.setImageResource(R.drawable.ic_longhome_launcher);
			longHomeButton.setBackgroundResource(R.drawable.combined_notification_press);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				longHomeButton.setOnTouchListener(touchListener);
			} else {
				longHomeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressRecents();
						collapse();
					}
				});
			}
			return longHomeButton;
		} else if (id == 3) {
			menuButton = new ImageView(this);
			menuButton.setLayoutParams(params);
			menuButton.setImageResource(R.drawable.ic_menu_launcher);
			menuButton.setBackgroundResource(R.drawable.combined_notification_press);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				menuButton.setOnTouchListener(touchListener);
			} else {
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressMenu();
						collapse();
					}
				});
			}
			return menuButton;
		} else if (id == 4) {
			screenshotButton = new ImageView(this);
			screenshotButton.setLayoutParams(params);
			screenshotButton.setImageResource(R.drawable.ic_screenshot);
			screenshotButton.setBackgroundResource(R.drawable.combined_notification_press);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				screenshotButton.setOnTouchListener(touchListener);
			} else {
				screenshotButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressScreenshot();
						collapse();
					}
				});
			}
			return screenshotButton;
		} else if (id == 5) {
			lockButton = new ImageView(this);
			lockButton.setLayoutParams(params);
			lockButton.setImageResource(R.drawable.ic_lock_launcher);
			lockButton.setBackgroundResource(R.drawable.combined_notification_press);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				lockButton.setOnTouchListener(touchListener);
			} else {
				lockButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressPower();
						collapse();
					}
				});
			}
			// On API 24+ a long press sends a long-press power event; below that, a delayed
			// key-down is posted after the system long-press timeout. Returning true keeps the
			// ordinary click from also firing.
			lockButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					if (android.os.Build.VERSION.SDK_INT >= 24) {
						shell.addCommand("input keyevent --longpress " + KeyEvent.KEYCODE_POWER);
					} else {
						lockButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								legacyShell.sendKeyDown(KeyEvent.KEYCODE_POWER, 1);
							}
						}, ViewConfiguration.getLongPressTimeout());
					}
					return true;
				}
			});
			return lockButton;
		} else if (id == 6) {
			backButton = new ImageView(this);
			backButton.setLayoutParams(params);
			backButton.setImageResource(R.drawable.ic_back_launcher);
			backButton.setBackgroundResource(R.drawable.combined_notification_press);
			if (singleButton) {
				ButtonTouchListener touchListener = new ButtonTouchListener();
				touchListener.setButtonId(id);
				backButton.setOnTouchListener(touchListener);
			} else {
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pressBack();
					}
				});
			}

			// A long press on back stops this service, which removes the overlay in onDestroy.
			backButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					FloatingService.this.stopService(new Intent(
							getApplicationContext(), FloatingService.class));
					return false;
				}
			});
			return backButton;
		}
		return null;
	}

	/**
	 * Runs only on API 17–23. It calls getenforce in a plain, non-root shell, synchronously on the
	 * calling thread, and warns when the first output line reads enforcing in any letter case.
	 */
	private void checkSelinux() {
		if(android.os.Build.VERSION.SDK_INT >= 24 || android.os.Build.VERSION.SDK_INT <= 16) {
			return;
		}

		List<String> status = Shell.SH.run("getenforce");
		if(status == null || status.size() <= 0) return;

		if("enforcing".equalsIgnoreCase(status.get(0))) {
			Toast t = Toast.makeText(this, "Maybe you need to set the mode of SELinux to permissive!"
					, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
	}
	/**
	 * Drops every view reference so applySize and applyColor skip them, and detaches the container
	 * from the window manager. Without this, rebuilding would leave the old window attached with
	 * no reference to remove it.
	 */
	private void removeViews() {
		if (homeButton != null) {
			homeButton = null;
		}
		if (longHomeButton != null) {
			longHomeButton = null;
		}
		if (menuButton != null) {
			menuButton = null;
		}
		if (screenshotButton != null) {
			screenshotButton = null;
		}
		if (lockButton != null) {
			lockButton = null;
		}
		if (backButton != null) {
			backButton = null;
		}
		if (floatingButton != null) {
			floatingButton = null;
		}
		if (buttonLayout != null) {
			buttonLayout.removeAllViews();
			buttonLayout = null;
		}
		if (container != null) {
			container.removeAllViews();
			windowManager.removeView(container);
			container = null;
		}
	}
	private void pressHome() {
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			shell.addCommand("input keyevent " + KeyEvent.KEYCODE_HOME);
		} else {
			legacyShell.sendKeycode(KeyEvent.KEYCODE_HOME);
		}
	}
	/**
	 * The route depends on the SDK level: APP_SWITCH through the su shell on 24+; the "task"
	 * command written to the legacy shell on 14–23; a HOME key-down repeated after the long-press
	 * timeout on 11–13; a single HOME key-down below 11.
	 */
	private void pressRecents() {
		int sdk = android.os.Build.VERSION.SDK_INT;
		if (sdk >= 24) {
			shell.addCommand("input keyevent " + KeyEvent.KEYCODE_APP_SWITCH);
		} else if (sdk >= 14) {
			try {
				legacyShell.getShell().writeCommand("task");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (sdk >= 11) {
			legacyShell.sendKeyDown(KeyEvent.KEYCODE_HOME, 0);
			longHomeButton.postDelayed(new Runnable() {
				@Override
				public void run() {
					legacyShell.sendKeyDown(KeyEvent.KEYCODE_HOME, 1);
				}
			}, ViewConfiguration.getLongPressTimeout());
		} else {
			legacyShell.sendKeyDown(KeyEvent.KEYCODE_HOME, 0);
		}
	}
	private void pressMenu() {
		if (Build.VERSION.SDK_INT >= 24) {
			shell.addCommand("input keyevent " + KeyEvent.KEYCODE_MENU);
		} else {
			legacyShell.sendKeycode(KeyEvent.KEYCODE_MENU);
		}
	}
	/**
	 * Hides the overlay and holds power plus volume-down for 1000 ms, then shows the overlay again
	 * and releases the keys in reverse order.
	 */
	private void pressScreenshot() {
		container.setVisibility(View.GONE);
		legacyShell.sendKeyDown(KeyEvent.KEYCODE_POWER, 1);
		legacyShell.sendKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, 1);
		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				container.setVisibility(View.VISIBLE);
				legacyShell.sendKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN);
				legacyShell.sendKeyUp(KeyEvent.KEYCODE_POWER);
			}
		}, 1000);
	}
	private void pressPower() {
		if (Build.VERSION.SDK_INT >= 24) {
			shell.addCommand("input keyevent " + KeyEvent.KEYCODE_POWER);
		} else {
			legacyShell.sendKeycode(KeyEvent.KEYCODE_POWER);
		}
	}
	private void pressBack() {
		if (Build.VERSION.SDK_INT >= 24) {
			shell.addCommand("input keyevent " + KeyEvent.KEYCODE_BACK);
		} else {
			legacyShell.sendKeycode(KeyEvent.KEYCODE_BACK);
		}
	}
	/**
	 * Only acts while the row is open, which is when the launcher icon is gone; single-button mode
	 * has nothing to collapse.
	 */
	private void collapse() {
		if (buttonCount == 1) {
			return;
		}

		if (floatingButton.getVisibility() == View.GONE) {
			buttonLayout.setVisibility(View.GONE);
			// Returns to the y it had before expand moved it.
			layoutParams.y = (int) savedY;
			// A horizontal row on the right side was shifted left by expand, so x goes back to one
			// button width from the right edge.
			if (isHorizontal && !isLeft) {
				layoutParams.x = screenWidth - buttonSize;
			}
			windowManager.updateViewLayout(container, layoutParams);
			floatingButton.setVisibility(View.VISIBLE);

			fadeHandler.sendEmptyMessageDelayed(WHAT_FADE, FADE_DELAY);
		}
	}
	/**
	 * Hides the launcher, saves y, and moves the window so the whole row fits on screen. Vertical
	 * example: screenHeight 1920, statusBarHeight 75 (bound 922.5), buttonSize 144, 5 buttons
	 * (half height 360), y 700. Since 700 + 360 > 922.5, y becomes (int)(922.5 - 360 + 0.5) = 563.
	 */
	private void expand() {
		if (buttonCount == 1) {
			return;
		}
		floatingButton.setVisibility(View.GONE);
		savedY = layoutParams.y;
		if (!isHorizontal) {
			if (layoutParams.y + buttonSize * buttonCount / 2 > (screenHeight - statusBarHeight) / 2.0F) {
				layoutParams.y = (int) ((screenHeight - statusBarHeight) / 2.0F - buttonSize * buttonCount / 2 + 0.5);
			} else if (layoutParams.y - buttonSize * buttonCount / 2 < (statusBarHeight - screenHeight) / 2.0F) {
				layoutParams.y = (int) ((-screenHeight + statusBarHeight) / 2.0F + buttonSize * buttonCount / 2 + 0.5);
			}
		} else {
			if (!isLeft) {
				// A horizontal row on the right side is shifted left so its far end meets the
				// edge; e.g. 1080 - 5 * 144 = 360.
				layoutParams.x = screenWidth - buttonCount * buttonSize;
			}
		}
		windowManager.updateViewLayout(container, layoutParams);
		buttonLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Started only on API 18+. It enters the foreground with the same id R.id.floatingSign and a
	 * blank notification, leaves the foreground at once with removal, and stops itself.
	 */
	public static class FloatingInnerService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			startForeground(R.id.floatingSign, new Notification());
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
	}
}
