/*
 * Shows a full-screen, swipeable set of news pages, each built from the same index of several
 * resource arrays. onCreate attaches a SectionsPagerAdapter to the ViewPager and binds the dot
 * TabLayout to it. The adapter creates one NewsFragment per position and passes it a 1-based page
 * number in its arguments. The page count comes from the default locale: a language containing
 * "pt" uses ptCount and any other uses enCount. The adapter and each fragment repeat that same
 * test, so the arrows agree with the number of pages. Fragments move between pages through the
 * static pager field.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.news;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import utils.BibleUtils;

public class NewsActivity extends AppCompatActivity {

    private SectionsPagerAdapter adapter;
    /**
     * Static so the static NewsFragment can reach it through getPager(). It holds the pager of the
     * most recently created NewsActivity until that activity is destroyed.
     */
    private static ViewPager pager;
    /**
     * Number of pages when the locale language contains "pt". It must not exceed the length of the
     * news arrays, because page n reads index n-1 from each of them.
     */
    private static int ptCount=2;
    /**
     * Number of pages for any other language, with the same limit as ptCount.
     */
    private static int enCount=2;
    /**
     * Base address for news images. Each NewsFragment overwrites it in onViewCreated before
     * loading an image, so this initial value is replaced as soon as the first page is shown.
     */
    private static String imageUrl ="https://cdn.example/res/drawable/news";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;
    Integer mode;

    static ViewPager getPager() {
        return pager;
    }

    static int getPtCount() {
        return ptCount;
    }

    static int getEnCount() {
        return enCount;
    }

    static String getImageUrl() {
        return imageUrl;
    }

    static void setImageUrl(String imageUrl) {
        NewsActivity.imageUrl = imageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options",Context.MODE_PRIVATE);
        editor = prefs.edit();
        mode = prefs.getInt("modo", 0);

        setContentView(R.layout.activity_news);
        // Fullscreen is applied to this activity's window after the layout is set, which hides the
        // status bar while the news is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Create the adapter that will return a fragment for each section.
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);
        pager.setAdapter(adapter);
        TabLayout tab = findViewById(R.id.tabDots);
        // Passing true makes the tabs refresh when the adapter's data changes, so the dots follow
        // getCount.
        tab.setupWithViewPager(pager,true);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Clears the static pager only if it belongs to this activity. A NewsActivity created
        // before this one is destroyed has already replaced the field, and that newer activity
        // must keep its pager.
        if (pager != null && pager.getContext() == this) {
            pager = null;
        }
        super.onDestroy();
    }

    /**
     * A fragment showing one news page.
     */
    public static class NewsFragment extends Fragment {

        public NewsFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static NewsFragment newInstance(int sectionNumber) {
            NewsFragment fragment = new NewsFragment();
            Bundle args = new Bundle();
            // The number is 1-based. Every lookup in the fragment subtracts 1 to index the
            // resource arrays, and the arrows subtract 2 to reach the previous pager position.
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState){
            super.onViewCreated(view,savedInstanceState);
            final ProgressBar progressBar = view.findViewById(R.id.progressBarLoad);
            progressBar.setVisibility(View.VISIBLE);
            final ImageView newsImage = view.findViewById(R.id.imagemnovidade);
            // Image names are read from the same array position as the title, so news_image needs
            // at least as many entries as the page count.
            final TypedArray images = getResources().obtainTypedArray(R.array.news_image);

            // The base URL is rebuilt from BibleUtils each time a view is created. It is then read
            // back through the static getter to form base + "/792/" + image name.
            NewsActivity.setImageUrl(BibleUtils.getBaseUrl() + "/res/drawable/news");
            Picasso.get().load(NewsActivity.getImageUrl() + "/792/" + images.getString(getArguments().getInt("section_number") - 1)).fit().into(newsImage,new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Recycled right after the path string is built; the Picasso request keeps only that
            // string.
            images.recycle();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_news, container, false);
            Resources r = getResources();

            // All three arrays are indexed by page number minus 1, so page 1 reads entry 0. Each
            // array is recycled right after its single read.
            final TypedArray title = r.obtainTypedArray(R.array.news_title);
            final TypedArray subtitle = r.obtainTypedArray(R.array.news_subtitle);
            final TypedArray background = r.obtainTypedArray(R.array.news_background);
            Log.v("NewsActivity",background.length() + " " +title.length() + " " +subtitle.length());
            TextView newsTitulo = rootView.findViewById(R.id.newsTitulo);
            newsTitulo.setText(title.getString(getArguments().getInt("section_number") - 1));
            title.recycle();

            TextView subNewsTitulo = rootView.findViewById(R.id.subnewsTitulo);
            subNewsTitulo.setText(subtitle.getString(getArguments().getInt("section_number") - 1));
            subtitle.recycle();

            RelativeLayout newsBackground = rootView.findViewById(R.id.newsbackground);
            newsBackground.setBackground(background.getDrawable(getArguments().getInt("section_number") - 1));
            background.recycle();

            ImageButton close = rootView.findViewById(R.id.closeButton);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing ends the whole activity, not just the current page.
                    getActivity().finish();
                }
            });

            ImageButton rightGo = rootView.findViewById(R.id.rightGo);
            ImageButton leftGo = rootView.findViewById(R.id.leftGo);
            String language = "pt";
            int count = getPtCount();
            // Any exception while reading the locale leaves language as "pt". A language code
            // containing "pt" keeps the Portuguese count, and every other code switches to the
            // English count.
            try {
                if (Locale.getDefault().getLanguage() != null && !Locale.getDefault().getLanguage().contains("pt")){
                    language = "en";
                }
            } catch (Exception ignored) {
            }
            if (language.contentEquals("en")){
                count=getEnCount();
            }
            // Pager positions are 0-based while section numbers start at 1. So
            // setCurrentItem(section) moves forward one page and setCurrentItem(section - 2) moves
            // back one. For example, on page 2 the right arrow goes to position 2 (page 3) and the
            // left arrow goes to position 0 (page 1).
            if (getArguments().getInt("section_number") == 1) {
                rightGo.setVisibility(View.VISIBLE);
                leftGo.setVisibility(View.INVISIBLE);
                // With a single page, the first page is also the last, so neither arrow is shown.
                if (count == 1) rightGo.setVisibility(View.INVISIBLE);

                rightGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        getPager().setCurrentItem(getArguments().getInt("section_number"), true);

                    }
                });
            } else if (getArguments().getInt("section_number") == count) {
                // The last page can only go back. A count of 1 never reaches this branch because
                // page 1 is handled above.
                rightGo.setVisibility(View.INVISIBLE);
                leftGo.setVisibility(View.VISIBLE);

                leftGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPager().setCurrentItem(getArguments().getInt("section_number") - 2, true);
                    }
                });

            } else {
                rightGo.setVisibility(View.VISIBLE);
                rightGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPager().setCurrentItem(getArguments().getInt("section_number"), true);

                    }
                });

                leftGo.setVisibility(View.VISIBLE);
                leftGo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPager().setCurrentItem(getArguments().getInt("section_number") - 2, true);
                    }
                });
            }
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Return a NewsFragment for the given page (pages are numbered from 1).
            return NewsFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Uses the same locale test as NewsFragment.onCreateView, so the page count and the
            // arrows on each page are computed from the same language.
            String language = "pt";
            try {
                if (Locale.getDefault().getLanguage() != null && !Locale.getDefault().getLanguage().contains("pt")){
                    language = "en";
                }
            } catch (Exception ignored) {
                language = "pt";
            }

            if (language.contentEquals("pt")){
                return getPtCount();
            }
            return getEnCount();
        }
    }
}
