/*
 * Shows the task list held by the TaskManager singleton and reloads it on pull-to-refresh.
 * loadTasks sends action 100 through TaskListRequest. onNetFinished stops the spinner and, on
 * success, hands the JSON to TaskManager.parseTasks. When TaskManager notifies its observers,
 * update() redraws the list on the UI thread. The observer is tied to the view's lifetime.
 */
package com.galmevik.duanzi.view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.helper.RateLimiter;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.TaskInfo;
import com.galmevik.duanzi.model.CurrentUser;
import com.galmevik.duanzi.util.Logger;
import com.galmevik.duanzi.view.adapter.TaskListAdapter;
import com.galmevik.duanzi.view.base.BaseFragment;

import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class TaskFragment extends BaseFragment implements Observer {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView taskList;
    private TaskListAdapter taskAdapter;

    public static TaskFragment newInstance(Bundle args) {
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_layout, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.newest_swipelayout);
        //设置刷新时动画的颜色，可以设置4个
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources()
                .getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        //设置下拉刷新监听
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTasks();
            }
        });
        rootView.findViewById(R.id.task_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpEarnCoinsActivity.start(getActivity());
            }
        });
        taskList = (ListView) rootView.findViewById(R.id.task_list);
        taskAdapter = new TaskListAdapter(getActivity());
        taskList.setAdapter(taskAdapter);
        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TaskInfo item = (TaskInfo) taskAdapter.getItem(position);
                // Only category 2 items respond to taps. The toggle goes to TaskManager by list
                // position, and the list is redrawn when TaskManager notifies its observers.
                if (item.category == 2) {
                    //toggle task
                    TaskManager.getInstance().toggleTask(position);
                }
            }
        });
        // Registered on every view creation and removed with the view, like the observer in
        // MyFragment.
        TaskManager.getInstance().addObserver(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TaskManager.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads automatically only when all three hold: RateLimiter has recorded its long time,
        // TaskManager's list is empty, and the user is logged in. Otherwise the list waits for a
        // pull. The spinner is switched on by hand because a programmatic load does not run the
        // swipe gesture.
        if (RateLimiter.getInstance().hasRecordedLongTime() && TaskManager.getInstance().isTaskListEmpty() &&
                CurrentUser.isLoggedIn()) {
            swipeRefreshLayout.setRefreshing(true);
            loadTasks();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Posted to the UI thread, since list adapters must be notified there and Observable runs
        // callbacks on the notifying thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                taskAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadTasks() {
        // Sends task code 680 with action code 100; the action code selects the branch in
        // onNetFinished. requireNonNull fails fast if there is no presenter.
        sendRequest(680, 100, new TaskListRequest(this, Objects.requireNonNull(getPresenter())));
    }

    @Override
    public void onNetFinished(int requestType, int actionCode, HttpUtils.HttpResult result) {
        super.onNetFinished(requestType, actionCode, result);
        Logger.logInfo("MainTaskFragment", "result.StatusCode=" + result.statusCode + ",result.HtmlContents=" + result
                .htmlContents);
        switch (actionCode) {
            case 100:
                // The spinner is stopped before parsing, so it also stops when the reply carries
                // an Error or fails to parse.
                swipeRefreshLayout.setRefreshing(false);
                try {
                    JSONObject obj = new JSONObject(result.htmlContents);
                    // A non-empty Error string is shown and parseTasks is not called. Otherwise
                    // the whole object goes to parseTasks.
                    if (obj.has("Error") && !TextUtils.isEmpty(obj.getString("Error"))) {
                        showMessage(obj.getString("Error"));
                    } else {
                        TaskManager.getInstance().parseTasks(obj);
                    }
                } catch (Exception e) {
                    // Every exception here, from parsing or from parseTasks, is printed and
                    // dropped.
                    e.printStackTrace();
                }
                break;
        }
    }

}
