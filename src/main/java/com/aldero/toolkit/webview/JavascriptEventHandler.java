package com.aldero.toolkit.webview;

/**
 * Handles javascript touch events. Attaching an event handler to a WebView
 * is still up to the implementor
 *
*/
public interface JavascriptEventHandler {
	/**
	 * posX and posY give the touch position and deltaX and deltaY the movement; consumed is true
	 * when the page script handled the event.
	 */
	void onJSEvent(String type, int posX, int posY, int deltaX, int deltaY, boolean consumed);
	boolean canScroll(int x, int y, int dx, int dy);
}
