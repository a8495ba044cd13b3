package com.galmevik.duanzi.view;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galmevik.duanzi.AppTestCase;
import com.galmevik.duanzi.R;

import org.junit.Test;

import java.util.concurrent.Callable;

public class HomeFeedTest extends AppTestCase {

    @Test
    public void homeFeedShowsTheServersJokesAfterTheStart() {
        final MainActivity main = startApp().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.index_recycleview);
        waitFor("the home feed", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 1 && texts(list).contains("同桌上课睡觉的一百种姿势");
            }
        });
        assertTrue(texts(list).contains("朋友说他戒烟成功了"));
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                s.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return s.toString();
    }
}
