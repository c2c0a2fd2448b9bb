/*
 * Backs the settings screen by merging stored settings, the history archive summary, update checks
 * and backup progress into one SettingsUiState flow. Setters write through the settings
 * repository, whose flow feeds the values back into the state, while language and theme are also
 * applied at once through their managers. Backup work moves backupProgress from Working to
 * Preview, Rejected or Finished, and dismissal moves it back to Idle. Both init blocks run in
 * declaration order after the properties above them, and they rely on those properties.
 */
package dev.gallanix.appopsnext.presentation.settings

import android.app.Application
import android.content.res.Resources
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.gallanix.appopsnext.AppOpsNextApplication
import dev.gallanix.appopsnext.R
import dev.gallanix.appopsnext.backup.AppBackupService
import dev.gallanix.appopsnext.backup.BackupFormatException
import dev.gallanix.appopsnext.settings.AppLanguage
import dev.gallanix.appopsnext.settings.AppTheme
import dev.gallanix.appopsnext.settings.ApplicationLanguageManager
import dev.gallanix.appopsnext.settings.ApplicationThemeManager
import dev.gallanix.appopsnext.update.UpdateChecker
import dev.gallanix.appopsnext.update.UpdateState
import java.io.IOException
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val app = getApplication<AppOpsNextApplication>()
    private val settingsRepository = app.userSettingsRepository
    private val languageManager = ApplicationLanguageManager(application)
    private val themeManager = ApplicationThemeManager(application)
    /**
     * versionName can be null, and it then becomes an empty string, which also reaches the backup
     * service and the update checker.
     */
    private val appVersion: String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()
    /**
     * The uid lookup given to the service returns null instead of throwing for a package that is
     * not installed, because runCatching swallows the lookup's exception.
     */
    private val backupService = AppBackupService(
        templateRepository = app.permissionTemplateRepository,
        settingsRepository = settingsRepository,
        monitorTargetsRepository = app.monitorTargetsRepository,
        guardRepository = app.guardRepository,
        appVersion = appVersion,
        packageUid = { packageName ->
            runCatching { application.packageManager.getPackageUid(packageName, 0) }.getOrNull()
        },
    )

    /**
     * A system property, when set, replaces the project URL from the string resource.
     */
    private val updateChecker = UpdateChecker(
        projectUrl = System.getProperty(UpdateChecker.PROJECT_URL_PROPERTY)
            ?: application.getString(R.string.settings_github_url),
        installedVersion = appVersion,
    )

    /**
     * This is read once at construction, and later language changes reach the state only through
     * setAppLanguage.
     */
    private val languageNow = languageManager.currentLanguage()
    private val _uiState = MutableStateFlow(
        SettingsUiState(appLanguage = languageNow, isEnglishUi = isEnglishUi(languageNow), appVersion = appVersion),
    )
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission of the stored settings overwrites these four fields and leaves the
            // rest, such as update and backup state, untouched.
            settingsRepository.settings.collect { settings ->
                _uiState.update {
                    it.copy(
                        hideSystemApps = settings.hideSystemApps,
                        appTheme = settings.appTheme,
                        saveIndividualHistory = settings.saveIndividualHistory,
                        savedHistoryOperations = settings.savedHistoryOperations,
                    )
                }
            }
        }
        // The version row offers no way to start the first check, so it starts here.
        checkForUpdate()
    }

    fun setHideSystemApps(hide: Boolean) {
        viewModelScope.launch { settingsRepository.setHideSystemApps(hide) }
    }

    fun checkForUpdate() {
        // A call made while a check is running returns at once, so repeated calls do not start
        // overlapping checks. Checking is set synchronously before the launch so that this guard
        // sees it.
        if (_uiState.value.updateState == UpdateState.Checking) return
        _uiState.update { it.copy(updateState = UpdateState.Checking) }
        viewModelScope.launch {
            val result = updateChecker.check()
            _uiState.update { it.copy(updateState = result) }
        }
    }

    fun setAppLanguage(language: AppLanguage) {
        // The language is applied through the manager before the state records it, and isEnglishUi
        // is recomputed for the new choice.
        languageManager.setLanguage(language)
        _uiState.update { it.copy(appLanguage = language, isEnglishUi = isEnglishUi(language)) }
    }

    fun setAppTheme(theme: AppTheme) {
        // The theme is applied and shown at once, then persisted. The repository's next emission
        // writes the same theme back into the state.
        themeManager.setTheme(theme)
        _uiState.update { it.copy(appTheme = theme) }
        viewModelScope.launch { settingsRepository.setAppTheme(theme) }
    }

    fun exportBackup(uri: Uri) {
        runBackup {
            val outcome = try {
                val text = backupService.export(System.currentTimeMillis())
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates an existing file, so a shorter backup leaves no trailing
                    // bytes of an older one. A null stream from the resolver becomes an
                    // IOException and so EXPORT_FAILED.
                    val stream = getApplication<Application>().contentResolver.openOutputStream(uri, "wt")
                        ?: throw IOException("No output stream for $uri")
                    stream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                }
                BackupOutcome.EXPORTED
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BackupOutcome.EXPORT_FAILED
            }
            BackupUiState.Finished(outcome)
        }
    }

    fun openBackup(uri: Uri) {
        runBackup {
            try {
                val text = withContext(Dispatchers.IO) {
                    val stream = getApplication<Application>().contentResolver.openInputStream(uri)
                        ?: throw IOException("No input stream for $uri")
                    stream.use { it.readBytes().toString(Charsets.UTF_8) }
                }
                // The file is read on the IO dispatcher and decoded as UTF-8. The resulting
                // preview then waits in backupProgress for confirmBackupImport.
                BackupUiState.Preview(backupService.preview(text))
            } catch (e: BackupFormatException) {
                BackupUiState.Rejected(e.problem)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BackupUiState.Rejected(null)
            }
        }
    }

    fun confirmBackupImport() {
        // Importing needs a preview on screen, and in any other backup state the call does
        // nothing. The preview is captured here because runBackup replaces it with Working
        // straight after.
        val preview = (_uiState.value.backupProgress as? BackupUiState.Preview)?.preview ?: return
        runBackup {
            val outcome = try {
                backupService.import(preview.backup, preview.guard)
                BackupOutcome.IMPORTED
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                BackupOutcome.IMPORT_FAILED
            }
            BackupUiState.Finished(outcome)
        }
    }

    fun dismissBackup() {
        _uiState.update { it.copy(backupProgress = BackupUiState.Idle) }
    }

    /** Shows Working while [work] runs, then the state it returns. */
    private fun runBackup(work: suspend () -> BackupUiState) {
        // Working is set before the coroutine starts, so the UI reacts at once. The work's result
        // then replaces whatever backupProgress holds when the work finishes.
        _uiState.update { it.copy(backupProgress = BackupUiState.Working) }
        viewModelScope.launch {
            val next = work()
            _uiState.update { it.copy(backupProgress = next) }
        }
    }

    private fun isEnglishUi(language: AppLanguage): Boolean = when (language) {
        AppLanguage.ENGLISH -> true
        AppLanguage.SIMPLIFIED_CHINESE -> false
        // SYSTEM reads the device configuration rather than the app's and compares only the
        // language code of the first locale. For example, en-GB gives "en" and true, and zh-CN
        // gives false.
        AppLanguage.SYSTEM -> Resources.getSystem().configuration.locales[0].language == Locale.ENGLISH.language
    }

    // Saved history (history area): the archive summary in uiState, and the saved-history screen's
    // switches, count and deletion.
    private val historyArchiveStore = app.historyArchiveStore

    /**
     * Kotlin runs initializers in declaration order, so this block runs after historyArchiveStore
     * is assigned. Moving it above that property would use the store before assignment.
     */
    init {
        // Loading runs on the IO dispatcher, while the summary collector below runs on
        // viewModelScope's main dispatcher.
        viewModelScope.launch(Dispatchers.IO) { historyArchiveStore.load() }
        viewModelScope.launch {
            historyArchiveStore.summary.collect { summary -> _uiState.update { it.copy(savedHistory = summary) } }
        }
    }

    fun setSaveIndividualHistory(save: Boolean) {
        viewModelScope.launch { settingsRepository.setSaveIndividualHistory(save) }
    }

    fun setHistoryOperationSaved(op: String, saved: Boolean) {
        viewModelScope.launch { settingsRepository.setHistoryOperationSaved(op, saved) }
    }

    /** Counts from the records in memory, so it may run during composition; null counts them all. */
    fun countSavedHistory(range: SavedHistoryDateRange?): Int =
        historyArchiveStore.count(range?.millis(ZoneId.systemDefault()))

    /** Null deletes the whole archive, an unreadable one included. */
    fun deleteSavedHistory(range: SavedHistoryDateRange?) {
        // The range is turned into milliseconds in the device's current time zone, and deletion
        // runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) { historyArchiveStore.delete(range?.millis(ZoneId.systemDefault())) }
    }
}
