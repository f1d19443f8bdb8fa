/*
 * Shows a devotional statistics screen built with Compose and manages a daily devotional
 * notification. In onCreate it reads display options from the "Options" preferences, applies the
 * theme and action bar, then hands the stored version key to the view model to load the stats that
 * DevotionalStatsScreen draws. The screen's notification switch flows through one handler: turning
 * it on checks POST_NOTIFICATIONS on Android 13 and later, then asks for the permission or shows a
 * dialog pointing to the app's settings. Each outcome is saved under "notification_enabled" and
 * either enqueues or cancels one uniquely named periodic WorkManager job.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario

import android.Manifest
import android.app.Activity
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.pelnevio.bibleoffline_pt_ra.R
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.diario.worker.DevotionalNotificationWorker
import java.util.concurrent.TimeUnit
import theme.AppTheme
import ui.DevotionalStatsScreen
import viewmodel.DevotionalStatsViewModel

class DevotionalStatsActivity :AppCompatActivity(){
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Readable from the same module but set only here, from the "modo" preference; it picks the
     * theme in onCreate and is passed to AppTheme and the screen.
     */
    internal var modo: Int = 0
        private set
    private var noAds: Boolean = false
    private lateinit var mContext: Context
    private var activity: Activity? = null
    /**
     * Holds the "versaob" preference; it is replaced when the screen reports a version change so
     * that later stat loads use the new key.
     */
    internal var linguaBan: String = "acf"
        private set
    private var fontSize: Float = 18f
    private var bookNames: Array<String> = arrayOf()

    private val viewModel: DevotionalStatsViewModel by viewModels()

    /**
     * apply() writes in the background, so the call returns before the value reaches storage;
     * onCreate reads this key to seed the switch.
     */
    private fun saveNotificationEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean("notification_enabled", enabled)?.apply()
        Log.d("DevStatsActivity", "Preferência de notificação salva: $enabled")
    }

    private fun scheduleDailyNotification(context: Context) {
        // The first run comes 24 hours after enqueueing and then every 24 hours, so no
        // notification fires at the moment the switch is turned on.
        val workRequest = PeriodicWorkRequest.Builder(DevotionalNotificationWorker::class.java, 24L, TimeUnit.HOURS)
            .setInitialDelay(24L, TimeUnit.HOURS)
            .addTag("devotional_daily_notification_work")
            .build()
        // With KEEP, an already scheduled job of this name is left untouched and the new request
        // is dropped, so switching on again does not restart the 24-hour countdown.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("devotional_daily_notification_work", ExistingPeriodicWorkPolicy.KEEP, workRequest)
        Log.i("DevStatsActivity", "Agendamento/Reagendamento do devotional_daily_notification_work solicitado.")
    }

    private fun cancelDailyNotification(context: Context) {
        // Cancels by the same unique name used when scheduling, which stops any pending and future
        // runs of the periodic job.
        WorkManager.getInstance(context).cancelUniqueWork("devotional_daily_notification_work")
        Log.i("DevStatsActivity", "Cancelamento do devotional_daily_notification_work solicitado.")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false) ?: false
        // prefs was assigned on the line above, so the non-null assertion relies on that order.
        modo = prefs?.getInt("modo", 0)!!
        // The default is the app's string resource; "acf" is used only if the stored lookup yields
        // null.
        linguaBan = prefs?.getString("versaob", getString(R.string.biblia_nome)) ?: "acf"
        fontSize = prefs?.getFloat("fonte", 18f) ?: 18f
        bookNames = BibleUtils.getBookNames(linguaBan, this)

        // Apply theme based on 'mode' preference if needed
        if (modo >= 1) {
            // Called before super.onCreate so the chosen theme is in place when the window and its
            // decor are built; mode 0 keeps the manifest theme.
            setTheme(BibleUtils.themeForMode(modo, true))
        }

        // Configure ActionBar
        supportActionBar?.apply {
            // replace removes every colon in the resource text, not only a trailing one.
            title = getString(R.string.annual_reading_stats_title).replace(":", "") // Cleaned title
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        mContext = this
        activity = this

        super.onCreate(savedInstanceState)

        setContent {
            AppTheme(mode = modo) {
                // Observa o estado tanto dos dados diários quanto do status de conclusão anual
                val dailyUiState by viewModel.uiState.collectAsStateWithLifecycle()
                val statsState by viewModel.stats.collectAsStateWithLifecycle()

                    // Keyed on Unit, so it runs once when this content first composes; the view
                    // model outlives configuration changes, and stats already held there are not
                    // fetched again.
                    LaunchedEffect(Unit) {
                        if ((statsState == null))
                            viewModel.loadStats(linguaBan)
                    }

                    // A missing key reads as true, so the switch starts on before the user has
                    // chosen anything; only the first read seeds the remembered state below.
                    val savedNotificationEnabled: Boolean? = prefs?.getBoolean("notification_enabled", true)

                var notificationEnabled by remember { mutableStateOf<Boolean?>(savedNotificationEnabled) }
                var showPermissionRationale by remember { mutableStateOf(false) }
                val currentContext = LocalContext.current

                // Receives the system prompt's answer; a grant enables, saves and schedules, and a
                // denial turns the switch off and stores false.
                val requestPermissionAndLogic = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.RequestPermission(),
                    onResult = { isGranted ->
                        if (isGranted) {
                            Log.i("DevStatsActivity", "Permissão POST_NOTIFICATIONS concedida.")
                            notificationEnabled = true
                            saveNotificationEnabled(true)
                            scheduleDailyNotification(currentContext)
                        } else {
                            Log.w("DevStatsActivity", "Permissão POST_NOTIFICATIONS negada.")
                            notificationEnabled = false
                            saveNotificationEnabled(false)
                        }
                    }
                )

                // --- Handler para Toggle Notificações ---
                val onNotificationToggleAndLogic: (Boolean) -> Unit = { isEnabled ->
                    if (isEnabled) {
                        // Before Android 13 (TIRAMISU), notifications need no runtime permission,
                        // so the else branch enables them directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            when (ContextCompat.checkSelfPermission(currentContext, Manifest.permission.POST_NOTIFICATIONS)) {
                                PackageManager.PERMISSION_GRANTED -> {
                                    notificationEnabled = true; saveNotificationEnabled(true); scheduleDailyNotification(currentContext)
                                }
                                else -> {
                                    // This returns true after the user has already refused the
                                    // prompt once; the dialog then sends them to settings instead
                                    // of asking again.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(this@DevotionalStatsActivity, Manifest.permission.POST_NOTIFICATIONS)) {
                                        Log.w("DevStatsActivity", "Mostrando rationale para permissão de notificação.")
                                        showPermissionRationale = true
                                    } else {
                                        Log.i("DevStatsActivity", "Solicitando permissão POST_NOTIFICATIONS.")
                                        // The answer arrives later in the launcher's onResult
                                        // above, not here, so the switch state changes only then.
                                        requestPermissionAndLogic.launch(Manifest.permission.POST_NOTIFICATIONS)
                                    }
                                }
                            }
                        } else {
                            notificationEnabled = true
                            saveNotificationEnabled(true)
                            scheduleDailyNotification(currentContext)
                        }
                    } else {
                        notificationEnabled = false
                        saveNotificationEnabled(false)
                        cancelDailyNotification(currentContext)
                    }
                }

                // --- Chama o Composable que desenha a tela ---
                DevotionalStatsScreen(
                    dailyUiState = dailyUiState,
                    statsUiState = statsState,
                    context = mContext,
                    mode = modo,
                    noAds = noAds,
                    onDaySelected = { day ->
                        // Lógica para navegar (se/quando implementado)
                        Log.d("StatsActivity", "Day selected on stats screen: $day (Navigation TBD)")
                    },
                    onBibleVersionChange = { linguaBan = prefs?.getString("versaob", getString(R.string.biblia_nome)) ?: "acf"; viewModel.loadStats(linguaBan) },
                    isNotificationEnabled = notificationEnabled ?: true,
                    onNotificationToggle = onNotificationToggleAndLogic
                )

                // --- Diálogo de Rationale ---
                if (showPermissionRationale) {
                    // Both buttons and an outside tap close the dialog; only the confirm button
                    // opens settings, and it does not change the saved notification choice.
                    AlertDialog(
                        onDismissRequest = { showPermissionRationale = false },
                        title = { Text(stringResource(R.string.permission_notification_rationale_title)) },
                        text = { Text(stringResource(R.string.permission_notification_rationale_text)) },
                        confirmButton = { TextButton(onClick = {
                            showPermissionRationale = false
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", packageName, null) }
                            startActivity(intent)
                        }) { Text(stringResource(R.string.permission_open_settings)) } },
                        dismissButton = { TextButton(onClick = { showPermissionRationale = false }) { Text(stringResource(R.string.permission_dismiss)) } }
                    )
                }
            }
        }
    }
}
