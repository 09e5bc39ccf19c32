/*
 * Checks native, banner and full-screen ads for free and paid users. PaidProfile is a shadow whose
 * static paid flag sets pro status, and LoadedWebViews returns the WebView that loaded a given
 * URL; both are installed through @Config. showAds runs one full pass: MainActivity's native ad,
 * then a WebappActivity whose JsBridge receives showAd calls. It is run once free and once paid.
 * find searches a view tree depth first, and text returns null for a missing view, so the pro
 * branch can expect null.
 */
package com.ralrelor.admob;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralrelor.Driver;
import com.ralrelor.LoadedWebViews;
import com.ralrelor.PaidProfile;
import com.ralrelor.activity.MainActivity;
import com.valretro.R;
import com.webapp.activity.WebappActivity;
import com.webapp.bridge.JsBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LoadedWebViews.class, PaidProfile.class}, instrumentedPackages = "com.ralrelor.core")
public class AdsTest {

    @After
    public void unpaid() {
        // paid is static and would otherwise carry into the next test, so it is reset after each
        // one.
        PaidProfile.paid = false;
    }

    /** The index shows a native ad, a webapp's showAd adds a banner and a full-screen ad before opening its url; a pro user sees none. */
    @Test
    public void adsShowForFreeUsersOnly() {
        // The free pass runs first; paid is then switched on within the same test, and the pro
        // pass follows.
        showAds(false);
        PaidProfile.paid = true;
        showAds(true);
    }

    /** FullAdManager, after MainActivity started the ads: a loaded ad closes after it was shown; with none ready, or for a pro user with one loaded, the close comes at once. */
    @Test
    public void fullAdClosesAtOnceWithoutAdOrForPro() {
        Driver.launch(new Intent(Driver.app(), MainActivity.class));
        Driver.idle(0);
        final List<String> closed = new ArrayList<>();
        // The first call takes the loaded ad, so its close waits until the ad has been shown. The
        // second finds none ready and closes at once, which is why "none ready" is recorded first.
        FullAdManager.showAd(() -> closed.add("loaded"));
        FullAdManager.showAd(() -> closed.add("none ready"));
        assertEquals(Arrays.asList("none ready"), closed);
        // Once queued work runs, the shown ad closes and "loaded" follows.
        Driver.idle(0);
        assertEquals(Arrays.asList("none ready", "loaded"), closed);
        PaidProfile.paid = true;
        // For a pro user the close callback runs during the call itself.
        FullAdManager.showAd(() -> closed.add("pro"));
        assertEquals(Arrays.asList("none ready", "loaded", "pro"), closed);
    }

    private void showAds(boolean pro) {
        MainActivity main = Driver.launch(new Intent(Driver.app(), MainActivity.class));
        Driver.idle(0);
        NativeAdView nativeAd = find(main.getWindow().getDecorView(), NativeAdView.class);
        // The native ad is hidden for pro and shows the sample text otherwise.
        assertEquals(pro ? View.GONE : View.VISIBLE, nativeAd.getVisibility());
        assertEquals(pro ? null : "Sample ad", text(nativeAd.findViewById(R.id.primary)));

        String url = "about:blank#/ads";
        WebappActivity page = Driver.launch(new Intent(Driver.app(), WebappActivity.class).putExtra("url", url));
        WebView web = LoadedWebViews.loaded(url);
        // onPageFinished is called by hand and work is idled before the bridge is fetched and
        // used.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Driver.idle(0);
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("PlusNative");
        // The arguments are the method name, a JSON argument object and a callback id.
        bridge.invoke("showAd", "{\"adType\":\"Banner\"}", "1");
        Driver.idle(0);
        BannerAdView banner = find(page.findViewById(R.id.contentView), BannerAdView.class);
        assertEquals(pro ? View.GONE : View.VISIBLE, banner.getVisibility());
        assertEquals(pro ? null : "Sample ad", text(find(banner, TextView.class)));

        // A full-screen ad with a url opens MainActivity on that url in both passes, so these
        // checks hold for pro as well.
        bridge.invoke("showAd", "{\"adType\":\"FullScreen\",\"url\":\"about:blank\"}", "2");
        Intent opened = Driver.nextStartedActivity(1000);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("about:blank", opened.getStringExtra("url"));
    }

    private static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // The view itself is tested before its children; the first match in child order wins, and
        // null means none was found.
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }
}
