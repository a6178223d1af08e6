package io.drasanex.example;

import io.drasanex.core.IRVUserContext;
import io.drasanex.servlet.IRVServletUserContextProvider;
import io.drasanex.servlet.RevealEngineServlet;
import io.drasanex.stubs.EchoRevealServer;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

public class ExampleServer {
    record User(String id) implements IRVUserContext {
    }

    public static void main(String[] args) throws Exception {
        IRVServletUserContextProvider provider = request -> {
            String id = request.getHeader("X-User-Id");
            if (id == null) {
                throw new IllegalArgumentException("No X-User-Id header.");
            }
            return new User(id);
        };

        ServletHolder holder = new ServletHolder(new RevealEngineServlet(EchoRevealServer::new, provider));
        holder.setAsyncSupported(true);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/reveal-api/*");

        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.setHandler(context);
        server.setStopAtShutdown(true);
        server.start();
        server.join();
    }
}
