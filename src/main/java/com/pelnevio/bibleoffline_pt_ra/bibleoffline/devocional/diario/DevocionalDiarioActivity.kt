/*
 * Hosts the daily devotional Compose screen and links it to DevotionalViewModel, the reading
 * screen, rewarded ads and a daily notification worker. onCreate reads the "Options" preferences
 * and applies the theme before super.onCreate, then renders DevotionalScreen from the view model's
 * uiState and completion signal. The screen's callbacks either go straight to the view model or to
 * the activity's open/select helpers. Before opening a reading or prayer, the activity saves the
 * day's completion flags in rCompleted, pCompleted and selectedDay. The result launcher compares
 * that snapshot with the state on return and chooses between the medal flow, a plain check
 * animation or nothing. Changing the day waits for a rewarded ad unless noAds is set.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.Manifest
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import ads.AdsHelper
import ads.RewardedAdDialog
import ads.RewardedAdListener

import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.CheckMedalAnimatedView
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalUiState
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.DevotionalViewModel
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.Medal
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.TextFieldType
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.helper.UserStats
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.worker.DevotionalNotificationWorker
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import theme.AppTheme

import ui.DevotionalScreen

class DevocionalDiarioActivity : AppCompatActivity() {

    /**
     * Both are set in onCreate from the "Options" file; the single editor is kept and reused by
     * launchMedalFlow to store the last medal shown.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Read from "modo" with default 0; values of 1 or more pick a theme through
     * BibleUtils.themeForMode, and the value is also passed to AppTheme and used for the menu icon
     * tint.
     */
    private var modo: Int = 0
    /**
     * Read from "compra_noads"; when true, selectDay changes the day directly and no rewarded ad
     * dialog appears.
     */
    private var noAds: Boolean = false
    private lateinit var mContext: Context
    private var activity: Activity? = null
    /**
     * Day the user asked for while the ad dialog is open; both dialog buttons set it back to null.
     */
    private var pendingDay: Int? = null
    /**
     * Set to true only when the reading screen returns the completion code; onResume and the other
     * result branch reset it.
     */
    private var returnedFromReading: Boolean = false
    /**
     * Snapshot taken just before the reading screen is launched; null means no reading session is
     * open, and the launcher only decides an animation when all three are non-null.
     */
    private var rCompleted: Boolean? = null
    private var pCompleted: Boolean? = null
    private var selectedDay: Int? = null

    /**
     * Copy of the user stats at the moment the reading or prayer is opened.
     */
    private var stats: UserStats? = null
    private var analytics: FirebaseAnalytics? = null

    private val viewModel: DevotionalViewModel by viewModels() // Mantém a viewModel como propriedade da classe

    private var bibleVersion: String = "acf"
    private var fontSize: Float = 18.0f
    private var bookNames: Array<String> = emptyArray()

    private val helper = AdsHelper()
    /**
     * Compose state, so setting it to true recomposes the content and shows RewardedAdDialog.
     */
    private val showSheet = mutableStateOf(false)

    /**
     * Refreshes the stats, then compares the highest medal by days with "last_medal_shown_days".
     * Example: with medals of 7 and 30 days and a stored 7, the 30-day medal is shown and 30 is
     * stored. On the next call 30 is not greater than 30, so the plain check animation runs
     * instead.
     */
    private fun launchMedalFlow() {
        lifecycleScope.launch {
            viewModel.fetchUserStats(bibleVersion)
            // Suspends until userStats holds a non-null value; the coroutine runs in
            // lifecycleScope, so it is cancelled if the activity is destroyed first.
            val currentStats = viewModel.userStats.filterNotNull().first()
            Log.d("DevocionalDiario", "Stats DEPOIS (após fetchUserStats): CurrentStreak=${currentStats.currentStreak}, Medals=${currentStats.medals.joinToString { m -> m.days.toString() }}")

            val highestUserMedal = currentStats.medals.maxByOrNull { it.days }
            val lastMedalShownDays = prefs?.getInt("last_medal_shown_days", 0) ?: 0

            Log.d("DevocionalDiario", "Highest user medal (days): ${highestUserMedal?.days}. Last medal shown (days): $lastMedalShownDays")

            val intent = Intent(this@DevocionalDiarioActivity, CheckMedalAnimatedView::class.java)

            var aMostrarMedalha = false
            var medalhaParaExibir: Medal? = null

            // The comparison is strict, so a medal equal to the stored value counts as already
            // shown; with no medals, maxByOrNull gives null and the check path is taken.
            if (highestUserMedal != null && highestUserMedal.days > lastMedalShownDays) {
                aMostrarMedalha = true
                medalhaParaExibir = highestUserMedal
                Log.i("DevocionalDiario", "Nova medalha para exibir: ${getString(medalhaParaExibir.nameRes)} (${medalhaParaExibir.days} dias). Última mostrada: $lastMedalShownDays dias.")
            }

            if (aMostrarMedalha && medalhaParaExibir != null) {
                intent.putExtra("animation_type", "medal")
                intent.putExtra("medal_emoji", medalhaParaExibir.emoji)
                intent.putExtra("medal_name", getString(medalhaParaExibir.nameRes))
                intent.putExtra("medal_days", medalhaParaExibir.days)

                // The value is stored before the animation starts, so the same medal is not
                // offered again; dataChanged asks the backup service to include the changed
                // preferences.
                prefsEditor?.putInt("last_medal_shown_days", medalhaParaExibir.days)?.apply()
                backupManager?.dataChanged()
                Log.i("DevocionalDiario", "Medalha de ${medalhaParaExibir.days} dias salva como 'última mostrada'.")

            } else {
                Log.i("DevocionalDiario", "Nenhuma nova medalha para exibir (ou usuário não tem medalhas). Mostrando animação padrão.")
                intent.putExtra("animation_type", "check")
            }

            startActivity(intent)
            // Enters with fade_in_check; 0 means no exit animation for this screen.
            overridePendingTransition(R.anim.fade_in_check, 0)
        }
    }

    /**
     * Reads "notification_enabled" with default true. It enqueues a 24-hour periodic work with a
     * 24-hour initial delay, so the first notification comes about one day after scheduling. The
     * unique name with KEEP means repeated calls leave an existing schedule untouched.
     */
    private fun scheduleDailyNotification(context: Context) {
        val shouldSchedule = prefs?.getBoolean("notification_enabled", true) ?: true // Default para true, se não houver preferência

        if (shouldSchedule) {
            val notificationWork = PeriodicWorkRequest.Builder(
                DevotionalNotificationWorker::class.java, // Seu worker de notificação
                24, // Intervalo de repetição
                TimeUnit.HOURS // Unidade de tempo para o intervalo
            )
                .setInitialDelay(24, TimeUnit.HOURS) // <<< Adiciona um "initial delay" de 24 horas
                .addTag("devotional_daily_notification_work") // Tag para identificar o trabalho
                .build() // Constrói a requisição de trabalho

            WorkManager.getInstance(applicationContext)
                .enqueueUniquePeriodicWork(
                    "devotional_daily_notification_work",
                    ExistingPeriodicWorkPolicy.KEEP, // KEEP evita agendar se já houver um trabalho com o mesmo nome
                    notificationWork
                )
            Log.i("DevotionalDiario", "Trabalho periódico devotional_daily_notification_work agendado com delay inicial de 24h.")

            // Verifique a permissão POST_NOTIFICATIONS para Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later a missing permission is only logged; the work stays
                // enqueued either way.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    Log.w("DevocionalDiario", "Permissão POST_NOTIFICATIONS não concedida. A notificação pode não ser exibida até que seja concedida.")
                }
            }
        } else {
            Log.i("DevocionalDiario", "Notificações estão desabilitadas nas preferências, não agendando o worker.")
        }
    }

    /**
     * Runs on every onCreate, but scheduling happens only while "devotional_first_entry_done" is
     * false; the flag is then set, so later entries skip it.
     */
    private fun checkFirstEntry() {
        val firstEntryDone = prefs?.getBoolean("devotional_first_entry_done", false) ?: false

        if (!firstEntryDone) {
            Log.i("DevocionalDiario", "Primeira entrada detectada. Agendando notificação diária.")
            scheduleDailyNotification(this) // Passa o contexto da Activity

            // Marca que a primeira entrada já foi processada
            prefs?.edit()?.putBoolean("devotional_first_entry_done", true)?.apply()
        } else {
            Log.d("DevocionalDiario", "Não é a primeira entrada, nenhuma ação de agendamento necessária.")
        }
    }

    // Launcher para iniciar LeituraDiariaActivity e tratar o resultado
    private val leituraDiariaResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_FIRST_USER + 1) { // 2 equivale a RESULT_CODE_LEITURA_CONCLUIDA
            Log.d("DevocionalDiario", "Retornou de LeituraDiariaActivity com RESULT_CODE_LEITURA_CONCLUIDA.")

            // The whole decision depends on the snapshot taken by openDailyReading or
            // openGuidedPrayer, compared with the view model state at return time.
            returnedFromReading = true
            val dayLeitura = selectedDay
            val rLido = rCompleted
            val pLido = pCompleted
            val modelsState = viewModel.uiState.value

            // Without a Success state or a full snapshot, no animation is shown; the snapshot is
            // still cleared below.
            if (modelsState is DevotionalUiState.Success && dayLeitura != null && rLido != null && pLido != null) {
                val currentDayModel = modelsState.weekDays.find { it.dayOfYear == dayLeitura }

                if (currentDayModel != null) {
                    // Example: opened with R=true and P=false, returned with both true, so the
                    // medal flow runs. If both were already true when opened, only the check
                    // plays. If one task is still open on return, nothing is shown.
                    val bothReadByActivity = currentDayModel.readingCompleted && currentDayModel.prayerCompleted
                    // Verdadeiro se as duas tarefas ainda não estavam concluídas ao abrir a leitura
                    val notBothCompletedBefore = !(rLido && pLido)
                    val specialConditionMet = bothReadByActivity && notBothCompletedBefore

                    if (specialConditionMet) {
                        Log.i("DevocionalDiario", "CONDIÇÃO ESPECIAL ATINGIDA para dia $dayLeitura.")
                        launchMedalFlow() // Lança a coroutine de medalha
                    } else {
                        Log.d("DevocionalDiario", "Condição especial (ambas tarefas concluídas nesta sessão) NÃO atingida.")
                        if (bothReadByActivity) { // Se ambas estão concluídas, mas não foi a condição especial de completar ambas agora
                            Log.d("DevocionalDiario", "Ambas as tarefas estão concluídas, mas não pela condição especial. Mostrando check padrão.")
                            val intentCheck = Intent(this, CheckMedalAnimatedView::class.java).apply {
                                putExtra("animation_type", "check")
                            }
                            this.startActivity(intentCheck)
                            this.overridePendingTransition(R.anim.fade_in_check, 0)
                        }
                    }
                }
            }
            // Resetar dados da sessão de leitura para o próximo ciclo
            rCompleted = null
            // Clearing forces the next launch to take a fresh snapshot rather than compare against
            // an old one.
            pCompleted = null
            selectedDay = null
        } else {
            Log.d("DevocionalDiario", "Retornou de LeituraDiariaActivity com resultado: ${result.resultCode}")
            // Any other code, such as a cancel from the back button, shows no animation and drops
            // the snapshot.
            returnedFromReading = false // Reset mesmo se o resultado for outro
            rCompleted = null
            pCompleted = null
            selectedDay = null
        }
    }

    /**
     * Preferences are read and setTheme is called before super.onCreate so the chosen theme
     * applies to the window; checkFirstEntry also runs before it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        modo = prefs?.getInt("modo", 0)!!
        // The book names loaded next depend on this version string, so it must be set first.
        bibleVersion = prefs?.getString("versaob", getString(R.string.initial_Version)) ?: "acf"
        fontSize = prefs?.getFloat("fonte", 18.0f) ?: 18.0f
        bookNames = BibleUtils.getBookNames(bibleVersion, this)

        // Iniciando Analytics log
        analytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("versionsid", bibleVersion)
        }
        analytics?.logEvent("devdiario", bundle)

        // Mode 0 keeps the theme declared for the activity.
        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, true))
        }
        supportActionBar?.apply {
            setTitle(getString(R.string.devotional))
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        mContext = this@DevocionalDiarioActivity
        activity = this@DevocionalDiarioActivity

        checkFirstEntry()

        super.onCreate(savedInstanceState)

        // The "dia" extra is read only on a fresh start, so a recreated activity keeps the day
        // held by the view model; non-numeric text is ignored.
        if (savedInstanceState == null) intent.getStringExtra("dia")?.let { diaString ->
            diaString.toIntOrNull()?.let { diaNumber ->
                Log.i("DevocionalDiario", "Recebido dia específico via Intent: $diaNumber. Carregando devocional.")
                viewModel.changeSelectedDay(diaNumber)
            }
        }

        // Both flows are collected with lifecycle awareness, so collection pauses while the
        // activity is stopped. The positional lambdas below route screen events to the view model
        // or to the activity helpers.
        setContent {
            AppTheme(getModo()) {
                val scope = rememberCoroutineScope()
                val uiState = viewModel.uiState.collectAsStateWithLifecycle()
                // Captura o sinal da animação de conclusão
                val completionSignal = viewModel.completionAnimationSignal.collectAsStateWithLifecycle()

                Log.d("ActivitySignal", "Sinal coletado na Activity: ${completionSignal.value}")

                DevotionalScreen(
                    uiState.value,
                    completionSignal.value,
                    viewModel::consumeCompletionAnimationSignal,
                    mContext,
                    getLinguaBan(),
                    getModo(),
                    getBibleVersionArray(),
                    noAds,
                    viewModel::changeSelectedDay,
                    viewModel::selectDayAndRecalculateWeek,
                    { day -> selectDay(day) },
                    {
                        (uiState.value as? DevotionalUiState.Success)?.let { success ->
                            viewModel.updateDayStatus(success.selectedDay, success.dayStatus)
                        }
                    },
                    {
                        (uiState.value as? DevotionalUiState.Success)?.selectedDay?.let { day ->
                            viewModel.refreshDay(day)
                        }
                    },
                    {
                        (uiState.value as? DevotionalUiState.Success)?.let { success ->
                            AdsHelper().openReference(
                                mContext,
                                success.devotional.ref_liv,
                                success.devotional.ref_cap,
                                success.devotional.ref_ver
                            )
                        }
                    },
                    {},
                    { openDailyReading(uiState.value) },
                    { openGuidedPrayer(uiState.value) },
                    { date, callback ->
                        scope.launch {
                            // fetchDayInfo runs in the composition's coroutine scope and hands its
                            // result back through the screen's callback; leaving the composition
                            // cancels it.
                            callback(viewModel.fetchDayInfo(date))
                        }
                    },
                    viewModel::getLocalizedText
                )
                // Diálogo do anúncio recompensado
                if (showSheet.value) {
                    // The first lambda handles confirmation and the second handles dismissal.
                    RewardedAdDialog(
                        {
                            // The day is captured in the listener, so clearing pendingDay below
                            // does not affect it. The day changes when the reward is earned or no
                            // ad is available, but not when the ad is only dismissed.
                            pendingDay?.let { day ->
                                helper.showRewardedAd(this@DevocionalDiarioActivity, object : RewardedAdListener {
                                    override fun onRewardEarned() {
                                        viewModel.changeSelectedDay(day)
                                    }

                                    override fun onAdNotAvailable() {
                                        viewModel.changeSelectedDay(day)
                                    }

                                    override fun onAdDismissed() {
                                        Log.d("DevocionalDiario", "Rewarded Ad dispensado para dia $day após confirmação.")
                                    }
                                })
                            }
                            showSheet.value = false
                            pendingDay = null
                        },
                        {
                            // Dismissing closes the dialog and keeps the current day.
                            showSheet.value = false
                            pendingDay = null
                        }
                    )
                }
            }
        }
    }

    /**
     * Saves the day's completion flags, tells the view model the reading was opened, then launches
     * LeituraDiariaActivity. The launch carries the localized title and text, the Portuguese audio
     * duration, the day of year, a language code and type "ld". A non-Success state only logs.
     */
    private fun openDailyReading(state: DevotionalUiState) {
        val success = state as? DevotionalUiState.Success
        if (success != null) {
            val dayInfo = success.weekDays.find { it.dayOfYear == success.selectedDay }
            if (dayInfo != null) {
                rCompleted = dayInfo.readingCompleted
                pCompleted = dayInfo.prayerCompleted
                selectedDay = success.selectedDay
                stats = viewModel.userStats.value?.copy()
                Log.d("DevocionalDiario", "Leitura Diária clicada para dia $selectedDay. Estado inicial: R=$rCompleted, P=$pCompleted")
            } else {
                Log.w("DevocionalDiario", "Não foi possível encontrar WeekDayInfo para o dia ${success.selectedDay} antes de lançar Leitura Diária.")
                // With no day info the snapshot is false/false, so finishing both tasks in this
                // session counts as new and triggers the medal flow.
                rCompleted = false
                pCompleted = false
                selectedDay = success.selectedDay
                stats = viewModel.userStats.value?.copy()
            }
            // Called before the launch, so the view model records the opening even if the reading
            // is later cancelled.
            viewModel.onDailyReadingOpened(success.selectedDay)
            val intent = Intent(mContext, LeituraDiariaActivity::class.java)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE",
                viewModel.getLocalizedText(success.devotional, TextFieldType.LD_TITLE, getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_CONTENT",
                viewModel.getLocalizedText(success.devotional, TextFieldType.LD_TEXTO, getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DURATION", success.devotional.ld_audio_pt)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DAY_OF_YEAR", success.selectedDay)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_LANG_CODE",
                BibleUtils.getLanguageCode(getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_AUDIO_TYPE", "ld")
            leituraDiariaResultLauncher.launch(intent)
        } else {
            Log.w("DevocionalDiario", "Tentativa de navegar para Leitura Diária sem estado Success.")
        }
    }

    /**
     * Same flow as openDailyReading with the guided prayer fields and type "og"; it shares the
     * launcher, so the return logic is the same.
     */
    private fun openGuidedPrayer(state: DevotionalUiState) {
        val success = state as? DevotionalUiState.Success
        if (success != null) {
            val dayInfo = success.weekDays.find { it.dayOfYear == success.selectedDay }
            if (dayInfo != null) {
                rCompleted = dayInfo.readingCompleted
                pCompleted = dayInfo.prayerCompleted
                selectedDay = success.selectedDay
                stats = viewModel.userStats.value?.copy()
                Log.d("DevocionalDiario", "Oração Guiada clicada para dia $selectedDay. Estado inicial: R=$rCompleted, P=$pCompleted")
            } else {
                Log.w("DevocionalDiario", "Não foi possível encontrar WeekDayInfo para o dia ${success.selectedDay} antes de lançar Oração Guiada.")
                rCompleted = false
                pCompleted = false
                selectedDay = success.selectedDay
                stats = viewModel.userStats.value?.copy()
            }
            viewModel.onGuidedPrayerOpened(success.selectedDay)
            val intent = Intent(mContext, LeituraDiariaActivity::class.java)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_TITLE",
                viewModel.getLocalizedText(success.devotional, TextFieldType.OG_TITLE, getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_CONTENT",
                viewModel.getLocalizedText(success.devotional, TextFieldType.OG_TEXTO, getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DURATION", success.devotional.og_audio_pt)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_DAY_OF_YEAR", success.selectedDay)
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_LANG_CODE",
                BibleUtils.getLanguageCode(getLinguaBan()))
            intent.putExtra("com.pelnevio.bibleoffline_pt_ra.EXTRA_AUDIO_TYPE", "og")
            leituraDiariaResultLauncher.launch(intent)
        } else {
            Log.w("DevocionalDiario", "Tentativa de navegar para Oração Guiada sem estado Success.")
        }
    }

    /**
     * Without noAds the ad is preloaded and the day is held in pendingDay; the actual change waits
     * for the dialog's confirmation.
     */
    private fun selectDay(day: Int) {
        if (noAds) {
            viewModel.changeSelectedDay(day)
        } else {
            helper.loadRewardedAd(this@DevocionalDiarioActivity)
            pendingDay = day
            showSheet.value = true
        }
    }

    /**
     * Every inflated icon is tinted yellow_home in dark modes and colorPrimary otherwise. mutate
     * keeps the tint from reaching other users of the same drawable.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_activity_devdiario_actions, menu)
        val isDark = BibleUtils.isDarkTheme(modo)
        // Obter a cor diretamente no contexto da Activity
        val color = if (isDark) R.color.yellow_home else R.color.colorPrimary

        menu?.let { menuItems ->
            for (i in 0 until menuItems.size()) {
                val item = menuItems.getItem(i)
                item.icon?.let { icon -> // Use let do próprio ícone para evitar null aninhados em mutate
                    icon.mutate()
                    // Use a cor obtida anteriormente
                    val finalColor = ContextCompat.getColor(this, color)
                    icon.setColorFilter(
                        BlendModeColorFilterCompat.createBlendModeColorFilterCompat(finalColor, BlendModeCompat.SRC_ATOP)
                    )
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home goes through the back dispatcher, so any registered back callbacks still apply;
     * stats_action opens DevotionalStatsActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Lide com o item de volta na barra de ação
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            R.id.stats_action -> {
                val intent = Intent(this, DevotionalStatsActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only clears the flag set by the result launcher; the animation itself was already started
     * there.
     */
    override fun onResume() {
        super.onResume()
        if (returnedFromReading) {
            Log.i("DevocionalDiario", "onResume: Detectado retorno da LeituraDiariaActivity.")
            returnedFromReading = false // Reseta a flag
        }
    }

    /**
     * Returns the book names loaded for the current version in onCreate.
     */
    fun getBibleVersionArray(): Array<String> = bookNames

    /**
     * The version string also serves as the language key for localized text and
     * BibleUtils.getLanguageCode.
     */
    internal fun getLinguaBan(): String = bibleVersion // Retorna a versão Bíblica atual

    internal fun getModo(): Int = modo

}
