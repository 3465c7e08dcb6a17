// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// answers the region, province and city lists from the small data file standin/geo.tsv.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Regions, provinces (region parts) and cities read from /standin/geo.tsv on the class path.
 * The file is tab-separated: a header line, then rows
 * {@code kind id country region region_part name} where kind is region, region_part or city and
 * the parent ids are 0 when not applicable. Lines starting with # are comments.
 */
public final class Geography {
    /** One row of geo.tsv. */
    public record Place(String kind, int id, int country, int region, int regionPart, String name) {
    }

    private final List<Place> places;

    private Geography(List<Place> places) {
        this.places = List.copyOf(places);
    }

    /** Reads /standin/geo.tsv from the class path. */
    static Geography load() throws IOException {
        InputStream in = Geography.class.getResourceAsStream("/standin/geo.tsv");
        if (in == null) {
            throw new IOException("/standin/geo.tsv is not on the class path");
        }
        List<Place> places = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            boolean header = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                if (header) {
                    header = false;
                    continue;
                }
                String[] f = line.split("\t");
                if (f.length < 6) {
                    throw new IOException("bad geo.tsv row: " + line);
                }
                places.add(new Place(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                        Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), f[5].trim()));
            }
        }
        return new Geography(places);
    }

    /** The regions of a country. */
    public List<Place> regions(int country) {
        return places.stream().filter(p -> p.kind().equals("region") && p.country() == country).toList();
    }

    /** The provinces (region parts) of a region. */
    public List<Place> provinces(int region) {
        return places.stream().filter(p -> p.kind().equals("region_part") && p.region() == region).toList();
    }

    /** The cities of a region; of one province when regionPart is not negative. */
    public List<Place> cities(int region, int regionPart) {
        return places.stream()
                .filter(p -> p.kind().equals("city") && p.region() == region)
                .filter(p -> regionPart < 0 || p.regionPart() == regionPart)
                .toList();
    }

    /** The place in the list whose id is the given text, or null. */
    static Place byId(List<Place> list, String id) {
        Integer n = AppServer.parseId(id);
        return n == null ? null : list.stream().filter(p -> p.id() == n).findFirst().orElse(null);
    }

    void addRoutes(AppServer app) {
        app.route("GET", "/local/region", ex -> {
            int country = requireId(AppServer.query(ex), "country");
            sendSelect(ex, "region", "Выберите регион", regions(country));
        });
        app.route("GET", "/local/region_part", ex -> {
            int region = requireId(AppServer.query(ex), "region");
            sendSelect(ex, "region_part", "Выберите район", provinces(region));
        });
        app.route("GET", "/local/sity", ex -> {
            Map<String, String> q = AppServer.query(ex);
            int region = requireId(q, "region");
            int regionPart = q.containsKey("region_part") ? requireId(q, "region_part") : -1;
            sendSelect(ex, "sity", "Выберите город", cities(region, regionPart));
        });
    }

    private static int requireId(Map<String, String> query, String name) {
        Integer id = AppServer.parseId(query.get(name));
        if (id == null) {
            throw new AppServer.BadRequest("missing or non-numeric " + name);
        }
        return id;
    }

    /** Answers a tiny HTML page with one select: the hint option, then one option per place. */
    private static void sendSelect(HttpExchange ex, String name, String hint, List<Place> items) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><form><select name=\"").append(name).append("\">")
                .append("<option value=\"\">").append(escape(hint)).append("</option>");
        for (Place p : items) {
            html.append("<option value=\"").append(p.id()).append("\">").append(escape(p.name())).append("</option>");
        }
        html.append("</select></form></body></html>");
        AppServer.send(ex, 200, AppServer.HTML, html.toString());
    }

    /** The text for HTML, its markup characters as entities (the registration and service pages use it too). */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
