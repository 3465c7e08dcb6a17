// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// registers companies with their logos and keeps them in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static standin.AppServer.map;
import static standin.AppServer.sendJson;

/**
 * Companies and their logos: POST /org/add (multipart/form-data, account from the Basic
 * Authorization header).
 */
public final class Companies {
    /** One registered company; logo, logoName and logoType are null when no photo was sent. */
    public static final class Company {
        public final int id;
        public final String ownerEmail;
        public final Map<String, String> fields;
        public final byte[] logo;
        public final String logoName;
        public final String logoType;

        Company(int id, String ownerEmail, Map<String, String> fields, byte[] logo, String logoName, String logoType) {
            this.id = id;
            this.ownerEmail = ownerEmail;
            this.fields = Collections.unmodifiableMap(fields);
            this.logo = logo;
            this.logoName = logoName;
            this.logoType = logoType;
        }
    }

    private static final Pattern INN = Pattern.compile("\\d{10}|\\d{12}");
    private static final Pattern KPP = Pattern.compile("\\d{9}");
    private static final Pattern WEBSITE = Pattern.compile("^(https?://)?[^\\s/]+\\.[^\\s/]+.*$");

    private final Geography geography;
    private final Accounts accounts;
    private final Contacts contacts;
    private final List<Company> companies = new ArrayList<>();

    Companies(Geography geography, Accounts accounts, Contacts contacts) {
        this.geography = geography;
        this.accounts = accounts;
        this.contacts = contacts;
    }

    void addRoutes(AppServer app) {
        app.route("POST", "/org/add", this::add);
    }

    /** The companies registered so far, oldest first. */
    public synchronized List<Company> list() {
        return List.copyOf(companies);
    }

    /** The company or community with this id, or null. */
    public synchronized Company byId(int id) {
        for (Company company : companies) {
            if (company.id == id) {
                return company;
            }
        }
        return null;
    }

    /** Keeps a community (is_company=0) among the companies, so it is an element like them. */
    synchronized Company addCommunity(String owner, Map<String, String> fields, AppServer.Part photo) {
        Company company = new Company(companies.size() + 1, owner, fields,
                photo == null ? null : photo.data(),
                photo == null ? null : photo.fileName(),
                photo == null ? null : photo.contentType());
        keep(company);
        return company;
    }

    /** Keeps a new company or community; its owner's contacts get the group that stands for it. */
    private void keep(Company company) {
        companies.add(company);
        contacts.addElementGroup(Integer.parseInt(accounts.find(company.ownerEmail).get("id")),
                Directory.CATEGORY_ORGANIZATION + ":" + company.id, company.fields.getOrDefault("title", ""));
    }

    private void add(HttpExchange ex) throws IOException {
        byte[] body = AppServer.readBody(ex);
        String owner = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
        if (owner == null) {
            sendJson(ex, map("company", "false", "error", "invalid user"));
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        AppServer.Part photo = null;
        for (AppServer.Part part : AppServer.parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body)) {
            if (part.name() == null) {
                continue;
            }
            if (part.fileName() == null) {
                fields.put(part.name(), AppServer.urlDecode(new String(part.data(), StandardCharsets.UTF_8)));
            } else if (part.name().equals("photo") && part.data().length > 0) {
                photo = part;
            }
        }
        Map<String, Object> errors = validate(fields);
        if (!errors.isEmpty()) {
            sendJson(ex, map("company", "false", "errors", errors));
            return;
        }
        Company company;
        synchronized (this) {
            company = new Company(companies.size() + 1, owner, fields,
                    photo == null ? null : photo.data(),
                    photo == null ? null : photo.fileName(),
                    photo == null ? null : photo.contentType());
            keep(company);
        }
        sendJson(ex, map("company", map("id", company.id, "title", fields.get("title"))));
    }

    /** All field errors: field name → English message (the app translates them). */
    private Map<String, Object> validate(Map<String, String> fields) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (value(fields, "title").isEmpty()) {
            errors.put("title", "empty title");
        }
        String country = value(fields, "country_id");
        Integer countryId = AppServer.parseId(country);
        if (country.isEmpty()) {
            errors.put("country_id", "company country is empty");
        } else if (countryId == null) {
            errors.put("country_id", "invalid country");
        }
        String region = value(fields, "region_id");
        Geography.Place regionPlace = countryId == null ? null : Geography.byId(geography.regions(countryId), region);
        if (!region.isEmpty() && regionPlace == null) {
            errors.put("region_id", "invalid region");
        }
        String city = value(fields, "city_id");
        if (!city.isEmpty() && (regionPlace == null
                || Geography.byId(geography.cities(regionPlace.id(), -1), city) == null)) {
            errors.put("city_id", "invalid city");
        }
        String type = value(fields, "company_type");
        Integer typeId = AppServer.parseId(type);
        if (type.isEmpty()) {
            errors.put("company_type", "company type is empty");
        } else if (typeId == null || typeId < 1 || typeId > 16) {
            errors.put("company_type", "invalid company type");
        }
        String inn = value(fields, "inn");
        if (inn.isEmpty()) {
            errors.put("inn", "inn is empty");
        } else if (!INN.matcher(inn).matches()) {
            errors.put("inn", "invalid inn");
        }
        String kpp = value(fields, "kpp");
        if (!kpp.isEmpty() && !KPP.matcher(kpp).matches()) {
            errors.put("kpp", "invalid kpp");
        }
        String website = value(fields, "website");
        if (!website.isEmpty() && !WEBSITE.matcher(website).matches()) {
            errors.put("website", "invalid website format");
        }
        return errors;
    }

    /** The trimmed field value, "" when missing. */
    private static String value(Map<String, String> fields, String name) {
        return fields.getOrDefault(name, "").trim();
    }
}
