// Inside the popup, window.close closes the app's popup layer.
if (window.WaBrowserJsBridge) {
    window.close = function () { WaBrowserJsBridge.closePopup(); };
}
