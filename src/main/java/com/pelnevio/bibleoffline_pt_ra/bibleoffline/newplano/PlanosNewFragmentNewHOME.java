/*
 * Hosts the Bible reading-plan screen: a two-tab pager with a plan catalogue and the user's own
 * plans, plus a search menu entry and an optional adaptive banner ad. The outer fragment reads the
 * "Options" preferences and an optional "cod_plano" argument, then hands that plan code to a pager
 * adapter that creates one PlanosSectionFragment per tab. Each section fragment rebuilds its lists
 * from Firebase Remote Config JSON on every view creation. The "My plans" tab also reads saved
 * reading progress from preferences. The banner is created only when the "compra_noads" flag is
 * false, and it follows the fragment's pause, resume and destroy callbacks.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CustomViewPager;
import com.pelnevio.bibleoffline_pt_ra.android.resources.MyNestedScrollView;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.model.PlanInfo;

import app.bible.ui.CategoryCardAdapter;
import app.bible.ui.CardItem;
import app.bible.ui.DividerDecoration;
import ui.MyPlanosAdapter;
import app.bible.ui.PlanCardAdapter;

/**
 * Outer fragment that owns the pager, the tab wiring and the banner ad, and forwards the
 * "cod_plano" argument to its tab fragments.
 */
public class PlanosNewFragmentNewHOME extends Fragment {

    private PlanosPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Plan code from the "cod_plano" argument; it stays empty when no arguments were supplied, and
     * the catalogue tab then skips its auto-open step.
     */
    String planCode = "";
    private BackupManager backupManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    Integer mode;
    Boolean noAds;
    /**
     * Guards loadAdOnce so the global layout listener issues only one request per AdView;
     * onCreateView resets it whenever it builds a new banner.
     */
    private Boolean adRequested = false;

    /**
     * The activity's class name is checked before the cast so a different host activity is left
     * alone; any exception, such as a null activity after detach, is swallowed.
     */
    private void updateActivityTitle() {
        try {
            if (getActivity().getLocalClassName().contains("home.YourAppMainActivity")) {
                ((YourAppMainActivity) getActivity()).setToolbarTitle("  " + getString(R.string.plano_menu));
                ((YourAppMainActivity) getActivity()).refreshMenu();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same host check as updateActivityTitle; called from onResume to clear a progress
     * indicator the main activity may be showing.
     */
    private void hideActivityProgress() {
        try {
            if (getActivity().getLocalClassName().contains("home.YourAppMainActivity")) {
                ((YourAppMainActivity) getActivity()).setProgressVisible(false);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Converts the display width from pixels to density-independent pixels, which the adaptive
     * banner API expects, and falls back to a standard banner if anything fails.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        try {
            Display display = requireActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;

            // Example: a width of 1080 px at density 2.625 gives 1080 / 2.625 = 411 dp, truncated
            // by the int cast.
            int adWidth = (int) (widthPixels / density);

            // Get adaptive ad size and return for setting on the ad view.
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
        } catch (Exception e) {
            // Fixed-size fallback used when the activity or display is unavailable, for example
            // when the fragment is no longer attached.
            return AdSize.BANNER;
        }

    }


    /**
     * Called on every layout pass of the ad container; only the first call after adRequested is
     * reset actually reaches loadAd.
     */
    private void loadAdOnce() {
        if (!adRequested) {
            adRequested = true;
            loadAd();
        }
    }

    /**
     * The ad unit id and size are set before loadAd is called. Exceptions are swallowed, so a
     * failed setup leaves an empty container.
     */
    private void loadAd() {
        try {


            AdSize adSize = getAdSize();

            // Set the adaptive ad size on the ad view.
            adView.setAdUnitId(getString(R.string.banner_planosbiblicos));

            adView.setAdSize(adSize);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        } catch (Exception e) {

        }

    }

    public PlanosNewFragmentNewHOME() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called, and the search action would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_busca, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item opens SearchPlanoActivity; every other item goes to the default
        // handling.
        if (id == R.id.menubusca) {
            Intent intent = new Intent(getActivity(), SearchPlanoActivity.class);
            getActivity().startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        backupManager = new BackupManager(getActivity());
        // Uses the same "Options" preference file that the section fragments read for plan
        // progress.
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        mode = prefs.getInt("modo", 0);
        // Purchase flag; when true no AdView is created, and the lifecycle methods skip the ad
        // because adView stays null.
        noAds = prefs.getBoolean("compra_noads", false);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_planos_newhome, container, false);

        // The fragment can be shown with no arguments; planCode then keeps its empty default.
        if (getArguments() != null) {
            planCode = getArguments().getString("cod_plano", "");
        }


        Log.v("Odalys", "Entrei plano 4 - " + planCode);
        // Create the adapter that returns a fragment for each tab.
        pagerAdapter = new PlanosPagerAdapter(getChildFragmentManager(), planCode);

        // Set up the pager with the sections adapter.
        viewPager = (CustomViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        // With two pages, a limit of 2 keeps both tab fragments alive while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);

        //cria o listner para quando o Viewpager mudar for selecionado uma aba muda a pagina selecionada
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Position 1 is the "My plans" tab. Because getItemPosition returns POSITION_NONE,
                // notifyDataSetChanged makes the pager rebuild its pages, so progress saved
                // elsewhere shows up when the tab is selected.
                if (position == 1) {
                    try {
                        // Goes through the static accessor because this code runs inside an
                        // anonymous listener; the try swallows a null adapter or pager.
                        getViewPager(PlanosNewFragmentNewHOME.this).getAdapter().notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            }
        });

        //cria o listener para quando uma tab for selectionada muda o estado do viewPager
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        adContainer = (FrameLayout) rootView.findViewById(R.id.ad_view_container);
        if (!noAds) {
            // If the view is recreated while the fragment instance survives, the previous banner
            // is destroyed before a new one replaces it.
            if (adView != null) {
                adView.destroy();
            }
            adRequested = false;
            adView = new AdView(getActivity());
            adContainer.addView(adView);
            // The listener only changes the container background once an ad has loaded; load
            // failures leave it unchanged.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    //dark container background once the ad callback fires
                    getAdContainer(PlanosNewFragmentNewHOME.this).setBackgroundColor(Color.BLACK);
                }
            });


            // This listener fires on every layout pass and is never removed. loadAdOnce's
            // adRequested flag, reset above for each new banner, limits each banner to a single
            // ad request.
            adContainer.getViewTreeObserver().addOnGlobalLayoutListener(this::loadAdOnce);
        }


        // Sets the toolbar title and refreshes the menu on the host activity each time the view is
        // created.
        updateActivityTitle();
        return rootView;
    }


    //adaptador que fornece os fragmentos das duas abas do ViewPager
    public class PlanosPagerAdapter extends FragmentPagerAdapter {
        /**
         * Plan code passed to each tab fragment, so both tabs receive the same "cod_plano"
         * argument.
         */
        String planCode;
        private PlanosSectionFragment currentFragment = null;

        /**
         * Builds the adapter on the child fragment manager in onCreateView, so the tab fragments
         * are scoped to this fragment.
         */
        public PlanosPagerAdapter(FragmentManager fm, String planCode) {
            super(fm);
            this.planCode = planCode;
        }

        // posição 0: aba dos planos disponiveis
        // posição 1: aba dos meus planos
        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Section numbers are 1-based: position 0 becomes section 1 (catalogue) and position 1
            // becomes section 2 (my plans), matching the check in
            // PlanosSectionFragment.onCreateView.
            PlanosSectionFragment f = PlanosSectionFragment.newInstance(position + 1, planCode);
            if (position == 0) {
                currentFragment = f;
            }
            return f;
        }

        //qnt de abas
        @Override
        public int getCount() {
            // Fixed at two tabs; the tab layout and the section-number check both rely on this
            // count.
            return 2;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as changed makes notifyDataSetChanged tear down and re-create
            // the pages, which is how the "My plans" list is refreshed.
            return POSITION_NONE;
        }

    }

    /**
     * One tab of the pager. Section 1 shows featured plans, categories, the selected category and
     * all plans; any other section shows the user's started plans. It also handles category clicks
     * from CategoryCardAdapter.
     */
    public static class PlanosSectionFragment extends Fragment implements CategoryCardAdapter.OnCategoryClickListener {

        /**
         * These lists are filled only by loadPlanosConfig and are treated as parallel: index i of
         * planCodes, planDayCounts, planTitles and planDescriptions describe the same plan.
         */
        ArrayList<String> planCodes;
        ArrayList<Integer> planDayCounts;
        ArrayList<String> planTitles;
        ArrayList<String> planDescriptions;
        ArrayList<String> categoryNames;
        ArrayList<String> categoryPlanCodes;
        ArrayList<String> categoryCodes;
        ArrayList<String> destaqueCodes;
        MyPlanosAdapter myPlanosAdapter;
        View destaqueView;
        View myPlanosView;


        public PlanosSectionFragment() {
        }

        /**
         * Order follows destaqueCodes rather than the catalogue, and each featured code is matched
         * against the first planSize catalogue entries.
         */
        private List<CardItem> buildDestaqueItems(int planSize) {
            List<CardItem> cardItems = new ArrayList<>();

            // With no featured list in the config, the featured row is simply empty.
            if (destaqueCodes != null) {
                for (int a = 0; a < destaqueCodes.size(); a++) {
                    for (int i = 0; i < planSize; i++) {
                        // A featured code that is absent from planCodes adds no card; a code
                        // listed twice adds its card twice.
                        if (destaqueCodes.get(a).contentEquals(planCodes.get(i))) {
                            CardItem cardItem = new CardItem();
                            cardItem.imageName = planCodes.get(i);
                            cardItem.progress = planDayCounts.get(i);
                            cardItem.title = planTitles.get(i);
                            cardItem.description = planDescriptions.get(i);
                            cardItem.tag = planCodes.get(i);
                            cardItem.checked = false;
                            cardItems.add(cardItem);
                        }
                    }
                }
            }
            return cardItems;
        }

        /**
         * Returns one card per catalogue entry in catalogue order; the parallel lists must hold at
         * least planSize entries.
         */
        private List<CardItem> buildTodosItems(int planSize) {
            List<CardItem> cardItems = new ArrayList<>();
            if (planCodes != null) {
                for (int i = 0; i < planSize; i++) {
                    CardItem cardItem = new CardItem();
                    cardItem.imageName = planCodes.get(i);
                    cardItem.progress = planDayCounts.get(i);
                    cardItem.title = planTitles.get(i);
                    cardItem.description = planDescriptions.get(i);
                    cardItem.tag = planCodes.get(i);
                    cardItem.checked = false;
                    cardItems.add(cardItem);
                }
            }
            return cardItems;
        }

        /**
         * Builds the "My plans" list from preferences: a plan appears when its "<code>_date" value
         * is non-zero, and its visibility field carries the percentage of days read.
         */
        private List<CardItem> buildMyPlanosItems() {
            SharedPreferences prefs;
            prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
            // When "config_first" is true, the last catalogue plan is listed even if it was never
            // started (see the else branch below).
            boolean pref_meu_plano_new = prefs.getBoolean("config_first", false);
            if (pref_meu_plano_new) {
                Log.v("plano_destaque", "True");
            } else {
                Log.v("plano_destaque", "False");
            }
            List<CardItem> cardItems = new ArrayList<>();
            if (planCodes != null) {
                for (int i = 0; i < planCodes.size(); i++) {
                    CardItem cardItem = new CardItem();
                    cardItem.imageName = planCodes.get(i);
                    cardItem.progress = planDayCounts.get(i);
                    cardItem.title = planTitles.get(i);
                    cardItem.description = planDescriptions.get(i);
                    cardItem.tag = planCodes.get(i);
                    cardItem.checked = false;
                    // A start date of 0, the default when the key is missing, means the plan was
                    // never started.
                    if (prefs.getLong(planCodes.get(i) + "_date", 0) != 0) {
                        cardItem.checked = true;
                        int readDays = 0;
                        // A day counts as read when the key "<code>_<day>_0" is true, for days 0
                        // to dayCount − 1.
                        for (int b = 0; b < planDayCounts.get(i); b++) {
                            if (prefs.getBoolean(cardItem.tag + "_" + b + "_" + 0, false)) {
                                readDays++;
                            }
                        }
                        // Integer percentage truncated toward zero; for example, 12 read days in a
                        // 30-day plan gives 12 * 100 / 30 = 40.
                        cardItem.visibility = readDays * 100 / planDayCounts.get(i);
                        cardItems.add(cardItem);
                    } else {
                        // Applies only to the last catalogue entry, and only when it has no start
                        // date; it is shown as selected with 0% progress.
                        if (pref_meu_plano_new && i == planCodes.size() - 1) {
                            cardItem.checked = true;
                            cardItem.visibility = 0;
                            cardItems.add(cardItem);
                        }
                    }
                }
            }

            return cardItems;
        }

        /**
         * Also writes the category's name into the section_label3 header of the given view, so the
         * header and the list always change together.
         */
        private List<CardItem> buildCategoryItems(int category, View rootView) {
            List<CardItem> cardItems = new ArrayList<>();

            if (categoryPlanCodes != null) {
                // Each category entry holds a comma-separated list of plan codes; for example,
                // "a,b" yields the cards for a then b, in that order.
                String[] categoryList = categoryPlanCodes.get(category).split(",");
                for (int i = 0; i < categoryList.length; i++) {
                    for (int a = 0; a < planCodes.size(); a++) {
                        if (categoryList[i].contentEquals(planCodes.get(a))) {
                            CardItem cardItem = new CardItem();
                            cardItem.imageName = planCodes.get(a);
                            cardItem.progress = planDayCounts.get(a);
                            cardItem.title = planTitles.get(a);
                            cardItem.description = planDescriptions.get(a);
                            cardItem.tag = planCodes.get(a);
                            cardItem.checked = false;
                            cardItems.add(cardItem);
                        }
                    }
                }
                // The header is updated only when category data exists; otherwise it keeps its
                // layout text.
                TextView textView = rootView.findViewById(R.id.section_label3);
                textView.setText(categoryNames.get(category));
            }

            return cardItems;
        }

        /**
         * Builds one card per category. The tag carries that category's comma-separated plan list,
         * and the image name carries its category code.
         */
        private List<CardItem> buildCategoryList() {
            List<CardItem> cardItems = new ArrayList<>();

            if (categoryCodes != null) {
                for (int i = 0; i < categoryCodes.size(); i++) {
                    CardItem cardItem = new CardItem();
                    cardItem.title = categoryNames.get(i);
                    cardItem.tag = categoryPlanCodes.get(i);
                    cardItem.imageName = categoryCodes.get(i);
                    cardItem.progress = planDayCounts.get(i);
                    cardItems.add(cardItem);
                }
            }

            return cardItems;
        }


        /**
         * Standard fragment factory: the arguments Bundle holds the section number and plan code,
         * so the fragment can be re-created by the framework without a custom constructor.
         */
        public static PlanosSectionFragment newInstance(int sectionNumber, String planCode) {
            Log.v("Bertil", "teste placeholder");

            PlanosSectionFragment fragment = new PlanosSectionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            args.putString("cod_plano", planCode);
            fragment.setArguments(args);
            return fragment;
        }


        /**
         * Gets its data from two Remote Config JSON strings: one with codes, featured list, day
         * counts and category mappings, and one with titles, descriptions and category names.
         */
        public void loadPlanosConfig() {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            String planosDestaque = "";
            if (!remoteConfig.getString("planos_online_destaque").isEmpty())
                planosDestaque = remoteConfig.getString("planos_online_destaque");

            String planosTexto = "";
            if (!remoteConfig.getString("planos_online_texto").isEmpty())
                planosTexto = remoteConfig.getString("planos_online_texto");

            // Gson returns null for an empty string, so a missing config value leaves the matching
            // lists as they were, which is null on a fresh fragment.
            PlanInfo info = new Gson().fromJson(planosDestaque, PlanInfo.class);
            PlanInfo info2 = new Gson().fromJson(planosTexto, PlanInfo.class);

            // Only the fields from the first JSON are replaced here; the text fields depend on the
            // second JSON independently.
            if (info != null) {
                planCodes = info.getString_cod();
                destaqueCodes = info.getDestaque();
                planDayCounts = info.getDate_cod();
                categoryPlanCodes = info.getCat_list();
                categoryCodes = info.getCat_cod();
            }

            if (info2 != null) {
                planTitles = info2.getString_titulo();
                planDescriptions = info2.getString_descricao();
                categoryNames = info2.getString_cat();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Log.v("Bertil", "teste conCreateView");

            // Config is reloaded on every view creation, so a pager refresh picks up the latest
            // Remote Config values.
            loadPlanosConfig();

            //verifica em qual aba o usuario está no ViewPager
            if (getArguments().getInt("section_number") <= 1) {

                // If planCodes is null, the planCodes.size() call below throws inside the try and
                // the view is returned with its lists unset.
                destaqueView = inflater.inflate(R.layout.fragment_planos_new, container, false);
                try {
                    final RecyclerView recyclerView = destaqueView.findViewById(R.id.recDestaque);
                    recyclerView.setNestedScrollingEnabled(false);

                    int planSize = planCodes.size();

                    PlanCardAdapter adapter = new PlanCardAdapter(buildDestaqueItems(planSize), getActivity());
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setAdapter(adapter);


                    final RecyclerView recCategorias = destaqueView.findViewById(R.id.recCategorias);
                    recCategorias.setNestedScrollingEnabled(false);

                    CategoryCardAdapter categoryCardAdapter = new CategoryCardAdapter(buildCategoryList(), getActivity());
                    categoryCardAdapter.setListener(PlanosSectionFragment.this);
                    recCategorias.setNestedScrollingEnabled(false);
                    recCategorias.setAdapter(categoryCardAdapter);

                    final RecyclerView recCategoriasSel = destaqueView.findViewById(R.id.recCategoriasSel);
                    recCategoriasSel.setNestedScrollingEnabled(false);
                    // The selected-category list starts on category 0 until the user taps another
                    // category.
                    PlanCardAdapter cardAdapter = new PlanCardAdapter(buildCategoryItems(0, destaqueView), getActivity());
                    recCategoriasSel.setAdapter(cardAdapter);

                    final RecyclerView recTodos = destaqueView.findViewById(R.id.recTodos);
                    recTodos.setNestedScrollingEnabled(false);
                    PlanCardAdapter categoryCardAdapter2 = new PlanCardAdapter(buildTodosItems(planSize), getActivity());
                    recTodos.setAdapter(categoryCardAdapter2);


                    // Waits for the first layout of the all-plans list before trying to scroll to
                    // a specific plan, because the layout manager and view holders are only usable
                    // after layout.
                    recTodos.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Run only once: remove the listener so it's not called for further layout changes.
                            recTodos.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // The plan code comes from this fragment's own arguments, which
                            // newInstance filled from the outer fragment's "cod_plano".
                            String planCode = getArguments().getString("cod_plano", "");
                            Objects.requireNonNull(planCode);

                            // An empty code means there is nothing to jump to.
                            if (!planCode.contentEquals("")) {
                                int planSize2 = planCodes.size();
                                for (int i = 0; i < planSize2; i++) {
                                    if (planCode.contentEquals(planCodes.get(i))) {
                                        final MyNestedScrollView nestedScrollView = destaqueView.findViewById(R.id.MyNestedScrollViewLayout);
                                        // Posted so the full scroll of the outer scroll view runs
                                        // after the current layout pass has finished.
                                        nestedScrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                                            }
                                        });

                                        RecyclerView.LayoutManager layoutManager = recTodos.getLayoutManager();
                                        // Brings the matching row into the list's range so a view
                                        // holder can exist for it.
                                        layoutManager.scrollToPosition(i);

                                        final int finalI = i;
                                        // After a 100 ms delay the row is clicked as if the user
                                        // had tapped it. If the holder does not exist yet, the
                                        // resulting exception is swallowed and nothing opens.
                                        recTodos.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    RecyclerView.ViewHolder holder = recTodos.findViewHolderForAdapterPosition(finalI);
                                                    holder.itemView.performClick();
                                                } catch (Exception e) {

                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }

                return destaqueView;
            } else {
                // "My plans" tab; the list is rebuilt from preferences each time the pager
                // re-creates this view.
                myPlanosView = inflater.inflate(R.layout.fragment_planos_my_new, container, false);
                Log.v("plano_destaque", "Refresh");
                try {
                    final RecyclerView recyclerView = myPlanosView.findViewById(R.id.recMyPlanos);
                    recyclerView.setNestedScrollingEnabled(false);
                    myPlanosAdapter = new MyPlanosAdapter(buildMyPlanosItems(), getActivity());
                    // Stable ids must be set before the adapter is attached to the RecyclerView,
                    // which the order here keeps.
                    myPlanosAdapter.setHasStableIds(true);
                    recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
                    recyclerView.setAdapter(myPlanosAdapter);
                } catch (Exception e) {
                }

                return myPlanosView;
            }

        }

        /**
         * Scrolls the featured tab so the section_label2 header is at the top, then swaps in a
         * fresh adapter holding the tapped category's plans.
         */
        @Override
        public void onCategoryClick(int position) {

            final MyNestedScrollView nestedScrollView = destaqueView.findViewById(R.id.MyNestedScrollViewLayout);
            TextView title = destaqueView.findViewById(R.id.section_label2);
            // The header's offset inside the scroll content is its own top plus its grandparent's
            // top; this relies on that two-level nesting in the layout.
            int sumTopPosition = ((View) (title.getParent().getParent())).getTop() + title.getTop();
            // Scrolls to 0 first, then to the target offset.
            nestedScrollView.scrollTo(0, 0);
            nestedScrollView.scrollTo(0, sumTopPosition);

            final RecyclerView recCategoriasSel = destaqueView.findViewById(R.id.recCategoriasSel);
            recCategoriasSel.setNestedScrollingEnabled(false);
            // Also updates the section_label3 header through buildCategoryItems, so the header and
            // the list always match the tapped category.
            PlanCardAdapter attAdapter = new PlanCardAdapter(buildCategoryItems(position, destaqueView), getActivity());
            recCategoriasSel.setAdapter(attAdapter);
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.v("Bertil", "onResume 1");

        }


    }

    /**
     * Static accessor used by the anonymous page-change listener in onCreateView.
     */
    static CustomViewPager getViewPager(PlanosNewFragmentNewHOME fragment) {
        return fragment.viewPager;
    }

    /**
     * Static accessor used by the ad listener to change the container background after an ad
     * loads.
     */
    static FrameLayout getAdContainer(PlanosNewFragmentNewHOME fragment) {
        return fragment.adContainer;
    }

    /**
     * Releases the banner when the fragment is destroyed; onCreateView also destroys the previous
     * banner when it creates a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Pauses the banner while the fragment is not visible; adView is null when ads are disabled.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("Bertil", "teste onPause");
        if (adView != null) {
            adView.pause();
        }
    }


    /**
     * Clears the host activity's progress indicator and resumes the banner paused in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        hideActivityProgress();
        if (adView != null) {
            adView.resume();
        }

    }

}
