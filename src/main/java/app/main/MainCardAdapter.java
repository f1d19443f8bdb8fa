package app.main;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.CheckViewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.IntroducaoMsgActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.reels.ReelsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import utils.BibleUtils;
import app.model.VerseItem;

public class MainCardAdapter extends RecyclerView.Adapter<MainCardAdapter.CardViewHolder> {
    private List<VerseItem> cards;
    public Context context;
    /**
     * Static, so a single listener serves every adapter instance and every holder, and setListener
     * on any instance replaces it for all of them; it must be set before the first row event,
     * because the holder calls it directly.
     */
    private static ItemClickListener listener;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Bottom padding in pixels for verse rows, read once from "espac" (default 5) when the adapter
     * is built, so a later change to that preference takes effect only in a new adapter.
     */
    private Integer espac;

    public MainCardAdapter(List<VerseItem> cards, Context context) {
        this.cards = cards;
        this.context = context;

        backupManager = new BackupManager(this.context);
        prefs = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        // The editor is created once and reused; toggleChapterRead commits through it.
        prefsEditor = prefs.edit();
        espac = prefs.getInt("espac", 5);
    }

    private BackupManager backupManager;


    /**
     * findViewById returns null for ids absent from the inflated layout, so which of these fields
     * are usable depends on the view type the holder was created for.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public TextView verseText;
        public TextView titleText;
        public LinearLayout mainLinear;
        public LinearLayout apostolicaLinear;
        public ImageView editImage;
        public ImageView reelsImage;
        public Button inviteButton;
        public CardView card;
        public View audioBar;
        public FrameLayout adFrame;

        public CardViewHolder(View v, Context context) {
            super(v);
            // All three listeners sit on the item's root view and forward the current adapter
            // position, which is RecyclerView.NO_POSITION when the holder is not bound to a row.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            v.setOnTouchListener(this);
            verseText = (TextView) v.findViewById(R.id.mainnewverse);
            titleText = (TextView) v.findViewById(R.id.mainnewtitulo);
            mainLinear = (LinearLayout) v.findViewById(R.id.mainnewlinear);
            apostolicaLinear = (LinearLayout) v.findViewById(R.id.apostolicalinear);
            editImage = (ImageView) v.findViewById(R.id.imageEdit);
            reelsImage = (ImageView) v.findViewById(R.id.imageReels);
            inviteButton = (Button) v.findViewById(R.id.btnappinvite);
            card = (CardView) v.findViewById(R.id.mainnewcard);
            audioBar = v.findViewById(R.id.audioBar);
            adFrame = (FrameLayout) v.findViewById(R.id.cardad);
        }

        @Override
        public void onClick(View view) {
            listener.onItemClick(getAdapterPosition(), view);

        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(getAdapterPosition(), view);
            // Returning false leaves the long press unconsumed, so the view can still report a
            // click when the finger lifts.
            return false;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            listener.onItemTouch(getAdapterPosition(), view, event);
            // Returning false lets the view's own touch handling continue, and that handling is
            // what produces the click and long-click callbacks above.
            return false;
        }


    }

    static ItemClickListener getListener() {
        return listener;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The case numbers match the codes from getItemViewType; any other code falls back to the
        // plain verse layout.
        switch (viewType) {
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew_copy, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew_read, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew_nvt, parent, false);
                break;
            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew_ad_medium, parent, false);
                break;
            case 6:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew_copyaudio, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_mainnew, parent, false);
                break;
        }
        return new CardViewHolder(v, context);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }


    public interface ItemClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

        void onItemTouch(int position, View v, MotionEvent event);
    }


    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {

        if (cards.get(position).copyright) {
            return 2;
        } else if (cards.get(position).audiocopy) {
            return 6;
        } else if (cards.get(position).read) {
            return 3;
        } else if (cards.get(position).nvt) {
            return 4;
        }else if (cards.get(position).publicidade) {
            return 5;
        }
        else {
            return 1;
        }

    }

    /**
     * Maps the version code in item.linguaBan to a destination: several codes open a web page in
     * the browser, and "msgpt" opens IntroducaoMsgActivity with tipo "prefacio". A code that
     * matches none does nothing, and any exception, such as no activity to handle the intent, is
     * swallowed.
     */
    private void openExternalLink(String tipo) {
        try {
            if (tipo.contentEquals("kja")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.bibliakingjames.com.br/"));
                context.startActivity(browserIntent);
            }
            if (tipo.contentEquals("ptrecebida") || tipo.contentEquals("ptantiga")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.almeidarecebida.org/"));
                context.startActivity(browserIntent);
            }
            if (tipo.contentEquals("ntlh") || tipo.contentEquals("arc") || tipo.contentEquals("naa") || tipo.contentEquals("ara") || tipo.contentEquals("rc69")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.sbb.com.br/ofertar"));
                context.startActivity(browserIntent);
            }
            if (tipo.contentEquals("acf")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://biblias.com.br/sobre"));
                context.startActivity(browserIntent);
            }
            if (tipo.contentEquals("msgpt")) {
                Intent intent = new Intent(context, IntroducaoMsgActivity.class);
                intent.putExtra("tipo", "prefacio");
                context.startActivity(intent);
            }
        }catch(Exception erro) {}
    }

    /**
     * Only the code "ara" opens the purchase page; every other code returns without doing
     * anything.
     */
    private void openBuyLink(String tipo) {
        if (tipo.contentEquals("ara")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://bibliafalada.comprasegura.net.br"));
            context.startActivity(browserIntent);
        }
    }

    private void openNotes(String mLivro, Integer mCada, String mVers, String texto) {
        // The saved note is looked up under anotacoes_<book index>_<chapter>_<verse> and defaults
        // to an empty string; for example, chapter 3, verse "16" of the book at index 42 uses the
        // key anotacoes_42_3_16.
        String nota = prefs.getString("anotacoes_" + BibleUtils.getBookIndex(mLivro) + "_" + mCada + "_" + mVers, "");
        Intent intent = new Intent(context, AnotacoesNew.class);
        intent.putExtra("livrod", mLivro);
        intent.putExtra("capd", mCada);
        intent.putExtra("verd", mVers);
        intent.putExtra("shareText", texto);
        intent.putExtra("shareText1", mVers);
        intent.putExtra("shareText3", nota);

        // context must be an Activity here, because it is cast both for this log call and for the
        // class-name check below.
        Log.v("AppLog", ((Activity) context).getLocalClassName());

        // When the host activity's class name contains NewPlanoTexto, the notes screen starts for
        // a result, with the plan extra set and NewPlanoTexto's book count as the request code, so
        // that host receives the outcome; any other host starts it plainly.
        if (((Activity) context).getLocalClassName().contains("NewPlanoTexto")) {
            intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, "all365day");
            ((Activity) context).startActivityForResult(intent, NewPlanoTexto.Companion.getBookCount());
        } else {
            context.startActivity(intent);
        }
    }

    private void openReels(String mLivro, Integer mCada, String mVers, String lingua) {
        try {
            // Analytics is wrapped so that a logging failure never blocks opening ReelsActivity;
            // the item id takes the form <book>_<chapter>_<verse>, such as <book>_1_1.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, mLivro + "_" + mCada + "_" + mVers);
            bundle.putString("versionsid", lingua);
            firebaseAnalytics.logEvent("reels", bundle);
        } catch (Exception ignore) {
        }

        Intent intent = new Intent(context, ReelsActivity.class);
        intent.putExtra("livrod", mLivro);
        intent.putExtra("capd", mCada);
        intent.putExtra("verd", mVers);
        context.startActivity(intent);
    }

    /**
     * Returns the anchored adaptive banner width in dp: the container's pixel width, or the screen
     * width when the container is not laid out yet and reports 0, divided by density, minus the
     * padding_text dimension also converted to dp. For example, a 1080 px container at density
     * 2.75 with 44 px padding gives 1080/2.75 truncated to 392, minus 16, so 376 dp.
     */
    private AdSize createAdSize(Context context, FrameLayout adContainerView) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        final float paddingValue = context.getResources().getDimension(R.dimen.padding_text);
        adWidth = adWidth - (int) (paddingValue / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.context, adWidth);
    }

    /**
     * One AdView per adapter. It is created on the first bind of an ad card and moved to the
     * frame of whichever ad holder is bound.
     */
    private AdView adView;
    /**
     * Computed once, together with the shared AdView, from the first ad frame that is bound; that
     * AdView keeps this size afterwards.
     */
    private AdSize adSize;


    private void onCopyrightClick(VerseItem item, View view) {
        openExternalLink(item.linguaBan);
    }


    private void onAudioCopyClick(VerseItem item, View view) {
        openBuyLink(item.linguaBan);
    }


    private void onNvtClick(VerseItem item, View view) {
        try {
            // The click is logged with an empty bundle, and a logging failure is ignored so the
            // link still opens; BibleUtils.openLink receives the item's readkey and titulo.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            firebaseAnalytics.logEvent("clickNVT", bundle);
        } catch (Exception ignore) {
        }
        BibleUtils.openLink(context, item.readkey, item.titulo);
    }

    /**
     * A tap on the card and a tap on the button both toggle the same chapter flag.
     */
    private void onReadChapterIconClick(MainCardAdapter.CardViewHolder holder, VerseItem item, int position, View view) {
        toggleChapterRead(holder.inviteButton, item.cap, item.livro, item.linguaBan, item.readkey, item.readtotalkey, item.readchapter, position);
    }

    private void onReadClick(MainCardAdapter.CardViewHolder holder, VerseItem item, int position, View view) {
        toggleChapterRead(holder.inviteButton, item.cap, item.livro, item.linguaBan, item.readkey, item.readtotalkey, item.readchapter, position);
    }

    private void onNotesClick(VerseItem item, View view) {
        openNotes(item.livro, item.cap, item.versiculo, item.texto);
    }

    private void onReelsClick(VerseItem item, View view) {
        openReels(item.livro, item.cap, item.versiculo, item.linguaBan);
    }

    /**
     * Reads the stored flag at readkey and flips it both in prefs and in the bound VerseItem, so a
     * later rebind shows the new label without reloading. It then recounts the book's read
     * chapters from the read_<livro>_<i> keys and stores that total at readtotalkey. Any exception
     * inside the try ends the method with no message.
     */
    private void toggleChapterRead(Button inviteButton, Integer cap, String livro, String linguaBan, String readkey, String readtotalkey, Boolean readchapter, int position) {
        Boolean read = prefs.getBoolean(readkey, false);
        String[] books = BibleUtils.getBookNames(linguaBan, context);

        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, livro + "_" + cap);
            bundle.putString("versionsid", linguaBan);
            firebaseAnalytics.logEvent("readchapter", bundle);

            if (read) {
                cards.get(position).readchapter = false;
                prefsEditor.putBoolean(readkey, false);
                Log.v("Read", readkey);
                inviteButton.setText(context.getString(R.string.progress_lido));
            } else {
                cards.get(position).readchapter = true;
                Log.v("Read", readkey);
                prefsEditor.putBoolean(readkey, true);
                inviteButton.setText(context.getString(R.string.progress_naolido));
            }

            // Committed before the count so that, when readkey is one of the read_ keys scanned
            // below, the count already sees the new value.
            prefsEditor.commit();

            int total = 0;
            // Chapters run from 1 up to the book's chapter count inclusive; for a three-chapter
            // book with chapters 1 and 3 marked, total is 2.
            for (int i = 1; i <= BibleUtils.getChapterCount(livro); i++) {
                Log.v("Read - ", "read_" + livro + "_" + i);
                if (prefs.getBoolean("read_" + livro + "_" + i, false)) {
                    total = total + 1;
                }
            }

            prefsEditor.putInt(readtotalkey, total);
            prefsEditor.commit();

            // Show the check screen only when the chapter was just marked as read.
            if (!read) {
                Intent intent = new Intent(context, CheckViewActivity.class);
                // books comes from the list for item.linguaBan and is indexed by
                // BibleUtils.getBookIndex(livro), so the check screen shows the book's name from
                // that list.
                intent.putExtra("livro", books[BibleUtils.getBookIndex(livro)]);
                intent.putExtra("cap", cap);
                intent.putExtra("readtotal", total);
                context.startActivity(intent);
            }

        } catch (Exception ignore) {
        }
    }

    @Override
    public void onBindViewHolder(MainCardAdapter.CardViewHolder viewHolder, int position) {
        VerseItem item = cards.get(position);
        try {

            if (item.copyright) {
                viewHolder.verseText.setText(item.textoHTML);

                viewHolder.card.setOnClickListener(view -> onCopyrightClick(item, view));

                if (item.texto == null || item.texto.isEmpty()) {
                    viewHolder.card.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.card.setVisibility(View.VISIBLE);
                }
            } else if (item.audiocopy) {
                viewHolder.verseText.setText(item.textoHTML);

                viewHolder.card.setOnClickListener(view -> onAudioCopyClick(item, view));

                if (item.texto == null || item.texto.isEmpty()) {
                    viewHolder.card.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.card.setVisibility(View.VISIBLE);
                }
            } else if (item.nvt) {

                viewHolder.inviteButton.setText(item.texto);
                // The button text size follows the item's font size in dp, as the verse text does.
                viewHolder.inviteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.fonte);

                viewHolder.inviteButton.setOnClickListener(view -> onNvtClick(item, view));
            } else if (item.read) {
                // readchapter true shows progress_naolido and false shows progress_lido, the same
                // pairing toggleChapterRead sets after a tap.
                if (item.readchapter) {
                    viewHolder.inviteButton.setText(context.getString(R.string.progress_naolido));
                } else {
                    viewHolder.inviteButton.setText(context.getString(R.string.progress_lido));
                }

                // The lambdas capture the position at bind time, and toggleChapterRead uses it to
                // update the matching VerseItem in cards.
                viewHolder.card.setOnClickListener(view -> onReadChapterIconClick(viewHolder, item, position, view));
                viewHolder.inviteButton.setOnClickListener(view -> onReadClick(viewHolder, item, position, view));
            } else if (item.publicidade) {
                AdRequest adRequest = new AdRequest.Builder().build();
                // The AdView and its size are created lazily on the first ad bind and kept for as
                // long as the adapter lives.
                if (adView == null) {
                    adView = new AdView(context);
                    adSize = createAdSize(context, viewHolder.adFrame);

                    adView.setAdUnitId(context.getString(R.string.banner_principal_card));
                    adView.setAdSize(adSize);
                }
                // A view can have only one parent, so the shared AdView is detached from the frame
                // it was last placed in before joining this one; if it is already in this frame,
                // nothing moves.
                if (adView.getParent() != viewHolder.adFrame) {
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    viewHolder.adFrame.addView(adView);
                }

                // When item.estudos is set, the ad is paused and its frame hidden; otherwise every
                // bind issues a fresh ad request.
                if (item.estudos) {
                    adView.pause();
                    viewHolder.adFrame.setVisibility(View.GONE);
                } else {
                    adView.loadAd(adRequest);
                    viewHolder.adFrame.setVisibility(View.VISIBLE);
                }
            } else {

                viewHolder.verseText.setText(item.notiHTML);
                // visibilidade sets a baseline visibility for the row's views; the notes, reels
                // and title checks below then override it for their own views.
                viewHolder.mainLinear.setVisibility(item.visibilidade);
                viewHolder.mainLinear.setPadding(0, 0, 0, espac);
                viewHolder.editImage.setVisibility(item.visibilidade);
                viewHolder.reelsImage.setVisibility(item.visibilidade);
                viewHolder.verseText.setVisibility(item.visibilidade);
                viewHolder.titleText.setVisibility(item.visibilidade);

                viewHolder.audioBar.setBackgroundColor(item.corAccent);
                viewHolder.audioBar.setVisibility(item.audiobar);

                viewHolder.verseText.setId(position);
                viewHolder.verseText.setTypeface(item.tyfontes);

                // The extra panel appears only for the "apostolica" version, only at position 0,
                // and only when at least one of personagens, ofertas or estudos is set; every
                // other row hides it.
                if (item.linguaBan.contentEquals("apostolica")) {
                    if (position == 0) {
                        if (!item.personagens && !item.ofertas && !item.estudos) {
                            viewHolder.apostolicaLinear.setVisibility(View.GONE);
                        } else {
                            // item.tup is a single view that may still sit in another holder's
                            // panel after recycling, so it is detached first, because a view
                            // cannot have two parents.
                            if (item.tup.getParent() != null) {

                                ((ViewGroup) item.tup.getParent()).removeView(item.tup);
                            }

                            viewHolder.apostolicaLinear.addView(item.tup);
                            viewHolder.apostolicaLinear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.apostolicaLinear.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.apostolicaLinear.setVisibility(View.GONE);
                }

                int currentapiVersion = android.os.Build.VERSION.SDK_INT;

                // RTL-aware text direction needs API 17 (JELLY_BEAN_MR1).
                if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    viewHolder.verseText.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                }
                viewHolder.verseText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.fonte);
                viewHolder.verseText.setBackgroundColor(item.getBookmarkBack);
                viewHolder.verseText.setTextColor(item.getTextColor);

                // setHyphenationFrequency needs API 23, and normal hyphenation is switched on only
                // for font sizes of 55 dp or more.
                if (currentapiVersion >= Build.VERSION_CODES.M) {
                    if (item.fonte >= 55) {
                        viewHolder.verseText.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
                    }
                }

                // The notes icon shows only when the item has note text; it is tinted with the
                // item's accent color and opens the notes for this verse.
                if (item.anotacoes != null && !item.anotacoes.isEmpty()) {
                    viewHolder.editImage.setVisibility(View.VISIBLE);
                    viewHolder.editImage.setTag(position);
                    viewHolder.editImage.setColorFilter(item.corAccent);
                    viewHolder.editImage.setOnClickListener(view -> onNotesClick(item, view));
                } else {
                    viewHolder.editImage.setVisibility(View.GONE);
                }

                if (item.reels) {
                    viewHolder.reelsImage.setVisibility(View.VISIBLE);
                    viewHolder.reelsImage.setTag(position);
                    viewHolder.reelsImage.setColorFilter(item.corAccent);
                    viewHolder.reelsImage.setOnClickListener(view -> onReelsClick(item, view));
                } else {
                    viewHolder.reelsImage.setVisibility(View.GONE);
                }

                // Titles are parsed as HTML and drawn 3 dp larger than the verse text; modo 1 or
                // 15 gives white text and any other value gives black, with 50 px of padding above
                // and below.
                if (item.titulo != null && !item.titulo.isEmpty()) {
                    viewHolder.titleText.setVisibility(View.VISIBLE);
                    viewHolder.titleText.setText(Html.fromHtml(item.titulo));
                    viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.fonte + 3);
                    viewHolder.titleText.setTypeface(item.tyfontes);
                    if (item.modo != 1 && item.modo != 15) {
                        viewHolder.titleText.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.titleText.setTextColor(Color.WHITE);
                    }
                    viewHolder.titleText.setPadding(0, 50, 0, 50);
                } else {
                    viewHolder.titleText.setVisibility(View.GONE);

                }

            }
        } catch (Exception e) {
            Log.v("AppLog - error -", e.getLocalizedMessage());
        }
    }

}
