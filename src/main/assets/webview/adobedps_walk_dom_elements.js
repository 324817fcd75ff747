/*
 * Injected when a page has finished loading. Walks the page's elements and marks those that scroll
 * their own content, so a touch that begins in one of them is reported as used by the page and is
 * not turned into a page turn.
 */
(function () {
    var bridge = window._dpsEventBridge;
    if (!bridge || !document.body) {
        return;
    }

    function scrolls(element) {
        var style = window.getComputedStyle(element);
        var overflow = style.overflow + " " + style.overflowX + " " + style.overflowY;
        if (overflow.indexOf("auto") < 0 && overflow.indexOf("scroll") < 0) {
            return false;
        }
        return element.scrollWidth > element.clientWidth || element.scrollHeight > element.clientHeight;
    }

    function markScrollable(element) {
        if (element._dpsScrollable) {
            return;
        }
        element._dpsScrollable = true;
        element.addEventListener("touchstart", function () {
            bridge.insideScrollable = true;
        }, false);
    }

    function walk(element) {
        if (element.nodeType !== 1) {
            return;
        }
        if (element !== document.body && scrolls(element)) {
            markScrollable(element);
        }
        for (var child = element.firstElementChild; child; child = child.nextElementSibling) {
            walk(child);
        }
    }

    walk(document.body);
})();
