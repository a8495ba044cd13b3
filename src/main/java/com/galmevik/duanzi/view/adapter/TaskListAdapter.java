/*
 * Shows the task list held by TaskManager in a ListView. It reads TaskManager.getAllTasks() on
 * every call, so the count, the items and the view types follow whatever that list holds at the
 * time. Each task's category picks its row: 2 is a task item with a name, coins, a done mark and a
 * description, 0 is a section title with the newcomer icon, and any other value is a title with
 * the daily icon. Inflated rows keep their looked-up views in a TaskViewHolder tag, so recycled
 * rows skip findViewById.
 */
package com.galmevik.duanzi.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.helper.TaskManager;
import com.galmevik.duanzi.model.TaskInfo;
import com.galmevik.duanzi.util.AppUtils;

public class TaskListAdapter extends BaseAdapter {

    private Context context;

    public TaskListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return TaskManager.getAllTasks().size();
    }

    @Override
    public Object getItem(int i) {
        return TaskManager.getAllTasks().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TaskInfo task = (TaskInfo) getItem(position);
        TaskViewHolder holder;
        // A recycled view has the same view type, which means the same category, so its tag holds
        // the fields for this layout.
        if (task.category == 2) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_taskitem_layout, null);
                holder = new TaskViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.titem_name);
                holder.doneIcon = (ImageView) view.findViewById(R.id.titem_done);
                holder.coinsText = (TextView) view.findViewById(R.id.titem_coins);
                holder.descLayout = view.findViewById(R.id.titem_desclayout);
                holder.descText = (TextView) view.findViewById(R.id.titem_desc);
                view.setTag(holder);
            } else {
                holder = (TaskViewHolder) view.getTag();
            }
            // done shows the description block. A status of 1 shows the done icon and greys the
            // coin text, and any other status hides the icon and paints the text red. Both
            // branches set each value, so recycled rows carry nothing over.
            if (task.done) {
                holder.descLayout.setVisibility(View.VISIBLE);
            } else {
                holder.descLayout.setVisibility(View.GONE);
            }
            if (task.status == 1) {
                holder.doneIcon.setVisibility(View.VISIBLE);
                holder.coinsText.setTextColor(Color.rgb(202, 202, 202));
            } else {
                holder.doneIcon.setVisibility(View.GONE);
                holder.coinsText.setTextColor(Color.RED);
            }
            holder.nameText.setText(task.taskName);
            holder.coinsText.setText(task.amount);
            holder.descText.setText(task.desc);
        } else {
            if (task.category == 0) {
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_tasktitle_layout, null);
                    holder = new TaskViewHolder();
                    holder.titleLayout = view.findViewById(R.id.titem_title_layout);
                    holder.taskIcon = (ImageView) view.findViewById(R.id.titem_taskicon);
                    holder.nameText = (TextView) view.findViewById(R.id.titem_name);
                    view.setTag(holder);
                } else {
                    holder = (TaskViewHolder) view.getTag();
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.titleLayout.getLayoutParams();
                // The first row sits flush at the top, and later titles get an 8 dp top margin
                // that separates the sections.
                if (position == 0) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, AppUtils.dpToPx(context, 8), 0, 0);
                }
                holder.taskIcon.setImageResource(R.drawable.task_newcomer);
                holder.nameText.setText(task.taskName);
            } else {
                // Categories other than 0 and 2 share the title layout with category 0 and differ
                // from it only in the icon.
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.item_tasktitle_layout, null);
                    holder = new TaskViewHolder();
                    holder.titleLayout = view.findViewById(R.id.titem_title_layout);
                    holder.taskIcon = (ImageView) view.findViewById(R.id.titem_taskicon);
                    holder.nameText = (TextView) view.findViewById(R.id.titem_name);
                    view.setTag(holder);
                } else {
                    holder = (TaskViewHolder) view.getTag();
                }
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.titleLayout.getLayoutParams();
                if (position == 0) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(0, AppUtils.dpToPx(context, 8), 0, 0);
                }
                holder.taskIcon.setImageResource(R.drawable.task_daily);
                holder.nameText.setText(task.taskName);
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Categories must lie in 0 to 2, because getItemViewType returns the category and ListView
        // needs every type to be below this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        TaskInfo task = TaskManager.getAllTasks().get(position);
        return task.category;
    }

    /**
     * Fields for both layouts: a title row fills only titleLayout, taskIcon and nameText, and an
     * item row fills nameText and the other fields.
     */
    class TaskViewHolder {
        View titleLayout;
        ImageView taskIcon;
        ImageView doneIcon;
        TextView nameText;
        TextView coinsText;
        View descLayout;
        TextView descText;
    }
}
