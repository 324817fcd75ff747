/*
 * Injected when a page has finished loading. Completes the touch bridge (installing it if the page
 * started before the early script ran) and tells it whether the platform is API level 15, where the
 * page must ask the viewer whether it can scroll.
 */
(function () {
    var IS_API_15 = VALUE_FROM_JAVA__IS_API_15;
    var native = window._adobedps_native_overlay;
    var bridge = window._dpsEventBridge;
    if (!bridge) {
        bridge = window._dpsEventBridge = { lastX: 0, lastY: 0, insideScrollable: false };
        ["touchstart", "touchmove", "touchend", "touchcancel", "touchleave"].forEach(function (type) {
            window.addEventListener(type, function (event) {
                var touches = event.changedTouches && event.changedTouches.length ? event.changedTouches : event.touches;
                var touch = touches && touches.length ? touches[0] : null;
                var x = touch ? Math.round(touch.clientX) : bridge.lastX;
                var y = touch ? Math.round(touch.clientY) : bridge.lastY;
                var dx = type === "touchmove" ? bridge.lastX - x : 0;
                var dy = type === "touchmove" ? bridge.lastY - y : 0;
                var consumed = event.defaultPrevented || bridge.insideScrollable;
                if (type === "touchmove" && !consumed && bridge.isApi15 && native) {
                    consumed = native.api15CanScroll(window.pageXOffset, window.pageYOffset, dx, dy);
                }
                bridge.lastX = x;
                bridge.lastY = y;
                if (native) {
                    native.jsEvent(type, x, y, dx, dy, !!consumed);
                }
                if (type !== "touchstart" && type !== "touchmove") {
                    bridge.insideScrollable = false;
                }
            }, false);
        });
        bridge.installed = true;
    }
    bridge.isApi15 = IS_API_15;
})();
