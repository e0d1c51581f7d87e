/*
 * A plain mutable holder for one playback update. Every field starts at zero until the streaming
 * player sets it. Nothing checks the values, for example that progress is within the seek bar's
 * range or that time is at most totalTime. A fresh entry is built for each message, so the player
 * screens read the values once and don't keep them.
 */
package com.jalnotia.englishlistening.entry;

/**
 * One playback update that StreamingMediaPlayer posts to the player screens as Message.obj.
 * Times are in seconds except time_ms; progress values are seek bar positions.
 */
public class AudioUpdateEntry {

    private int progress;
    private int second_progress;
    private int time;
    private int time_ms;
    private int totalTime;
    private int read;
    private int totalRead;

    public AudioUpdateEntry() {
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getSecond_progress() {
        return second_progress;
    }

    public void setSecond_progress(int second_progress) {
        this.second_progress = second_progress;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setTime_ms(int time_ms) {
        this.time_ms = time_ms;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setTotalRead(int totalRead) {
        this.totalRead = totalRead;
    }
}
