// Runs when a page has finished: reports its title and favicon and keeps its session cookies.
if (window.WaBrowserJsBridge && location.protocol.indexOf('http') === 0) {
    if (document.title) WaBrowserJsBridge.setTitle(document.title);
    WaBrowserJsBridge.resolveFavicon(wa.favicon());
    WaBrowserJsBridge.fixSessionCookies(location.hostname);
}
