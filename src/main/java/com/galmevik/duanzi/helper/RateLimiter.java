/*
 * Keeps two independent cooldowns in memory, four hours and one hour, each measured from the time
 * last recorded for it, plus an unread notice counter. Nothing is persisted, so a new process
 * starts with both cooldowns elapsed.
 */
package com.galmevik.duanzi.helper;

public class RateLimiter {

    private static RateLimiter instance;
    public int unreadNoticeCount;

    private long lastLongTime;
    private long longInterval;

    private long lastShortTime;
    private long shortInterval;

    private RateLimiter(){
        unreadNoticeCount = 0;

        lastLongTime = 0;
        // 4 × 3600 × 1000 = 14,400,000 ms, which is four hours; the short interval below is
        // 3,600,000 ms.
        longInterval = 4 * 3600 * 1000;

        lastShortTime = 0;
        shortInterval = 1 * 3600 * 1000;
    }

    public static RateLimiter getInstance(){
        if(instance == null){
            instance = new RateLimiter();
        }
        return instance;
    }

    public boolean isLongIntervalElapsed(){
        // While lastLongTime is still 0, the difference is the full epoch time, so the check
        // passes until recordLongTime is called.
        long interval = System.currentTimeMillis() - lastLongTime;
        if(interval < longInterval){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Tells the initial 0 apart from a real recorded time.
     */
    public boolean hasRecordedLongTime(){
        if (lastLongTime > 0) {
            return true;
        }else {
            return false;
        }
    }
    public void recordLongTime(){
        lastLongTime = System.currentTimeMillis();
    }

    public boolean isShortIntervalElapsed(){
        long interval = System.currentTimeMillis() - lastShortTime;
        if(interval < shortInterval){
            return false;
        }else {
            return true;
        }
    }

    public void recordShortTime(){
        lastShortTime = System.currentTimeMillis();
    }
}
