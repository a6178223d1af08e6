package io.drasanex.example;

import io.drasanex.core.IRVUserContext;
import io.drasanex.servlet.IRVServletUserContextProvider;
import io.drasanex.servlet.RevealEngineServlet;
import io.drasanex.stubs.EchoRevealServer;

import java.util.Objects;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

public class ExampleServer {
    record User(String id) implements IRVUserContext {
    }

    public static void main(String[] args) throws Exception {
        // A request without an X-User-Id header makes requireNonNull throw a NullPointerException
        // with this message instead of producing a User.
        IRVServletUserContextProvider provider = request -> new User(Objects.requireNonNull(request.getHeader("X-User-Id"), "No X-User-Id header."));

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new RevealEngineServlet(EchoRevealServer::new, provider), "/reveal-api/*").setAsyncSupported(true);

        // For example, an argument of 9000 listens on port 9000. A non-numeric first argument
        // throws NumberFormatException before anything starts.
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        // join keeps main alive until the server stops, and setStopAtShutdown stops it when the
        // JVM exits.
        server.join();
    }
}
