// Hides common ad elements with a style sheet.
(function () {
    if (document.getElementById('ralrelor-adblock')) {
        return;
    }
    var style = document.createElement('style');
    style.id = 'ralrelor-adblock';
    style.textContent = [
        'ins.adsbygoogle', '[id^="google_ads"]', '[id^="div-gpt-ad"]',
        'iframe[src*="doubleclick.net"]', 'iframe[src*="googlesyndication.com"]',
        'iframe[src*="adservice"]', '.ad', '.ads', '.adsbox', '.ad-banner', '.ad-container',
        '.advert', '.advertisement', '.sponsored'
    ].join(',') + '{display:none !important;}';
    (document.head || document.documentElement).appendChild(style);
})();
