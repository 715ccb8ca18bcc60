/*
 * Runs a dedicated render thread that updates and renders the activity's active screen into one
 * shared bitmap and copies it onto the surface, and it collects key and touch input for the game.
 * start() launches the loop, and stop() clears the running flag and waits for the thread to exit.
 * Each pass turns the elapsed nanoseconds into seconds for update and render. It posts a full
 * frame when render reports new content and otherwise redraws only a 1x1 corner. A one-shot
 * callback set from any thread runs right after the next full frame is posted, and the nested
 * EventsHandler registers itself on the view and queues input for the game to drain.
 */
package com.torderen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Process;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torderen.tool.AnalyticsTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GRendererView extends SurfaceView implements Runnable {
	private final AbGActivity activity;
	private final Bitmap frameBuffer;
	private final SurfaceHolder holder;
	/**
	 * Volatile so that the render thread sees stop() clear it and leaves its loop.
	 */
	private volatile boolean running = false;
	private Thread renderThread = null;

	private final EventsHandler events;

	/**
	 * Holds at most one callback waiting for a full frame; the atomic swap lets another thread set
	 * it while the render thread takes it.
	 */
	private final AtomicReference<GameHost.FrameCallback> pendingFrameCallback = new AtomicReference<>();

	public GRendererView(Context context) {
		this(context, null);
	}

	public GRendererView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GRendererView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // The context must be an AbGActivity or this cast fails; the bitmap it supplies is the
        // frame buffer that screens render into.
        activity = (AbGActivity)context;
		frameBuffer = activity.getScreenBitmap();

		holder = getHolder();
		holder.setFormat(PixelFormat.RGBA_8888);

        events = new EventsHandler(this);
	}

	public EventsHandler getAllEvents() {
		return events;
	}

	/**
	 * Blocks until the render thread ends, so start() must have run first; an interrupt while
	 * waiting only repeats the join.
	 */
	public void stop() {
		running = false;

		while (true) {
			try {
				renderThread.join();
                break;
            } catch (InterruptedException e) {
				// retry
			}
		}
	}

	public void start() {
		running = true;
		// A new Thread is made on every start, since a Thread that has finished cannot be started
		// again.
		renderThread = new Thread(this);
		renderThread.setName("surface");
		renderThread.start();
	}

	/**
	 * Returns false without drawing when the surface is not valid or can't be locked. The buffer
	 * is drawn unscaled at 0,0, unlike in the render loop.
	 */
	public boolean drawFrame() {
		boolean result = false;
		Surface surface = holder.getSurface();

		if (surface.isValid()) {
			Canvas canvas = holder.lockCanvas();
			// lockCanvas gives null when the surface is being destroyed.
			if (canvas != null) {
				canvas.drawBitmap(this.frameBuffer, 0.0F, 0.0F, null);
				holder.unlockCanvasAndPost(canvas);
				result = true;
			}
		}

		return result;
	}

	protected Bitmap getFrameBuffer() {
		return this.frameBuffer;
	}

	/**
	 * The stored callback is run later on the render thread, right after a full frame is posted.
	 */
	public void setOnDrawFrameCallbackOnce(GameHost.FrameCallback frameCallback) {
		// a callback still waiting for a frame is replaced, then run right away
		GameHost.FrameCallback previous = this.pendingFrameCallback.getAndSet(frameCallback);
		if (previous != null) {
			previous.run();
		}
	}
	
	@Override
	public void run() {
		try {
			// Raising the priority can throw; the loop then just runs at the default priority.
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		} catch (Exception ignored) {
		}

		Rect dst = new Rect();
		Rect dirtyRect = new Rect(0, 0, 1, 1);
		long startTime = System.nanoTime();
		long lastTime = startTime;

		while (true) {
			while (running) {
				startTime = System.nanoTime();
				
				if (!holder.getSurface().isValid()) {
					Thread.yield();
				} else {
					// Nanoseconds to seconds: a gap of 16,666,667 ns gives about 0.0167.
					double deltaTime = (startTime - lastTime) / 1.0E9D;
					boolean frameUpToDate = false;
					final Screen cs = activity.getActiveScreen();

					// With no screen, or one still loading, nothing is rendered and the pass falls
					// through to the 1x1 redraw.
					if (cs == null || !activity.isScreenLoaded()) {
						Thread.yield();
						frameUpToDate = true;
					} else {
						frameUpToDate = false;

						try {
							cs.update(deltaTime);

							// Locked on the bitmap so that code synchronizing on the same buffer
							// cannot read it while a frame is half rendered.
							synchronized(frameBuffer) {
								frameUpToDate = cs.render(deltaTime, frameBuffer);
							}
						} catch (Exception e) {
							// A throwing screen is reported without stopping the loop;
							// frameUpToDate is still false here, so the pass ends in the 1x1
							// redraw.
							AnalyticsTools.reportException(activity, e, false);
						}

						// The flag's meaning flips here: render's true (new content) becomes
						// false, which selects the full post below.
						if (frameUpToDate && activity.isScreenLoaded()) {
							frameUpToDate = false;
						} else {
							Thread.yield();
							frameUpToDate = true;
						}
					}

					// If the active screen changed during this pass, the frame belongs to the old
					// screen and is not posted.
					if (cs != activity.getActiveScreen()) {
						lastTime = startTime;
					} else {
						if (!frameUpToDate) {
							Canvas canvas = holder.lockCanvas();
							if (canvas == null) {
								// lastTime still advances when the canvas can't be locked, so the
								// next delta doesn't include this failed pass.
								lastTime = startTime;
								continue;
							}

							// The clip bounds give the surface size, so the buffer is scaled to
							// fill the whole surface.
							canvas.getClipBounds(dst);
							canvas.drawBitmap(this.frameBuffer, null, dst, null);
							holder.unlockCanvasAndPost(canvas);
							
							// The one-shot callback runs only after a full frame is posted. It is
							// taken and cleared in one step, so one set meanwhile waits for the next.
							GameHost.FrameCallback callback = pendingFrameCallback.getAndSet(null);
							if (callback != null) {
								callback.run();
							}
						} else {
							// nothing new was rendered: only a 1x1 area is redrawn
							if (dirtyRect.right != 1 || dirtyRect.bottom != 1) {
								dirtyRect = new Rect(0, 0, 1, 1);
							}

							Canvas canvas = holder.lockCanvas(dirtyRect);
							if (canvas == null) {
								lastTime = startTime;
								continue;
							}

							canvas.drawBitmap(this.frameBuffer, dirtyRect, dirtyRect, null);

							try {
								holder.unlockCanvasAndPost(canvas);
							} catch (Exception e1) {
								AnalyticsTools.reportException(activity, e1, false);
							}
						}

						lastTime = startTime;
					}
				}
			}

			// Reached once running is false; the thread ends here.
			return;
		}
	}

	public static class EventsHandler implements View.OnKeyListener, View.OnTouchListener {
		// Keyboard
		private boolean[] keyStates = new boolean[128];
		private ArrayList<KeyInput> keyEvents = new ArrayList<>();
		private ArrayList<KeyInput> deferredKeyEvents = new ArrayList<>();
		/**
		 * Selects which list onKey appends to: 0 means keyEvents, any other value means
		 * deferredKeyEvents.
		 */
		private int activeBuffer = 0;

		// Touch
		public enum TouchType {UP, DOWN, MOVE}

		public class TouchEvent {
			public final TouchType type;
			public final int x;
			public final int y;
			public final int pointerId;

			public TouchEvent(TouchType type, int pointerId, int x, int y) {
				this.type = type;
				this.pointerId = pointerId;
				this.x = x;
				this.y = y;
			}

			@Override
			public String toString() {
				return "Touch" + type + "(" + x + "," + y + ":id=" + pointerId + ")";
			}
		}

		/**
		 * Filled on the UI thread and drained by the game, so the list is synchronized;
		 * drainTouchEvents also locks it while iterating.
		 */
		private List<TouchEvent> touchEvents = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Handed back by drainTouchEvents when the queue is empty, instead of allocating a new
		 * list.
		 */
		private ArrayList<TouchEvent> lastTouchEvents = new ArrayList<>();

		public class KeyInput {
			public final int keyCode;
			public final int unicodeChar;
			public final int action;

			public KeyInput(int keyCode, int unicodeChar, int action) {
				this.keyCode = keyCode;
				this.unicodeChar = unicodeChar;
				this.action = action;
			}
		}

		/**
		 * Registers as both listeners, so this one handler receives all key and touch input for
		 * the view.
		 */
		public EventsHandler(View view) {
			view.setOnKeyListener(this);
			view.setOnTouchListener(this);
		}

		// KEYBOARD -----------------------------------------------------------------------------------------------------

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
			synchronized (this) {
				// Only key codes 0 to 127 update keyStates, but every key event is still queued
				// below.
				if (keyCode >= 0 && keyCode <= 127) {
					if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
						keyStates[keyCode] = true;
					} else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
						keyStates[keyCode] = false;
					}
				}

				if (activeBuffer == 0) {
					keyEvents.add(new KeyInput(keyCode, keyEvent.getUnicodeChar(), keyEvent.getAction()));
				} else {
					deferredKeyEvents.add(new KeyInput(keyCode, keyEvent.getUnicodeChar(), keyEvent.getAction()));
				}

				// Returning false leaves the key unconsumed, so the view's normal key handling
				// still runs.
				return false;
			}
		}

		public void clearKeyEvents() {
			keyEvents.clear();
			deferredKeyEvents.clear();
		}

		// TOUCH --------------------------------------------------------------------------------------------------------


		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			synchronized(this) {
				int action = event.getActionMasked();
				int actionIndex = event.getActionIndex();

				switch (action) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						// Coordinates are truncated to whole pixels.
						touchEvents.add(new TouchEvent(TouchType.DOWN, event.getPointerId(actionIndex), (int) event.getX(actionIndex), (int) event.getY(actionIndex)));
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						touchEvents.add(new TouchEvent(TouchType.UP, event.getPointerId(actionIndex), (int) event.getX(actionIndex), (int) event.getY(actionIndex)));
						break;
					// A cancel is queued as an UP for every pointer so the game releases them all.
					case MotionEvent.ACTION_CANCEL:
						for (int i = 0; i < event.getPointerCount(); i++) {
							touchEvents.add(new TouchEvent(TouchType.UP, event.getPointerId(i), (int) event.getX(i), (int) event.getY(i)));
						}
						break;
					case MotionEvent.ACTION_MOVE:
						int pointerCount = event.getPointerCount();

						for (int i = 0; i < pointerCount; i++) {
							touchEvents.add(new TouchEvent(TouchType.MOVE, event.getPointerId(i), (int) event.getX(i), (int) event.getY(i)));
						}

						break;
					default:
						break;
				}

				// Returning true consumes every touch, so the view keeps receiving the rest of
				// each gesture.
				return true;
			}
		}
		
		/**
		 * Returns the events queued since the last drain and empties the queue, with moves
		 * collapsed per pointer; the size check runs outside the lock, and anything queued before
		 * the lock is taken is included.
		 */
		public ArrayList<TouchEvent> drainTouchEvents() {
			ArrayList<TouchEvent> processed;

			if (touchEvents.size() == 0) {
				processed = lastTouchEvents;
			} else {
				processed = new ArrayList<>();
				final int MAX_POINTER_ID = 10;
				final boolean[] doneMove = new boolean[MAX_POINTER_ID];

				synchronized (touchEvents) {
					// walk backwards so only the latest move of each pointer is kept
					for (int i = touchEvents.size() - 1; i >= 0; i--) {
						TouchEvent orig = touchEvents.get(i);

						if (orig.type == TouchType.MOVE) {
							// Moves from pointer ids 10 and up are dropped, while DOWN and UP
							// events are always kept.
							if (orig.pointerId >= MAX_POINTER_ID || doneMove[orig.pointerId]) {
								continue;
							}

							doneMove[orig.pointerId] = true;
						}

						processed.add(orig);
					}

					touchEvents.clear();
				}

				// Restores arrival order: DOWN0, MOVE0 a, MOVE0 b, MOVE1 c is walked back as MOVE1
				// c, MOVE0 b, DOWN0 (a skipped), then reversed to DOWN0, MOVE0 b, MOVE1 c.
				Collections.reverse(processed);
			}

			return processed;
		}
	}
}
