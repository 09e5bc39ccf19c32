package com.valretro.download.core;

/** A task's latest speed and progress, set by its download threads and read by Task.updateProgress. */
public class ProgressInfo {

    private volatile long speed;
    private volatile int progress;
    private volatile String progressText;

    /** Bytes per second. */
    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    /** Percent, 0..100. */
    public int getProgress() {
        return progress;
    }

    /** Text shown for the progress, e.g. "42%", "30 / 120" or a size. */
    public String getProgressText() {
        return progressText;
    }

    public void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }
}
