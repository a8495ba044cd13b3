/*
 * Counts the seconds a logged-in user keeps the app in the foreground and reports them when it
 * moves to the background. A java.util.Timer runs TickTask every second. Each foreground tick adds
 * one to a Long in CacheManager under the user's day-online key and notifies observers;
 * TaskManager uses these notifications to advance its online reward. createInstance must run
 * before getInstance, which otherwise returns null, and startTimer begins the ticks.
 */
package com.galmevik.duanzi.helper;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.cache.CacheManager;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.ForegroundTracker;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class ReadTimeTracker extends Observable{
    private static ReadTimeTracker instance;
    private Timer timer;
    private TickTask tickTask;

    private String dayOnlineKey = "DayOnlineTime_%s";
    private String readTimeKey = "DuanziReadTime_%s";
    private String videoReadTimeKey = "VideoReadTime%s";
    private int tickInterval = 1*1000;

    private ReadTimeTracker(){
    }

    private class TickTask extends TimerTask {

        boolean running = false;
        @Override
        public void run() {
            if(CurrentUser.isLoggedIn()){
                if(ForegroundTracker.getInstance().isForeground()){
                    Object obj = CacheManager.get().get(CurrentUser.getInstance().getDayOnlineTimeKey());
                    // The cached value is cast to long, so the key must hold a Long; the put below
                    // stores the autoboxed count.
                    long seconds = obj == null ? 0 : (long)obj;

                    ++ seconds;
                    CacheManager.get().put(CurrentUser.getInstance().getDayOnlineTimeKey(), seconds);

                    setChanged();
                    notifyObservers();
                }else {
                    // A background tick reports the stored total and removes the key, so counting
                    // starts again from 0 on the next foreground tick.
                    flushDayOnlineTime();
                }
            }
        }
    }

    public void flushDayOnlineTime(){
        Object obj = CacheManager.get().get(CurrentUser.getInstance().getDayOnlineTimeKey());
        long seconds = obj == null ? 0 : (long)obj;
        ReportService.reportUseTime(JokeApplication.getAppContext(), seconds);

        CacheManager.get().remove(CurrentUser.getInstance().getDayOnlineTimeKey());
    }

    synchronized public static void createInstance(){
        if(instance == null){
            instance = new ReadTimeTracker();
        }
    }

    public static ReadTimeTracker getInstance(){
        return instance;
    }

    //开始统计时间
    public void startTimer(){
        if(timer == null){
            timer = new Timer();
        }

        if(tickTask == null){
            tickTask = new TickTask();
        }

        // The running flag keeps the same task from being scheduled twice, which Timer would
        // reject with an IllegalStateException.
        if(! tickTask.running){
            tickTask.running = true;
            //每1秒钟tick一次
            timer.schedule(tickTask, 1000, tickInterval);
        }
    }
}
