package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the games feed, https://games.example/today.json and tomorrow.json, the JSON array
 * SportsData.parse reads. Games come from stubs/data/games.json laid on the current São Paulo
 * time: a today game starts "inicio" minutes from now (negative: already started), so its status
 * (minute, Intervalo, Encerrado, Agendado) and score follow the clock; a tomorrow game keeps its
 * "horario" on the next day. Crests and logos (/escudos/, /competicoes/, /canais/NAME.png) are
 * drawn from the name.
 */
final class Games implements HttpHandler {
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");

    @Override public void handle(HttpExchange exchange) throws IOException {
        try { serve(exchange); } catch (JSONException error) { throw new IOException(error); }
    }

    void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        if (path.matches("/(escudos|competicoes|canais)/[a-z0-9-]+\\.png")) { crest(exchange, path); return; }
        boolean today = path.equals("/today.json");
        if (!today && !path.equals("/tomorrow.json")) { StandIn.send(exchange, 404, "text/plain", "not found"); return; }
        JSONArray source = new JSONObject(StandIn.read("games.json")).getJSONArray(today ? "today" : "tomorrow"), games = new JSONArray();
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        for (int i = 0; i < source.length(); i++) {
            JSONObject data = source.getJSONObject(i), game = new JSONObject();
            // Today's kickoffs fall on a five-minute mark, as fixtures do.
            ZonedDateTime start = now.plusMinutes(data.optInt("inicio")), kickoff = today ? start.truncatedTo(ChronoUnit.MINUTES).withMinute(start.getMinute() / 5 * 5)
                    : LocalDate.now(ZONE).plusDays(1).atTime(LocalTime.parse(data.getString("horario"))).atZone(ZONE);
            long minute = ChronoUnit.MINUTES.between(kickoff, now);
            boolean started = minute >= 0;
            String status = !started ? data.optString("status", "Agendado") : minute >= 110 ? "Encerrado" : minute >= 45 && minute < 60 ? "Intervalo"
                    : minute < 45 ? "1º tempo " + Math.max(1, minute) + "'" : "2º tempo " + Math.min(90, minute - 15) + "'";
            JSONArray score = data.optJSONArray("placar"), names = data.getJSONArray("canais"), channels = new JSONArray();
            for (int c = 0; c < names.length(); c++) channels.put(new JSONObject().put("nome", names.getString(c)).put("img_url", "https://games.example/canais/" + slug(names.getString(c)) + ".png"));
            games.put(game.put("competicao", data.getString("competicao")).put("img_competicao_url", "https://games.example/competicoes/" + slug(data.getString("competicao")) + ".png")
                    .put("data_jogo", kickoff.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))).put("horario", kickoff.format(DateTimeFormatter.ofPattern("HH:mm")))
                    .put("status", status).put("time1", data.getString("time1")).put("time2", data.getString("time2"))
                    .put("img_time1_url", "https://games.example/escudos/" + slug(data.getString("time1")) + ".png")
                    .put("img_time2_url", "https://games.example/escudos/" + slug(data.getString("time2")) + ".png")
                    .put("placar_time1", started && score != null ? String.valueOf(score.getInt(0)) : "")
                    .put("placar_time2", started && score != null ? String.valueOf(score.getInt(1)) : "").put("canais", channels));
        }
        StandIn.json(exchange, games);
    }

    static String slug(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** A round crest split in two colours taken from the name, so each team looks the same every time. */
    static void crest(HttpExchange exchange, String path) throws IOException {
        int hash = path.hashCode();
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((hash & 0xff) / 255f, .75f, .85f));
        g.fillOval(4, 4, 88, 88);
        g.setClip(new Ellipse2D.Float(4, 4, 88, 88));
        g.setColor(Color.getHSBColor(((hash >> 8) & 0xff) / 255f, .35f, 1f));
        g.fillRect(48, 0, 48, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
    }
}
