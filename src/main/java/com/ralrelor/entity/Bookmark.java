/*
 * Stores browser bookmarks as ActiveAndroid rows in table t_bookmark and offers static helpers to
 * list, add and delete them. getBookmarkList seeds seven default sites through addBookmark
 * whenever the table is empty, so a user who deletes every bookmark gets the defaults back on the
 * next read.
 */
package com.ralrelor.entity;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_bookmark")
public class Bookmark extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;

    public static List<Bookmark> getBookmarkList(final Context context) {
        List<Bookmark> list = new Select().from(Bookmark.class).execute();
        if (list.isEmpty()) {
            addBookmark("Google", "https://www.google.com");
            addBookmark("Bing", "https://www.bing.com");
            addBookmark("Facebook", "https://www.facebook.com");
            addBookmark("Twitter", "https://www.twitter.com");
            addBookmark("Instagram", "https://www.instagram.com");
            addBookmark("Vimeo", "https://www.vimeo.com");
            addBookmark("Dailymotion", "https://www.dailymotion.com");
            // Queries again after seeding so the returned list holds the saved rows with their
            // database ids instead of an empty list.
            list = new Select().from(Bookmark.class).execute();
        }
        return list;
    }

    public static void deleteBookmark(long id) {
        // Deletes by primary key; an id with no matching row deletes nothing.
        new Delete().from(Bookmark.class).where("id=?", id).execute();
    }

    public static void addBookmark(String title, String url) {
        Bookmark bookmark = new Bookmark();
        bookmark.title = title;
        bookmark.url = url;
        bookmark.save();
    }
}
