package com.evtatro.aniwidget.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the weather web services (weather_service "0" and "1"), served by StubWebServer
 * under /weather/ in the protocol WeatherUpdate speaks: location search over the small city table
 * stubs/weather/cities.csv, five days of forecasts worked out from latitude, longitude and date,
 * and the condition icons of stubs/weather/icons/.
 */
public class StubWeatherService implements HttpHandler {
    public static final String PATH = "/weather";

    private static final String[] CONDITIONS = { "Sunny", "Partly cloudy", "Cloudy", "Rain", "Snow" };
    private static final String[] ICONS = { "sunny", "partly_cloudy", "cloudy", "rain", "snow" };

    private final List<String[]> mCities = new ArrayList<String[]>();

    /** Registers the service on the server; its address is getBaseUrl() + PATH. */
    public static void register(StubWebServer server) throws IOException {
        server.handle(PATH + "/", new StubWeatherService());
    }

    private StubWeatherService() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                StubWeatherService.class.getResourceAsStream("/weather/cities.csv"), StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.startsWith("#") && !line.trim().isEmpty())
                mCities.add(line.split(","));
        }
        in.close();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
        byte[] body;
        String type = "text/xml; charset=utf-8";
        int status = 200;
        try {
            if (path.equals("/locations")) {
                body = locations(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/forecast")) {
                body = forecast(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        LocalDate.now(), base).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/icons/")) {
                InputStream in = StubWeatherService.class.getResourceAsStream("/weather" + path);
                body = in == null ? new byte[0] : in.readAllBytes();
                status = in == null ? 404 : 200;
                type = "image/png";
            } else {
                body = new byte[0];
                status = 404;
            }
        } catch (RuntimeException e) {
            body = new byte[0];
            status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A zip code matches its city; "City, ST" the city in that state; a name every city of it. */
    private String locations(String q) {
        String city = q.trim(), state = null;
        int comma = city.indexOf(',');
        if (comma >= 0) {
            state = city.substring(comma + 1).trim();
            city = city.substring(0, comma).trim();
        }
        StringBuilder xml = new StringBuilder("<locations>");
        for (String[] c : mCities) {
            boolean match = c[2].equals(city)
                    || (c[0].equalsIgnoreCase(city) && (state == null || c[1].equalsIgnoreCase(state)));
            if (match) {
                xml.append("<location city=\"").append(c[0]).append("\" state=\"").append(c[1])
                        .append("\" lat=\"").append(c[3]).append("\" lon=\"").append(c[4]).append("\"/>");
            }
        }
        return xml.append("</locations>").toString();
    }

    /**
     * Temperatures (F) fall with latitude, swing with the season (mirrored south of the equator)
     * and wobble from day to day with the place; conditions follow a hash of place and day, rain
     * turning to snow below freezing.
     */
    private static String forecast(double lat, double lon, LocalDate today, String base) {
        StringBuilder xml = new StringBuilder("<forecast>");
        for (int i = 0; i < 5; i++) {
            LocalDate date = today.plusDays(i);
            long day = date.toEpochDay();
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25) * Math.signum(lat);
            double mean = 78 - 0.55 * Math.abs(lat) + 0.45 * Math.abs(lat) * season
                    + 6 * Math.sin(day * 0.9 + lon * 0.3 + lat * 0.2);
            int high = (int) Math.round(mean + 8);
            int low = (int) Math.round(mean - 8 - 3 * Math.abs(Math.cos(day + lon)));
            double hash = Math.abs(Math.sin(lat * 12.9898 + lon * 78.233 + day * 37.719) * 43758.5453);
            int condition = (int) ((hash - Math.floor(hash)) * 4);
            if (condition == 3 && high <= 34)
                condition = 4;
            String icon = base + "/icons/" + ICONS[condition] + ".png";
            if (i == 0) {
                xml.append("<current temp=\"").append(Math.round((high + low) / 2.0))
                        .append("\" condition=\"").append(CONDITIONS[condition])
                        .append("\" icon=\"").append(icon).append("\"/>");
            }
            xml.append("<day date=\"").append(date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")))
                    .append("\" name=\"").append(date.format(DateTimeFormatter.ofPattern("EEE", Locale.US)))
                    .append("\" high=\"").append(high).append("\" low=\"").append(low)
                    .append("\" condition=\"").append(CONDITIONS[condition])
                    .append("\" icon=\"").append(icon).append("\"/>");
        }
        return xml.append("</forecast>").toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
