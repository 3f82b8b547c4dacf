/*
 * Shares the device position with a list of recipients. After start, a subscriber on a new thread
 * posts each Running state that has a location to /api/v1/position/app, under the acting account.
 * The JSON body holds the location, the name, the colour as "stroke" and the recipients.
 * mapToState stamps the name, colour and a copy of the recipients onto each state. getInterval
 * returns 10000 while Running and 1000 otherwise.
 */
package org.welvavio.mobile.location;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.NetworkFailureException;

@ShowLocationDependentTask
public class ShareLocationTask extends LocationTaskImpl<ShareLocationTaskState> {

	/**
	 * The interval in milliseconds used once the task is Running.
	 */
	private static final int NORMAL_INTERVAL = 10000;

	private String name;
	private String color;
	private String[] recipients;

	private final IAPIClientProvider apiProvider;
	private final UserAccount actingAccount;

	private Disposable subscription;

	ShareLocationTask(String name, String color, String[] recipients, UserAccount actingAccount,
			IAPIClientProvider apiProvider, LocationTaskService service, ILogger log) {
		super(ShareLocationTaskState.class, service, log);
		this.name = name;
		this.color = color;
		this.recipients = recipients;
		this.apiProvider = apiProvider;
		this.actingAccount = actingAccount;
	}

	@Override
	public boolean start() {
		boolean started = super.start();
		if(!started) return false;

		// on every update, push the current position to the server
		this.subscription = getUpdates().observeOn(Schedulers.newThread()).subscribe(new Consumer<ShareLocationTaskState>() {
					@Override
					public void accept(ShareLocationTaskState newState) {
						if(newState.status == Status.Running && newState.location != null) {
							IJSONObject content = RuntimeProperties.getJSONProvider().getJSONObject();
							// The location is serialized by toJsonString and then parsed back as a
							// JSON array.
							content.put("location", RuntimeProperties.getJSONProvider().getJSONArray(newState.location.toJsonString()));
							content.put("name", newState.name);
							content.put("stroke", newState.color);
							IJSONArray r = RuntimeProperties.getJSONProvider().getJSONArray();
							for(String s : recipients) {
								r.add(s);
							}
							content.put("recipients", r);
							try {
								log.d("Push update " + newState.location.toJsonString() + " " + name + " " + r.toString());
								// Set before each request so that the post is made as
								// actingAccount.
								RequestProperties.setActingAccount(actingAccount);
								apiProvider.request("POST", "/api/v1/position/app", content);
							} catch (NetworkFailureException e) {
								// A network failure is only logged; this update is dropped and the
								// next one is sent as usual.
								log.d("Failed to send location sharing update: " + e.toString());
							}
						} else {
							log.d("Task is updating, but has no position to report.");
						}
					}
				},
				new Consumer<Throwable>() {
					// error handler
					@Override
					public void accept(Throwable throwable) {
						log.e("Recording task got error", throwable);
					}
				},
				new Action() {
					// on complete
					@Override
					public void run() {
						subscription.dispose();
						subscription = null;
					}
				});
		return true;
	}

	@Override
	protected ShareLocationTaskState mapToState(LocationTaskService.State serverState) {
		ShareLocationTaskState state = super.mapToState(serverState);
		state.name = name;
		state.color = color;
		// Each state gets its own copy, so changes to a state's array do not reach the task's
		// recipients.
		state.recipients = Arrays.copyOf(recipients, recipients.length);
		return state;
	}

	@Override
	public Observable<ShareLocationTaskState> getUpdates() {
		return super.getUpdates().doOnNext(new Consumer<ShareLocationTaskState>() {
			@Override
			public void accept(ShareLocationTaskState newState) {

			}
		});
	}

	@Override
	int getInterval() {
		// Returns 1000 until a Running state exists.
		return (getState() != null && getState().status == Status.Running) ? NORMAL_INTERVAL : 1000;
	}

	@Override
	boolean isPersistent() {
		return true;
	}
}
