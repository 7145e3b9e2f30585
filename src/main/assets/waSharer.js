// Links meant for a new window open in a new tab of the app.
if (window.WaBrowserJsBridge) {
    document.addEventListener('click', function (e) {
        var a = e.target.closest && e.target.closest('a[target="_blank"]');
        if (a) { e.preventDefault(); WaBrowserJsBridge.openTab(a.href); }
    }, true);
}
