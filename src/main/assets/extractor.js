// window.ralrelor.selectResources(): hands the page's video, image and audio urls to
// RalrelorPlusNative.onMediaResourceExtract as JSON {videoArray, imageArray, audioArray} of {url}.
(function () {
    var ralrelor = window.ralrelor = window.ralrelor || {};

    function collect(selector) {
        var result = [];
        var seen = {};
        var nodes = document.querySelectorAll(selector);
        for (var i = 0; i < nodes.length; i++) {
            var url = nodes[i].currentSrc || nodes[i].src;
            if (url && /^https?:/.test(url) && !seen[url]) {
                seen[url] = true;
                result.push({url: url});
            }
        }
        return result;
    }

    ralrelor.selectResources = function () {
        RalrelorPlusNative.onMediaResourceExtract(JSON.stringify({
            videoArray: collect('video,video source'),
            imageArray: collect('img'),
            audioArray: collect('audio,audio source')
        }));
    };
})();
