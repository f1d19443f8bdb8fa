/*
 * Shows a three-tab picker (book, chapter, verse) that chooses a reading position. It restores
 * that position from the "Options" preferences, loads the book names (optionally sorted
 * alphabetically without accents) and counts chapters and verses through queries on the "bible"
 * table. Tapping a book saves it with chapter 1 and verse 1 and moves to the chapter tab. Tapping
 * a chapter recounts its verses and moves to the verse tab, and tapping a verse saves it and swaps
 * in MainFragment. The fields livro, cap, capitulos and versiculos are shared between onCreateView
 * and the pager's click handlers, and every notifyDataSetChanged rebuilds all three pages from
 * those fields.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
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
import android.view.WindowManager;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import app.bible.ui.IndexComparator;
import app.bible.ui.LetterIconDrawable;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Model;
import com.pelnevio.bibleoffline_pt_ra.android.resources.NumberedAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.RecyclerViewAdapter;
import com.pelnevio.bibleoffline_pt_ra.android.resources.SlidingTabLayout;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LivroFragment extends Fragment {

    private Menu optionsMenu;
    private BackupManager backupManager;
    private Context mContext;
    private ViewGroup locContainer;

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    final String maintag = "maintag";
    /**
     * livro holds the current book code and linguaBan holds the selected text version, which
     * decides which abbreviation array is used.
     */
    String livro, linguaBan;
    /**
     * capitulos and versiculos are the item counts of the chapter and verse grids, sort equal to 1
     * selects alphabetical book order, and coluna is the grid column count.
     */
    int cap,ver, capitulos,versiculos, sort, coluna;
    String[] livros,livrosabre;
    /**
     * livrosi maps a displayed list position to the book's index in the original order; it is the
     * identity unless sort is 1.
     */
    Integer[] livrosi;
    BibleDatabaseHelper myDbHelper;
    NumberedAdapter nadapter;
    RecyclerViewAdapter adapter;

    /**
     * Rebuilt from scratch each time the book page is instantiated.
     */
    private static List<Model> demoData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View maiview = inflater.inflate(R.layout.fragmentlivro_main, container, false);

        mContext = getActivity();
        locContainer = container;

        backupManager = new BackupManager(getActivity());

        settings = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        editor = settings.edit();

        // Defaults to book "01O", chapter 1, verse 1 when nothing has been saved yet.
        livro = settings.getString("livro", "01O");
        cap = settings.getInt("cap", 1);
        ver = settings.getInt("ver", 1);
        linguaBan = settings.getString("versaob",getString(R.string.versaob));
        livros = Convertfunctions.langlivros(linguaBan,mContext);
        livrosi = new Integer[livros.length];
        sort = settings.getInt("sort", 0);
        // One-shot flag: when it is 1 the chapter tab opens, and the flag is reset to 0 further
        // down.
        int tabcapo = settings.getInt("tabcapo", 0);

        // Lista de abreviacoes de nomes dos livros
        if(!linguaBan.contentEquals("portuguese") &&
                !linguaBan.contentEquals("kja") &&
                !linguaBan.contains("sqlite")
                ) {
            livrosabre = mContext.getResources().getStringArray(R.array.ablivros_en);
        } else {
            livrosabre = mContext.getResources().getStringArray(R.array.ablivros_pt);
        }

        // Appends this class name to a list kept in preferences: with a saved size of 2 it writes
        // key "tfragment_2" and stores size 3.
        int size = settings.getInt("tfragment_size", 0);;

        editor.putString("tfragment_" + size,this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size",size + 1);
        editor.commit();

        // For alphabetical order, names are NFD-normalized and non-ASCII characters are removed,
        // so accented names sort by their base letters (for example "Êxodo" becomes "Exodo").
        if (sort==1) {
            String livrosa[] = new String[livros.length];
            String livrost[] = new String[livros.length];
            for(int i=0; i<livros.length;i++) {
                livrosa[i] = Normalizer.normalize(livros[i], Normalizer.Form.NFD);
                livrosa[i] = livrosa[i].replaceAll("[^\\p{ASCII}]", "");
            }
            IndexComparator comparator = new IndexComparator(livrosa);
            Integer[] indexes = comparator.indices();
            Arrays.sort(indexes, comparator);

            // Because livrost[i] takes livros[indexes[i]], the sorted index array becomes livrosi,
            // giving for each display position its original index.
            for(int i=0; i<livros.length;i++) {
                livrost[i] = livros[indexes[i]];
            }
            livros = livrost;
            livrosi = indexes;
        } else {
            for(int i=0; i<livros.length;i++) {
                livrosi[i] = i;
            }
        }

        mViewPager = (ViewPager) maiview.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter());

        mSlidingTabLayout = (SlidingTabLayout) maiview.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setTitleColor(Color.WHITE);
        mSlidingTabLayout.setFittingChildren(true);
        mSlidingTabLayout.setTabType(SlidingTabLayout.TabType.TEXT);
        mSlidingTabLayout.setViewPager(mViewPager);

        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();  // deprecated

        // Columns are width divided by a cell width that grows with the screen: 600 px gives 80
        // and 7 columns, 1080 px gives 120 and 9, 1280 px gives 228 and 5.
        int larg = 80;
        if (width>=720) {
            larg = 120;
            if (width >= 1024) {
                larg = 228;
            }
        }
        coluna = width/larg;

        myDbHelper = new BibleDatabaseHelper(getActivity());
        try {
            // A failure to prepare the database is turned into an Error, which ends the app rather
            // than showing an empty picker.
            myDbHelper.prepareDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }
        try {
            myDbHelper.openReadOnly();
        } catch (SQLException sqle) {
            throw sqle;
        }

        // The "group by" is inside the selection string, so it follows the WHERE clause, and the
        // row count equals the number of distinct chapters or verses. Any failure is ignored and
        // leaves the counts unchanged (0 on a first creation).
        try {
            SQLiteDatabase db = myDbHelper.getWritableDatabase();
            Cursor Query= db.query("bible", new String[] {"livro", "capitulo", "versiculo", "texto"}, "livro = ? group by capitulo", new String[] {livro}, null, null, null);
            capitulos = Query.getCount();
            Query.close();
            Query = db.query("bible", new String[] {"livro", "capitulo", "versiculo", "texto"}, "livro = ? and capitulo = ? group by versiculo", new String[] {livro, String.valueOf(cap)}, null, null, null);
            versiculos = Query.getCount();
            Query.close();
        } catch (Exception e) {

        }

        String tabcap = null;
        Intent in = getActivity().getIntent();
        // The host activity can open the chapter tab directly by passing the extra "tabcap" with
        // the value "tabcap".
        tabcap = in.getStringExtra("tabcap");

        if (tabcap != null) {
            if(tabcap.contentEquals("tabcap")) {
                mViewPager.setCurrentItem(1);
            }
        }
        if(tabcapo==1) {
            mViewPager.setCurrentItem(1);
            // Cleared immediately so that only the next view creation jumps to the chapter tab.
            editor.putInt("tabcapo", 0);
            editor.commit();
        }

        return maiview;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView; the click handlers use it, so they must not
        // run after this point.
        if (myDbHelper != null) {
            myDbHelper.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only keeps a reference to the menu; nothing is inflated into it here.
        this.optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        menuitem.getItemId();

        return super.onOptionsItemSelected(menuitem);
    }

    /**
     * Fixed three pages: 0 lists books, 1 is a chapter grid, 2 is a verse grid.
     */
    class SamplePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its inflated view, as returned by instantiateItem.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            CharSequence title = null;

            switch (position) {
                case 0 :
                    title = LivroFragment.this.getString(R.string.livro);
                    break;
                case 1 :
                    title = LivroFragment.this.getString(R.string.capitulo);
                    break;
                case 2 :
                    title = LivroFragment.this.getString(R.string.versiculo);
                    break;
                default: title = super.getPageTitle(position);
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Every page uses the same layout; the view must be added to the container here
            // because it is returned as the page key.
            View rootView = getActivity().getLayoutInflater().inflate(R.layout.livrolista, container, false);
            container.addView(rootView);

            if (position == 0) {
                if(rootView!=null) {
                    RecyclerView recList = (RecyclerView) rootView.findViewById(R.id.myList);
                    recList.setHasFixedSize(true);
                    recList.setItemAnimator(new DefaultItemAnimator());
                    final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                    llm.setOrientation(LinearLayoutManager.VERTICAL);
                    // The getIndexBible result is used as a position in the original order. When
                    // sorted it is converted to a display position: if livrosi[12] is 5,
                    // indexOf(5) returns 12 and the list scrolls there.
                    int indexliv = Convertfunctions.getIndexBible(livro);
                    if (sort == 1) {
                        List<Integer> listint = Arrays.asList(livrosi);
                        indexliv = listint.indexOf(indexliv);
                    }
                    Log.v("Array :", " " + indexliv);
                    llm.scrollToPositionWithOffset(indexliv, 0);
                    recList.setLayoutManager(llm);
                    demoData = new ArrayList<>();
                    // A byte counter suffices while there are fewer than 128 books.
                    for (byte i = 0; i < livros.length; ++i) {

                        int corlivro = getResources().getColor(R.color.material_bible_offline_gray_darker);
                        // Only in the original order do entries from index 39 onward get the
                        // lighter gray; sorted lists keep the darker color for every entry.
                        if (sort != 1 ) {
                            if (i >= 39)
                                corlivro = getResources().getColor(R.color.material_bible_offline_gray);
                        }

                        Model model = new Model();
                        model.name = livros[i];
                        model.age = (byte) (i + 20);

                        // The default abbreviation is the first two characters after removing
                        // spaces, so "1 Samuel" gives "1S"; a name shorter than two such
                        // characters would throw here.
                        String abreviacao = livros[i].replaceAll(" ", "").substring(0, 2);

                        if(linguaBan.contentEquals("portuguese") ||
                                linguaBan.contentEquals("kja") ||
                                linguaBan.contains("sqlite")) {
                            // The array is indexed by livrosi[i], the original index, so the
                            // abbreviation follows the book rather than its sorted position.
                            abreviacao = livrosabre[livrosi[i]];
                        }

                        // None of these versions matches the earlier Portuguese condition, so
                        // livrosabre here is the English array; "web" also matches names
                        // containing "webster".
                        if(linguaBan.contentEquals("kjv_apocrypha") ||
                                linguaBan.contentEquals("asv") ||
                                linguaBan.contains("basic_english") ||
                                linguaBan.contains("darby") ||
                                linguaBan.contains("douay_rheims") ||
                                linguaBan.contains("webster") ||
                                linguaBan.contains("weymouth_nt") ||
                                linguaBan.contains("web") ||
                                linguaBan.contains("ylt")
                                ) {
                            abreviacao = livrosabre[livrosi[i]];
                        }

                        LetterIconDrawable drawable = new LetterIconDrawable(abreviacao, corlivro);
                        model.imgname = drawable;
                        demoData.add(model);
                    }
                    adapter = new RecyclerViewAdapter(demoData, new RecyclerViewAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            try {

                                Log.v("Toquei", "Toquei Livro: " + position);

                                // The tapped position goes through livrosi to the original index,
                                // which is converted to a book code before the counts for that
                                // book and its chapter 1 are queried.
                                livro = Convertfunctions.getIndexBibleR(livrosi[position]);
                                SQLiteDatabase db = myDbHelper.getWritableDatabase();
                                Cursor Query = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ? group by capitulo", new String[]{livro}, null, null, null);
                                capitulos = Query.getCount();
                                Query.close();
                                Query = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ? and capitulo = ? group by versiculo", new String[]{livro, "1"}, null, null, null);
                                versiculos = Query.getCount();
                                Query.close();

                                editor.putString("livro", livro);
                                editor.putInt("cap", 1);
                                editor.putInt("ver", 1);
                                editor.commit();
                                // The counts are set before this call so the pages rebuilt by
                                // notifyDataSetChanged use them; exceptions in this handler are
                                // silently ignored.
                                mViewPager.getAdapter().notifyDataSetChanged();
                                mViewPager.setCurrentItem(1);

                            } catch (Exception e) {

                            }
                        }
                    });
                    try {
                        recList.setAdapter(adapter);
                    } catch (Exception e) {

                    }
                }
            }
            if (position == 1) {
                if(rootView!=null) {
                    try {
                        Log.v("Toquei", "Carreguei Capitulos: 1");

                        RecyclerView recList = (RecyclerView) rootView.findViewById(R.id.myList);
                        recList.setHasFixedSize(true);
                        recList.setItemAnimator(new DefaultItemAnimator());
                        recList.setLayoutManager(new GridLayoutManager(LivroFragment.this.getActivity(), coluna));

                        // Grid positions are zero-based, so tapping position 0 selects chapter 1.
                        nadapter = new NumberedAdapter(capitulos, new NumberedAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Log.v("Toquei", "Toquei Capitulo: " + position);
                                SQLiteDatabase db = myDbHelper.getWritableDatabase();
                                cap = position + 1;
                                Cursor Query = db.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ? and capitulo = ? group by versiculo", new String[]{livro, String.valueOf(cap)}, null, null, null);
                                versiculos = Query.getCount();
                                Query.close();

                                editor.putInt("cap", cap);
                                editor.putInt("ver", 1);
                                editor.commit();
                                // Rebuilding here gives the verse page the newly counted
                                // versiculos before the pager shows it.
                                mViewPager.getAdapter().notifyDataSetChanged();
                                mViewPager.setCurrentItem(2);
                            }
                        });
                        recList.setAdapter(nadapter);

                    } catch (Exception e) {

                    }
                }
            }

            if (position == 2) {
                if(rootView!=null) {
                    try {
                        RecyclerView recList = (RecyclerView) rootView.findViewById(R.id.myList);
                        recList.setHasFixedSize(true);
                        recList.setItemAnimator(new DefaultItemAnimator());
                        recList.setLayoutManager(new GridLayoutManager(LivroFragment.this.getActivity(), coluna));
                        // The verse grid shows versiculos cells, the count for the current livro
                        // and cap.
                        nadapter = new NumberedAdapter(versiculos, new NumberedAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Log.v("Toquei", "Toquei Versiculo: " + position);
                                ver = position + 1;
                                editor.putInt("ver", ver);
                                editor.commit();
                                // Replaces whatever occupies the container given to onCreateView
                                // and adds the transaction to the back stack, so Back returns to
                                // this picker.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(locContainer.getId(), new MainFragment(), maintag)
                                        .addToBackStack(null)
                                        .commit();
                            }
                        });
                        recList.setAdapter(nadapter);
                    } catch (Exception e) {

                    }

                }
            }


            return rootView;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and re-instantiate every page on each
            // notifyDataSetChanged, which is how the new counts reach the grids.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, since that view is the page object.
            container.removeView((View) object);
        }
    }


}
