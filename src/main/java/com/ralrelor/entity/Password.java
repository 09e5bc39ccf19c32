/*
 * Saves one username and password per site in t_password, with an index on site. addPassword
 * replaces any existing row for the same site by deleting it and inserting a fresh one, so the row
 * id changes on every save. getPassword, deletePassword and exists all look rows up by exact site
 * string.
 */
package com.ralrelor.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "t_password")
public class Password extends Model {

    @Column(index = true, name = "site")
    public String site;
    @Column(name = "username")
    public String username;
    @Column(name = "password")
    public String password;

    public static List<Password> getPasswordList() {
        return new Select().from(Password.class).execute();
    }

    public static void addPassword(String site, String username, String password) {
        // 检查是否已经存在
        Password item = new Select().from(Password.class).where("site=?", site).executeSingle();
        if (null != item) {
            // Deleting before inserting keeps one row per site as long as writes go through this
            // method.
            new Delete().from(Password.class).where("id=?", item.getId()).execute();
        }
        item = new Password();
        item.site = site;
        item.username = username;
        item.password = password;
        item.save();
    }

    public static void clear() {
        new Delete().from(Password.class).execute();
    }

    public static Password getPassword(String site) {
        return new Select().from(Password.class).where("site=?", site).executeSingle();
    }

    public static void deletePassword(String site) {
        new Delete().from(Password.class).where("site=?", site).execute();
    }

    public static boolean exists(String site, String username, String password) {
        Password item = getPassword(site);
        if (null == item) return false;
        // Both fields must match exactly with case-sensitive equals; a stored null username or
        // password would throw here.
        return item.username.equals(username) && item.password.equals(password);
    }
}
