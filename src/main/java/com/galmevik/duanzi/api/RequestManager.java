/*
 * Runs request tasks on a thread pool that is created on first use, and relays each task's
 * progress to a callback through a Handler. The constructor requires the Context to implement
 * ResultCallback. submit counts the request as pending, stamps the id on the task and hands it to
 * the pool. On a pool thread, run posts start (100), status (101) and result (102) messages.
 * handleMessage routes each code to the listener, and code 102 also lowers the pending count.
 */
package com.galmevik.duanzi.api;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.galmevik.duanzi.util.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 接口请求的管理，外部使用通过这个类#submit来提交接口请求
 */
public class RequestManager {

	private static final String TAG = "d";
    protected boolean active = true;

    /**
     * Number of submitted requests whose result message has not yet been handled; it rises in
     * submit and falls in handleMessage, both under the manager's lock.
     */
    private Integer pendingCount;
    private Context context;

    public RequestManager(Context context) {
        this.context = context;
        // A context that does not implement ResultCallback throws ClassCastException here.
        this.listener = (ResultCallback) context;
        this.pendingCount = 0;
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager, so every
     * listener callback runs there, not on pool threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:
                    listener.onNetStart(msg.arg1);
                    break;
                case 101:
                    listener.onStatus(msg.arg1);
                    break;
                case 102:
                    // Locks the manager, as submit does, so the count's updates are not lost.
                    synchronized (RequestManager.this) {
                        pendingCount--;
                        // arg1低16位为请求id，高位为请求码
                        int requestId = msg.arg1 & 0xFFFF;
                        // Worked example: arg1 0x00C80007 gives requestId 7 and requestCode 0xC8
                        // (200). A requestId must fit in 16 bits to come out unchanged.
                        int requestCode = msg.arg1 >> 16;
                        try {
                            listener.onNetFinished(requestId, requestCode, (HttpUtils.HttpResult) msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 103:
                    // For failure messages, obj carries the error text.
                    listener.onFailure(msg.arg1, (String) msg.obj);
                    break;
                case 104:
                    listener.onProgress(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    };
	/**
	 * Assigned only in the constructor; handleMessage uses it for every message code.
	 */
	ResultCallback listener;
    
	
	/**
     * 接口请求任务
     * 在线程池中执行，子类重写prepareResponse完成请求，
     * 开始、结束和结果通过handler发送到handleMessage中回调
     */
    public class RequestTask implements Runnable {
        /**
         * Stays -1 until submit assigns the caller's id.
         */
        int requestId = -1;
        public boolean sendStart = true;

        /**
         * Called on a pool thread with an empty HttpResult; whatever it returns becomes obj of the
         * result message.
         */
        public HttpUtils.HttpResult prepareResponse(HttpUtils.HttpResult res) {
            return res;
        }

        @Override
        public void run() {
            // Set sendStart to false to skip the onNetStart start callback. The status and result
            // messages are still sent.
            if (sendStart) {
                Message msg = Message.obtain();
                msg.what = 100;
                msg.arg1 = requestId;
                handler.sendMessage(msg);
            }

            Logger.logInfo(TAG, ">>>>>>>>>>>>>> onNetRequire()");
            HttpUtils.HttpResult result = new HttpUtils.HttpResult();
            result=prepareResponse(result);

            // Status and result are posted in this order to the same handler, so the listener
            // receives onStatus before onNetFinished.
            Message msg = Message.obtain();
            msg.what = 101;
            msg.arg1 = requestId;
            handler.sendMessage(msg);

            msg = Message.obtain();
            msg.what = 102;
            msg.arg1 = requestId;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    }
    
    /**
     * With 5 core and 20 maximum threads, tasks beyond 5 wait here; once 50 are queued, extra
     * threads start. So 70 tasks (20 running, 50 waiting) are accepted at once, and the 71st makes
     * execute throw RejectedExecutionException.
     */
    BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(50);
    ThreadPoolExecutor executor = null;

    /**
     * The pool is built on the first submit; threads above the core five stop after one idle day.
     */
    public synchronized void submit(int requestId, RequestTask task) {
        pendingCount++;
        task.requestId = requestId;
        if (executor == null)
            executor = new ThreadPoolExecutor(5, 20, 1, TimeUnit.DAYS, workQueue);
        executor.execute(task);
    }

    
}
