/*
 * A singleton that holds the novice and daily task lists, the online reward records and the
 * reading and video timers, all filled from a server JSON object by parseTasks. Its first
 * getInstance registers it with ReadTimeTracker, so ReadTimeTracker.createInstance must already
 * have run. After that, each foreground second arrives through update and adds one second to the
 * current online reward. Callers count reading seconds and video milliseconds through onReadSecond
 * and onPlaybackTick, which report each time a server-given interval is reached. reportPending
 * sends the leftover totals, and observers are notified after task, selection or reward changes.
 */
package com.galmevik.duanzi.helper;

import com.galmevik.duanzi.JokeApplication;
import com.galmevik.duanzi.ReportService;
import com.galmevik.duanzi.cache.CacheManager;
import com.galmevik.duanzi.model.TaskInfo;
import com.galmevik.duanzi.model.TaskRecord;
import com.galmevik.duanzi.model.CurrentUser;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//任务管理类
public class TaskManager extends Observable implements Observer{

    private static String tag = "TaskManager";
    private static TaskManager instance;

    //新手任务
    private ArrayList<TaskInfo> sprogTasks;
    //每日任务
    private ArrayList<TaskInfo> dailyTasks;
    //所有任务
    private ArrayList<TaskInfo> allTasks;

    //所有在线奖励任务
    private ArrayList<TaskRecord> onlineRewards;
    //当前在线奖励任务，正在计时的任务
    private TaskRecord currentReward;

    //服务器返回等待时间
    private int rewardIntervalSeconds;


    //是否还有新笑话，1为有
    public int hasNextJoke;
    //客户端设置记录时间,提交一次更新一次服务器返回的等待时间
    private int rewardProgress;
    //客户端设置上报时间
    private int pendingReadSeconds;

    //是否还有视频
    public int hasNextVideo;
    //客户端记录视频时长
    private long videoElapsed;
    //客户端记录待上报的播放时长
    private long readElapsed;
    /**
     * Starts true and is cleared by the first onPlaybackTick; reset does not restore it, so the
     * first-open report is sent once per instance.
     */
    private boolean firstReport;

    private TaskManager(){
        sprogTasks = new ArrayList<>();
        dailyTasks = new ArrayList<>();
        allTasks = new ArrayList<>();
        onlineRewards = new ArrayList<>();
        rewardIntervalSeconds = 0;
        hasNextJoke = 0;
        rewardProgress = 0;
        pendingReadSeconds = 0;

        hasNextVideo = 0;
        videoElapsed = 0;
        readElapsed = 0;
        firstReport = true;
    }

    public static TaskManager getInstance(){
        if(instance == null){
            instance = new TaskManager();
            ReadTimeTracker.getInstance().addObserver(instance);
        }
        return instance;
    }

    /**
     * ReadTimeTracker calls this once per foreground second; the observable and data arguments are
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        advanceCurrentReward(1);
    }

    //解析任务
    public void parseTasks(JSONObject object){
        // Each scalar is read in its own try block, so a missing key keeps the previous value
        // instead of ending the parse.
        try {
            hasNextJoke = object.getInt("HasNextJoke");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            hasNextVideo = object.getInt("HasNextVideo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            rewardIntervalSeconds = object.getInt("ReadRewardSecond");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            sprogTasks.clear();
            // A TaskInfo built from null with category 0 goes first as the section header, so the
            // list holds the header even when "SprogTaskList" is missing.
            TaskInfo sprogTask = new TaskInfo(null);
            sprogTask.taskName = "新手任务";
            sprogTask.category = 0;
            sprogTasks.add(sprogTask);
            JSONArray jsonArray = object.getJSONArray("SprogTaskList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                TaskInfo taskInfo = new TaskInfo(obj);
                sprogTasks.add(taskInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            dailyTasks.clear();
            TaskInfo dailyTask = new TaskInfo(null);
            dailyTask.taskName = "每日任务";
            dailyTask.category = 1;
            dailyTasks.add(dailyTask);
            JSONArray jsonArray = object.getJSONArray("DailyTaskList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                TaskInfo taskInfo = new TaskInfo(obj);
                dailyTasks.add(taskInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // allTasks is rebuilt as the novice header and tasks followed by the daily header and
        // tasks; 2 novice and 3 daily tasks give 7 entries, and toggleTask positions index this
        // list.
        allTasks.clear();
        allTasks.addAll(sprogTasks);
        allTasks.addAll(dailyTasks);

        parseOnlineRewards(object);

        setChanged();
        notifyObservers();
    }

    //重置任务
    public synchronized void reset(){
        // Clears the lists and the current reward, but not the counters, interval or hasNext
        // flags, and does not notify observers.
        sprogTasks.clear();
        dailyTasks.clear();
        allTasks.clear();
        onlineRewards.clear();
        currentReward = null;
    }

    //切换任务
    public void toggleTask(int pos){
        // done works as a single selection flag: choosing a selected entry clears it, and choosing
        // another clears all entries and sets only that one. pos must be a valid index into
        // allTasks.
        if(allTasks.get(pos).done == true){
            allTasks.get(pos).done = false;
        }else{
            for (int i = 0; i < allTasks.size(); i++) {
                allTasks.get(i).done = false;
            }
            allTasks.get(pos).done = true;
        }

        setChanged();
        notifyObservers();
    }

    //获取所有任务
    public static ArrayList<TaskInfo> getAllTasks(){
        // Returns the live list, so callers see later parses and toggles.
        return getInstance().allTasks;
    }

    //任务列表是否为空
    public boolean isTaskListEmpty(){
        return allTasks.isEmpty();
    }

    //解析在线奖励任务
    public synchronized void parseOnlineRewards(JSONObject object){
        try {
            onlineRewards.clear();
            JSONArray jsonArray = object.getJSONArray("onlineRewardList");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                TaskRecord taskInfo = new TaskRecord(obj);
                onlineRewards.add(taskInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no records, no reward is timed.
        if(onlineRewards.size() == 0){
            currentReward = null;
            return;
        }

        // Timing from earlier parses is taken from the record cached for the current user; the
        // cast requires the cache to hold a TaskRecord or nothing.
        currentReward = (TaskRecord) CacheManager.get().get(CurrentUser.getInstance().getOnlineTaskKey());
        // With nothing cached, timing starts on the first record whose status is 0; if there is
        // none, currentReward stays null.
        if(currentReward == null) {
            //查找第一个未完成的任务
            for (int i = 0; i < onlineRewards.size(); i++) {
                if(onlineRewards.get(i).status == 0){
                    currentReward = onlineRewards.get(i);
                    break;
                }
            }
        }else {
            for (int i = 0; i < onlineRewards.size(); i++) {
                if(onlineRewards.get(i).status == 0){
                    // The cached record and its accumulated time are kept only while its id
                    // matches the first record still at status 0; otherwise that server record
                    // replaces it. If no record is at status 0, the cached one stays.
                    if(!currentReward.id.equals(onlineRewards.get(i).id)){
                        currentReward = onlineRewards.get(i);
                    }
                    break;
                }
            }
        }
    }

    //完成当前奖励任务
    public synchronized void completeCurrentReward(){
        //检查当前任务是否完成
        if(currentReward.currentOpenTime >= currentReward.openTime){
            //改变状态为已完成
            for (int i = 0; i < onlineRewards.size(); i++) {
                // currentReward must be non-null on entry. Only after currentOpenTime reaches
                // openTime is the matching record set to status 1 and the next status-0 record
                // chosen.
                if(onlineRewards.get(i).id.equals(currentReward.id)) {
                    onlineRewards.get(i).status = 1;
                    currentReward = null;
                    break;
                }
            }
            //查找下一个
            for (int i = 0; i < onlineRewards.size(); i++) {
                if(onlineRewards.get(i).status == 0) {
                    currentReward = onlineRewards.get(i);
                    break;
                }
            }
            // The new choice is cached even when it is null, which replaces the saved progress of
            // the finished record.
            CacheManager.get().put(CurrentUser.getInstance().getOnlineTaskKey(), currentReward);
        }
        // Observers are notified even when the reward was not yet complete.
        setChanged();
        notifyObservers();
    }

    //定时当前在线任务
    private synchronized void advanceCurrentReward(int seconds){
        // Each second's progress is written to the cache at once, so parseOnlineRewards can pick
        // it up again.
        if(currentReward != null) {
            currentReward.addOpenTime(seconds);
            CacheManager.get().put(CurrentUser.getInstance().getOnlineTaskKey(), currentReward);
            setChanged();
            notifyObservers();
        }
    }

    public TaskRecord getCurrentReward(){
        return currentReward;
    }

    //阅读1秒
    public void onReadSecond(){
        //读秒
        rewardProgress ++;
        pendingReadSeconds ++;

        // With rewardIntervalSeconds 30, the 30th call reaches 30, sends one report and drops
        // progress back to 0. While hasNextJoke is not 1, no report is sent and progress keeps
        // growing past the interval.
        if(rewardProgress >= rewardIntervalSeconds && hasNextJoke == 1){
            rewardProgress -= rewardIntervalSeconds;
            //报告读秒结果
            ReportService.reportReadTime(JokeApplication.getAppContext());
        }
    }

    //获取当前扇形角度
    public int getRewardAngle(){
        // The zero check avoids dividing by zero before the interval is parsed. The math is
        // integer: 15 of 30 seconds gives 180 degrees, and progress beyond the interval gives more
        // than 360.
        if(rewardIntervalSeconds == 0){
            return 0;
        }else {
            return (360 * rewardProgress) / rewardIntervalSeconds;
        }
    }

    //设置是否有下一个段子
    public void setHasNextJoke(int num){
        hasNextJoke = num;
    }

    //累计播放时长
    public synchronized void onPlaybackTick(long millis){
       // Both counters grow by the same amount; videoElapsed shrinks at each report, while
       // readElapsed waits for reportPending.
       videoElapsed += millis;
       readElapsed += millis;
        //第一次报告视频第一次播放
        if(firstReport) {
            firstReport = false;
            ReportService.reportVideoFirstOpen(JokeApplication.getAppContext());
        }
        // The comparison is strict and in milliseconds: with a 30 second interval, 30,500 ms
        // elapsed passes 30,000, sends one report and leaves 500 ms.
        if(videoElapsed > rewardIntervalSeconds * 1000 && hasNextVideo == 1){
            videoElapsed -= rewardIntervalSeconds * 1000;
            //报告播放计时结果
            ReportService.reportVideoTime(JokeApplication.getAppContext());
        }
    }

    public void setHasNextVideo(int num){
        hasNextVideo = num;
    }

    public void reportPending(int fromType){
        // fromType 3 sends video time as type 2 in whole seconds, so 12,750 ms becomes 12 and the
        // 750 ms remainder is lost with the reset. Any other value sends reading seconds as type
        // 1, and a zero total sends nothing.
        if(3 == fromType){
            if(readElapsed != 0){
                ReportService.reportOpenTime(JokeApplication.getAppContext(), 2, (int) (readElapsed/1000));
                readElapsed = 0;
            }
        }else {
            if(pendingReadSeconds != 0){
                ReportService.reportOpenTime(JokeApplication.getAppContext(), 1, pendingReadSeconds);
                pendingReadSeconds = 0;
            }
        }
    }
}
