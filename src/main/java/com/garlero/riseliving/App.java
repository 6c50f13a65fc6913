/*
 * Sets up the application process: at creation it builds the shared helpers (a preferences-backed
 * DataManager, a Realm-backed DBHelper and a BaseServerDataHelper), restores auth tokens for an
 * active user, then starts Firebase, Datadog, the KastleHelper and IntegrationHelper SDKs, and
 * applies the saved theme. Other code reads these through public static fields, so they hold
 * values only after onCreate has run. The class also registers itself for activity lifecycle
 * callbacks. It tracks the resumed activity, a count of started activities and the classes of
 * created activities, and it uses the resumed activity to show pending app-upgrade prompts. The
 * app locale is applied when the base context is attached and again on each configuration change.
 */
package com.garlero.riseliving;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import cat.ereza.customactivityoncrash.config.CaocConfig;

import com.datadog.android.Datadog;
import com.datadog.android.core.configuration.Credentials;
import com.datadog.android.log.Logger;
import com.datadog.android.privacy.TrackingConsent;
import com.datadog.android.rum.GlobalRum;
import com.datadog.android.rum.RumMonitor;
import com.datadog.android.rum.tracking.MixedViewTrackingStrategy;
import com.datadog.android.timber.DatadogTree;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.garlero.riseliving.di.component.AppComponent;
import com.garlero.riseliving.di.component.AppResidentComponent;
import com.garlero.riseliving.di.module.NetworkModule;
import com.garlero.riseliving.models.resident.doorAccess.ActiveBeacon;
import com.garlero.riseliving.network.ServerResidentAPI;
import com.garlero.riseliving.network.TokenHelper;
import com.garlero.riseliving.network.TokenUpdateHelper;
import com.garlero.riseliving.ui.common.rxBus.Event;
import com.garlero.riseliving.ui.common.rxBus.EventBus;
import com.garlero.riseliving.ui.resident.automation.IntegrationHelper;
import com.garlero.riseliving.ui.resident.automation.kastle.KastleHelper;
import com.garlero.riseliving.ui.resident.visitors.kiosk.videoCall.call.CallActivity;
import com.garlero.riseliving.ui.util.ThemeHelper;
import com.garlero.riseliving.ui.util.data.BaseServerDataHelper;
import com.garlero.riseliving.ui.util.data.DBHelper;
import com.garlero.riseliving.ui.util.data.DataManager;
import com.garlero.riseliving.utils.LocaleHelper;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.HiltAndroidApp;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import timber.log.Timber;

@HiltAndroidApp(Application.class)
public class App extends Hilt_App implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the base context captured in onCreate; onConfigurationChanged updates its resources,
     * so it must be set before any configuration change arrives.
     */
    public static Context context;
    public static DataManager dataManager;
    public static DBHelper dbHelper;
    public static BaseServerDataHelper baseServerDataHelper;
    public static ArrayList<Class> activityHistoryList = null;

    @Inject
    Realm mRealm;

    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so zero means no activity is
     * currently started.
     */
    private int activeActivityCount = 0;

    public static AppComponent appComponent;
    public static AppResidentComponent appResidentComponent;
    public static ServerResidentAPI serverResidentAPI;
    public Activity currentActivity;

    // Weather condition icon codes mapped to the app's drawables
    public static final Map<String, Integer> WEATHER_ICONS    = new HashMap<String, Integer>();

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate, while the static dataManager is still unset, so the locale is
        // resolved from the incoming context instead.
        LocaleHelper.INSTANCE.setAppLocale(newBase);
        super.attachBaseContext(LocaleHelper.INSTANCE.wrapContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale locale = newConfig.locale;
        // The new system language is saved first, so setAppLocale(dataManager) can derive the app
        // locale from it; that locale then replaces the one in newConfig.
        dataManager.setDeviceLanguage(locale.getLanguage());
        LocaleHelper.INSTANCE.setAppLocale(dataManager);
        newConfig.setLocale(LocaleHelper.INSTANCE.getAppLocale());
        newConfig.setLayoutDirection(LocaleHelper.INSTANCE.getAppLocale());
        context.getResources().updateConfiguration(newConfig, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        // The Hilt base class injects fields during super.onCreate(), so mRealm is set before
        // DBHelper and BaseServerDataHelper receive it.
        super.onCreate();
        context = getBaseContext();
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        AndroidThreeTen.init(this);

        dataManager = new DataManager(context.getSharedPreferences("loginData", Context.MODE_PRIVATE));
        dbHelper = new DBHelper(mRealm);

        baseServerDataHelper = new BaseServerDataHelper(getApplicationContext());
        BaseServerDataHelper.Companion.setDBHelper(dbHelper, mRealm);
        activityHistoryList = new ArrayList<>();
        dataManager.resetDataLoadUsers();
        dataManager.clearAppUpgradePreferences();
        ResourceProvider.INSTANCE.setContext(context);

        // This needs dataManager and must come before Datadog setup, because the network layer
        // gets its auth token here.
        checkExistingLoggedInUser();

        // A default base URL is stored only when none is saved yet; initializeDataDogSdk later
        // reads this value.
        if (dataManager.getBaseUrl().isEmpty()) {
            dataManager.setBaseUrl("https://app.tenantportal.example/");
        }
        // This reads from dbHelper, so it must follow DBHelper construction.
        updateBeaconListEvent();

        // Initialize App Components to use in Hilt Enabled Classes.
        appComponent = EntryPoints.get(this, AppComponent.class);
        appResidentComponent = EntryPoints.get(this, AppResidentComponent.class);
        serverResidentAPI = appResidentComponent.getServerResidentAPI();

        // If the app crashes, this sets up a crash screen that shows error details and a restart
        // button.
        CaocConfig.Builder.create()
                .showErrorDetails(true)
                .showRestartButton(true)
                .apply();
        addWeatherIcons();
        initializeDataDogSdk();
        registerActivityLifecycleCallbacks(this);
        initializeKastleSdk();
        initializeIotasSdk();
        ThemeHelper.INSTANCE.applyTheme(dataManager.getSelectedThemeMode());
    }

    private void initializeDataDogSdk() {
        boolean trackErrors = true;
        boolean trackInteractions = true;
        boolean trackResources = true;
        boolean trackActivities = true;
        ArrayList<String> firstPartyHosts = new ArrayList<>();
        firstPartyHosts.add("https://app.tenantportal.example/");
        firstPartyHosts.add("https://preprod.tenantportal.example/");
        com.datadog.android.core.configuration.Configuration configuration = new com.datadog.android.core.configuration.Configuration.Builder(
                trackErrors,
                trackInteractions,
                trackResources,
                trackActivities)
                .useViewTrackingStrategy(new MixedViewTrackingStrategy(true))
                .setFirstPartyHosts(firstPartyHosts)
                .build();
        // In this constructor the stored base URL goes in as the environment name, the build
        // flavor as the variant and the application id as the service name. Consent is GRANTED up
        // front, so data is sent without waiting for a user choice.
        Datadog.initialize(this, new Credentials("YOUR_DATADOG_CLIENT_TOKEN", dataManager.getBaseUrl(), BuildConfig.FLAVOR,
                        "YOUR_DATADOG_RUM_APPLICATION_ID", BuildConfig.APPLICATION_ID),
                configuration, TrackingConsent.GRANTED);
        Datadog.setVerbosity(Log.INFO);
        // The user id is null, so Datadog tags data only with the stored name and email.
        Datadog.setUserInfo(null, dataManager.getUserName(), dataManager.getUserEmail());
        plantDatadogLogger(dataManager.getUserEmail());

        // registerIfAbsent keeps a monitor that is already registered. A sample rate of 100 keeps
        // every RUM session.
        GlobalRum.registerIfAbsent(new RumMonitor.Builder().sampleRumSessions(100f).build());
    }

    public void plantDatadogLogger(String userEmail) {
        try {
            // Removing all existing trees first means each call replaces the Datadog tree instead
            // of adding another one, so logs are not duplicated.
            Timber.uprootAll();
            // Uses the email as the logger name. A null or empty email falls back to the
            // application id.
            Logger.Builder builder = new Logger.Builder()
                    .setLoggerName(userEmail != null && !userEmail.isEmpty() ? userEmail : BuildConfig.APPLICATION_ID)
                    .setNetworkInfoEnabled(true)
                    .setLogcatLogsEnabled(true)
                    .setDatadogLogsEnabled(true)
                    .setBundleWithRumEnabled(true);
            final Logger logger = builder.build();
            Timber.plant(new DatadogTree(logger));
            DataDogLogger.INSTANCE.setLogger(logger);
            Timber.d("plantDatadogLogger called, userEmail: " + userEmail);
        } catch (Exception e) {
            // Failures are only printed, so if the logger cannot be built, Timber is left with no
            // trees planted.
            e.printStackTrace();
        }
    }

    private void checkExistingLoggedInUser() {
        // Auth Token changes.
        if (dataManager != null && dataManager.isActive() != null && dataManager.isActive()) {
            try {

                // When a plain token is stored, it is handed to the network layer and also saved
                // in encrypted form. Otherwise both tokens are rebuilt by decryption, where true
                // yields the auth token and false the refresh token.
                if (dataManager.getAuthToken() != null && !dataManager.getAuthToken().isEmpty()) {

                    // Encrypt the stored token and save it into the datastore when the app reopens.
                    NetworkModule.Companion.updateAuthToken(dataManager.getAuthToken());
                    TokenHelper.Companion.encryptData(dataManager.getAuthToken(), true);
                }
                else {
                    // Plain token is not available, so restore the tokens from their encrypted form.
                    NetworkModule.Companion.updateAuthToken(TokenHelper.Companion.decryptData(true));
                    TokenUpdateHelper.Companion.updateRefreshToken(TokenHelper.Companion.decryptData(false));
                }

            } catch (Exception e) {
                // Any failure is printed and swallowed, so startup continues even when no token
                // could be restored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys end in d or n. Only 01n has its own night drawable; the other night codes share the
     * matching day drawable, for example 02n maps to weather_cloudy_day.
     */
    private static void addWeatherIcons() {
        WEATHER_ICONS.put("01d", R.drawable.weather_clear_sky_day);
        WEATHER_ICONS.put("01n", R.drawable.weather_clear_sky_night);
        WEATHER_ICONS.put("02d", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("02n", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("03d", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("03n", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("04d", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("04n", R.drawable.weather_cloudy_day);
        WEATHER_ICONS.put("09d", R.drawable.weather_rain);
        WEATHER_ICONS.put("09n", R.drawable.weather_rain);
        WEATHER_ICONS.put("10d", R.drawable.weather_rain);
        WEATHER_ICONS.put("10n", R.drawable.weather_rain);
        WEATHER_ICONS.put("11d", R.drawable.weather_thunderstorm);
        WEATHER_ICONS.put("11n", R.drawable.weather_thunderstorm);
        WEATHER_ICONS.put("13d", R.drawable.weather_snow);
        WEATHER_ICONS.put("13n", R.drawable.weather_snow);
        WEATHER_ICONS.put("50d", R.drawable.weather_myst);
        WEATHER_ICONS.put("50n", R.drawable.weather_myst);
    }

    /**
     * This replaces both static references with a fresh entry-point lookup; callers that saved the
     * earlier serverResidentAPI keep the old instance.
     */
    public static void updateServerAPI(Context context) {
        appResidentComponent = EntryPoints.get(context, AppResidentComponent.class);
        serverResidentAPI = appResidentComponent.getServerResidentAPI();
    }

    public void initializeKastleSdk() {
        Timber.d("Inside the App initializeKastleSdk");
        // The three steps run in order on the same application-context instance: initApp, SDK
        // initialization, then the data helpers. This needs dbHelper and dataManager to be set
        // already.
        KastleHelper.Companion.getInstance(getApplicationContext()).initApp(this);
        KastleHelper.Companion.getInstance(this).initializeKastleSDK();
        KastleHelper.Companion.getInstance(this).initDataHelper(dbHelper, dataManager);
    }

    public void initializeIotasSdk() {
        Timber.d("Inside the App initializeIotasSdk");
        IntegrationHelper.Companion.getInstance(getApplicationContext()).initializeIotasSDK(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Records the class of each created activity in creation order; nothing in this class
        // removes entries.
        activityHistoryList.add(activity.getClass());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activeActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;

        // The prompt is shown only when all three upgrade values are non-null. A true force flag
        // selects "app_update_require", and false selects "app_update_available".
        if (dataManager.isForceUpgrade() != null && dataManager.getPlayStoreUrl() != null && dataManager.getAppUpdateMessage() != null) {
            String upgradeType = dataManager.isForceUpgrade() ? "app_update_require" : "app_update_available";
            BaseServerDataHelper.Companion.checkLoginAndValidateSettingsStatus(currentActivity, upgradeType, dataManager.getAppUpdateMessage(), dataManager.getPlayStoreUrl(), dataManager.isForceUpgrade());
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // CallActivity stays as currentActivity while it is paused; every other activity clears
        // the reference when it pauses.
        if (!activity.getClass().getName().equals(CallActivity.class.getName())) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activeActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The closing log fires only when no activity is started. For example, after the last
        // activity is stopped the count drops from 1 to 0, and its later destroy logs the message.
        if (activeActivityCount == 0) {
            Timber.d("onActivityDestroyed, App Closed");
        }
    }

    private void updateBeaconListEvent() {
        // The ActiveBeacon instance passed in only tells getObjectListByClass which stored type to
        // load; the result is copied into a new list, and the event is posted only when at least
        // one beacon exists.
        ArrayList<ActiveBeacon> activeBeacons = new ArrayList<>(dbHelper.getObjectListByClass(new ActiveBeacon()));
        if (activeBeacons.size() > 0) {
            EventBus.Companion.passEvent(new Event().getActiveBeacons(activeBeacons));
        }
    }
}
