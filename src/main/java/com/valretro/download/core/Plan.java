/*
 * Persists one row per download in table t_plan with ActiveAndroid, and provides static helpers
 * that query or update rows by id. Tasks reread their plan through getPlan on each use, so these
 * updates are what the rest of the download code sees. Deletion is soft: a Deleted status hides
 * the row from getPlanList, and only clear() removes rows.
 */
package com.valretro.download.core;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;
import java.util.UUID;

@Table(name = "t_plan")
public class Plan extends Model {

    /**
     * New plans start as Common. change2M3U8 and change2Live switch the type and the URL.
     */
    public static final int Type_Common = 1;
    public static final int Type_M3U8 = 2;
    public static final int Type_Live = 3;
    /**
     * Status values are stored as text and compared with equals.
     */
    public static final String Status_Deleted = "Deleted";
    public static final String Status_Ready = "Ready";
    public static final String Status_Downloading = "Downloading";
    public static final String Status_Merging = "Merging";
    public static final String Status_Failed = "Failed";
    public static final String Status_Finish = "Finish";

    /**
     * A random UUID without dashes, 32 hex characters, used as the per-plan directory name in
     * M3U8Task.
     */
    @Column(name = "uuid")
    public String uuid;

    @Column(name = "url")
    public String url;

    @Column(name = "type")
    public int type;

    @Column(name = "status")
    public String status;

    @Column(name = "speed")
    public long speed;

    @Column(name = "progress")
    public int progress;

    @Column(name = "progressText")
    public String progressText;

    /**
     * Set only through updateTarget once the merged output exists. It holds either a content URI
     * or a file URI.
     */
    @Column(name = "targetUri")
    public String targetUri;

    @Column(name = "fileName")
    public String fileName;

    @Column(name = "fileSize")
    public long fileSize;

    public static List<Plan> getPlanList() {
        // Excludes soft-deleted plans and lists the newest first by id.
        return new Select().from(Plan.class).where("status!=?", Status_Deleted).orderBy("id desc").execute();
    }

    public static Plan getPlan(long id){
        return new Select().from(Plan.class).where("id=?", id).executeSingle();
    }

    public static long addPlan(String url) {
        Plan plan = new Plan();
        plan.uuid = UUID.randomUUID().toString().replace("-", "");
        plan.url = url;
        plan.type = Type_Common;
        plan.status = Status_Ready;
        plan.progress = 0;
        plan.progressText = "0%";
        // Returns the id that save() assigns, which callers then use with the other helpers.
        return plan.save();
    }

    public static void change2M3U8(long id, String m3u8Url) {
        // The text "0 / 0" matches the finished / total format that M3U8Task writes.
        new Update(Plan.class).set("type=?,url=?,progress=?,progressText=?", Type_M3U8, m3u8Url, 0, "0 / 0").where("id=?", id).execute();
    }

    public static void change2Live(long id, String url) {
        new Update(Plan.class).set("type=?,url=?,progress=?,progressText=?", Type_Live, url, 0, "0B").where("id=?", id).execute();
    }

    public static void updateTarget(long id, String uri, String fileName, long fileSize) {
        new Update(Plan.class).set("targetUri=?,fileName=?,fileSize=?", uri, fileName, fileSize).where("id=?", id).execute();
    }

    public static void updateStatus(long id, String status) {
        new Update(Plan.class).set("status=?", status).where("id=?", id).execute();
    }

    public static void updateProgress(long id, long speed, int progress, String progressText) {
        // A null text is stored as an empty string.
        if(progressText==null) progressText = "";
        new Update(Plan.class).set("speed=?,progress=?,progressText=?", speed, progress, progressText).where("id=?", id).execute();
    }

    public static void deleteAll() {
        // The condition id>0 matches every saved row, so all plans become Deleted.
        new Update(Plan.class).set("status=?", Plan.Status_Deleted).where("id>?", 0).execute();
    }

    public static void clear() {
        new Delete().from(Plan.class).where("id>?", 0).execute();
    }

}
