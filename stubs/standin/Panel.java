package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the app's panel (panel.example): config.php (the "config" of stubs/data/panel.json),
 * activation.php (the device's entry in stubs/data/activations.json, read on every request so a run
 * can activate or deactivate a device by editing it), trial.php (one short-lived account per
 * device, made on the Xtream stand-in for panel.json's trial_hours) and the images in
 * stubs/media/assets under /assets/.
 */
final class Panel implements HttpHandler {
    static final Set<String> TRIAL_DEVICES = ConcurrentHashMap.newKeySet();

    @Override public void handle(HttpExchange exchange) throws IOException {
        try { route(exchange); } catch (IOException error) { throw error; } catch (Exception error) { throw new IOException(error); }
    }

    void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIn.query(exchange);
        String device = query.getOrDefault("device", "").trim();
        JSONObject panel = new JSONObject(StandIn.read("panel.json"));
        if (path.equals("/config.php")) {
            StandIn.json(exchange, new JSONObject().put("status", true).put("data", panel.getJSONObject("config")));
        } else if (path.equals("/activation.php")) {
            JSONObject entry = new JSONObject(StandIn.read("activations.json")).optJSONObject(device);
            StandIn.json(exchange, entry == null || !entry.optBoolean("active", true) ? new JSONObject().put("active", false)
                    : new JSONObject().put("active", true).put("revision", entry.optInt("revision", 1))
                    .put("username", entry.getString("username")).put("password", entry.getString("password")));
        } else if (path.equals("/trial.php")) {
            if (device.isEmpty()) StandIn.json(exchange, new JSONObject().put("error", "Dispositivo não informado."));
            else if (!TRIAL_DEVICES.add(device)) StandIn.json(exchange, new JSONObject().put("error", "Este dispositivo já utilizou o teste grátis."));
            else StandIn.json(exchange, Xtream.trial(panel.optInt("trial_hours", 4)));
        } else if (path.matches("/assets/[\\w-]+\\.png")) {
            StandIn.file(exchange, Xtream.MEDIA.resolve("assets").resolve(path.substring(8)), "image/png");
        } else {
            StandIn.send(exchange, 404, "text/plain", "not found");
        }
    }
}
