package com.pelnevio.bibleoffline_pt_ra.android.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page of a ViewPager, titled with the pages' titles. A tap on a tab shows
 * its page; the selected page's tab is underlined in the title colour.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public enum TabType {
        TEXT
    }

    private final TabStrip tabStrip;
    private int titleColor = Color.BLACK;
    private boolean fittingChildren;
    /** Colour of the selected tab's underline; 0 draws it in the title colour. */
    private int indicatorColor;
    private TabType tabType = TabType.TEXT;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitleColor(int color) {
        titleColor = color;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(color);
        }
        tabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColor = colors[0];
        tabStrip.invalidate();
    }

    /** True: the tabs share the strip's width equally instead of each taking its text's width. */
    public void setFittingChildren(boolean fitting) {
        fittingChildren = fitting;
    }

    public void setTabType(TabType type) {
        tabType = type;
    }

    public void setViewPager(final ViewPager viewPager) {
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            if (tabType == TabType.TEXT) {
                tab.setText(adapter.getPageTitle(i));
            }
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(titleColor);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            tabStrip.addView(tab, fittingChildren
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        tabStrip.select(viewPager.getCurrentItem());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.select(position);
                View tab = tabStrip.getChildAt(position);
                if (tab != null) {
                    smoothScrollTo(tab.getLeft(), 0);
                }
            }
        });
    }

    private class TabStrip extends LinearLayout {
        private final Paint indicator = new Paint();
        private int selected;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void select(int position) {
            selected = position;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null) {
                return;
            }
            indicator.setColor(indicatorColor != 0 ? indicatorColor : titleColor);
            float thickness = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), indicator);
        }
    }
}
