/*
 * Records visited pages in t_history with a millisecond timestamp and reads back the newest
 * entries. Each getHistory call also starts a background thread that purges rows older than seven
 * days, so the list it returns may still contain entries that the purge removes moments later.
 */
package com.ralrelor.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_history")
public class History extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;
    @Column(name = "time")
    public long time;

    public static List<History> getHistory(final int limit) {
        // Newest first by descending id, capped at limit rows.
        List<History> historyList = new Select().from(History.class).orderBy("id desc").limit(limit).execute();
        // 删除7天之前的历史记录
        new Thread(new Runnable() {
            public void run() {
                // Seven days is 604,800,000 ms, which still fits in int arithmetic before it is
                // subtracted from the current long time.
                long delBeforeTime = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
                new Delete().from(History.class).where("time<?", delBeforeTime).execute();
            }
        }).start();
        return historyList;
    }

    public static void addHistory(String title, String url) {
        History item = new History();
        item.title = title;
        item.url = url;
        item.time = System.currentTimeMillis();
        item.save();
    }

    public static void clear() {
        new Delete().from(History.class).execute();
    }
}
