package com.calvodex.sdpod.v3api;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.entity.EntityConfLoader;
import com.calvodex.sdpod.v3api.entity.PortalInitializer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceImpl;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.TxnInterfaceImpl;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.sql.Connection;
import java.sql.Statement;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Starts the service: loads the configuration, registers the host hooks, creates the schema and
 * sample rows, loads the entities of every portal and serves /api/v3/* on 127.0.0.1.
 * Settings (system properties): v3api.port (8080), v3api.db.url (an H2 database in memory).
 */
public class APIServer {

	private static Server server;

	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("v3api.port", 8080));
		server.join();
	}

	/**
	 * Starts the service once per JVM and returns its port (0 picks a free one).
	 */
	public static synchronized int start(int port) throws Exception {
		if (server == null) {
			APIConfiguration.load("conf/api_conf.json");
			ApiInterface api = new ApiInterfaceImpl();
			ApiInterfaceUtil.register(api, new TxnInterfaceImpl());
			runScript("conf/schema.sql");
			runScript("conf/data.sql");
			EntityConfLoader.load(api.getPortals());
			api.initDynamicEntities();
			PortalInitializer.initialize(APIConfiguration.getConfigObject().getString("entity_conf_directory"), false, false);

			Server jetty = new Server();
			ServerConnector connector = new ServerConnector(jetty);
			connector.setHost("127.0.0.1");
			connector.setPort(port);
			jetty.addConnector(connector);
			ServletContextHandler context = new ServletContextHandler();
			// A multipart configuration lets the container read the form fields and files of a
			// multipart request.
			context.addServlet(APIServlet.class, "/api/v3/*").getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
			jetty.setHandler(context);
			jetty.start();
			server = jetty;
		}
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	private static void runScript(String resource) throws Exception {
		String script = APIConfiguration.readResource(resource);
		if (script == null) {
			return;
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
	}
}
