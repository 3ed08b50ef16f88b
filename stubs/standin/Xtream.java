package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for the Xtream Codes server (xtream.example:8080). TODO issue 3: skeleton. */
final class Xtream implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException { StandIn.send(exchange, 404, "text/plain", "TODO issue 3"); }
}
