/*
 * Hosts a four-page ViewPager under a row of tab labels and an underline bar, and keeps the pages,
 * tab styles and bar position in step. The inner adapter creates the pages lazily and caches them
 * in fields. The click handler, the page listener and the network and activity-result dispatchers
 * all reach the pages through those fields. Selecting a page, by swipe or by tab tap, runs
 * onPageSelected. It animates the bar from the old page to the new one, restyles the tabs and only
 * then records the new currentPage. Network replies and activity results arrive here and are
 * routed to a page by their code.
 */
package com.galmevik.duanzi.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.api.HttpUtils;
import com.galmevik.duanzi.view.base.BaseFragment;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private View tabLine;
    private TextView indexTab;
    private TextView newsTab;
    private TextView videoTab;
    private TextView jokeTab;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    /**
     * Index of the selected page, 0 to 3 in the adapter's order: 0 index, 1 news, 2 video, 3 joke.
     * It lives on the fragment rather than the view, so a recreated view restores the highlight
     * from it.
     */
    private int currentPage = 0;
    /**
     * The four page fields are filled by getItem the first time the pager asks for that position,
     * and they are null before then.
     */
    private NewsListFragment newsFragment;
    private HomeVideoFragment videoFragment;
    private IndexFragment indexFragment;  //首页
    private HomeJokeFragment jokeFragment;

    public static HomeFragment newInstance(Bundle args) {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_layout, container, false);
        tabLine = rootView.findViewById(R.id.home_line);
        indexTab = (TextView) rootView.findViewById(R.id.home_index);
        newsTab = (TextView) rootView.findViewById(R.id.home_news);
        videoTab = (TextView) rootView.findViewById(R.id.home_video);
        jokeTab = (TextView) rootView.findViewById(R.id.home_joke);
        viewPager = (ViewPager) rootView.findViewById(R.id.home_viewpager);
        pagerAdapter = new HomePagerAdapter(getActivity().getSupportFragmentManager());
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        indexTab.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        jokeTab.setOnClickListener(this);
        newsTab.setOnClickListener(this);
        // Applies the highlight for currentPage when the view is built, since onPageSelected has
        // not run for it yet.
        updateTabStyles(currentPage);
        return rootView;
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // moveTabLine reads currentPage as the animation's start, so it must run before
            // currentPage is set below. With the order swapped, start and end would match and it
            // would return at once without moving the bar.
            moveTabLine(position);
            updateTabStyles(position);
            currentPage = position;
            // Swiping pages does not show or hide fragments, so the new page is told it became
            // visible by calling onHiddenChanged(false) directly. A page that has not been built
            // yet is skipped.
            if (position == 0 && indexFragment != null) {
                indexFragment.onHiddenChanged(false);
            } else if (position == 2 && videoFragment != null) {
                videoFragment.onHiddenChanged(false);
            } else if (position == 1 && newsFragment != null) {
                newsFragment.onHiddenChanged(false);
            } else if (position == 3 && jokeFragment != null) {
                jokeFragment.onHiddenChanged(false);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onClick(View view) {
        // Tapping the tab of the page already shown scrolls that page to its top. Any other tab
        // switches the pager, whose listener then moves the bar and restyles the tabs.
        int id = view.getId();
        if (id == R.id.home_index) {
            if (currentPage == 0) {
                indexFragment.scrollToTop();
            } else {
                viewPager.setCurrentItem(0);
            }
        } else if (id == R.id.home_news) {
            if (currentPage == 1) {
                newsFragment.scrollToTop();
            } else {
                viewPager.setCurrentItem(1);
            }
        } else if (id == R.id.home_video) {
            if (currentPage == 2) {
                videoFragment.scrollToTop();
            } else {
                viewPager.setCurrentItem(2);
            }
        } else if (view == jokeTab) {
            if (currentPage == 3) {
                jokeFragment.scrollToTop();
            } else {
                viewPager.setCurrentItem(3);
            }
        }
    }

    @Override
    public void onNetFinished(int taskCode, int actionCode, HttpUtils.HttpResult result) {
        // Routes each reply by task code to the page that issued it: 650 news, 612 video, 611
        // index, 613 joke. Replies for a page not yet built, and any other code, stop after the
        // base handling.
        super.onNetFinished(taskCode, actionCode, result);
        switch (taskCode) {
            case 650:
                if (newsFragment != null) {
                    newsFragment.onNetFinished(taskCode, actionCode, result);
                }
                break;
            case 612:
                if (videoFragment != null) {
                    videoFragment.onNetFinished(taskCode, actionCode, result);
                }
                break;
            case 611:
                if (indexFragment != null) {
                    indexFragment.onNetFinished(taskCode, actionCode, result);
                }
                break;
            case 613:
                if (jokeFragment != null) {
                    jokeFragment.onNetFinished(taskCode, actionCode, result);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Dispatch is on requestCode, with the same code-to-page mapping as onNetFinished. The
        // result is only delivered if the page has been created.
        switch (requestCode) {
            case 650:
                if (newsFragment != null) {
                    newsFragment.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            case 612:
                if (videoFragment != null) {
                    videoFragment.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            case 611:
                if (indexFragment != null) {
                    indexFragment.onActivityResult(requestCode, resultCode, intent);
                }
                break;
            case 613:
                if (jokeFragment != null) {
                    jokeFragment.onActivityResult(requestCode, resultCode, intent);
                }
                break;
        }
    }

    /**
     * Builds each page once and caches it in the outer fields, so the rest of the fragment can
     * reach the same instance the pager shows.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Positions map 0 index, 1 news, 2 video, 3 joke, the same order the tab handlers and
            // updateTabStyles use. A position outside 0 to 3 gets a new empty BaseFragment, though
            // getCount keeps the pager within that range.
            if (position == 0) {
                if (indexFragment == null) {
                    indexFragment = new IndexFragment();
                }
                fragment = indexFragment;
            } else if (position == 2) {
                if (videoFragment == null) {
                    videoFragment = new HomeVideoFragment();
                }
                fragment = videoFragment;
            } else if (position == 1) {
                if (newsFragment == null) {
                    newsFragment = new NewsListFragment();
                }
                fragment = newsFragment;
            } else if (position == 3) {
                if (jokeFragment == null) {
                    jokeFragment = new HomeJokeFragment();
                }
                fragment = jokeFragment;
            } else {
                fragment = new BaseFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at four, one page per tab label.
            return 4;
        }
    }

    /**
     * Slides the underline bar from the old page's slot to the new one's. The early return covers
     * a re-selection of the page already shown.
     */
    private void moveTabLine(int position) {
        if (currentPage == position) {
            return;
        }
        // Each slot is a quarter of the home_textwith dimension, truncated to whole pixels. For
        // example, a 361 px value gives 90.25, cast to 90, so moving from page 1 to page 3
        // animates x from 90 to 270.
        float tx = getActivity().getResources().getDimension(R.dimen.home_textwith) / 4;
        int lineWidth = (int) (tx);
        TranslateAnimation animation = new TranslateAnimation(lineWidth * currentPage, lineWidth * position, 0f, 0f);
        // Fill-after keeps the bar drawn at the end point, because a view animation alone does not
        // move the view. The next move starts from that same slot, since its start is also
        // computed from currentPage.
        animation.setFillAfter(true);
        animation.setDuration(300);
        tabLine.startAnimation(animation);

    }

    /**
     * Gives the pressed style to exactly one tab and the normal style to the other three. A
     * position outside 0 to 3 leaves all styles as they are.
     */
    private void updateTabStyles(int position) {
        if (position == 0) {
            indexTab.setTextAppearance(getActivity(), R.style.home_title_press);
            videoTab.setTextAppearance(getContext(), R.style.home_title_normal);
            newsTab.setTextAppearance(getContext(), R.style.home_title_normal);
            jokeTab.setTextAppearance(getContext(), R.style.home_title_normal);
        } else if (position == 2) {
            indexTab.setTextAppearance(getActivity(), R.style.home_title_normal);
            videoTab.setTextAppearance(getContext(), R.style.home_title_press);
            newsTab.setTextAppearance(getContext(), R.style.home_title_normal);
            jokeTab.setTextAppearance(getContext(), R.style.home_title_normal);
        } else if (position == 1) {
            indexTab.setTextAppearance(getActivity(), R.style.home_title_normal);
            videoTab.setTextAppearance(getContext(), R.style.home_title_normal);
            newsTab.setTextAppearance(getContext(), R.style.home_title_press);
            jokeTab.setTextAppearance(getContext(), R.style.home_title_normal);
        } else if (position == 3) {
            indexTab.setTextAppearance(getActivity(), R.style.home_title_normal);
            videoTab.setTextAppearance(getContext(), R.style.home_title_normal);
            newsTab.setTextAppearance(getContext(), R.style.home_title_normal);
            jokeTab.setTextAppearance(getContext(), R.style.home_title_press);
        }
    }
}
