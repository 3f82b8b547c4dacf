/*
 * Application subclass that applies the saved night-mode setting at process start and builds the
 * shared MobileApp once on demand. boot loads runtime properties, registers every platform service
 * in a ComponentMap, starts the embedded server through MobileApp.boot, then adds the services
 * that need the booted map. The work runs on an IO thread under a lock, and the result is handed
 * to the caller's consumer on the scheduler it supplies. Later calls to boot reuse the stored app,
 * which getApp also returns.
 */
package org.welvavio.mobile;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.Flowable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.APIClient;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.imaging.SVGProvider;
import org.welvavio.compatibility.AndroidLocalTileProvider;
import org.welvavio.compatibility.AndroidLogFactory;
import org.welvavio.compatibility.AndroidMetricReportingProvider;
import org.welvavio.compatibility.AndroidSQLiteSource;
import org.welvavio.compatibility.AndroidTileDownloader;
import org.welvavio.compatibility.AssetResourceProvider;
import org.welvavio.compatibility.BMImageProvider;
import org.welvavio.compatibility.BaseLocalStorageProvider;
import org.welvavio.compatibility.CacheProvider;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MemoryCacheProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.ResourceProvider;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.data.AndroidSqlDatabaseProvider;
import org.welvavio.geoimage.GeoImageService;
import org.welvavio.mobile.activities.MapSettingsActivity;
import org.welvavio.mobile.location.AndroidLocationAdapter;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.location.LocationServiceImpl;
import org.welvavio.mobile.presenter.TaskContainer;
import org.welvavio.offline.NetworkInformation;
import org.welvavio.offline.TileDownloader;

public class CTApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Applied in onCreate so the theme mode is in place before any activity inflates its
        // views.
        AppCompatDelegate.setDefaultNightMode(MapSettingsActivity.getCurrentNightModeSetting(this));
    }

    /**
     * Fast path: once app is set, afterBoot runs synchronously on the calling thread and no
     * background work is scheduled. Otherwise the consumer runs later on uiThread.
     */
    public void boot(Scheduler uiThread, Consumer<MobileApp> afterBoot) {
        try {
            if(app != null) {
                afterBoot.accept(app);
                return;
            }

            // Holds the subscription so afterBoot can dispose it from inside the subscriber, which
            // runs after subscribe has returned.
            final TaskContainer container = new TaskContainer();

            container.task = Flowable.fromCallable(new Callable<MobileApp>() {

                @Override
                public MobileApp call() {
                    synchronized(bootLock) {
                        // Second check under bootLock. Two boot calls that both saw a null app
                        // before the lock serialize here, and only the first builds the
                        // components; the second returns that instance.
                        if(app != null) return app;

                        FirebaseCrashlytics.getInstance().setCustomKey(GIT_HASH_KEY, BuildConfig.GIT_HASH);

                        AndroidLogFactory logFactory = new AndroidLogFactory();
                        AssetResourceProvider resources = new AssetResourceProvider(getAssets());
                        // Property files are loaded in this order. When files share a key,
                        // whichever value RuntimeProperties.initialize keeps decides the winner.
                        // Local overrides are read last and only for a debug build type whose
                        // asset exists.
                        RuntimeProperties.initialize(resources.getStream("base.properties"));
                        RuntimeProperties.initialize(resources.getStream("layers.properties"));
                        RuntimeProperties.initialize(resources.getStream("downstream.properties"));
                        RuntimeProperties.initialize(resources.getStream("mobile.properties"));
                        if("debug".equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
                            InputStream is = resources.getStream("local-overrides.properties");
                            if(is != null) RuntimeProperties.initialize(is);
                        }

                        // A missing package entry only prints a stack trace; boot continues with
                        // whatever user-agent client RuntimeProperties already holds.
                        try {
                            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                            String version = "Android (" + pInfo.packageName + " " + pInfo.versionName + ")";
                            RuntimeProperties.setUserAgentClient(version);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        RuntimeProperties.setApp(true);

                        // Registration order matters where one service is built from another. The
                        // DAO is shared under both ICommonDAO and SQLiteDAO keys, and settings are
                        // loaded before the tile store reads their tile cache.
                        ComponentMap components = new ComponentMap();
                        components.add(ResourceProvider.class, resources);
                        components.add(ILogFactory.class, logFactory);
                        SQLiteDAO dao = new SQLiteDAO(new AndroidSQLiteSource(CTApplication.this));
                        components.add(ICommonDAO.class, dao);
                        components.add(SQLiteDAO.class, dao);
                        AndroidMetricReportingProvider metrics = AndroidMetricReportingProvider.getInstance(getApplicationContext());
                        components.add(MetricReporting.class, metrics);
                        MobileSettingsProvider settingsProvider = new MobileSettingsProvider(dao, metrics);
                        settingsProvider.load();
                        components.add(MobileSettingsProvider.class, settingsProvider);
                        ImageProvider imageProvider = new BMImageProvider();
                        components.add(SVGProvider.class, new SVGProvider(imageProvider));
                        components.add(ImageProvider.class, imageProvider);
                        components.add(CacheProvider.class, new MemoryCacheProvider());
                        NetworkInformation networkInfo = new AndroidNetworkInformation(getApplicationContext());
                        components.add(NetworkInformation.class, networkInfo);
                        APIClient client = new APIClient(networkInfo);
                        BaseLocalStorageProvider localStorageProvider = new BaseLocalStorageProvider();
                        AndroidLocalTileProvider tileStore = new AndroidLocalTileProvider(CTApplication.this, settingsProvider.getTileCache(), logFactory.getLogger("TileProvider"), localStorageProvider);
                        // The tile store is initialized before the downloader that uses it is
                        // built and started.
                        tileStore.init();
                        components.add(LocalTileProvider.class, tileStore);
                        components.add(BaseLocalStorageProvider.class, localStorageProvider);
                        TileDownloader downloader = new AndroidTileDownloader(CTApplication.this, tileStore, client, dao, logFactory.getLogger("TileDownloader"));
                        // Downloads begin asynchronously during boot, before MobileApp.boot has
                        // run.
                        downloader.startDownloadsAsync();
                        components.add(TileDownloader.class, downloader);
                        components.add(IAuthJSInterface.class, new AuthJSInterface());
                        components.add(MaxZoomTreeProvider.class, new SqliteMaxZoomTreeProvider(components, new AndroidSqlDatabaseProvider()));

                        // Port 0 is passed to the server. The port actually used is read back
                        // later through MobileApp.getLocalUrl.
                        app = MobileApp.boot(components, 0);

                        // ClientRequestHandler and IAPIClientProvider are not added anywhere
                        // above. They are fetched only after MobileApp.boot has passed the map
                        // through MiniServer.prepComponentMap, so this step must stay after boot.
                        GeoImageService geoImageService = new GeoImageService(components.get(ClientRequestHandler.class), components.get(IAPIClientProvider.class), dao, downloader, tileStore, metrics);
                        components.add(GeoImageService.class, geoImageService);

                        AndroidLocationAdapter locationAdapter = new AndroidLocationAdapter(CTApplication.this);
                        // Location updates are wired to the Android main-thread scheduler
                        // regardless of the uiThread passed to boot.
                        LocationService locationService = new LocationServiceImpl(locationAdapter, components, AndroidSchedulers.mainThread(), logFactory);
                        components.add(LocationService.class, locationService);

                        return app;
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(uiThread).subscribe(new Consumer<MobileApp>() {

                // Runs on uiThread: hands the app to the caller, then disposes the one-shot
                // subscription.
                @Override
                public void accept(MobileApp app) throws Exception {
                    CTApplication.this.afterBoot(container, app, afterBoot);
                }
            });

        } catch(Exception exc) {
            // Only exceptions thrown while setting up the chain, or by afterBoot on the fast path,
            // reach this handler; they are recorded rather than rethrown.
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }

    private void afterBoot(TaskContainer container, MobileApp app, Consumer<MobileApp> afterBoot) throws Exception {
        afterBoot.accept(app);
        container.task.dispose();
    }

    /**
     * Null until the first boot completes. It is package-visible, and getApp exposes it.
     */
    MobileApp app;

    public static final String GIT_HASH_KEY = "GIT_HASH";

    /**
     * Per-instance lock that serializes the component build in boot.
     */
    private final Object bootLock = new Object();

    public MobileApp getApp() {
        return app;
    }

}
