/*
 * Shows a hymnal in two swipeable tabs, a grid of hymn numbers and a list of hymn titles, for the
 * hymnal code stored under the "hino" preference. onCreateView reads that code, works out the
 * grid's column count and hymn count, and loads the titles from the database table named by the
 * code into titulos. The inner pager adapter then builds both pages from these fields, so they
 * must be filled before the pager creates its pages. Tapping a number or a title stores its
 * 1-based number as "hinoid" and swaps a HinarioFragment into the same container, with a
 * back-stack entry.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import app.bible.ui.LetterIconDrawable;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Model;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NumberedAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.RecyclerViewAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.SlidingTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HinarioTabFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores its text argument.
     */
    private static final String TEXT_FRAGMENT = "HINARIOTAB_FRAGMENT";

    String hino;

    Integer total;
    Integer capitulos;
    Integer coluna;

    Boolean compra_noads;

    BibleDatabaseHelper myDbHelper;

    /**
     * Filled in onCreateView from rows ordered by id, so index i feeds list row i, and tapping
     * that row stores hinoid i+1.
     */
    String[] titulos;
    String[] titulosi;

    ViewPager mViewPager;

    private Context mContext;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private BackupManager backupManager;

    private ViewGroup locContainer;

    private SlidingTabLayout mSlidingTabLayout;

    final String maintag ="maintag";

    /**
     * Static, so every instance shares one list, and each build of the titles page replaces it.
     */
    private static List<Model> demoData;

    private Menu optionsMenu;

    public HinarioTabFragment() {
    }

    /**
     * Builds and returns a separate fragment carrying the argument; the instance it is called on
     * is left unchanged.
     */
    public HinarioTabFragment newInstance(String text) {

        HinarioTabFragment mFragment = new HinarioTabFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this flag the host never calls onCreateOptionsMenu or onOptionsItemSelected on
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragmentlivro_main, container,
                false);
        locContainer = container;

        backupManager =  new BackupManager(getActivity());

        settings = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = settings.edit();
        hino = settings.getString("hino", "cc");

        compra_noads = settings.getBoolean("compra_noads", false);

        // Appends this class's simple name to a running list in preferences: if tfragment_size is
        // 3, it writes tfragment_3 and stores 4. commit writes synchronously.
        int tfragment_size = settings.getInt("tfragment_size", 0);
        editor.putString("tfragment_"+tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size+=1);
        editor.commit();

        mViewPager = (ViewPager) mainView.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerHinarioAdapter());

        mSlidingTabLayout = (SlidingTabLayout) mainView.findViewById(R.id.sliding_tabs);

        mSlidingTabLayout.setTitleColor(Color.WHITE);
        mSlidingTabLayout.setFittingChildren(true);
        mSlidingTabLayout.setTabType(SlidingTabLayout.TabType.TEXT);
        mSlidingTabLayout.setViewPager(mViewPager);

        final Display display = getActivity().getWindowManager().getDefaultDisplay();

        // Cell width for the numbers grid grows with the screen width
        int larg = 80;
        int width = display.getWidth();

        if(width >= 720)
        {
            larg = 100;

            if(width >= 1024)
                larg = 128;
        }

        // Integer division, for example 1080 px gives larg 128 and 8 columns, 720 px gives 100 and
        // 7, and 480 px gives 80 and 6.
        coluna = (width/larg);

        // Hymn count for each of the six recognised codes; capitulos copies it and sets how many
        // cells the numbers grid has. Any other code leaves total unassigned.
        if (hino.contentEquals("hc"))
            total = 640;
        if (hino.contentEquals("cc"))
            total = 581;
        if (hino.contentEquals("nc"))
            total = 400;
        if (hino.contentEquals("hcc"))
            total = 613;
        if (hino.contentEquals("ccb"))
            total = 450;
        if (hino.contentEquals("adv"))
            total = 610;
        capitulos = total;


        myDbHelper = new BibleDatabaseHelper(getActivity());
        try {

            myDbHelper.prepareDatabase();

        } catch (IOException ioe) {

            // A failed preparation is turned into an Error, so view creation stops here rather
            // than continuing without a database.
            throw new Error("Unable to create database");

        }

        try {

            myDbHelper.openReadOnly();

        } catch (SQLException sqle) {

            throw sqle;

        }

        Cursor Query = null;
        try {

            final SQLiteDatabase database = myDbHelper.getWritableDatabase();

            // The hymnal code is used directly as the table name. Each row gives title, id and
            // text, ordered by id.
            Query = database.query(hino,
                    new String[] { "titulo", "id", "texto" }, null, null, null,
                    null, "id ASC");

            titulos = new String[Query.getCount()];
            titulosi = new String[Query.getCount()];

            Log.v("Hinario - ", " "+Query.getCount());

            for (int m = 0; m < Query.getCount(); m++) {

                Query.moveToPosition(m);

                // Swaps the Unicode replacement character for à, and a c followed by a combining
                // cedilla (code point 807) for the precomposed ç (231).
                titulos[m] = Query.getString(0).replace("\uFFFD", "\u00e0").replace("c" + (char) 807, (char) 231 + "");
                titulosi[m]= Query.getString(1);
            }

            // On success both the cursor and the helper are closed. On failure only the cursor is
            // closed, and titulos may be null or only partly filled.
            Query.close();

            myDbHelper.close();

        } catch (Exception e) {
            Log.e("HinarioTabFragment", "Unable to load hymns", e);
            if (Query != null) {
                Query.close();
            }
        }

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps a reference to the menu but adds no items of its own.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // No item ids are handled here, so every selection falls through to the superclass.
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Page 0 is the number grid, sized by capitulos with coluna columns, and page 1 is the title
     * list built from titulos. Each page's view also serves as its key object.
     */
    class SamplePagerHinarioAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the inflated view itself, so an identity check is enough to
            // match a page to its key.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            CharSequence title;

            switch (position) {
                case 0:
                    title = getString(R.string.hinos_numeros);
                    break;
                case 1:
                    title = getString(R.string.hinos_titulos);
                    break;
                default:
                    title = super.getPageTitle(position);
                    break;
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Inflated without attaching and then added by hand. destroyItem later removes this
            // same view.
            View view = getActivity().getLayoutInflater().inflate(R.layout.livrolista, container, false);

            container.addView(view);

            if(position==1) {

                if(view!=null) {

                    try {

                        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.myList);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());

                        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                        llm.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(llm);

                        // Rebuilt from titulos each time this page is instantiated.
                        demoData = new ArrayList<Model>();

                        int testSize = titulos.length;

                        int corlivro = getResources().getColor(R.color.material_bible_offline_gray_darker);

                        for(int i=0; i<testSize; i++)
                        {

                            Model model = new Model();

                            model.name = titulos[i];
                            // The byte cast wraps past 127, so i=107 stores 127 and i=108 stores
                            // -128.
                            model.age = (byte) (20+i);
                            // The icon shows the 1-based hymn number, the same value stored as
                            // hinoid when the row is tapped.
                            model.imgname = new LetterIconDrawable(String.valueOf(i + 1), corlivro);

                            demoData.add(model);
                        }


                        adapter = new RecyclerViewAdapter(demoData , new RecyclerViewAdapter.OnItemClickListener() {

                            @Override
                            public void onItemClick(View view, int position) {

                                // Positions start at 0, so the first row stores hinoid 1.
                                // dataChanged asks the backup service to schedule a backup of this
                                // app's data.
                                editor.putInt("hinoid", position + 1);
                                editor.commit();
                                backupManager.dataChanged();

                                // Replaces whatever fragment occupies the container this view was
                                // created in. The back-stack entry lets Back return to these tabs.
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(locContainer.getId(),new HinarioFragment())
                                        .addToBackStack(null)
                                        .commit();

                            }
                        });

                        recyclerView.setAdapter(adapter);
                    }
                    catch (Exception e)
                    {

                    }

                }
            }

            if(position==0) {

                if(view!=null) {

                    Log.v("Toquei", "Carreguei Capitulos: 1");

                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.myList);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());

                    // Uses the column count computed in onCreateView from the screen width.
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),coluna));

                    // The adapter receives only the hymn count. Its tap path matches the titles
                    // page but does not request a backup.
                    nadapter = new NumberedAdapter(capitulos , new NumberedAdapter.OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, int position) {

                            editor.putInt("hinoid", position + 1);
                            editor.commit();

                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(locContainer.getId(),new HinarioFragment())
                                    .addToBackStack(null)
                                    .commit();

                        }
                    });


                    recyclerView.setAdapter(nadapter);


                }


            }

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE makes the pager treat every page as changed on
            // notifyDataSetChanged, so it destroys and recreates them.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Set inside instantiateItem, for page 1 and page 0 respectively.
     */
    RecyclerViewAdapter adapter;
    NumberedAdapter nadapter;

}
