// Helpers shared by the other scripts; they reach the app only through WaBrowserJsBridge.
window.wa = window.wa || {
    bridge: window.WaBrowserJsBridge,
    favicon: function () {
        var link = document.querySelector('link[rel~="icon"]');
        return link ? link.href : location.protocol + '//' + location.host + '/favicon.ico';
    }
};
