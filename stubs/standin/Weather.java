package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for ipapi.co and open-meteo.com. TODO issue 4: skeleton. */
final class Weather implements HttpHandler {
    @Override public void handle(HttpExchange exchange) throws IOException { StandIn.send(exchange, 404, "text/plain", "TODO issue 4"); }
}
