package com.velnenor.flix.components;

/**
 * Listener interface for states of a Button.
 */
public interface ButtonListener {

	/** Called when the button is clicked. */
	public void onClick(Button button, float x, float y);

	/** Called when the button is first dragged after being pressed. */
	public void onDrag(Button button, float x, float y);
	
	/** Called when the button is hovered. */
	public void onHoverEnter(Button button);
	
	/** Called when the button is no longer hovered. */
	public void onHoverExit(Button button);

	/** Called when the button is long pressed. */
	public void onLongPress(Button button, float x, float y);

	/** Called when the button is pressed. */
	public void onPress(Button button, float x, float y);

	/** Called when the button is released. */
	public void onRelease(Button button, float x, float y);
	
	/**
	 * Helper class providing a basic (empty) implementation of the
	 * ButtonListener interface.
	 */
	public abstract class Adapter implements ButtonListener {
		
		/**
		 * Every callback here does nothing, so a subclass overrides only the events it needs.
		 * Being abstract, the class must be subclassed.
		 */
		@Override
		public void onClick(Button button, float x, float y) {
			// Default behavior is to do nothing
		}

		/**
		 * Button sends drag at most once per press, because it resets its drag flag only in
		 * press().
		 */
		@Override
		public void onDrag(Button button, float x, float y) {
			// Default behavior is to do nothing
		}
		
		@Override
		public void onHoverEnter(Button button) {
			// Default behavior is to do nothing
		}
		
		@Override
		public void onHoverExit(Button button) {
			// Default behavior is to do nothing
		}

		@Override
		public void onLongPress(Button button, float x, float y) {
			// Default behavior is to do nothing
		}

		@Override
		public void onPress(Button button, float x, float y) {
			// Default behavior is to do nothing
		}

		/**
		 * With Button's default settings this arrives before onClick and before onLongPress.
		 */
		@Override
		public void onRelease(Button button, float x, float y) {
			// Default behavior is to do nothing
		}
	}
}
