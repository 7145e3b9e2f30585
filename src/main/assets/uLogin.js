// Social sign-in windows open in the app's popup instead of a new window.
if (window.WaBrowserJsBridge) {
    document.addEventListener('click', function (e) {
        var a = e.target.closest && e.target.closest('a[href*="ulogin"]');
        if (a) { e.preventDefault(); WaBrowserJsBridge.openPopup(a.href); }
    }, true);
}
