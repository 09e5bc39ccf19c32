// window.ralrelor.getTouchDomHref(): {touchDomHref} with the href of the link last touched
// (empty when the touch was not on a link). The browser's long-press menu reads it.
(function () {
    var ralrelor = window.ralrelor = window.ralrelor || {};
    if (ralrelor.getTouchDomHref) {
        return;
    }
    var touchDomHref = '';
    document.addEventListener('touchstart', function (event) {
        var node = event.target;
        while (node && !(node.tagName === 'A' && node.href)) {
            node = node.parentNode;
        }
        touchDomHref = node ? node.href : '';
    }, true);

    ralrelor.getTouchDomHref = function () {
        return {touchDomHref: touchDomHref};
    };
})();
