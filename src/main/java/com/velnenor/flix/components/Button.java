package com.velnenor.flix.components;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
* A Touch Area which can be pressed. Used to catch touch events.
* Sends out click, press, long press, release, drag and hover events to listeners.
*/

public class Button extends TouchArea {
	/**
	 * mPressed is set only by press() and cleared only by release(). The gesture-end case relies
	 * on it so that release is sent only once.
	 */
	protected boolean mPressed;
	protected boolean mDragged;
	
	protected boolean mReleaseOnClick;
	protected boolean mReleaseOnLongPress;
	/**
	 * 0 releases on any drag and 1 releases only after leaving the touch slop. Any other value
	 * never releases on drag.
	 */
	protected int mReleaseOnDrag;
	protected boolean mConsumeEvents;
	
	protected ArrayList<ButtonListener> mButtonListeners;
	
	/**
	 * The touch event which resulted in the latest update of the button.
	 */
	protected MotionEvent mSourceEvent;
	
	/**
	 * Creates a button in the specified scene.
	 * @param scene the scene the button should belong to.
	 */
	public Button(Scene scene) {
		super(scene);
		init();
	}
	
	/**
	 * Creates a button in the specified scene and size.
	 * @param scene the scene the button should belong to.
	 * @param width the width of the button.
	 * @param height the height of the button.
	 */
	public Button(Scene scene, float width, float height) {
		super(scene);
		setSize(width, height);
		init();
	}
	
	/**
	 * The defaults release on click, long press and any drag, and consume events that land inside
	 * the button.
	 */
	private void init() {
		setTouchSlop(-1);
		setReleaseOnClick(true);
		setReleaseOnLongPress(true);
		setReleaseOnDrag(0);
		setConsumeTouchEvents(true);
	}
	
	/**
	 * The list is created on first use. A listener added twice is notified twice, and
	 * removeButtonListener drops one occurrence.
	 */
	public void addButtonListener(ButtonListener listener) {
		if (mButtonListeners == null) {
			mButtonListeners = new ArrayList<ButtonListener>();
		}
		mButtonListeners.add(listener);
	}

	/**
	 * The dispatch loops walk this copy, so a listener added during a dispatch is first called on
	 * the next event, and one removed during it shifts no other.
	 */
	private List<ButtonListener> copyOfListeners() {
		return mButtonListeners != null ? new ArrayList<ButtonListener>(mButtonListeners)
				: Collections.<ButtonListener>emptyList();
	}

	/** Notifies the button that it was clicked. Sends out the corresponding event. */
	public void click(float x, float y) {
		onClick(x, y);
		
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onClick(this, x, y);
        }
	}
	
	/** Notifies the button that it was dragged. Sends out the corresponding event once per press. */
	public void drag(float x, float y) {
		if (!mDragged) {
			mDragged = true;
			onDrag(x, y);
	        
	        for (ButtonListener listener : copyOfListeners()) {
	        	listener.onDrag(this, x, y);
	        }
		}
	}
	
	/** Notifies the button that it is hovered over. Sends out the corresponding event. */
	public void hoverEnter() {
		onHoverEnter();
		
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onHoverEnter(this);
        }
	}
	
	/** Notifies the button that it is no longer hovered over. Sends out the corresponding event. */
	public void hoverExit() {
		onHoverExit();
		
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onHoverExit(this);
        }
	}
	
	/** Returns whether the button is pressed. */
	public boolean isPressed() {
		return mPressed;
	}
	
	/** Notifies the button that it was long pressed. Sends out the corresponding event. */
	public void longPress(float x, float y) {
		onLongPress(x, y);
        
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onLongPress(this, x, y);
        }
	}

	/** Called when the button is clicked. */
	public void onClick(float x, float y) {}

	/** Called when the button is first dragged after being pressed. */
	public void onDrag(float x, float y) {}

	@Override
	public boolean onHover(int eventType, boolean inside, float x, float y, MotionEvent event) {
		// The event is kept only while it is dispatched, so callbacks can read it. It is cleared
		// afterwards so the button does not hold on to it.
		mSourceEvent = event;
		
		switch (eventType) {
		case 16 : // hover exit
			hoverExit();
			break;
		case 17 : // hover enter
			hoverEnter();
			break;
		default :
			break;
		}
		
		mSourceEvent = null;
		
		// Events outside the button are never consumed, even when consumption is on.
		return inside && mConsumeEvents;
	}

	/** Called when the button is hovered. */
	public void onHoverEnter() {}
	
	/** Called when the button is no longer hovered. */
	public void onHoverExit() {}
	
	/** Called when the button is long pressed. */
	public void onLongPress(float x, float y) {}
	
	/** Called when the button is pressed. */
	public void onPress(float x, float y) {}
	
	/** Called when the button is released. */
	public void onRelease(float x, float y) {}

	@Override
	public boolean onTouch(int eventType, boolean inside, float x, float y, MotionEvent event) {
		mSourceEvent = event;
		
		// Every callback gets its position from mLocalLatest, not from the x and y parameters.
		switch (eventType) {
		case 0 : // click
			if (mReleaseOnClick) {
				release(mLocalLatest[0], mLocalLatest[1]);
			}
			// The click is sent without checking inside, unlike press.
			click(mLocalLatest[0], mLocalLatest[1]);
			break;
			
		case 1 : // press
			// A press that starts outside is ignored, so mPressed stays false and the gesture end
			// sends no release.
			if (inside) {
				press(mLocalLatest[0], mLocalLatest[1]);
			}
			break;
			
		case 2 : // drag
			drag(mLocalLatest[0], mLocalLatest[1]);
			// In mode 0 the drag is sent first, then the button is released and the gesture
			// aborted.
			if (mReleaseOnDrag == 0) {
				release(mLocalLatest[0], mLocalLatest[1]);
				abortTouchGesture();
			}
			break;
			
		case 4 : // long press
			if (mReleaseOnLongPress) {
				release(mLocalLatest[0], mLocalLatest[1]);
				abortTouchGesture();
			}
			longPress(mLocalLatest[0], mLocalLatest[1]);
			break;
			
		case 5 : // move while tracking drag
			// In mode 1 the button stays pressed while moves stay within the touch slop.
			if (mReleaseOnDrag == 1 && !isWithinTouchSlop()) {
				release(mLocalLatest[0], mLocalLatest[1]);
				abortTouchGesture();
			}
			break;
			
		case 15 : // gesture ended
			// This is skipped when a click, drag or long press has already released the button, so
			// release is sent once per press.
			if (mPressed) {
				release(mLocalLatest[0], mLocalLatest[1]);
			}
			break;
			
		default :
			break;
		}
		
		mSourceEvent = null;
		
		return inside && mConsumeEvents;
	}
	
	/** Notifies the button that it was pressed. Sends out the corresponding event. */
	public void press(float x, float y) {
		mPressed = true;
		mDragged = false;
		onPress(x, y);
		
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onPress(this, x, y);
        }
	}
	
	/** Notifies the button that it was released. Sends out the corresponding event. */
	public void release(float x, float y) {
		mPressed = false;
		onRelease(x, y);
		
        for (ButtonListener listener : copyOfListeners()) {
        	listener.onRelease(this, x, y);
        }
	}
	
	public void removeButtonListener(ButtonListener listener) {
		if (mButtonListeners != null)
			mButtonListeners.remove(listener);
	}
	
	/**
	 * Sets whether touch and hover events hitting the button should be consumed by the button.
	 * @param consume true to report events inside the button as consumed, false to never consume them.
	 */
	public void setConsumeTouchEvents(boolean consume) {
		mConsumeEvents = consume;
	}
	
	/**
	 * Sets whether a click triggers a release event.
	 * @param releaseOnClick true to release the button right before the click is sent,
	 * 			false to only send the click.
	 */
	public void setReleaseOnClick(boolean releaseOnClick) {
		mReleaseOnClick = releaseOnClick;
	}
	
	/**
	 * Sets how drag events should trigger a release event.
	 * @param releaseOnDrag <br>
	 * 			0 = Any drag releases the button and aborts the touch gesture. <br>
	 * 			1 = Dragging releases the button and aborts the touch gesture
	 * 			only after leaving the touch slop. Enables drag tracking.
	 */
	public void setReleaseOnDrag(int releaseOnDrag) {
		mReleaseOnDrag = releaseOnDrag;
		
		// Other values leave drag tracking as it was, so switching away from 1 later does not turn
		// it off.
		if (releaseOnDrag == 1) {
			setTrackTouchDragging(true);
		}
	}
	
	/**
	 * Sets whether a long press triggers a release event.
	 * @param releaseOnLongPress true to release the button and abort the touch gesture
	 * 			before the long press is sent, false to only send the long press.
	 */
	public void setReleaseOnLongPress(boolean releaseOnLongPress) {
		mReleaseOnLongPress = releaseOnLongPress;
	}

}
