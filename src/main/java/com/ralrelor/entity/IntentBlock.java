/*
 * Keeps a table of URLs with titles in t_intent_block; canBlock reports whether a given URL has an
 * entry, and rows are removed one by one by id or all at once by clear.
 */
package com.ralrelor.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_intent_block")
public class IntentBlock extends Model {
    @Column(name = "title")
    public String title;
    @Column(name = "url")
    public String url;

    public static List<IntentBlock> getIntentList() {
        return new Select().from(IntentBlock.class).execute();
    }

    public static void deleteIntengBlock(long id) {
        new Delete().from(IntentBlock.class).where("id=?", id).execute();
    }

    public static void addIntengBlock(String title, String url) {
        IntentBlock item = new IntentBlock();
        item.title = title;
        item.url = url;
        item.save();
    }

    public static boolean canBlock(String url) {
        // Matches the url column exactly as a string; executeSingle gives null when no row
        // matches, which becomes false.
        IntentBlock item = new Select().from(IntentBlock.class).where("url=?", url).executeSingle();
        return null != item;
    }

    public static void clear() {
        new Delete().from(IntentBlock.class).execute();
    }
}
