/*
 * Persists mini-app entries (title, URL, display flags and a per-app data directory name) in
 * t_miniapp. getMiniAppList seeds four defaults only once, tracked by the "MiniAppAutoAdded"
 * key-value flag, so if the user later deletes every entry the list stays empty. Flags are stored
 * as 0/1 ints and changed with single-column Update statements, and getMiniApp backfills a missing
 * dataDir on rows that lack one before returning them.
 */
package com.ralrelor.entity;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StringUtil;

import java.util.List;
import java.util.UUID;

@Table(name = "t_miniapp")
public class MiniApp extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;
    /**
     * The fullscreen, landscape and night columns hold 1 for on and 0 for off; MiniAppInfo turns
     * them into booleans by comparing with 1.
     */
    @Column(name = "fullscreen")
    public int fullscreen;
    @Column(name = "landscape")
    public int landscape;
    @Column(name = "night")
    public int night;
    @Column(name = "dataDir")
    public String dataDir;

    public static List<MiniApp> getMiniAppList(final Context context) {
        List<MiniApp> list = new Select().from(MiniApp.class).orderBy("id desc").execute();
        if (list.isEmpty()) {
            // 添加默认应用到数据库
            if (!KeyValueUtil.getBoolean("MiniAppAutoAdded", false)) {
                addMiniApp("Facebook", "https://www.facebook.com");
                addMiniApp("Pinterest", "https://www.pinterest.com");
                addMiniApp("Instagram", "https://www.instagram.com");
                addMiniApp("Twitter", "https://www.twitter.com");
                KeyValueUtil.put("MiniAppAutoAdded", true);
            }
            // Reads again so seeded rows come back with ids; when the flag was already set this
            // simply returns the empty list.
            list = new Select().from(MiniApp.class).orderBy("id desc").execute();
        }
        return list;
    }

    public static void deleteMiniApp(long id) {
        new Delete().from(MiniApp.class).where("id=?", id).execute();
    }

    public static void addMiniApp(String title, String url) {
        MiniApp item = new MiniApp();
        item.title = title;
        item.url = url;
        // A UUID string has 36 characters including four dashes, so removing them leaves a
        // 32-character hex name unique to this app.
        item.dataDir = UUID.randomUUID().toString().replace("-", "");
        item.save();
    }

    public static MiniApp getMiniApp(long id) {
        MiniApp app = new Select().from(MiniApp.class).where("id=?", id).executeSingle();
        // Returns null when no row has this id.
        if (null == app) {
            return null;
        }
        // 如果没有 dataDir，则创建一个 dataDir
        if (StringUtil.isEmpty(app.dataDir)) {
            app.dataDir = UUID.randomUUID().toString().replace("-", "");
            // Writes the new name back so every later read of this app gets the same directory.
            new Update(MiniApp.class).set("dataDir=?", app.dataDir).where("id=?", id).execute();
        }
        return app;
    }

    public static void updateFullscreen(long id, boolean fullscreen) {
        // The boolean is stored as 1 or 0 to match how the flag columns are read.
        new Update(MiniApp.class).set("fullscreen=?", fullscreen ? 1 : 0).where("id=?", id).execute();
    }

    public static void updateLandscape(long id, boolean landscape) {
        new Update(MiniApp.class).set("landscape=?", landscape ? 1 : 0).where("id=?", id).execute();
    }

    public static void updateNight(long id, boolean night) {
        new Update(MiniApp.class).set("night=?", night ? 1 : 0).where("id=?", id).execute();
    }

}
