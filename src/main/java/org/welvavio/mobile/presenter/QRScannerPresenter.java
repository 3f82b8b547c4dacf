/*
 * Turns URLs decoded from the camera into actions, but only after the same URL has been seen
 * steadily for about a second, so that a brief glimpse does not trigger anything. The fields
 * finished, barcode and the two timestamps form the debounce state. "resume" resets them, and
 * finished stays true once a URL has been acted on. A steady URL is split into path segments and
 * handled in one of three ways: as a group signup, which goes to the view's joinTeam; as a trial
 * code, which is looked up, confirmed and then redeemed on a background thread; or as anything
 * else, which is returned to the caller as JSON.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.welvavio.base.util.ApiServices;
import org.welvavio.base.util.JsonUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;

public class QRScannerPresenter extends BasePresenter<QRScannerPresenter.View> {
	public static class Actions extends BasePresenter.Actions {
		/**
		 * Action names received by dispatchAction. ACTION_ACCEPT_TRIAL comes back from the trial
		 * confirm dialog.
		 */
		public static final String HANDLE_URL = "qr/handle-url";
		public static final String URL_NOT_FOUND = "qr/url-not-found";
		private static final String ACTION_ACCEPT_TRIAL = "trial_code/accept";
		static final String QR_SCAN_RESULT = "qr/result";
	}

	public interface View extends BaseView {
		void initCamera();
		void updateScanGuide(boolean active);
		void joinTeam(String baseUrl, String signupCode);
	}
	private static final String TAG_TRIAL_WORKING = "WAITING_TRIAL_CODE";

	// Minimum length of time to show the barcode while capturing.
	private static long MIN_OPEN_TIME_MILLIS = TimeUnit.SECONDS.toMillis(1);
	// Controls the maximum amount of time between two consecutive sightings of the same barcode.
	private static long MAX_OPEN_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

	/**
	 * Set once a URL has been handled, so later sightings are ignored until "resume".
	 */
	private boolean finished = false;
	private String barcode = "";
	private long barcodeFirstSeenTimestampMillis = 0;
	private long barcodeLastSeenTimestampMillis = 0;

	protected QRScannerPresenter(MobileApp app, QRScannerPresenter.View view, Scheduler mainThread, ILogger log) {
		super(app, view, mainThread, log);
	}

	@Override
	public void dispatchAction(String action, String payloadJson, int triggerId) {
		switch(action) {
			case "start":
				// Without camera permission it asks for it first, and "camera/permission_granted"
				// later starts the camera.
				if (!view.getCameraPermission()) {
					view.requestCameraPermission();
				} else {
					view.initCamera();
				}
				break;
			case "camera/permission_granted":
				view.initCamera();
				break;
			case "resume":
				finished = false;
				barcode = "";
				barcodeFirstSeenTimestampMillis = 0;
				barcodeLastSeenTimestampMillis = 0;
				view.updateScanGuide(false);
				break;
			case Actions.HANDLE_URL:
				IJSONObject data = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
				String url = data.getString("url");
				// The guide turns active on any sighting, even one that is still being debounced.
				view.updateScanGuide(true);
				maybeHandleUrl(url);
				break;
			case Actions.URL_NOT_FOUND:
				view.updateScanGuide(false);
				break;
			case Actions.ACTION_ACCEPT_TRIAL:
				applyTrialCode(payloadJson);
				break;
			default:
				super.dispatchAction(action, payloadJson, triggerId);
		}
	}

	/**
	 * Worked example: the first sighting at t=0 stores the URL. A sighting at t=600 refreshes the
	 * last-seen time, but 600 < 1000, so nothing happens. At t=1100 the gap is 500 (≤ 1000) and
	 * the elapsed time is 1100 (≥ 1000), so the URL is handled. A different URL, or a gap over one
	 * second, restarts timing.
	 */
	private void maybeHandleUrl(String url) {
		if (finished) {
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		if (barcode.equals(url) && (currentTimeMillis - barcodeLastSeenTimestampMillis) <= MAX_OPEN_INTERVAL_MILLIS) {
			barcodeLastSeenTimestampMillis = currentTimeMillis;
			if ((currentTimeMillis - barcodeFirstSeenTimestampMillis) >= MIN_OPEN_TIME_MILLIS) {
				// Set before parsing, so an invalid code is also reported only once.
				finished = true;
				URI uri = null;
				try {
					uri = URI.create(url);
				} catch (IllegalArgumentException ignored) { }

				// URI.create failures and URIs without an authority, such as opaque ones, both
				// give the same alert.
				if (uri == null || uri.getAuthority() == null) {
					view.showAlert("Invalid code", "finish", "");
					return;
				}
				// "/group/g1/signup/c9" splits to ["", "group", "g1", "signup", "c9"]. The copy
				// drops the leading empty element, which leaves four segments.
				String[] paths = uri.getPath().split("/");
				paths = Arrays.copyOfRange(paths, 1, paths.length);

				handleUrl(uri.getScheme(), uri.getAuthority().toLowerCase(), paths, uri.getFragment());
			}
		} else {
			barcode = url;
			barcodeFirstSeenTimestampMillis = currentTimeMillis;
			barcodeLastSeenTimestampMillis = currentTimeMillis;
		}
	}

	/**
	 * The server arrives lowercased. It is checked only on the group route and is passed through
	 * in the fallback JSON.
	 */
	protected void handleUrl(String scheme, String server, String[] paths, String fragment) {
		if (paths.length == 4 && "group".equals(paths[0]) && "signup".equals(paths[2])) {
			// A true result ends handling here. The second and fourth segments are passed to
			// joinTeam.
			if (MainPresenter.ensureOpenAppLinkServer(view, server, "join this group")) { return; }
			// happy path
			view.joinTeam(paths[1], paths[3]);
		} else if (paths.length == 2 && "trial".equals(paths[0])) {
			String trialCode = paths[1];
			// Only ASCII letters and digits are accepted, because the code is appended directly
			// into the request path.
			if (!trialCode.matches("[A-Za-z0-9]+")) {
				view.showAlert("Invalid code", "finish", "");
				return;
			}
			showWaiting(TAG_TRIAL_WORKING, "Looking up trial code ...", null, false, false);
			onBackgroundThread(
					() -> {
						IAPIClientProvider api = app.getComponents().get(IAPIClientProvider.class);
						try {
							SQLiteDAO dao = app.getDAO();
							dao.open();
							UserAccount account = dao.getOfflineAccount();
							// Only an offline account whose feature group is "free" proceeds. Any
							// other account gets a locally built 400 result without contacting the
							// server.
							if (!"free".equals(account.getFeatureGroupId())) {
								return ApiServices.buildError(400, "You already have an active subscription");
							}
							RequestProperties.setActingAccount(account);
							return api.requestWithoutErrorHandling("GET", "/api/v0/trial/"+trialCode, null);
						} catch (Exception e) {
							// Any exception in the lookup, including a DAO failure, becomes status
							// 500 with a network hint.
							return ApiServices.buildError(500, "Failed to get information. Check network connection.");
						}
					},
					data -> {
						final String errorKey = "error";
						IJSONObject response = data.getSecond();
						// A status of 400 or above is a failure, and the message comes from the
						// response's "error" key.
						if (data.getFirst() >= 400) {
							String error = response.getString(errorKey);
							view.showAlert(error, "finish", null);
						} else {
							IJSONObject properties = response.getJSONObject("properties");
							String message = "Use trial code to try a " +
									properties.getString("planName") + " account for " +
									properties.getInteger("trialDays") + " days?";
							// The whole lookup response is the confirm payload, so accepting sends
							// it back as ACTION_ACCEPT_TRIAL, and applyTrialCode then reads its
							// "id".
							view.showConfirm(message, Actions.ACTION_ACCEPT_TRIAL, "finish", response.toString());
						}
					}
			);
		} else {
			// Unrecognised URLs end the screen with their parts as a JSON result for the caller.
			IJSONObject result = RuntimeProperties.getJSONProvider().getJSONObject();
			result.put("scheme", scheme);
			result.put("server", server);
			result.put("segments", JsonUtils.fromStringArray(paths));
			result.put("fragment", fragment);
			view.finish(Actions.QR_SCAN_RESULT, result.toString());
		}
	}

	/**
	 * Takes the lookup response JSON and posts a redeem request for its "id". On a status below
	 * 400, it syncs the account and reloads it from the DAO, so the acting account then reflects
	 * the new plan.
	 */
	private void applyTrialCode(String response) {
		showWaiting(TAG_TRIAL_WORKING, "Activating trial ...", null, false, false);
		onBackgroundThread(
				() -> {
					IJSONObject responseJson = RuntimeProperties.getJSONProvider().getJSONObject(response);
					IAPIClientProvider api = app.getComponents().get(IAPIClientProvider.class);
					try {
						SQLiteDAO dao = app.getDAO();
						dao.open();
						UserAccount account = dao.getOfflineAccount();
						RequestProperties.setActingAccount(account);
						Pair<Integer, IJSONObject> result = api.requestWithoutErrorHandling("POST", "/api/v0/trial/" + responseJson.getString("id") + "/redeem", null);
						if (result.getFirst() < 400) {
							api.syncAccount(account, 0L);
							account = dao.getOfflineAccount();
							RequestProperties.setActingAccount(account);
						}
						return result;
					} catch (Exception e) {
						// The error is written into the lookup JSON, so the callback reads it from
						// "error" just like a server error.
						responseJson.put("error", "Failed to apply trial code. Check network connection.");
						return new Pair<>(500, responseJson);
					}
				},
				data -> {
					dismissWaiting(TAG_TRIAL_WORKING);
					String errorKey = "error";
					IJSONObject responseJson = data.getSecond();
					String message;
					if (data.getFirst() >= 400) {
						message = responseJson.getString(errorKey);
					} else {
						message = "Trial activated successfully";
					}
					view.showAlert(message, "finish", null);
				}
		);
	}

	public static QRScannerPresenter create(MobileApp app, QRScannerPresenter.View view, Scheduler mainThread, ILogFactory logFactory) {
		QRScannerPresenter presenter = new QRScannerPresenter(app, view, mainThread, logFactory.getLogger("QRScannerP"));
		return presenter;
	}

}
