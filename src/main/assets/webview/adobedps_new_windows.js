/*
 * Injected when a page has finished loading. Links and scripts that open a new window hand the
 * address to the viewer (openInNewWindow), which navigates within the folio or opens it outside.
 */
(function () {
    var native = window._adobedps_native_overlay;
    if (!native || window._dpsNewWindows) {
        return;
    }
    window._dpsNewWindows = true;

    window.open = function (url) {
        if (url) {
            var link = document.createElement("a");
            link.href = url;
            native.openInNewWindow(link.href);
        }
        return null;
    };

    document.addEventListener("click", function (event) {
        var element = event.target;
        while (element && element.nodeName !== "A") {
            element = element.parentNode;
        }
        if (element && element.href && element.target && element.target !== "_self"
                && element.target !== "_parent" && element.target !== "_top") {
            event.preventDefault();
            native.openInNewWindow(element.href);
        }
    }, false);
})();
