// Leaves room for the app's header above the page.
if (!document.getElementById('waStyles')) {
    var style = document.createElement('style');
    style.id = 'waStyles';
    style.textContent = 'html{scroll-padding-top:{headerHeight}px}';
    (document.head || document.documentElement).appendChild(style);
}
