/*
 * Base activity that shows fragments as tabs: a TabLayout over a ViewPager in a toolbar layout.
 * Subclasses call addTab after super.onCreate, since the views exist only from then. The activity
 * and its pager adapter share one tabs list, so each addTab appends a holder and notifies the
 * adapter, which reads page count, titles and fragments from that list. On the first tab the
 * TabLayout is linked to the pager. onPostCreate then gives tab views ids taken from title
 * resources.
 */
package com.norvibex.lanvodex;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class LanvodexTabActivity extends LanvodexActivity
{
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * The adapter holds this same list instance, so additions are seen directly; list order is
     * page order.
     */
    private List<LanvodexTabHolder> tabs = new ArrayList<>();

    @Override
    protected boolean shouldIncludeActionBarInTheme()
    {
        // The layout's toolbar is installed as the support action bar in onCreate, which AppCompat
        // rejects when the theme already supplies one.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Subclasses may return another layout, but it must contain the toolbar, tab_layout and
        // pager ids.
        setContentView(getContentViewId());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Two pages on each side stay alive, so up to five fragments can exist at once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new TabFragmentPagerAdapter(getSupportFragmentManager(), tabs));
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (tabs != null)
        {
            // Give each tab view the id of its title resource
            int tabLayoutChildren = tabLayout.getChildCount();
            for (int i=0; i < tabLayoutChildren; i++)
            {
                ViewGroup child = (ViewGroup) tabLayout.getChildAt(i);
                int count = child.getChildCount();
                for (int j=0; j<count; j++)
                {
                    View view = child.getChildAt(j);
                    LanvodexTabHolder tabHolder = tabs.get(j);
                    if (tabHolder != null)
                    {
                        // Makes the tab view reachable through findViewById with its title
                        // resource.
                        view.setId(tabHolder.titleResId);
                    }
                }
            }
        }
    }

    /**
     * Must run after onCreate, when tabLayout and viewPager are set.
     */
    protected void addTab(@StringRes int titleRes, Class<? extends Fragment> fragment, Bundle arguments)
    {
        tabLayout.addTab(tabLayout.newTab().setText(titleRes));
        tabs.add(new LanvodexTabHolder(getString(titleRes), fragment, arguments, titleRes));
        // getCount reads the shared list, so this makes the adapter report the new page.
        viewPager.getAdapter().notifyDataSetChanged();
        if (tabs.size() == 1)
        {
            // Once linked, TabLayout rebuilds its tabs from the adapter's page titles and
            // refreshes them on later notifyDataSetChanged calls.
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    protected void setCurrentTab(int index)
    {
        viewPager.setCurrentItem(index);
    }

    protected int getCurrentTabIndex()
    {
        return viewPager.getCurrentItem();
    }

    protected void setTabMode(int mode)
    {
        tabLayout.setTabMode(mode);
    }

    @LayoutRes
    protected int getContentViewId()
    {
        return R.layout.activity_tab;
    }

    private static class TabFragmentPagerAdapter extends FragmentPagerAdapter
    {
        private List<LanvodexTabHolder> tabs;

        public TabFragmentPagerAdapter(FragmentManager manager, List<LanvodexTabHolder> tabs)
        {
            super(manager);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position)
        {
            LanvodexTabHolder tab = tabs.get(position);
            Fragment result = null;
            try
            {
                // Needs a public no-argument constructor on the fragment class.
                result = tab.fragment.newInstance();
                result.setArguments(tab.arguments);
            }
            catch (Exception e)
            {
                // ignore
            }
            return result;
        }

        @Override
        public int getCount()
        {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabs.get(position).title;
        }
    }

    /**
     * Pairs the title shown by the adapter with the fragment class, its arguments and the resource
     * id used for view ids.
     */
    private static class LanvodexTabHolder
    {
        String title;
        Class<? extends Fragment> fragment;
        Bundle arguments;
        int titleResId;

        private LanvodexTabHolder(String title, Class<? extends Fragment> fragment, Bundle arguments, int titleResId)
        {
            this.title = title;
            this.fragment = fragment;
            this.arguments = arguments;
            this.titleResId = titleResId;
        }
    }
}
