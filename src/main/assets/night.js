// Darkens the page: inverts its colours and turns media back to their own.
(function () {
    if (document.getElementById('ralrelor-night')) {
        return;
    }
    var style = document.createElement('style');
    style.id = 'ralrelor-night';
    style.textContent = 'html{filter:invert(100%) hue-rotate(180deg);background:#fff;}'
        + 'img,video,picture,canvas,iframe,svg image{filter:invert(100%) hue-rotate(180deg);}';
    (document.head || document.documentElement).appendChild(style);
})();
