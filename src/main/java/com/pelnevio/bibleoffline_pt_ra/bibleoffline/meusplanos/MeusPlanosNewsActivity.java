/*
 * Shows a full-screen, swipeable introduction to the plans section. A ViewPager backed by a
 * FragmentPagerAdapter creates one NewsPageFragment per page and passes each a 1-based section
 * number through its arguments bundle. Each fragment picks its layout, texts, icon, background and
 * remote image from parallel resource arrays indexed by that number minus one. The pager is kept
 * in a static field, set in onCreate and cleared in onDestroy, so the fragments' arrow buttons can
 * move it. The close button on every page opens MeusPlanosActivity and finishes this activity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.meusplanos;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;

import utils.BibleUtils;

public class MeusPlanosNewsActivity extends AppCompatActivity {

    /**
     * Created in onCreate; it supplies one fragment per page to the pager.
     */
    private NewsPagerAdapter pagerAdapter;
    private SharedPreferences prefs;  
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    /**
     * Theme mode read from the "modo" preference when the activity is created.
     */
    Integer mode;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private static ViewPager pager;

    /**
     * Fragments call this from their arrow-button listeners to change page; it returns null once
     * onDestroy has cleared the field.
     */
    static ViewPager getPager() {
        return pager;
    }

    /**
     * Number of pages. It also decides which page shows only a right arrow (section 1) and which
     * shows only a left arrow (the section equal to this count).
     */
    private static int sectionCount = 4;

    static int getSectionCount() {
        return sectionCount;
    }

    /**
     * Default value only; each fragment's onViewCreated rebuilds it from BibleUtils before loading
     * any image.
     */
    private static String imageBaseUrl = "https://assets.versecloud.example/res/drawable/meusplanos/meusplanos";

    static String getImageBaseUrl() {
        return imageBaseUrl;
    }

    /**
     * Static, so the value written by one page is the one every page reads.
     */
    static void setImageBaseUrl(String imageBaseUrl) {
        MeusPlanosNewsActivity.imageBaseUrl = imageBaseUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("modo", 0);


        setContentView(R.layout.activity_news);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create the adapter that will return a fragment for each section.
        pagerAdapter = new NewsPagerAdapter(getSupportFragmentManager());


        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);
        // The adapter must be attached before setupWithViewPager so the tab dots match the page
        // count.
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabDots);
        // Passing true makes the tab dots rebuild themselves whenever the adapter's data changes.
        tabLayout.setupWithViewPager(pager, true);
    }

    @Override
    protected void onDestroy() {
        // The reference is cleared only if it still points at this instance's container. A newer
        // instance may already have stored its own pager in onCreate, and this check keeps that
        // reference from being wiped.
        if (pager == findViewById(R.id.container)) {
            pager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();




    }

    /**
     * Converts the pager's 0-based position into the fragment's 1-based section number; for
     * example, position 0 becomes section 1.
     */
    public class NewsPagerAdapter extends FragmentPagerAdapter {

        public NewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return NewsPageFragment.newInstance(position + 1);

        }

        @Override
        public int getCount() {
            // Reads the shared static count, so the adapter and the fragments' arrow logic agree
            // on the last page.
            return MeusPlanosNewsActivity.getSectionCount();
        }
    }

    /**
     * A news page fragment containing a single view.
     */
    public static class NewsPageFragment extends Fragment {

        /**
         * An empty public constructor lets the framework re-create the fragment; all per-page
         * state comes from the arguments bundle.
         */
        public NewsPageFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static NewsPageFragment newInstance(int sectionNumber) {
            NewsPageFragment fragment = new NewsPageFragment();
            Bundle args = new Bundle();
            // The "section_number" key is read again in onCreateView, in onViewCreated and inside
            // the click listeners.
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {

            // Section 1 keeps the first layout; every later section replaces it with the second
            // layout, which holds the verse and icon views.
            View rootView = inflater.inflate(R.layout.fragment_meus_planos_news, container, false);
            if (requireArguments().getInt("section_number") > 1) {
                rootView = inflater.inflate(R.layout.fragment_meus_planos_news2, container, false);
            }

            Resources res = getResources();

            // These five arrays are parallel and are indexed by section number minus one; for
            // example, section 3 reads index 2 from each one.
            TypedArray title =  res.obtainTypedArray(R.array.news_title_meusplanos);
            TypedArray subtitle =  res.obtainTypedArray(R.array.news_subtitle_meusplanos);
            TypedArray verse =  res.obtainTypedArray(R.array.news_verses_meusplanos);
            TypedArray backgroundImages = res.obtainTypedArray(R.array.news_background_meusplanos);
            TypedArray iconbtn = res.obtainTypedArray(R.array.news_icons_meusplanos);

            TextView textView = (TextView) rootView.findViewById(R.id.newsTitulo);
            textView.setText(title.getString(requireArguments().getInt("section_number") - 1));
            title.recycle();

            TextView subTextView = (TextView) rootView.findViewById(R.id.subnewsTitulo);
            // API 24 and later need the mode flag; older releases only have the single-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subTextView.setText(Html.fromHtml(subtitle.getString(requireArguments().getInt("section_number") - 1), Html.FROM_HTML_MODE_LEGACY));
            } else {
                subTextView.setText(Html.fromHtml(subtitle.getString(requireArguments().getInt("section_number") - 1)));
            }
            subtitle.recycle();

            // Only the second layout has the verse and icon views, so section 1 skips them.
            if (requireArguments().getInt("section_number") > 1) {

                TextView subTextVerse = (TextView) rootView.findViewById(R.id.subnewsVerse);
                subTextVerse.setText(verse.getString(requireArguments().getInt("section_number") - 1));
                AppCompatImageView iconView = rootView.findViewById(R.id.icon_news);
                // Falls back to R.drawable.share if that array slot holds no resource.
                iconView.setImageResource(iconbtn.getResourceId(requireArguments().getInt("section_number") - 1, R.drawable.share));
            }
            // These arrays are recycled outside the if, so they are released on section 1 as well.
            verse.recycle();
            iconbtn.recycle();


            RelativeLayout newsbackground = (RelativeLayout) rootView.findViewById(R.id.newsbackground);
            newsbackground.setBackground(backgroundImages.getDrawable(requireArguments().getInt("section_number") - 1));
            backgroundImages.recycle();


            ImageButton closeButton = rootView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        Intent myIntent = new Intent(requireActivity(), MeusPlanosActivity.class);
                        startActivity(myIntent);
                        requireActivity().finish();

                }
            });

            ImageButton rigthbtn = rootView.findViewById(R.id.rightGo);
            ImageButton leftbtn = rootView.findViewById(R.id.leftGo);

            // With the total of 4, section 1 shows only the right arrow, section 4 only the left
            // arrow, and sections 2 and 3 show both.
            int total = MeusPlanosNewsActivity.getSectionCount();
            if (requireArguments().getInt("section_number") == 1) {
                rigthbtn.setVisibility(View.VISIBLE);
                leftbtn.setVisibility(View.INVISIBLE);

                // With a single page there is nowhere to go, so the right arrow is hidden too.
                if (total == 1) {
                    rigthbtn.setVisibility(View.INVISIBLE);
                }

                rigthbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The 1-based section number equals the 0-based position of the next page;
                        // section 1 moves to position 1.
                        MeusPlanosNewsActivity.getPager().setCurrentItem(requireArguments().getInt("section_number"), true);

                    }
                });
            } else if (requireArguments().getInt("section_number") == total) {
                rigthbtn.setVisibility(View.INVISIBLE);
                leftbtn.setVisibility(View.VISIBLE);

                leftbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Section number minus 2 is the previous page's position; section 4 moves
                        // to position 2.
                        MeusPlanosNewsActivity.getPager().setCurrentItem(requireArguments().getInt("section_number") - 2, true);

                    }
                });
            } else {
                rigthbtn.setVisibility(View.VISIBLE);
                rigthbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MeusPlanosNewsActivity.getPager().setCurrentItem(requireArguments().getInt("section_number"), true);


                    }
                });
                leftbtn.setVisibility(View.VISIBLE);
                leftbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        MeusPlanosNewsActivity.getPager().setCurrentItem(requireArguments().getInt("section_number") - 2, true);


                    }
                });
            }


            return rootView;

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The progress bar is hidden immediately and again in both Picasso callbacks.
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoad);

            progressBar.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view.findViewById(R.id.imagemnovidade);
            TypedArray imageStringURL =  getResources().obtainTypedArray(R.array.news_image_meusplanos);

            // The base URL is rebuilt from BibleUtils each time a page's view is created,
            // overwriting the shared static value.
            setImageBaseUrl(BibleUtils.getBaseUrl() + "/res/drawable/meusplanos/meusplanos");
            Log.v("Teste", getImageBaseUrl() + "/"+imageStringURL.getString(requireArguments().getInt("section_number") - 1));
            // Later pages use fit() only, so the image is resized to the view's bounds. The first
            // page adds centerInside so the whole image stays visible with its aspect ratio kept.
            if (requireArguments().getInt("section_number") > 1) {



                    Picasso.get().load(getImageBaseUrl() + "/"+imageStringURL.getString(requireArguments().getInt("section_number") - 1))
                            .fit()
                            .into(imageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

            }else{

                Picasso.get().load(getImageBaseUrl() + "/"+imageStringURL.getString(requireArguments().getInt("section_number") - 1))
                            .fit().centerInside()
                            .into(imageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });

            }

            // Recycling is done after the URL strings have been read; Picasso has already received
            // the string.
            imageStringURL.recycle();


        }
    }
}
