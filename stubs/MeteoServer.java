/*
 * Stand-in for the Meteo server, which can't be had here. It answers the scripts under /meteo/
 * that the MIDlet calls, from the plain text files of a data folder (stubs/data by default),
 * computing each answer from the request, and prints each request it answers. Charts are not
 * rendered: meteo1.php and teksti/slika.php draw a plain image that shows the name asked for.
 * The chart login (porabitoken.php) always refuses.
 *
 * Start: java stubs/MeteoServer.java PORT [DATA_FOLDER]   (port 0 takes a free one)
 * Every answer is HTTP 200 with 5 digits of body length, a 10-character field (YYYYMMDDHH, UTC)
 * and the body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MeteoServer {

    // farthest forecast point, in degrees, that still answers for a place
    static final double FORECAST_REACH = 0.5;

    // a chart name is its family (such as AS00_v10H_WAVE or GMIR), the hour of a forecast chart
    // (_006) and the tile number: 0 or none is the small overview of the run list
    static final Pattern CHART = Pattern.compile("((.*)_\\d{3}|[A-Z]{4})(\\d*)");

    static Path data;

    public static void main(String[] args) throws IOException {
        data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/meteo/", MeteoServer::handle);
        server.start();
        System.out.println("Meteo stand-in listening on " + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath().substring("/meteo/".length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String field = now().format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
        byte[] body;
        switch (path) {
            case "ver160.php":
                body = crlfLines(lines("version.txt")).getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "teksti.php":
                body = texts(query.get("s"), query.get("l"));
                break;
            case "teksti/slika.php":
                body = image(query.get("s"), 64, 48);
                break;
            case "drzave.php":
                body = countries();
                break;
            case "mesta.php":
                body = places(query.get("s"));
                break;
            case "napoved.php":
                ZonedDateTime time = now();
                field = time.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + (time.getHour() < 12 ? "00" : "12");
                body = forecast(query.get("s"));
                break;
            case "findicao.php":
                body = metar(query.get("s"));
                break;
            case "meteo1.php":
                body = chart(query.get("s"));
                break;
            case "porabitoken.php":
                body = "REFUSED".getBytes(StandardCharsets.ISO_8859_1);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] head = (String.format("%05d", body.length) + field).getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, head.length + body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(head);
            out.write(body);
        }
    }

    static ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC);
    }

    static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    // the MIDlet escapes each character's low byte
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
                }
            }
        }
        return query;
    }

    static List<String> lines(String name) throws IOException {
        Path file = data.resolve(name);
        return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
    }

    static String crlfLines(List<String> lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append("\r\n");
        }
        return text.toString();
    }

    static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    // teksti.php: s=teksti gives the language's fields, each ended by ';', the other pages their
    // lines ended by CR LF; a language or page that the data lacks gives an empty body
    static byte[] texts(String page, String language) throws IOException {
        List<String> lines = lines("teksti/" + page + "-" + language + ".txt");
        if (lines.isEmpty()) {
            return new byte[0];
        }
        if (page.equals("teksti")) {
            return utf(String.join(";", lines) + ";");
        }
        return utf(crlfLines(lines));
    }

    // drzave.php: "area digit, region;" entries in area order
    static byte[] countries() throws IOException {
        List<String> regions = lines("regions.txt");
        regions.sort((a, b) -> a.charAt(0) - b.charAt(0));
        StringBuilder body = new StringBuilder();
        for (String region : regions) {
            body.append(region).append(';');
        }
        return body.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // mesta.php?s=REGION;PLACE: "Name:lon:lat;" of the region's places whose names start with
    // PLACE, ignoring case, or "00000" for none; places.txt lines are "Region;Name:lon:lat"
    static byte[] places(String request) throws IOException {
        int split = request.indexOf(';');
        String region = request.substring(0, split), start = request.substring(split + 1).trim().toLowerCase();
        StringBuilder body = new StringBuilder();
        for (String line : lines("places.txt")) {
            String[] parts = line.split(";");
            if (parts[0].equals(region) && parts[1].toLowerCase().startsWith(start)) {
                body.append(parts[1]).append(';');
            }
        }
        return (body.length() == 0 ? "00000" : body.toString()).getBytes(StandardCharsets.ISO_8859_1);
    }

    static double squaredDistance(String[] place, String[] point) {
        double lon = Double.parseDouble(place[0]) - Double.parseDouble(point[0]);
        double lat = Double.parseDouble(place[1]) - Double.parseDouble(point[1]);
        return lon * lon + lat * lat;
    }

    // the data line ("lon:lat..." first) nearest to the place, or null when reach is exceeded
    static String nearest(String file, String[] place, double reach) throws IOException {
        String best = null;
        double bestDistance = reach * reach;
        for (String line : lines(file)) {
            double distance = squaredDistance(place, line.split(":"));
            if (distance <= bestDistance) {
                best = line;
                bestDistance = distance;
            }
        }
        return best;
    }

    // napoved.php?s=NAME:LON:LAT:0:0: the 17 entries of the nearest forecast point; forecast.txt
    // lines are "lon:lat:" and the entries, each "speed:direction:temperature:humidity:precipitation:cloud;"
    static byte[] forecast(String request) throws IOException {
        String[] parts = request.split(":");
        String point = nearest("forecast.txt", new String[] {parts[1], parts[2]}, FORECAST_REACH);
        String body = "Forecast for " + parts[0] + " not available.";
        if (point != null) {
            int second = point.indexOf(':', point.indexOf(':') + 1);
            body = point.substring(second + 1);
        }
        return body.getBytes(StandardCharsets.ISO_8859_1);
    }

    // findicao.php?s=LON:LAT: the nearest station's report, with the observation time of the last
    // half hour put after its ICAO code; stations.txt lines are "lon:lat:Name:METAR"
    static byte[] metar(String request) throws IOException {
        String[] station = nearest("stations.txt", request.split(":"), Double.MAX_VALUE).split(":", 4);
        ZonedDateTime time = now();
        time = time.withMinute(time.getMinute() < 30 ? 0 : 30);
        String code = station[3].substring(0, 4);
        String report = station[2] + ";" + time.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")) + "\n"
                + code + " " + time.format(DateTimeFormatter.ofPattern("ddHHmm")) + "Z" + station[3].substring(4);
        return report.getBytes(StandardCharsets.ISO_8859_1);
    }

    // meteo1.php?s=NAME: a chart of a family that charts.txt lists; others give an empty body
    static byte[] chart(String name) throws IOException {
        Matcher chart = CHART.matcher(name);
        if (!chart.matches() || !lines("charts.txt").contains(chart.group(2) != null ? chart.group(2) : chart.group(1))) {
            return new byte[0];
        }
        boolean overview = chart.group(3).isEmpty() || chart.group(3).equals("0");
        return overview ? image(name, 48, 36) : image(name, 320, 320);
    }

    // a plain PNG that shows the name asked for, with a grid so that panning can be seen
    static byte[] image(String name, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.LIGHT_GRAY);
        for (int line = 0; line < Math.max(width, height); line += 40) {
            graphics.drawLine(line, 0, line, height);
            graphics.drawLine(0, line, width, line);
        }
        graphics.setColor(Color.BLACK);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.drawString(name, 4, height / 2);
        graphics.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
