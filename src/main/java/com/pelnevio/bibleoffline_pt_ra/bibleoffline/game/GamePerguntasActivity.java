/*
 * Runs a timed quiz of four-choice questions that it reads from Firebase Realtime Database under
 * jogos/temas/<language>/<questionType>/<gameMode>. Each question is shown as four answer cards. A
 * 3-second countdown comes first at the start and at the beginning of each section, and then a
 * 30-second answer timer runs. A tap on a card is scored from the time left and reveals the
 * referenced verse, read from the local SQLite bible. In the ranked mode the tap also writes the
 * scores to Firebase. The flow is onCreate → loadQuestions → showQuestion and startCountdown →
 * startAnswerTimer → the adapter's click listener → the fab's onNextClick → advanceQuestion, a
 * section dialog after every fourth question, or GameFinalActivity after index 15. These steps
 * share the state held in currentQuestion, timeLeft, answerEnabled, localpoints and totalPoints.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.game;

import android.animation.ValueAnimator;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CircularTextView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import ui.AnswerAdapter;
import utils.BibleUtils;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.models.ModelPerguntas;
import com.pelnevio.bibleoffline_pt_ra.android.models.ModoJogo;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class GamePerguntasActivity extends AppCompatActivity {

    private final String TAG = "MainActivity";
    /**
     * Chance out of 10 that an interstitial is shown when a new section starts: advanceQuestion
     * draws 1..10 and shows the ad when the draw is at most this value. onCreate may replace it
     * with the remote config key "ninterstitial"; 10 or more shows it every time, 0 or less never.
     */
    Integer adsFrequency = 6;
    /**
     * Both ad references are set by their load callbacks, and set back to null once the ad is
     * shown, so each loaded ad is displayed at most once.
     */
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    FirebaseUser user;
    DatabaseReference databaseReference;
    ProgressBar progressBar;
    RecyclerView cardList;
    TextView pointsText;
    TextView timerText;
    TextView questionText;
    /**
     * Replaced as a whole by each loadQuestions response, keeping the order of the snapshot's
     * children; indexed by currentQuestion.
     */
    private List<ModoJogo> questions;
    private AnswerAdapter answerAdapter;
    /**
     * Both totalPoints and localpoints start from the intent extras and grow by roundPoints on
     * every answer. saveAnswer writes totalPoints to the user's top-level score and localpoints
     * under the questionType node.
     */
    Integer totalPoints;
    int roundPoints;
    String questionType;
    String gameMode;
    /**
     * Seconds left on the answer timer, refreshed every 10 ms tick; forced to 0.0 when the timer
     * expires. It feeds calculatePoints and is stored with each ranked answer.
     */
    double timeLeft;
    ProgressBar timerProgressBar;
    LinearLayout countdownLayout;
    CardView respostaLinear;
    TextView pontosLocal;
    TextView livroCerto, textoCerto;
    TextView countDown;
    ImageView check;
    TextView level;
    /**
     * The same list instance is handed to every AnswerAdapter; showQuestion clears it and refills
     * it with four entries, one per option.
     */
    private List<ModelPerguntas> answers;
    FloatingActionButton fab;
    CircularTextView img_1, img_2, img_3, img_4;
    /**
     * timer is the 30-second answer timer; countDownTimer is the 3-second countdown that comes
     * before it. Both are cancelled in onDestroy.
     */
    CountDownTimer timer = null;
    CountDownTimer countDownTimer = null;
    private ToneGenerator toneGenerator;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    Integer mode;
    String versaob;
    /**
     * Read from the "compra_noads" preference; when true, ads are never loaded or shown.
     */
    Boolean noAds;
    /**
     * cor1 and cor2 are colour strings for the four progress circles: cor1 is the theme accent
     * colour for circles already reached in the current section, and cor2 is used for the rest.
     */
    String cor1;
    String cor2;
    private FirebaseAnalytics mFirebaseAnalytics;
    BibleDatabaseHelper dbHelper;
    Cursor cursor;
    /**
     * Localized book names for the selected version, indexed with BibleUtils.getBookIndex when a
     * verse reference is labelled.
     */
    String[] nomelivro;
    /**
     * Click gate: showQuestion sets it to true, and every resolved answer sets it to false, so
     * further taps on the same question are ignored until the next one is shown.
     */
    public boolean answerEnabled = true;
    /**
     * Points per second left: an answer given with 12.34 s remaining scores 12.34 × 110 = 1357.4,
     * rounded to 1357.
     */
    int multiplier = 110;
    Integer localpoints;
    /**
     * The digit the countdown shows next; reset to 3 by every startCountdown call.
     */
    int countdown = 3;
    /**
     * 0-based index of the question on screen. onCreate sets it to the "perguntainicial" extra
     * plus one, so a missing key (-1) starts at 0, and 3 starts at 4.
     */
    int currentQuestion = 0;
    /**
     * colorcContent and textcolorCont are set on each tap to the tapped card's background colour
     * (only when the background is a ColorDrawable) and to its number text colour.
     */
    int colorcContent = 0;
    int textcolorCont = 0;
    private BackupManager backupManager;
    /**
     * Runs a ValueAnimator over the integers from currentscore to newscore for time milliseconds.
     * Each frame writes the value followed by the points label, so 0 → 0 simply shows "0" and the
     * label.
     */
    private void animateScore(final int currentscore, final int newscore, final TextView textView, int time) {
        ValueAnimator animator = ValueAnimator.ofInt(currentscore, newscore);
        animator.setDuration(time);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textView.setText(animation.getAnimatedValue().toString() + " " + getString(R.string.tab_jogos_result));
            }
        });
        animator.start();
    }

    /**
     * timer stays null until startAnswerTimer has run once, so the check avoids a call on null.
     */
    private void cancelAnswerTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Creates the tone generator lazily on the music stream and reuses it for every beep.
     * onDestroy releases it and clears the field, so a later call would build a new one. Every
     * caller wraps its use in try/catch, so a failure here only drops the sound.
     */
    private ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    /**
     * Requests the question set once for the current language, questionType and gameMode. It then
     * shows the question at currentQuestion and starts the countdown, which in turn starts the
     * answer timer.
     */
    private void loadQuestions() {
        String linguagem = Locale.getDefault().getLanguage();
        // Only Portuguese and Spanish have their own node; any other language code, for example
        // "fr", falls back to "en".
        if(!linguagem.contentEquals("pt")){
            if(!linguagem.contentEquals("es")){
                linguagem = "en";
            }else{
                linguagem = "es";
            }
        }else{
            linguagem = "pt";
        }
        // The spinner stays visible until the read either returns or is cancelled.
        progressBar.setVisibility(View.VISIBLE);
        databaseReference.child("jogos").child("temas").child(linguagem ).child(questionType).child(gameMode).addListenerForSingleValueEvent(new ValueEventListener() {
                                           @Override
                                           public void onCancelled(DatabaseError databaseError) {
                                               progressBar.setVisibility(View.INVISIBLE);
                                           }

                                           // Rebuilds questions from the children in snapshot
                                           // order and stores each child's key in perguntaid. The
                                           // question shown is at currentQuestion, which can be
                                           // non-zero when the game resumes from intent extras.
                                           @Override
                                           public void onDataChange(DataSnapshot dataSnapshot) {
                                               Log.v("Entrei","3");
                                               questions = new ArrayList<>();
                                               for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                   ModoJogo questionModel = snapshot.getValue(ModoJogo.class);
                                                   questionModel.perguntaid = snapshot.getKey();
                                                   Log.v("Pergunta", questionModel.a);
                                                   questions.add(questionModel);
                                               }
                                               showQuestion(currentQuestion);
                                               progressBar.setVisibility(View.INVISIBLE);
                                               startCountdown();
                                           }
                                       }

        );
    }

    /**
     * Shows a green check or a red cross on the result card. It also makes the verse text
     * scrollable, so a long verse range can be read in full.
     */
    private void setResultIcon(Boolean result) {
        textoCerto.setMovementMethod(new ScrollingMovementMethod());
        if (result) {
            VectorDrawableCompat correctIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_check_black_24dp, getTheme());
            check.setImageDrawable(correctIcon);
            check.setColorFilter(ContextCompat.getColor(this, R.color.primary_green), PorterDuff.Mode.SRC_IN);
        } else {
            VectorDrawableCompat wrongIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_black_24dp, getTheme());
            check.setImageDrawable(wrongIcon);
            check.setColorFilter(ContextCompat.getColor(this, R.color.primary_red), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Colours the countdown panel with the theme's primary colour, shows it and hides the result
     * card; onCreate calls it once before any question loads.
     */
    private void resetCountdownPanel() {
        countdownLayout.setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorPrimary));
        countdownLayout.setVisibility(View.VISIBLE);
        respostaLinear.setVisibility(View.INVISIBLE);
    }

    /**
     * Styles one progress circle with a 1-px stroke; textcolor is a colour resource id, and
     * solidcolor and strokecolor are colour strings.
     */
    private void setCircleStyle(CircularTextView circularTextView, String strokecolor, int textcolor, String solidcolor) {
        circularTextView.setStrokeWidth(1);
        circularTextView.setStrokeColor(strokecolor);
        circularTextView.setTextColor(textcolor);
        // Resolves the resource id to its colour value; this is the text colour that remains
        // applied.
        circularTextView.setTextColor(getResources().getColor(textcolor));
        circularTextView.setSolidColor(solidcolor);
    }

    /**
     * Builds a new adapter over answers with the click logic and attaches it to the list.
     * showQuestion calls it for every question, so each question gets a fresh adapter and listener
     * bound to the current fields.
     */
    private void setupAnswers() {
        answerAdapter = new AnswerAdapter(answers, this);
        answerAdapter.setListener(new AnswerAdapter.Listener() {

            @Override
            public void onItemLongClick(int pos, View v) {

                Log.d("Pergunta", "onItemLongClick pos = " + pos);
            }

            // Reads three tags from the tapped card, keyed by string resource ids: the option's
            // letter, the correct letter, and a "book|chapter|verse" reference. It fills the verse
            // panel, stops the timer, and then scores the answer as correct or wrong, or offers a
            // rewarded-ad retry.
            @Override
            public void onItemClick(int position, View view) {
                // Returns when the question is already resolved, including after the timeout
                // auto-click has answered it.
                if (!answerEnabled) {
                    return;
                }
                try {
                    String resposta, respostaVerdadeira, opcao;
                    String[] referencia;
                    String livro, capitulo, versiculo;
                    resposta = view.getTag(R.string.about).toString();
                    respostaVerdadeira = view.getTag(R.string.action_settings).toString();
                    opcao = view.getTag(R.string.menu_church).toString();
                    referencia = opcao.split("\\|");
                    // With fewer than three "|"-separated parts, the verse panel keeps whatever it
                    // showed before. A third part such as "3-5" is passed on as a verse range.
                    if (referencia.length >= 3) {
                        livro = referencia[0];
                        capitulo = referencia[1];
                        versiculo = referencia[2];
                        textoCerto.setText(Html.fromHtml(loadVerseText(livro, capitulo, versiculo)));
                        // Label format is "<book name> <chapter>:<verse>", with the book name
                        // taken from nomelivro for the selected version.
                        livroCerto.setText(String.format("%s %s:%s", nomelivro[BibleUtils.getBookIndex(livro)], capitulo, versiculo));
                    }

                    Drawable background = view.getBackground();
                    if (background instanceof ColorDrawable)
                        colorcContent = ((ColorDrawable) background).getColor();
                    TextView titulo = (TextView) view.findViewById(R.id.perguntatitulo);
                    TextView texto = view.findViewById(R.id.perguntanumber);
                    textcolorCont = texto.getCurrentTextColor();
                    // Stopping the timer freezes timeLeft at the moment of the tap, so the score
                    // below uses that value.
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (resposta.contentEquals(respostaVerdadeira)) {
                        view.setBackgroundColor(getResources().getColor(R.color.primary_green));
                        setResultIcon(true);
                        try {
                            getToneGenerator().startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                        }catch (Exception e){

                        }
                        // Example: a tap with 7.5 s left scores 825. The timeout auto-click
                        // arrives with timeLeft 0 and scores 0.
                        roundPoints = calculatePoints(timeLeft, multiplier);
                        Boolean acerto = true;
                        // The timeout path clicks the correct card programmatically, so it reaches
                        // this branch; it is recorded as not correct because no time was left.
                        if (timeLeft == 0) {
                            acerto = false;
                        }
                        // The round score animates from 0 on the result card, while the running
                        // score animates from its old to its new value on the header.
                        animateScore(0, roundPoints, pontosLocal, 1000);
                        int newLocalPoints = localpoints + roundPoints;
                        animateScore(localpoints, newLocalPoints, pointsText, 1000);
                        localpoints = newLocalPoints;
                        totalPoints = totalPoints + roundPoints;
                        // Only the "perguntasrank" mode persists answers; other modes keep the
                        // score on screen only.
                        if (gameMode.contentEquals("perguntasrank")) {
                            saveAnswer(totalPoints, localpoints, formatQuestionNumber(currentQuestion), acerto, respostaVerdadeira, timeLeft, roundPoints);
                        }
                        answerEnabled = false;
                        Animation an = AnimationUtils.loadAnimation(GamePerguntasActivity.this, R.anim.bottom_up);
                        respostaLinear.startAnimation(an);
                        respostaLinear.setVisibility(View.VISIBLE);
                    } else {
                        // Wrong answer in ranked mode with a rewarded ad loaded: the user may
                        // watch the ad instead of taking the miss. No points are recorded until
                        // the user either earns the reward or declines.
                        if (rewardedAd != null && gameMode.contentEquals("perguntasrank")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(GamePerguntasActivity.this);
                            builder.setTitle(getString(R.string.reward_dialog_title)).setMessage(getString(R.string.reward_dialog_subtitle)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                // Runs only when the ad reports an earned reward. currentQuestion
                                // was not incremented, so advanceQuestion shows the same question
                                // again with a new timer, or with a countdown at indexes 4, 8 and
                                // 12.
                                private void grantReward(RewardItem rewardItem) {
                                    Log.d(TAG, "The user earned the reward. " + rewardItem.getAmount());
                                    advanceQuestion(currentQuestion);
                                }

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (rewardedAd != null) {
                                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                            @Override
                                            public void onAdShowedFullScreenContent() {
                                                Log.d(TAG, "Ad was shown.");
                                                // Cleared once shown; in this class a new rewarded
                                                // ad is only requested from onCreate.
                                                rewardedAd = null;
                                            }

                                            @Override
                                            public void onAdDismissedFullScreenContent() {
                                                Log.d(TAG, "Ad was dismissed.");
                                            }

                                            @Override
                                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                Log.d(TAG, "Ad failed to show.");
                                            }
                                        });
                                        rewardedAd.show(GamePerguntasActivity.this, new com.google.android.gms.ads.OnUserEarnedRewardListener() {
                                            @Override
                                            public void onUserEarnedReward(RewardItem rewardItem) {
                                                grantReward(rewardItem);
                                            }
                                        });
                                    } else {
                                        Log.d(TAG, "The rewarded ad wasn't ready yet.");
                                    }
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {
                                        getToneGenerator().startTone(ToneGenerator.TONE_PROP_NACK, 150);
                                    }catch (Exception e){

                                    }
                                    view.setBackgroundColor(getResources().getColor(R.color.primary_red));
                                    titulo.setTextColor(getResources().getColor(R.color.white));
                                    texto.setTextColor(getResources().getColor(R.color.white));
                                    try {
                                        // getAnswerIndex turns the correct letter into an adapter
                                        // position; findViewByPosition returns null for a position
                                        // that is not laid out, and the catch then skips the green
                                        // highlight.
                                        View childView = cardList.getLayoutManager().findViewByPosition(getAnswerIndex(respostaVerdadeira));
                                        childView.setBackgroundColor(getResources().getColor(R.color.primary_green));
                                    } catch (Exception e) {

                                    }
                                    setResultIcon(false);
                                    Boolean acerto = false;
                                    // A wrong answer scores 0, so both totals stay the same, but
                                    // they are still animated and the miss is saved in ranked
                                    // mode.
                                    roundPoints = 0;
                                    double time = timeLeft;
                                    animateScore(0, roundPoints, pontosLocal, 1000);
                                    int newLocalPoints = localpoints + roundPoints;
                                    animateScore(localpoints, newLocalPoints, pointsText, 1000);
                                    localpoints = newLocalPoints;
                                    totalPoints = totalPoints + roundPoints;
                                    if (gameMode.contentEquals("perguntasrank")) {
                                        saveAnswer(totalPoints, localpoints, formatQuestionNumber(currentQuestion), acerto, respostaVerdadeira, timeLeft, roundPoints);
                                    }
                                    answerEnabled = false;
                                    Animation an = AnimationUtils.loadAnimation(GamePerguntasActivity.this, R.anim.bottom_up);
                                    respostaLinear.startAnimation(an);
                                    respostaLinear.setVisibility(View.VISIBLE);
                                }
                            }).show();
                        } else {
                            try {
                                getToneGenerator().startTone(ToneGenerator.TONE_PROP_NACK, 150);
                            }catch (Exception e){

                            }
                            view.setBackgroundColor(getResources().getColor(R.color.primary_red));
                            titulo.setTextColor(getResources().getColor(R.color.white));
                            texto.setTextColor(getResources().getColor(R.color.white));
                            View childView = cardList.getLayoutManager().findViewByPosition(getAnswerIndex(respostaVerdadeira));
                            childView.setBackgroundColor(getResources().getColor(R.color.primary_green));
                            setResultIcon(false);
                            Boolean acerto = false;
                            roundPoints = 0;
                            double time = timeLeft;
                            animateScore(0, roundPoints, pontosLocal, 1000);
                            int newLocalPoints = localpoints + roundPoints;
                            animateScore(localpoints, newLocalPoints, pointsText, 1000);
                            localpoints = newLocalPoints;
                            totalPoints = totalPoints + roundPoints;
                            if (gameMode.contentEquals("perguntasrank")) {
                                saveAnswer(totalPoints, localpoints, formatQuestionNumber(currentQuestion), acerto, respostaVerdadeira, timeLeft, roundPoints);
                            }
                            answerEnabled = false;
                            Animation an = AnimationUtils.loadAnimation(GamePerguntasActivity.this, R.anim.bottom_up);
                            respostaLinear.startAnimation(an);
                            respostaLinear.setVisibility(View.VISIBLE);
                        }

                    }

                } catch (Exception e) {

                }

            }
        });
        cardList.setAdapter(answerAdapter);
    }

    /**
     * Maps the option letters "a" to "d" onto adapter positions 0 to 3. Any other string,
     * including an upper-case letter, yields 0.
     */
    private int getAnswerIndex(String resposta) {
        int retorno = 0;
        switch (resposta) {
            case "a":
                retorno = 0;
                break;
            case "b":
                retorno = 1;
                break;
            case "c":
                retorno = 2;
                break;
            case "d":
                retorno = 3;
                break;
        }
        return retorno;
    }

    /**
     * Moves to the next index first and then decides. Reaching 4, 8 or 12 ends a section and asks
     * whether to go on. Reaching 16 ends the game. Example: after index 3 the value becomes 4 and
     * the first section's dialog appears.
     */
    private void onNextClick(View v) {
        currentQuestion = currentQuestion + 1;
        if(currentQuestion==4){
            showFinishDialog(currentQuestion);
        } else
        if(currentQuestion==8){
            showFinishDialog(currentQuestion);
        } else
        if(currentQuestion==12){
            showFinishDialog(currentQuestion);
        } else
        if(currentQuestion==16){
            // The bundle keys match the ones onCreate reads, so the final screen receives the
            // mode, the type and both totals.
            Intent intent = new Intent(this, GameFinalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("tipo",questionType);
            bundle.putString("modojogo",gameMode);
            bundle.putInt("totalpontos",totalPoints);
            bundle.putInt("totalpontoslocal",localpoints);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            advanceQuestion(currentQuestion);
        }
    }

    /**
     * Requests a rewarded ad with the ad unit id from resources; the callback stores the ad, or
     * null on failure.
     */
    private void loadRewardedAd() {
        if (!noAds) {
            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(this, getString(R.string.banner_game), adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(TAG, loadAdError.getMessage());
                    rewardedAd = null;
                }

                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;
                    Log.d(TAG, "Ad was loaded.");
                }
            });
        }
    }

    /**
     * Difficulty label by 0-based index: 0–3, 4–7, 8–11 and 12–15 map to the four levels, and any
     * higher index falls back to the first.
     */
    private String levelLabel(int question){
        if (question <= 3) {
            return getString(R.string.tab_jogos_facil);
        } else if (question <= 7) {
            return getString(R.string.tab_jogos_moderado);
        } else if (question <= 11) {
            return getString(R.string.tab_jogos_dificil);
        } else if (question <= 15) {
            return getString(R.string.tab_jogos_muitodi);
        } else {
            return getString(R.string.tab_jogos_facil);
        }
    }

    /**
     * Uses the already-incremented count from onNextClick, so 4 names the first section as
     * completed, 8 the second and 12 the third.
     */
    private String sectionTitle(int question) {
        if (question <= 4) {
            return getString(R.string.tab_jogos_facil);
        } else if (question <= 8) {
            return getString(R.string.tab_jogos_moderado);
        } else if (question <= 12) {
            return getString(R.string.tab_jogos_dificil);
        } else if (question <= 16) {
            return getString(R.string.tab_jogos_muitodi);
        } else {
            return getString(R.string.tab_jogos_facil);
        }
    }

    /**
     * Hides the result card and shows currentQuestion; the parameter only chooses the path.
     * Indexes 4, 8 and 12 start a section, so they may show an interstitial and then the
     * countdown. Any other index starts the 30-second timer at once, with no countdown.
     */
    private void advanceQuestion(int question) {
        Animation an = AnimationUtils.loadAnimation(GamePerguntasActivity.this, R.anim.bottom_down);
        respostaLinear.startAnimation(an);
        respostaLinear.setVisibility(View.INVISIBLE);
        showQuestion(currentQuestion);
        if(question==4||question==8||question==12){
            if(!noAds) {
                // nextInt(10) + 1 draws 1..10; with adsFrequency 6, draws 1–6 show the ad and 7–10
                // skip it.
                int ads = new Random().nextInt(10) + 1;
                if (ads <= adsFrequency) {
                    showInterstitial();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    startCountdown();
                }
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                startCountdown();
            }
        }else{
            startAnswerTimer();
        }
    }

    /**
     * Writes under jogos/users/<uid>: the email, the overall total, the total for questionType,
     * and a record for question q holding correctness, correct letter, time and points. Each
     * setValue is a separate write. If no user is signed in, user.getUid() throws and the catch
     * skips every write.
     */
    private void saveAnswer(Integer total, Integer local, String q, Boolean correta, String resposta, double tempo, double ponto) {
        try {
            Integer negatedTotal, negatedLocal;
            negatedTotal = total;
            // Storing the negated score next to the positive one gives a value whose ascending
            // order is the descending order of the score: 1500 and 900 become -1500 and -900.
            negatedTotal = negatedTotal * (-1);
            negatedLocal = local;
            negatedLocal = negatedLocal * (-1);
            databaseReference.child("jogos").child("users").child(user.getUid()).child("email").setValue(user.getEmail());
            databaseReference.child("jogos").child("users").child(user.getUid()).child("pontuacaop").setValue(total);
            databaseReference.child("jogos").child("users").child(user.getUid()).child("pontuacaon").setValue(negatedTotal);
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("pontuacaop").setValue(local);
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("pontuacaon").setValue(negatedLocal);
            // q is the zero-padded number from formatQuestionNumber ("001"–"016"), so answering
            // the same question again overwrites its record.
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("respostas").child(q).child("acerto").setValue(correta);
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("respostas").child(q).child("resposta").setValue(resposta);
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("respostas").child(q).child("tempo").setValue(tempo);
            databaseReference.child("jogos").child("users").child(user.getUid()).child(questionType).child("respostas").child(q).child("ponto").setValue(ponto);
        }catch (Exception e){

        }
    }

    /**
     * Turns the question at pos into four answer entries, each carrying its letter, the correct
     * letter, the explanation and the number. It then rebuilds the adapter and updates the
     * progress circles and the level label. If pos is past the end of questions, get throws and
     * the catch leaves the answer list empty.
     */
    private void showQuestion(int pos) {
        try {
            // Reopens the click gate for the new question.
            answerEnabled = true;
            answers.clear();
            String levelText = levelLabel(pos);
            questionText.setText(questions.get(pos).titulo);
            ModelPerguntas answer1 = new ModelPerguntas();
            answer1.pergunta = questions.get(pos).a;
            answer1.alternativa = "a";
            answer1.explicacao = questions.get(pos).explicacao;
            answer1.rcerta = questions.get(pos).rcerta;
            answer1.perguntaNumero = formatQuestionNumber(pos);
            answers.add(answer1);
            Log.v("Pergunta 1", answers.get(0).pergunta);
            ModelPerguntas answer2 = new ModelPerguntas();
            answer2.pergunta = questions.get(pos).b;
            answer2.alternativa = "b";
            answer2.rcerta = questions.get(pos).rcerta;
            answer2.explicacao = questions.get(pos).explicacao;
            answer2.perguntaNumero = formatQuestionNumber(pos);
            answers.add(answer2);
            Log.v("Pergunta 2", answers.get(1).pergunta);
            ModelPerguntas answer3 = new ModelPerguntas();
            answer3.pergunta = questions.get(pos).c;
            answer3.alternativa = "c";
            answer3.rcerta = questions.get(pos).rcerta;
            answer3.explicacao = questions.get(pos).explicacao;
            answer3.perguntaNumero = formatQuestionNumber(pos);
            answers.add(answer3);
            Log.v("Pergunta 3", answers.get(2).pergunta);
            ModelPerguntas answer4 = new ModelPerguntas();
            answer4.pergunta = questions.get(pos).d;
            answer4.alternativa = "d";
            answer4.rcerta = questions.get(pos).rcerta;
            answer4.explicacao = questions.get(pos).explicacao;
            answer4.perguntaNumero = formatQuestionNumber(pos);
            answers.add(answer4);
            Log.v("Pergunta 4", answers.get(3).pergunta);
            setupAnswers();
            answerAdapter.notifyDataSetChanged();
            // pos % 4 decides how many circles use cor1: one at 0, 4, 8, 12 and all four at 3, 7,
            // 11, 15. For example, pos 6 colours three circles. Indexes of 16 or more match no
            // case and leave the circles unchanged.
            if (pos == 0 || pos==4 || pos == 8 || pos == 12) {
                setCircleStyle(img_1, cor1, R.color.white, cor1);
                setCircleStyle(img_2, cor2, R.color.black, cor2);
                setCircleStyle(img_3, cor2, R.color.black, cor2);
                setCircleStyle(img_4, cor2, R.color.black, cor2);
            }
            if (pos == 1 || pos==5 || pos == 9 || pos == 13) {
                setCircleStyle(img_1, cor1, R.color.white, cor1);
                setCircleStyle(img_2, cor1, R.color.white, cor1);
                setCircleStyle(img_3, cor2, R.color.black, cor2);
                setCircleStyle(img_4, cor2, R.color.black, cor2);
            }
            if (pos == 2 || pos==6 || pos == 10 || pos == 14) {
                setCircleStyle(img_1, cor1, R.color.white, cor1);
                setCircleStyle(img_2, cor1, R.color.white, cor1);
                setCircleStyle(img_3, cor1, R.color.white, cor1);
                setCircleStyle(img_4, cor2, R.color.black, cor2);
            }
            if (pos == 3 || pos==7 || pos == 11 || pos == 15) {
                setCircleStyle(img_1, cor1, R.color.white, cor1);
                setCircleStyle(img_2, cor1, R.color.white, cor1);
                setCircleStyle(img_3, cor1, R.color.white, cor1);
                setCircleStyle(img_4, cor1, R.color.white, cor1);
            }
            level.setText(levelText);
        }catch (Exception e){

        }
    }

    /**
     * Shows the countdown panel and beeps once per second while displaying 3, 2, 1. The extra 1000
     * ms beyond three seconds gives the ticks room before onFinish shows 0, slides the panel away
     * and starts the answer timer.
     */
    private void startCountdown() {
        countdownLayout.setVisibility(View.VISIBLE);
        countdown = 3;
        countDownTimer = new CountDownTimer(3000 + 1000, 1000) {
            @Override
            public void onFinish() {
                countDown.setText("0");
                Animation an = AnimationUtils.loadAnimation(GamePerguntasActivity.this, R.anim.bottom_down);
                countdownLayout.startAnimation(an);
                countdownLayout.setVisibility(View.GONE);
                startAnswerTimer();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished / 1000;
                try {
                    getToneGenerator().startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                }catch (Exception e){

                }
                countDown.setText(String.format("%d", countdown));
                // The displayed digit comes from this counter rather than from
                // millisUntilFinished, so it always starts at 3 however late the first tick
                // arrives.
                countdown = countdown - 1;
            }
        };
        countDownTimer.start();
    }

    /**
     * The progress bar counts in milliseconds against a maximum of 30000, and each 10 ms tick sets
     * it to the remaining time. The text shows seconds to two decimals in the device locale: 12340
     * ms is shown as "12.34 s" and as progress 12340.
     */
    private void startAnswerTimer() {
        timerProgressBar.setMax(30000);
        timerProgressBar.setProgress(30000);
        timer = new CountDownTimer(30000, 10) {
            // The last tick may not report zero, so timeLeft is set to 0.0 here explicitly before
            // the automatic answer.
            public void onFinish() {
                // Time is up: answer automatically with the correct option and no time left.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The click goes through the adapter's normal listener, so it finds
                            // answerEnabled, scores 0 and saves the round as not correct. If the
                            // correct card has no bound view holder, the catch leaves the question
                            // unanswered.
                            timeLeft = 0.0;
                            int viewposition = getAnswerIndex(questions.get(currentQuestion).rcerta);
                            cardList.findViewHolderForAdapterPosition(viewposition).itemView.performClick();
                        } catch (Exception e) {

                        }
                    } }, 1);
                timerText.setText("0 s");
            }
            public void onTick(long millisUntilFinished) {
                double secondsLeft = millisUntilFinished / 1000.0;
                timeLeft = secondsLeft;
                timerText.setText(String.format(getResources().getConfiguration().locale, "%.2f s", secondsLeft));
                timerProgressBar.setProgress((int)(timeLeft*1000));
            }
        };
        timer.start();
    }

    /**
     * Asks whether to continue after a finished section: yes shows the next question
     * (currentQuestion was already incremented), and no leaves through onBackPressed.
     */
    protected void showFinishDialog(int question){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(String.format("%s %s", sectionTitle(question) ,getString(R.string.tab_jogos_completo))).setMessage(getString(R.string.tab_jogos_avancar)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    advanceQuestion(currentQuestion);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }).show();
    }

    public void showInterstitial() {
        // Show the ad if it's ready. Otherwise go straight to the countdown.
        if(!noAds) {
            // The countdown starts after the ad is dismissed or fails to show, so the next
            // question's timer never runs behind the ad. Callers reach this method only with noAds
            // false.
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        Log.d(TAG, "The ad was dismissed.");
                        progressBar.setVisibility(View.INVISIBLE);
                        startCountdown();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "The ad failed to show.");
                        progressBar.setVisibility(View.INVISIBLE);
                        startCountdown();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Set the ad reference to null so you don't show the ad a second time.
                        interstitialAd = null;
                        Log.d(TAG, "The ad was shown.");
                    }
                });
                interstitialAd.show(GamePerguntasActivity.this);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                startCountdown();
            }
        }
    }

    /**
     * Requests an interstitial with the ad unit id from resources; the callback stores the ad, or
     * null on failure, and any exception from the request is swallowed.
     */
    protected void loadInterstitialAd(){
        if(!noAds) {
            try {
                AdRequest adRequest = new AdRequest.Builder().build();
                InterstitialAd.load(this, getString(R.string.bannersinterstitial), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i(TAG, loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(TAG, "onAdLoaded");
                    }
                });
            }catch (Exception ex){

            }
        }
    }

    /**
     * The product is narrowed to float and rounded half up to an int: 7.5 s × 110 = 825, and 0.004
     * s × 110 = 0.44, which rounds to 0.
     */
    protected int calculatePoints(double timeLeft, int multiplier) {
        float prepoints = (float) (timeLeft*multiplier);
        return Math.round(prepoints);
    }

    /**
     * Reads preferences first because the theme must be set before super.onCreate and
     * setContentView. It then applies the intent extras, binds the views, builds the list and
     * starts loading questions and ads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        pref = getSharedPreferences("Options", MODE_PRIVATE);
        editor = pref.edit();
        noAds = pref.getBoolean("compra_noads", false);
        mode = pref.getInt("modo", 0);
        versaob = pref.getString("versaob", getString(R.string.versaob));
        nomelivro = BibleUtils.getBookNames(versaob, this);

        // Only mode values of 1 or more change the theme; mode 0 keeps the manifest theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_perguntas);
        if(!noAds) {
            loadInterstitialAd();
            loadRewardedAd();
        }
        LinearLayout perguntalinear = (LinearLayout) findViewById(R.id.respotaPainel);
        // A non-numeric remote value throws NumberFormatException, and the catch keeps the default
        // of 6.
        try {
            FirebaseRemoteConfig remoteconfig = FirebaseRemoteConfig.getInstance();
            if(!remoteconfig.getString("ninterstitial").isEmpty()) {
                adsFrequency = Integer.valueOf(remoteconfig.getString("ninterstitial"));
            }
        }catch (Exception e){

        }
        Bundle bundle = getIntent().getExtras();
        totalPoints = 0;
        localpoints = 0;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Missing keys fall back to mode "perguntastreino", type "arca" and zero totals;
        // "perguntainicial" is the last question done, so 3 resumes at index 4.
        if (bundle != null) {
            gameMode = bundle.getString("modojogo", "perguntastreino");
            questionType = bundle.getString("tipo", "arca");
            totalPoints = bundle.getInt("totalpontos", 0);
            localpoints = bundle.getInt("totalpontoslocal", 0);
            currentQuestion= bundle.getInt("perguntainicial", -1);
            currentQuestion = currentQuestion + 1;
            Bundle analyticsbundle = new Bundle();
            try {
                analyticsbundle.putString(FirebaseAnalytics.Param.ITEM_ID, questionType);
                mFirebaseAnalytics.logEvent("game", analyticsbundle);
            }catch (Exception e){

            }
        }
        progressBar = findViewById(R.id.progressBar);
        timerProgressBar = findViewById(R.id.progressBarTimer);
        progressBar.setVisibility(View.VISIBLE);
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Uses the database instance at GameMainActivity.GAMEDBURL for both loading questions and
        // saving answers.
        databaseReference = FirebaseDatabase.getInstance(GameMainActivity.GAMEDBURL).getReference();
        answers = new ArrayList<>();
        respostaLinear = (CardView) findViewById(R.id.respostaLinear);
        fab = findViewById(R.id.fab);
        pontosLocal = findViewById(R.id.pontosLocal);
        livroCerto = findViewById(R.id.livroCerto);
        textoCerto = findViewById(R.id.textoCerto);
        check = findViewById(R.id.check);
        countdownLayout = findViewById(R.id.countdownLinear);
        countDown = findViewById(R.id.soundTextview);
        fab.setOnClickListener(this::onNextClick);
        img_1 = findViewById(R.id.img_1);
        img_2 = findViewById(R.id.img_2);
        img_3 = findViewById(R.id.img_3);
        img_4 = findViewById(R.id.img_4);
        pointsText = findViewById(R.id.pontuacao);
        timerText = findViewById(R.id.timer);

        questionText = findViewById(R.id.pergunta);
        // Modes 1 and 15 get black backgrounds for the question area; every other mode gets white
        // for the answer panel.
        if (mode == 1 || mode == 15) {
            perguntalinear.setBackgroundColor(Color.BLACK);
            questionText.setBackgroundColor(Color.BLACK);
        } else {
            perguntalinear.setBackgroundColor(Color.WHITE);
        }
        level = findViewById(R.id.level);
        // Shows the carried-over local score without counting up from a previous value.
        animateScore(0,localpoints,pointsText,500);
        // Integer.toHexString prints the full ARGB value, so an opaque accent of 0xFF6200EE
        // becomes "#ff6200ee".
        cor1 = "#"+Integer.toHexString(BibleUtils.getColorFromAttr(this,R.attr.colorAccent));
        cor2 ="#00ff001C";
        cardList = findViewById(R.id.cardList);
        cardList.setHasFixedSize(true);
        // A GridLayoutManager with span 1 and vertical orientation lays the four answer cards out
        // as a single column.
        LinearLayoutManager layoutManager = new GridLayoutManager(this, 1);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        cardList.setLayoutManager(layoutManager);
        if(BibleUtils.isDarkTheme(mode)){
            countDown.setTextColor(Color.WHITE);
            TextView preparese = findViewById(R.id.preparese);
            preparese.setTextColor(Color.WHITE);
        }
        // Order matters: the panel is reset and an adapter attached before loadQuestions, whose
        // response shows the first question and starts the countdown.
        resetCountdownPanel();
        setupAnswers();
        loadQuestions();
        loadInterstitialAd();
        loadRewardedAd();
    }

    /**
     * Cancels both timers so their callbacks stop touching views of the destroyed activity, and
     * releases the tone generator's native resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAnswerTimer();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Opens the bundled bible database through a new helper on each call and reads a single verse,
     * or an inclusive range written as "a-b". It returns the concatenated text of the rows, or an
     * empty string when anything fails. The helper and cursor are closed in finally.
     */
    public String loadVerseText(String liv, String capt, String vers) {
        String livro = liv;
        String capitulo = capt;
        String linha;
        String[] versiculos;
        String singleSelection = "livro = ? and capitulo = ? and versiculo = ?";
        linha = "";
        dbHelper = new BibleDatabaseHelper(this);
        try {
            dbHelper.prepareDatabase();
        } catch (IOException ioe) {
        }
        try {
            dbHelper.openReadOnly();
        } catch (SQLException sqle) {
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // "3-5" splits into two parts and selects verses 3 to 5; "7" stays a single-verse
            // query.
            versiculos = vers.split("-");
            String selection = singleSelection;
            String[] selectionArgs = {livro, capitulo, vers};
            if (versiculos.length >= 2) {
                selection = "livro = ? and capitulo = ? and ( versiculo >= ? and versiculo <= ? )";
                selectionArgs = new String[]{livro, capitulo, versiculos[0], versiculos[1]};
            }
            String colunas[] = {"texto", "capitulo", "versiculo", "livro"};
            // No ordering is passed, so the rows come back in the database's own order.
            cursor = db.query("bible", colunas, selection, selectionArgs, null, null, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String versiculo;
                versiculo = cursor.getString(0);
                // Each row's text is cleaned before concatenation: U+FFFD becomes "à" and "{~}" is
                // removed.
                versiculo = versiculo.replace("\uFFFD", "à");
                versiculo = versiculo.replace("{~}", "");
                // Empties whatever lies between <n> and </n> but keeps the tags themselves:
                // "a<n>x</n>b" becomes "a<n></n>b" before Html.fromHtml renders it.
                versiculo = versiculo.replaceAll("(?<=<n>).*?(?=</n>)","");
                linha = linha + versiculo;
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.close();
        }
        return linha;
    }


    /**
     * Maps a 0-based index to a three-digit, 1-based string: 0 gives "001" and 15 gives "016". Any
     * other value, negative or 16 and above, gives "001". The result is both the card number and
     * the Firebase key for the saved answer.
     */
    public String formatQuestionNumber(int questionNumber) {
        String stringnumber= "001";
        switch (questionNumber) {
            case 0:
                stringnumber= "001";
                break;
            case 1:
                stringnumber= "002";
                break;
            case 2:
                stringnumber= "003";
                break;
            case 3:
                stringnumber= "004";
                break;
            case 4:
                stringnumber= "005";
                break;
            case 5:
                stringnumber= "006";
                break;
            case 6:
                stringnumber= "007";
                break;
            case 7:
                stringnumber= "008";
                break;
            case 8:
                stringnumber= "009";
                break;
            case 9:
                stringnumber= "010";
                break;
            case 10:
                stringnumber= "011";
                break;
            case 11:
                stringnumber= "012";
                break;
            case 12:
                stringnumber= "013";
                break;
            case 13:
                stringnumber= "014";
                break;
            case 14:
                stringnumber= "015";
                break;
            case 15:
                stringnumber= "016";
                break;
        }
        return stringnumber;
    }
}
