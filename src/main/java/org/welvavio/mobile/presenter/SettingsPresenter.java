/*
 * Presenter for the settings screen. Choices are written through MobileSettingsProvider, and the
 * tile cache is managed through LocalTileProvider. updateView reads the cache figures on a
 * background thread, then builds SettingsData from them and the stored settings. A cache-size
 * change goes through three steps: first a check of how many tiles would be dropped, then a
 * confirm only when that number is positive, and finally CHANGE_CACHE_SIZE_CONFIRM, which saves
 * the size and resizes the provider. cacheAction wraps slow cache work in a waiting indicator and
 * refreshes the view when it succeeds.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.LocalTileProvider;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.mobile.location.LocationService;
import org.welvavio.mobile.model.DropdownUtility;
import org.welvavio.mobile.model.SettingsData;

public class SettingsPresenter extends BasePresenter<SettingsPresenter.View> {
	private MetricReporting metrics;
	private LocalTileProvider tileProvider;
	private MobileSettingsProvider settingsProvider;
	private LocationService locationService;
	public static final String WAITING_CACHE = "clearing_cache";
	
	/**
	 * Snapshot of cache figures taken off the main thread. fileSize is in millions of bytes, so
	 * 2,500,000 bytes becomes 2.5.
	 */
	class CacheState {
		public int tileCount;
		public int maxTiles;
		public double fileSize;
		public CacheState(double fileSize, int tileCount, int maxTiles) {
			this.tileCount = tileCount;
			this.maxTiles = maxTiles;
			this.fileSize = fileSize;
		}
	}

	public static class Actions extends BasePresenter.Actions {
		public static final String CLEAR_TILE_CACHE = "tile_cache:clear";
		public static final String DIAGNOSTIC_REPORT = "diag:report";
		public static final String CHANGE_CRASH_USAGE_REPORTING = "settings:crash_usage_reporting";
		public static final String CHANGE_RECORD_DETAIL = "settings:record_detail";
		public static final String CHANGE_DOWNLOAD_NETWORK = "settings:download_network";
		public static final String CHANGE_CACHE_SIZE = "settings:cache_size";
		public static final String CHANGE_CACHE_SIZE_CONFIRM = "settings:cache_size/confirm";
		public static final String CHANGE_CACHE_SIZE_REVERT = "settings:cache_size/revert";


	}

	public interface View extends BaseView {
		void update(SettingsData data);
	}

	private SettingsPresenter(MobileApp app, SettingsPresenter.View view, Scheduler mainThread, ILogger log) {
		super(app, view, mainThread, log);
        metrics = app.getComponents().get(MetricReporting.class);
        tileProvider = app.getComponents().get(LocalTileProvider.class);
        settingsProvider = app.getComponents().get(MobileSettingsProvider.class);
        locationService = app.getComponents().get(LocationService.class);
	}

	public void dispatchAction(String action, final String payloadJson, int triggerId) {
	    log.i("dispatchAction " + action + ": " + payloadJson);
		// Switching on a null String would throw NullPointerException, so a null action is dropped
		// first.
		if (action == null) return;
		switch(action) {
			case "resume":
				updateView();
				break;
			case Actions.CHANGE_RECORD_DETAIL: {
				String newValue = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("value");
				settingsProvider.getLocation().setRecordingLevel(newValue);
				break;
			}
			case Actions.CHANGE_DOWNLOAD_NETWORK: {
				String newValue = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("value");
				settingsProvider.getOffline().setAllowedNetworks(newValue);
				break;
			}
			case Actions.CHANGE_CRASH_USAGE_REPORTING: {
				String newValue = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("value");
				settingsProvider.getPrivacy().setCrashAndUsageReportingAllowed(newValue);
				break;
			}
			case Actions.CHANGE_CACHE_SIZE: {
				checkChangeCacheSizeWillTrim(payloadJson);
				break;
			}
			case Actions.CHANGE_CACHE_SIZE_CONFIRM: {
				String newSizeString = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("value");
				// Integer.parseInt throws NumberFormatException when "value" is not a whole
				// number.
				final int newSize = Integer.parseInt(newSizeString);
				// The setting is saved before the resize runs, so it stays saved even when the
				// resize fails.
				settingsProvider.getTileCache().setMaxTileCount(newSize);
				cacheAction("Resizing cache ...", new Runnable() {
					@Override
					public void run() {
						tileProvider.setMaxTileCount(newSize);
					}
				});
				break;
			}
			case Actions.CHANGE_CACHE_SIZE_REVERT: {
				// Reloading the view resets the dropdown to the stored maximum after the user
				// declines.
				updateView();
				break;
			}
			case Actions.CLEAR_TILE_CACHE:
				cacheAction("Clearing cache ...", new Runnable() {
					@Override
					public void run() { tileProvider.clearCache(); }
				});
				break;
			case Actions.DIAGNOSTIC_REPORT:
				// Sending a report forces crash and usage reporting on, case-insensitively, and
				// refreshes the view so the dropdown shows the change.
				if (settingsProvider.getPrivacy().getCrashAndUsageReportingAllowed().equalsIgnoreCase("off")) {
					settingsProvider.getPrivacy().setCrashAndUsageReportingAllowed("on");
					updateView();
				}
				if (!metrics.isCollectionEnabled()) {
					metrics.setCollectionEnabled(true);
				}
				metrics.sendDiagnosticData();
				view.showAlert("Report sent");
				break;
			default:
				super.dispatchAction(action, payloadJson, triggerId);
		}
	}

	private void updateView() {
		onBackgroundThread(new Callable<CacheState>() {
			@Override
			public CacheState call() {
				return new CacheState(tileProvider.getFileSize() / 1000.0 / 1000.0, tileProvider.getTileCount(), tileProvider.getMaxTileCount());
			}
		}, new Consumer<CacheState>() {
			@Override
			public void accept(CacheState cacheState) {
				SettingsData data = new SettingsData();
				data.hasGps = locationService.hasGps();
				// Each dropdown is matched against its stored value, with a fallback option index
				// when nothing matches: 0 for most dropdowns, 1 for crash reporting.
				data.cacheSize = DropdownUtility.getSelectedOption(data.selectOptions.get("cacheSize"), cacheState.maxTiles + "", 0);
				data.downloadNetwork = DropdownUtility.getSelectedOption(data.selectOptions.get("downloadNetworks"), settingsProvider.getOffline().getAllowedNetworks(), 0);
				data.recordDetail = DropdownUtility.getSelectedOption(data.selectOptions.get("recordDetail"), settingsProvider.getLocation().getRecordingLevel(), 0);
				data.tileCount = cacheState.tileCount;
				data.tileSize = cacheState.fileSize;
				data.crashAndUsageReporting = DropdownUtility.getSelectedOption(data.selectOptions.get("crashAndUsageReporting"), settingsProvider.getPrivacy().getCrashAndUsageReportingAllowed(), 1);
				view.update(data);
			}
		});
	}

	private void checkChangeCacheSizeWillTrim(final String payloadJson) {
		final String newSizeString = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getString("value");
		final int newSize = Integer.parseInt(newSizeString);

		onBackgroundThread(new Callable<Integer>() {
			@Override
			public Integer call() {
				// With 12000 cached tiles and a new size of 10000 the result is 2000. A new size
				// of 15000 gives 0 rather than -3000.
				return Math.max(0, tileProvider.getTileCount() - newSize);
			}
		}, new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) {
				if (integer > 0) {
					view.showConfirm("Changing this setting will remove approximately " + integer + " cached tiles. Continue?", Actions.CHANGE_CACHE_SIZE_CONFIRM, Actions.CHANGE_CACHE_SIZE_REVERT, payloadJson);
				} else {
					// Nothing would be removed, so the change is applied without asking, using the
					// same payload.
					dispatchAction(Actions.CHANGE_CACHE_SIZE_CONFIRM, payloadJson, 0);
				}
			}
		});
	}

	private void cacheAction(String tagString, final Runnable action) {
		showWaiting(WAITING_CACHE, tagString, null, false, false);
		onBackgroundThread(new Callable<String>() {
			@Override
			public String call() {
				try {
					action.run();
					return "";
				} catch (Exception e) {
					// Any exception from the action becomes this message. An empty string means
					// success.
					return "Failed to clear cache";
				}
			}
		}, new Consumer<String>() {
			@Override
			public void accept(String errorString) {
				dismissWaiting(WAITING_CACHE);
				if (errorString != null && errorString.length() > 0) {
					view.showAlert(errorString);
				} else {
					updateView();
				}
			}
		});
	}

	public static SettingsPresenter create(MobileApp app, SettingsPresenter.View view, Scheduler mainThread, ILogFactory logFactory) {
		SettingsPresenter presenter = new SettingsPresenter(app, view, mainThread, logFactory.getLogger("SettingsP"));
		return presenter;
	}
}
