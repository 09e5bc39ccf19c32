/*
 * Base class for a download bound to one plan id. It keeps the service and the id, and rereads the
 * Plan from the database whenever it needs current state. Subclasses implement the lifecycle
 * methods. updateProgress stores progress and shows a notification only while the plan is
 * Downloading. setStatus writes the status and tells the service to cancel notifications or remove
 * the task.
 */
package com.valretro.download.core;

import android.content.Context;

import java.io.File;

public abstract class Task {

    protected DownloadService downloadService;
    protected long id;
    protected String url;

    protected Task(DownloadService downloadService, long id) {
        this.downloadService = downloadService;
        this.id = id;
        // The URL is read once at construction. Later changes through change2M3U8 or change2Live
        // are not reflected in getUrl, and M3U8Task reads plan.url instead.
        this.url = this.getPlan().url;
    }

    protected Context getContext() {
        return downloadService.getApplicationContext();
    }

    protected long getId() {
        return this.id;
    }

    protected String getUrl() {
        return this.url;
    }

    protected Plan getPlan(){
        // A fresh query on every call, so status checks see writes made from any thread.
        return Plan.getPlan(id);
    }

    protected abstract void start();
    protected abstract void delete();
    protected abstract void deleteTemp();
    protected abstract void stop();
    protected abstract ProgressInfo getProgressInfo();

    protected File getDownloadDir() {
        // A Download subdirectory of the app-specific external files directory, created when
        // missing.
        File dir = this.getContext().getExternalFilesDir("/Download");
        if(!dir.exists())
            dir.mkdirs();
        return dir;
    }

    protected void updateProgress() {
        ProgressInfo progressInfo = this.getProgressInfo();
        Plan.updateProgress(this.getId(), progressInfo.getSpeed(), progressInfo.getProgress(), progressInfo.getProgressText());
        // Progress is still saved after a stop or finish, but the progress notification is
        // skipped.
        if(this.getPlan().status.equals(Plan.Status_Downloading)) {
            this.downloadService.showProgressNotification(this);
        }
    }

    protected void setStatus(String status) {
        Plan plan = getPlan();
        // Deleted is final: once the row is Deleted, later status writes are ignored, but the
        // service actions below still run.
        if(!plan.status.equals(Plan.Status_Deleted)) {
            Plan.updateStatus(this.id, status);
        }
        // Downloading and Merging have no service action. Deleted, Failed and Finish remove the
        // task with true, and Ready removes it with false.
        switch(status) {
            case Plan.Status_Deleted:
            case Plan.Status_Failed:
                this.downloadService.cancelNotification(plan.getId());
                this.downloadService.removeTask(plan.getId(), true);
                break;
            case Plan.Status_Ready:
                this.downloadService.removeTask(plan.getId(), false);
                break;
            case Plan.Status_Finish:
                this.downloadService.cancelNotification(plan.getId());
                this.downloadService.showCompleteNotification(plan);
                this.downloadService.removeTask(plan.getId(), true);
                break;
        }
    }

}
