/*
 * Builds an embedded Jetty HTTP server over a shared ComponentMap. prepComponentMap fills the map
 * with services: an IconProvider is built on an RxJava io thread while the remaining services are
 * registered in a fixed order on the calling thread, and both finish before the method returns.
 * The constructor reads components registered earlier, such as MetricReporting, and adds
 * dispatchers and handlers of its own. It then maps servlets to URL paths and starts the server
 * unless disarm() was called first. suspend and resume stop and restart the same Server instance.
 */
package org.welvavio.miniserver;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.concurrent.Callable;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.HashSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.welvavio.base.gpx.GPXProvider;
import org.welvavio.base.mapping.LayerProvider;
import org.welvavio.base.mapping.MaxZoomTreeProvider;
import org.welvavio.base.mapping.SolarInfoProvider;
import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.mapping.ViewshedProvider;
import org.welvavio.base.sightline.SightlineProvider;
import org.welvavio.base.util.URLRequestProvider;
import org.welvavio.common.UserDataService;
import org.welvavio.common.acctobject.AccountObjectManager;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.acctobject.IconService;
import org.welvavio.common.acctobject.PDFLinkService;
import org.welvavio.common.acctobject.ShortLinkService;
import org.welvavio.common.acctobject.UserCredentialService;
import org.welvavio.common.acctobject.UserGeoImageService;
import org.welvavio.common.acctobject.UserLayerService;
import org.welvavio.common.acctobject.UserTrackService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamAdminService;
import org.welvavio.common.admin.MobileCollaborativeMapHandler;
import org.welvavio.common.admin.MobileServerInfo;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.dem.DEMRequestDispatcher;
import org.welvavio.common.dem.ElevationHandler;
import org.welvavio.common.imaging.IconProvider;
import org.welvavio.common.imaging.ImageryHandler;
import org.welvavio.common.mapobject.AppTrackService;
import org.welvavio.common.mapobject.AssignmentService;
import org.welvavio.common.mapobject.ClueService;
import org.welvavio.common.mapobject.ConfiguredLayerService;
import org.welvavio.common.mapobject.CustomLayerService;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.mapobject.FieldTrackService;
import org.welvavio.common.mapobject.FieldWaypointService;
import org.welvavio.common.mapobject.FolderService;
import org.welvavio.common.mapobject.MapGeoImageService;
import org.welvavio.common.mapobject.MarkerService;
import org.welvavio.common.mapobject.OperationalPeriodService;
import org.welvavio.common.mapobject.ResourceService;
import org.welvavio.common.mapobject.ShapeService;
import org.welvavio.common.request.DownstreamAPIV0MapRequestDispatcher;
import org.welvavio.common.request.DownstreamAPIV0RequestDispatcher;
import org.welvavio.common.request.DownstreamAPIV1MapRequestDispatcher;
import org.welvavio.common.request.RequestPropertyFilter;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IStatsd;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.NOPStatsd;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.compatibility.SqliteMaxZoomTreeProvider;
import org.welvavio.geoimage.DownstreamGeoImageTileProvider;
import org.welvavio.location.LocatorGroupService;
import org.welvavio.location.LocatorService;
import org.welvavio.location.SmsLocationRequestService;
import org.welvavio.mobile.MobileSettingsProvider;
import org.welvavio.offline.ClientRequestDispatcher;
import org.welvavio.offline.DownstreamGeoHandler;
import org.welvavio.offline.DownstreamTileProvider;

public class MiniServer {

	/**
	 * Static flag read only by the constructor; when false, the server is fully built but not
	 * started.
	 */
	static boolean armed = true;

	/**
	 * Affects only MiniServer instances constructed after the call, and nothing sets the flag back
	 * to true.
	 */
	public static void disarm() {
		armed = false;
	}

	/**
	 * The presence of IStatsd marks the map as already prepared, because IStatsd is registered in
	 * the second batch below, so a second call returns at once. The caller must already have
	 * registered ICommonDAO as a SQLiteDAO, because the cast below requires it.
	 */
	public static void prepComponentMap(ComponentMap components) {
		if (components.has(IStatsd.class)) return;
		// Created first because APIClientProvider and the SQLiteDAO receive this exact instance
		// directly rather than looking it up.
		AccountObjectManager accountObjectManager = new AccountObjectManager(components);
		components.add(accountObjectManager);

		components.add(ServerInfo.class, new MobileServerInfo(components.get(MobileSettingsProvider.class), components));
		APIClientProvider apiClientProvider = new APIClientProvider(components);
		components.add(IAPIClientProvider.class, apiClientProvider);
		// APIClientProvider is wired with setters as each dependency becomes available, here and
		// inside the callable below.
		apiClientProvider.setAccountObjectManager(accountObjectManager);

		((SQLiteDAO)components.get(ICommonDAO.class)).accountObjectManager = accountObjectManager;

		// The IconProvider is built on an io thread while the remaining components are registered;
		// both results are joined below before returning.
		Single<IconProvider> iconProviderSingle = Single.fromCallable(new Callable<IconProvider>() {
			@Override
			public IconProvider call() {
				IconProvider iconProvider = new IconProvider(components);
				return iconProvider;
			}
		}).subscribeOn(Schedulers.io());
		
		// This Single has no subscribeOn, so zip runs it on the thread calling prepComponentMap
		// while the icon Single runs on an io thread. Order matters: each constructor receives the
		// map and may look up components added before it.
		Single<ComponentMap> otherComponentsSingle = Single.fromCallable(new Callable<ComponentMap>() {
			@Override
			public ComponentMap call() throws Exception {
				// Registers the marker that the check at the top of the method tests for.
				components.add(IStatsd.class, new NOPStatsd());
				components.add(new URLRequestProvider(components));
				components.add(TileProvider.class, new DownstreamTileProvider(components));
				components.add(new LayerProvider(components));
				components.add(new ViewshedProvider(components));
				components.add(new SolarInfoProvider(components));
				
				components.add(new SightlineProvider(components));
				// DataManager must be in the map before the next line fetches it for
				// APIClientProvider.
				components.add(new DataManager(components));
				((APIClientProvider)components.get(IAPIClientProvider.class)).setDataManager(components.get(DataManager.class));

				components.add(new GPXProvider(components));
				components.add(new DownstreamAdminService(components));
				((APIClientProvider)components.get(IAPIClientProvider.class)).setDownstreamAdminService(components.get(DownstreamAdminService.class));
				// Both the AdminService key and the DownstreamAdminService key resolve to the same
				// instance.
				components.add(AdminService.class, components.get(DownstreamAdminService.class));

		        components.add(new DownstreamGeoImageTileProvider(components));
		        components.add(new FolderService(components));
		        components.add(new MarkerService(components));
		        components.add(new ShapeService(components));
		        components.add(new LocatorGroupService(components));
		        components.add(new SmsLocationRequestService(components));
		        components.add(new LocatorService(components));

				components.add(new AppTrackService(components));
				components.add(new CustomLayerService(components));
				components.add(new ConfiguredLayerService(components));
				components.add(new MapGeoImageService(components));
				
				components.add(new OperationalPeriodService(components));
				components.add(new AssignmentService(components));
				components.add(new ClueService(components));
				components.add(new FieldTrackService(components));
				components.add(new FieldWaypointService(components));
				components.add(new ResourceService(components));
				
				components.add(new CollaborativeMapService(components));
				((APIClientProvider)components.get(IAPIClientProvider.class)).setCollaborativeMapService(components.get(CollaborativeMapService.class));
				components.add(new PDFLinkService(components));
				components.add(new UserLayerService(components));
				components.add(new UserTrackService(components));
				((APIClientProvider)components.get(IAPIClientProvider.class)).setUserTrackService(components.get(UserTrackService.class));

				// The next line retrieves this provider by MaxZoomTreeProvider.class for
				// APIClientProvider.
				components.add(new SqliteMaxZoomTreeProvider());
				((APIClientProvider)components.get(IAPIClientProvider.class)).setMaxZoomTreeProvider(components.get(MaxZoomTreeProvider.class));

				components.add(new IconService(components));
				components.add(new UserGeoImageService(components));
				components.add(new ShortLinkService(components));
				components.add(new UserCredentialService(components));
		        components.add(new UserDataService(components));

		        // Returns the same map instance that was passed in, which the zip function below
		        // receives.
		        return components;
			}
		});
		
		// blockingGet waits for both Singles. The IconProvider is therefore added last, only after
		// every other registration has finished. An exception thrown by either callable surfaces
		// here from blockingGet.
		Single.zip(iconProviderSingle, otherComponentsSingle, new BiFunction<IconProvider,ComponentMap,ComponentMap>() {
			@Override
			public ComponentMap apply(IconProvider iconProvider, ComponentMap components) throws Exception {
				components.add(iconProvider);
				return components;
			}
		}).blockingGet();
	}
	

	private MetricReporting metrics;
	private Server server;
	
	/**
	 * Expects prepComponentMap to have run on the same map, and MetricReporting to be present.
	 * With port 0, Jetty binds a free port, which getPortNumber reports.
	 */
	public MiniServer(ComponentMap components, int port) throws Exception {
		metrics = components.get(MetricReporting.class);
		
		// At most 20 worker threads. They are daemons, so they do not keep the JVM alive on their
		// own.
		QueuedThreadPool threadPool = new QueuedThreadPool(20);
		threadPool.setDaemon(true);
		server = new Server(threadPool);

		// The scheduler threads are daemons too, matching the pool above.
		ScheduledExecutorScheduler scheduler = new ScheduledExecutorScheduler(/*name*/ null, /*daemon*/ true);
		// A null executor and bufferPool make Jetty use the server's thread pool and a default
		// pool; -1 for acceptors and selectors lets Jetty choose counts from the CPU count.
		ServerConnector connector = new ServerConnector(server, /* executor */ null, /* scheduler */ scheduler, /* bufferPool */null, /*acceptors*/ -1, /*selectors*/ -1, new HttpConnectionFactory());
		connector.setPort(port);
		server.setConnectors(new Connector[] { connector });
		server.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", "41943040"); // 40MB
		// With a zero stop timeout, stop() does not wait through a graceful shutdown period.
		server.setStopTimeout(0);
		
		HashSessionIdManager idmanager = new HashSessionIdManager();
		server.setSessionIdManager(idmanager);
		
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// Both filters apply only to REQUEST and INCLUDE dispatches, and run in the order added:
		// RequestPropertyFilter before SQLiteDBMiniSessionFilter.
		context.addFilter(RequestPropertyFilter.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
		context.addFilter(SQLiteDBMiniSessionFilter.class, "/*", EnumSet.of(DispatcherType.INCLUDE, DispatcherType.REQUEST));
		
		context.addServlet(new ServletHolder(new StaticServlet(components)), "/static/*");
		// One ImageryHandler is shared by the tile, icon and imagery servlets.
		ImageryHandler imageryHandler = new ImageryHandler(components);
		context.addServlet(new ServletHolder(new TileServlet(imageryHandler)), "/tile/*");
		context.addServlet(new ServletHolder(new IconServlet(imageryHandler, false)), "/icon.png");
		context.addServlet(new ServletHolder(new IconServlet(imageryHandler, true)), "/icon@2x.png");
		context.addServlet(new ServletHolder(new ImageryServlet(imageryHandler)), "/resource/imagery/*");
		
				
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new DownstreamAPIV1MapRequestDispatcher(components))), "/api/v1/map/*");
		
		// The v0 dispatchers are registered in the map as well, so they exist there only once a
		// MiniServer has been constructed. The general v0 dispatcher wraps the map dispatcher.
		DownstreamAPIV0MapRequestDispatcher v0MapRequestDispatcher = new DownstreamAPIV0MapRequestDispatcher(components);
		components.add(DownstreamAPIV0MapRequestDispatcher.class, v0MapRequestDispatcher);
		DownstreamAPIV0RequestDispatcher v0RequestDispatcher = new DownstreamAPIV0RequestDispatcher(components, v0MapRequestDispatcher);
		components.add(DownstreamAPIV0RequestDispatcher.class, v0RequestDispatcher);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, v0RequestDispatcher)), "/api/v0/*");

		// One handler is shared by MapServlet and CollabMapServlet and is also published in the
		// map.
		MobileCollaborativeMapHandler collaborativeMapHandler = new MobileCollaborativeMapHandler(components);
		components.add(collaborativeMapHandler);
		
		context.addServlet(new ServletHolder(new MapServlet(components, collaborativeMapHandler)), "/map.html");
		CollabMapServlet collabMapServlet = new CollabMapServlet(components, collaborativeMapHandler);
		context.addServlet(new ServletHolder(collabMapServlet), "/m/*");				
		context.addServlet(new ServletHolder(collabMapServlet), "/map");
		ImportExportServlet ieServlet = new ImportExportServlet(components);
		context.addServlet(new ServletHolder(ieServlet), "/rest/in/*");
		
		// One DownstreamGeoHandler backs both the address and geodata servlets.
		DownstreamGeoHandler geoHandler = new DownstreamGeoHandler(components);
		context.addServlet(new ServletHolder(new GeoAddressServlet(components, geoHandler)), "/api/v1/geo/address");
		context.addServlet(new ServletHolder(new GeodataV1Servlet(components, geoHandler)), "/api/v1/geodata/*");

		ElevationHandler elevationHandler = new ElevationHandler(components);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new DEMRequestDispatcher(elevationHandler))), "/dem/*");
		
		ClientRequestHandler clientHandler = new ClientRequestHandler(components);
		components.add(ClientRequestHandler.class, clientHandler);
		context.addServlet(new ServletHolder(new MiniDispatcherServlet(components, new ClientRequestDispatcher(components, clientHandler))), "/client/*");
		context.addServlet(new ServletHolder(new SightlineServlet(components)), "/view");

		// Set before start(); the session handler is attached to the context afterward, but still
		// before the server starts below.
		server.setHandler(context);
		SessionHandler sessionHandler = new SessionHandler();
		context.setSessionHandler(sessionHandler);
		
		// A disarmed server is left unstarted, but resume() can still start it later.
		if(armed) {
			metrics.log("Initial server start");
			server.start();
			metrics.log("Server started");
		} else {
			System.out.println("!! Server is disarmed");
		}
	}
	
	/**
	 * Stops only a running server, so repeated calls do nothing. Exceptions are printed, not
	 * thrown.
	 */
	public void suspend() {
		try {
			if(!server.isStopped() && !server.isStopping()) {
				metrics.log("Stopping web server");
				server.stop();
				metrics.log("Web server stopped");
			}
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Starts the server only when it is neither started nor starting. This includes a server never
	 * started because the class was disarmed.
	 */
	public void resume() {
		try {
			if(!server.isStarted() && !server.isStarting()) {
				metrics.log("Starting web server");	
				server.start();
				metrics.log("Web server started");
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * The first connector is the single ServerConnector built in the constructor. Its local port
	 * is the one actually bound, which matters when port 0 was requested.
	 */
	public int getPortNumber() {
		return ((NetworkConnector)server.getConnectors()[0]).getLocalPort();
	}

}
