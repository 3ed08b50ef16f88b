package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for the games feed (games.example). TODO issue 7: skeleton. */
final class Games implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException { StandIn.send(exchange, 404, "text/plain", "TODO issue 7"); }
}
