/*
 * Injected when a page starts loading. Sets up the bridge that reports the page's touches to the
 * viewer through the "_adobedps_native_overlay" interface (jsEvent), so the viewer can tell whether
 * the page used a touch or left it to the reading screen.
 */
(function () {
    if (window._dpsEventBridge) {
        return;
    }
    var native = window._adobedps_native_overlay;
    var bridge = {
        isApi15: false,
        lastX: 0,
        lastY: 0,
        // Set by the element walk for touches that begin inside a scrollable element.
        insideScrollable: false
    };
    window._dpsEventBridge = bridge;

    function point(event) {
        var touches = event.changedTouches && event.changedTouches.length ? event.changedTouches : event.touches;
        return touches && touches.length ? touches[0] : null;
    }

    function report(type, event) {
        if (!native) {
            return;
        }
        var touch = point(event);
        var x = touch ? Math.round(touch.clientX) : bridge.lastX;
        var y = touch ? Math.round(touch.clientY) : bridge.lastY;
        // Deltas run against the finger, like a scroll of the page.
        var dx = type === "touchmove" ? bridge.lastX - x : 0;
        var dy = type === "touchmove" ? bridge.lastY - y : 0;
        var consumed = event.defaultPrevented || bridge.insideScrollable;
        if (type === "touchmove" && !consumed && bridge.isApi15) {
            consumed = native.api15CanScroll(window.pageXOffset, window.pageYOffset, dx, dy);
        }
        bridge.lastX = x;
        bridge.lastY = y;
        native.jsEvent(type, x, y, dx, dy, !!consumed);
        if (type !== "touchstart" && type !== "touchmove") {
            bridge.insideScrollable = false;
        }
    }

    bridge.install = function () {
        if (bridge.installed) {
            return;
        }
        bridge.installed = true;
        // Listening on the window in the bubbling phase lets the page's own handlers run first.
        ["touchstart", "touchmove", "touchend", "touchcancel", "touchleave"].forEach(function (type) {
            window.addEventListener(type, function (event) {
                report(type, event);
            }, false);
        });
    };

    bridge.install();
})();
