package server;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * The taxi service stand-in's geography: its groups and cities (a centre and a radius each), the
 * city at a point, the crew types and tariffs of each city, crews around a point (made from the
 * request, the same request giving the same crews), the address at a point and an address search
 * over a small street table, each client's saved and history addresses (kept in memory), the cities'
 * route transport, special transport bundles and road events.
 */
public class GeoArea {

    /** A city as the service sends it. */
    public static class City {
        public String id;
        public String name;
        public long geoObjectId;
        public String timeZone;
        /**
         * Kept as a map so the city is sent with latitude, longitude and a radius in metres;
         * latitude() and longitude() read it back, and cityAt compares the radius with distance()
         * in metres.
         */
        public Map<String, Double> cityCircle;
        /**
         * Transient, so Gson leaves the multiplier out of the sent city; crewTypes scales the
         * city-priced types by it, e.g. Economy boarding 99 × 1.2 = 118.8 in Novosibirsk.
         */
        transient double tariffFactor;

        City(String id, String name, long geoObjectId, String timeZone, double latitude, double longitude, double radius, double tariffFactor) {
            this.id = id;
            this.name = name;
            this.geoObjectId = geoObjectId;
            this.timeZone = timeZone;
            this.cityCircle = Map.of("latitude", latitude, "longitude", longitude, "radius", radius);
            this.tariffFactor = tariffFactor;
        }

        /**
         * Unboxes the map's Double; the constructor always puts all three keys, so this never
         * meets a missing key.
         */
        double latitude() {
            return cityCircle.get("latitude");
        }

        double longitude() {
            return cityCircle.get("longitude");
        }
    }

    /** A group of the service (a taxi company) and its cities. */
    public static class Group {
        public String id;
        public String name;
        public String phone;
        /**
         * The same City instances as the private cities list, so the city a group lists and the
         * one cityAt returns are one object.
         */
        public List<City> cities;

        Group(String id, String name, String phone, List<City> cities) {
            this.id = id;
            this.name = name;
            this.phone = phone;
            this.cities = cities;
        }
    }

    /** A crew type with its tariff: a boarding cost, a cost per kilometre and a least cost. */
    public static class CrewType {
        public int crewTypeId;
        public String name;
        public boolean busType;
        public boolean deliveryType;
        public boolean specialTransport;
        public boolean canUseAuctionOrders;
        public boolean useClientAgreement;
        public String agreementOfferUrl;
        public boolean estimateIsFinal;
        /**
         * The only field that starts true; only the bus type turns it off.
         */
        public boolean needToShowEstimate = true;
        public boolean crewSelection;
        /**
         * Only Economy is marked default.
         */
        public boolean isDefault;
        /**
         * Prices are already multiplied by the city's tariffFactor for Economy, Comfort and
         * Delivery; the bus and the special type use fixed prices.
         */
        public double boardingCost;
        public double costPerKm;
        public double minCost;

        /**
         * Every flag other than needToShowEstimate starts false; crewTypes sets the ones each type
         * needs.
         */
        CrewType(int id, String name, double boardingCost, double costPerKm, double minCost) {
            this.crewTypeId = id;
            this.name = name;
            this.boardingCost = boardingCost;
            this.costPerKm = costPerKm;
            this.minCost = minCost;
        }
    }

    /** A crew, or a route transport vehicle. */
    public static class Crew {
        public int id;
        /**
         * Holds a crew type id: crews() cycles it through the matching types and vehicles() sets
         * BUS_TYPE_ID.
         */
        public int crewGroupId;
        public String driverName;
        public String driverPhone;
        public String car;
        public double latitude;
        public double longitude;
    }

    /** A named point: a street address, a saved or history address, a stop. */
    public static class Place {
        /**
         * Street ids start at 9000, stops keep fixed ids, client addresses take nextId, and a
         * coordinate-only address from addressAt has 0.
         */
        public long id;
        public String name;
        public double latitude;
        public double longitude;
        public String cityId;
        /**
         * How many times a client added this point (within 1 m); stays 0 for streets and stops.
         */
        public int uses;

        Place(long id, String name, double latitude, double longitude, String cityId) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.cityId = cityId;
        }
    }

    /** A route transport line and its stops in order. */
    public static class Route {
        public long id;
        public String number;
        public List<Long> stopIds;
        /**
         * Transient, so it is not sent; inCity reads it to filter routes by city.
         */
        transient String cityId;

        Route(long id, String number, String cityId, List<Long> stopIds) {
            this.id = id;
            this.number = number;
            this.cityId = cityId;
            this.stopIds = stopIds;
        }
    }

    /** A road event that a client marked. */
    public static class RoadEvent {
        public long id;
        public String type;
        public double latitude;
        public double longitude;
        public String comment;
    }

    /** A special transport bundle: the parameters that ask for its crews. */
    public static class Bundle {
        public long bundleId;
        public boolean hasRoute;
        public Map<String, String> params;
    }

    /**
     * The only types addRoadEvent accepts; roadEventSettings sends them just for the cities it
     * enables.
     */
    static final List<String> ROAD_EVENT_TYPES = List.of("accident", "road_works", "police", "traffic_jam");
    /**
     * The bus type id shared by crewTypes and vehicles(); crews() leaves bus types out by their
     * busType flag, not this id.
     */
    static final int BUS_TYPE_ID = 4;
    static final int SPECIAL_TYPE_ID = 5;
    private static final String[] DRIVERS = {"Ivan", "Pyotr", "Sergey", "Alexey", "Dmitry", "Nikolay", "Oleg"};
    private static final String[] CARS = {"white Kia Rio", "silver Hyundai Solaris", "black Skoda Octavia", "yellow Renault Logan"};

    public final List<Group> groups = new ArrayList<>();
    private final List<City> cities = new ArrayList<>();
    private final List<Place> streets = new ArrayList<>();
    private final List<Place> stops = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    /**
     * Both maps are keyed by client id; addAddress creates a client's list on first use, and every
     * read or write goes through a synchronized method.
     */
    private final Map<Long, List<Place>> saved = new HashMap<>();
    private final Map<Long, List<Place>> history = new HashMap<>();
    private final List<RoadEvent> roadEvents = new ArrayList<>();
    private final Map<Long, Bundle> bundles = new HashMap<>();
    /**
     * One counter for client addresses, road events and bundles, so their ids never collide with
     * each other.
     */
    private long nextId = 1;

    private final TaxiServer server;

    GeoArea(TaxiServer server) {
        this.server = server;
        City omsk = new City("omsk", "Omsk", 1001, "Asia/Omsk", 54.9885, 73.3242, 18000, 1.0);
        City tara = new City("tara", "Tara", 1002, "Asia/Omsk", 56.8973, 74.3711, 5000, 0.8);
        City novosibirsk = new City("novosibirsk", "Novosibirsk", 2001, "Asia/Novosibirsk", 55.0084, 82.9357, 25000, 1.2);
        groups.add(new Group("omsk-group", "Taxophone Omsk", "+73812202020", List.of(omsk, tara)));
        groups.add(new Group("nsk-group", "Taxophone Novosibirsk", "+73833030303", List.of(novosibirsk)));
        cities.addAll(List.of(omsk, tara, novosibirsk));
        // Street ids follow the order of these calls: Omsk's five take 9000 to 9004, Tara's Lenina
        // St, 1 gets 9005 and Novosibirsk's take 9006 to 9008.
        street(omsk, "Lenina St, 10", 54.9843, 73.3680);
        street(omsk, "Gagarina St, 3", 54.9845, 73.3746);
        street(omsk, "Marksa Ave, 41", 54.9680, 73.3858);
        street(omsk, "Railway Station", 54.9394, 73.3863);
        street(omsk, "Airport", 54.9653, 73.3103);
        street(tara, "Lenina St, 1", 56.9045, 74.3657);
        street(novosibirsk, "Krasny Ave, 25", 55.0303, 82.9203);
        street(novosibirsk, "Railway Station", 55.0355, 82.8978);
        street(novosibirsk, "Tolmachevo Airport", 55.0126, 82.6507);
        // These ids are what the routes below list; vehicles() and routeBetween find a route's
        // stops by matching them.
        stop(101, omsk, "Lenina St", 54.9843, 73.3690);
        stop(102, omsk, "Marksa Ave", 54.9700, 73.3850);
        stop(103, omsk, "Railway Station", 54.9400, 73.3860);
        stop(104, omsk, "Airport", 54.9660, 73.3110);
        stop(201, novosibirsk, "Krasny Ave", 55.0300, 82.9210);
        stop(202, novosibirsk, "Railway Station", 55.0350, 82.8980);
        // Route 12 has three stops and routes 60 and 8 have two, which vehicles() uses to space
        // its two buses.
        routes.add(new Route(12, "12", "omsk", List.of(101L, 102L, 103L)));
        routes.add(new Route(60, "60", "omsk", List.of(101L, 104L)));
        routes.add(new Route(8, "8", "novosibirsk", List.of(201L, 202L)));

        server.route("GET", "/cities", r -> Map.of("vtm_groups", groups));
        // A point in no city circle is answered with a 404 refusal rather than an empty body.
        server.route("GET", "/cities/at", r -> cityOrRefusal(number(r, "lat"), number(r, "lon")));
        // A missing or unknown city_id gives an empty list, since city() returns null and
        // crewTypes then returns no types.
        server.route("GET", "/crew_types", r -> Map.of("crew_types", crewTypes(r.query.get("city_id"))));
        server.route("GET", "/crews", this::crews);
        server.route("GET", "/agreement", r -> MiscArea.photo(SPECIAL_TYPE_ID));
        server.route("GET", "/address", r -> addressAt(number(r, "lat"), number(r, "lon")));
        server.route("GET", "/addresses/search", this::search);
        // Saved and history addresses share list() and add(); they differ only in which map the
        // call passes.
        server.route("GET", "/addresses/saved", r -> Map.of("addresses", list(saved, client(r))));
        server.route("POST", "/addresses/saved", r -> add(saved, client(r), r));
        server.route("GET", "/addresses/history", r -> Map.of("addresses", list(history, client(r))));
        server.route("POST", "/addresses/history", r -> add(history, client(r), r));
        server.route("GET", "/addresses/history/item", this::historyItem);
        server.route("GET", "/route_transport/routes", r -> Map.of("routes", inCity(routes, r.query.get("city_id"))));
        server.route("GET", "/route_transport/stops", this::stops);
        server.route("GET", "/route_transport/vehicles", this::vehicles);
        server.route("GET", "/road_events/types", r -> roadEventSettings(r.query.get("city_id")));
        server.route("GET", "/road_events", this::roadEvents);
        server.route("POST", "/road_events", this::addRoadEvent);
        server.route("POST", "/special_transport/bundle", this::createBundle);
        server.route("GET", "/special_transport/bundle", this::bundle);
    }

    private void street(City city, String name, double latitude, double longitude) {
        // Takes the id from the table's size before adding, so ids run 9000, 9001, ... in call
        // order.
        streets.add(new Place(9000 + streets.size(), name, latitude, longitude, city.id));
    }

    private void stop(long id, City city, String name, double latitude, double longitude) {
        stops.add(new Place(id, name, latitude, longitude, city.id));
    }

    private static double number(TaxiServer.Request request, String name) {
        // A missing parameter gives null, on which Double.parseDouble throws NullPointerException;
        // text that is not a number throws NumberFormatException.
        return Double.parseDouble(request.query.get(name));
    }

    private long client(TaxiServer.Request request) throws TaxiServer.Refusal {
        // A request without a signed-in token makes client() throw a 401 refusal, which the
        // calling handler passes on.
        return server.clients.client(request).id;
    }

    /** The distance in metres between two points (haversine). */
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 2R·asin(√a) with an Earth radius of 6371000 m; e.g. 0.009° of latitude gives 0.009 ×
        // π/180 × 6371000 ≈ 1001 m.
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The city whose circle holds the point, or null. */
    public City cityAt(double latitude, double longitude) {
        // Returns the first circle in list order that holds the point; the three centres lie
        // hundreds of kilometres apart and the radii are 18, 5 and 25 km, so no point lies in two
        // circles.
        for (City city : cities) {
            if (distance(latitude, longitude, city.latitude(), city.longitude()) <= city.cityCircle.get("radius")) {
                return city;
            }
        }
        return null;
    }

    private City cityOrRefusal(double latitude, double longitude) throws TaxiServer.Refusal {
        City city = cityAt(latitude, longitude);
        if (city == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "No city at this point");
        return city;
    }

    private City city(String id) {
        // A null or unknown id matches no city, because city.id.equals(null) is false, so the
        // result is null.
        for (City city : cities) {
            if (city.id.equals(id)) return city;
        }
        return null;
    }

    /** The city's crew types; Omsk and Novosibirsk have buses, Omsk has special transport too. Tariffs scale with the city. */
    public List<CrewType> crewTypes(String cityId) {
        City city = city(cityId);
        List<CrewType> types = new ArrayList<>();
        if (city == null) {
            return types;
        }
        // E.g. Tara's factor 0.8 gives Economy 79.2 boarding, 14.4 per km and 120 at least.
        double factor = city.tariffFactor;
        CrewType economy = new CrewType(1, "Economy", 99 * factor, 18 * factor, 150 * factor);
        economy.isDefault = true;
        economy.crewSelection = true;
        CrewType comfort = new CrewType(2, "Comfort", 149 * factor, 25 * factor, 220 * factor);
        comfort.canUseAuctionOrders = true;
        comfort.crewSelection = true;
        comfort.estimateIsFinal = true;
        CrewType delivery = new CrewType(3, "Delivery", 120 * factor, 20 * factor, 180 * factor);
        delivery.deliveryType = true;
        types.addAll(List.of(economy, comfort, delivery));
        // Omsk and Novosibirsk get a bus at a fixed 35 regardless of the factor; Tara gets only
        // the three scaled types.
        if (!city.id.equals("tara")) {
            CrewType bus = new CrewType(BUS_TYPE_ID, "Bus", 35, 0, 35);
            bus.busType = true;
            bus.needToShowEstimate = false;
            types.add(bus);
        }
        // Only Omsk gets the special type, so Omsk has five types and Novosibirsk four; its
        // agreement link is built from the server's address at call time.
        if (city.id.equals("omsk")) {
            CrewType special = new CrewType(SPECIAL_TYPE_ID, "Evacuator", 1500, 60, 2000);
            special.specialTransport = true;
            special.useClientAgreement = true;
            special.agreementOfferUrl = server.getAddress() + "/agreement";
            types.add(special);
        }
        return types;
    }

    /** A trip's cost by the city's tariff of the crew type: the boarding cost and the kilometres, at least the least cost. */
    public double cost(String cityId, int crewTypeId, double kilometres) {
        for (CrewType type : crewTypes(cityId)) {
            if (type.crewTypeId == crewTypeId) {
                // E.g. Omsk Economy for 5 km: 99 + 18 × 5 = 189, above the 150 minimum; for 2 km,
                // 99 + 36 = 135 is raised to 150.
                return Math.max(type.minCost, type.boardingCost + type.costPerKm * kilometres);
            }
        }
        // An unknown city also ends here, since crewTypes then returns an empty list.
        throw new IllegalArgumentException("No crew type " + crewTypeId + " in " + cityId);
    }

    /** {lat, lon[, crew_type_id][, order_id]} -> {crews}: two to six crews within about a kilometre, made from the request. */
    private Object crews(TaxiServer.Request request) {
        double latitude = number(request, "lat");
        double longitude = number(request, "lon");
        City city = cityAt(latitude, longitude);
        List<Crew> crews = new ArrayList<>();
        if (city == null) {
            return Map.of("crews", crews);
        }
        String typeId = request.query.get("crew_type_id");
        List<Integer> types = new ArrayList<>();
        for (CrewType type : crewTypes(city.id)) {
            // Buses are never offered as crews; a crew_type_id that names no non-bus type of the
            // city, such as 4, or 5 outside Omsk, leaves the list empty.
            if (!type.busType && (typeId == null || typeId.equals(String.valueOf(type.crewTypeId)))) {
                types.add(type.crewTypeId);
            }
        }
        if (types.isEmpty()) {
            return Map.of("crews", crews);
        }
        // Coordinates are rounded to thousandths of a degree, so 54.9881 and 54.9884 both give
        // 54988 and the same crews, while a different order_id or crew type gives others;
        // Objects.hash accepts the null ones.
        long seed = Objects.hash(Math.round(latitude * 1000), Math.round(longitude * 1000), typeId, request.query.get("order_id"));
        Random random = new Random(seed);
        // nextInt(5) gives 0 to 4, so two to six crews.
        int count = 2 + random.nextInt(5);
        for (int i = 0; i < count; i++) {
            Crew crew = new Crew();
            // seed * 31 may wrap in long arithmetic, but floorMod still gives 0 to 799999, so ids
            // stay in 100000 to 899999, one apart per crew unless the modulus wraps.
            crew.id = 100000 + (int) Math.floorMod(seed * 31 + i, 800000L);
            // Types are dealt round-robin: with Economy, Comfort and Delivery and four crews, the
            // ids are 1, 2, 3, 1.
            crew.crewGroupId = types.get(i % types.size());
            crew.driverName = DRIVERS[random.nextInt(DRIVERS.length)];
            // Seven zero-padded digits hold any id up to 899999, so id 123456 gives 79000123456,
            // always eleven digits.
            crew.driverPhone = String.format(Locale.US, "7900%07d", crew.id);
            crew.car = CARS[random.nextInt(CARS.length)];
            // Offsets of up to ±0.009° of latitude are about ±1 km; ±0.015° of longitude at Omsk's
            // latitude is about 0.015 × 111 km × cos 55° ≈ 0.96 km.
            crew.latitude = latitude + (random.nextDouble() - 0.5) * 0.018;
            crew.longitude = longitude + (random.nextDouble() - 0.5) * 0.03;
            crews.add(crew);
        }
        return Map.of("crews", crews);
    }

    /** The street address within 300 m of the point, the nearest; else the point's coordinates as its name. */
    public Place addressAt(double latitude, double longitude) {
        Place nearest = null;
        for (Place street : streets) {
            double distance = distance(latitude, longitude, street.latitude, street.longitude);
            // Keeps the nearest street within 300 m, recomputing the kept street's distance on
            // each comparison; ties keep the earlier street.
            if (distance <= 300 && (nearest == null || distance < distance(latitude, longitude, nearest.latitude, nearest.longitude))) {
                nearest = street;
            }
        }
        if (nearest != null) {
            return nearest;
        }
        City city = cityAt(latitude, longitude);
        // Locale.US keeps the decimal point, e.g. "54.98840, 73.32420", with id 0 and a null city
        // outside every circle.
        return new Place(0, String.format(Locale.US, "%.5f, %.5f", latitude, longitude), latitude, longitude, city != null ? city.id : null);
    }

    /** {query, city_id[, lat, lon]} -> {addresses}: the city's street addresses whose name holds the query, the nearest first. */
    private Object search(TaxiServer.Request request) {
        // A missing query becomes "", which every name contains, so the request lists all the
        // city's streets.
        String query = request.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place street : streets) {
            // A missing city_id matches no street, since cityId.equals(null) is false.
            if (street.cityId.equals(request.query.get("city_id")) && street.name.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(street);
            }
        }
        byDistance(found, request);
        // At most the first ten after sorting; subList is a view over the found list, which is
        // made per request.
        return Map.of("addresses", found.subList(0, Math.min(10, found.size())));
    }

    private static void byDistance(List<Place> places, TaxiServer.Request request) {
        // Sorts only when lat is given, and then lon must be given too, since number() reads both.
        if (request.query.containsKey("lat")) {
            double latitude = number(request, "lat");
            double longitude = number(request, "lon");
            places.sort(Comparator.comparingDouble(place -> distance(latitude, longitude, place.latitude, place.longitude)));
        }
    }

    private synchronized List<Place> list(Map<Long, List<Place>> addresses, long clientId) {
        // Returns a copy, so the caller iterates it outside the lock; an unknown client gets an
        // empty list without one being stored.
        return new ArrayList<>(addresses.getOrDefault(clientId, new ArrayList<>()));
    }

    /** {name, latitude, longitude} -> the address, in the city at its point; the same point again counts one more use. */
    private synchronized Place add(Map<Long, List<Place>> addresses, long clientId, TaxiServer.Request request) {
        // The point comes from the JSON body, not from the query as in the GET handlers.
        double latitude = request.body.get("latitude").getAsDouble();
        double longitude = request.body.get("longitude").getAsDouble();
        return addAddress(addresses, clientId, request.string("name"), latitude, longitude);
    }

    /** Adds a trip's address to the client's history (or counts one more use of it). */
    public synchronized Place addHistory(long clientId, String name, double latitude, double longitude) {
        return addAddress(history, clientId, name, latitude, longitude);
    }

    /**
     * Callers hold this object's lock, as both add and addHistory are synchronized, since nextId
     * and the lists are shared.
     */
    private Place addAddress(Map<Long, List<Place>> addresses, long clientId, String name, double latitude, double longitude) {
        List<Place> list = addresses.computeIfAbsent(clientId, id -> new ArrayList<>());
        for (Place place : list) {
            // Any earlier address within 1 m counts as the same, whatever name this call carries:
            // its uses goes 1 to 2 and it keeps its first name.
            if (distance(latitude, longitude, place.latitude, place.longitude) < 1) {
                place.uses++;
                return place;
            }
        }
        City city = cityAt(latitude, longitude);
        // Without a name, the address takes addressAt's name: the nearest street within 300 m,
        // else the coordinates.
        Place place = new Place(nextId++, name != null ? name : addressAt(latitude, longitude).name, latitude, longitude, city != null ? city.id : null);
        place.uses = 1;
        list.add(place);
        return place;
    }

    private synchronized Object historyItem(TaxiServer.Request request) throws TaxiServer.Refusal {
        // Searches the client's history first and then its saved addresses; both take ids from
        // nextId, so an id matches at most one place.
        long id = Long.parseLong(request.query.get("id"));
        List<Place> places = list(history, client(request));
        places.addAll(list(saved, client(request))); // a saved address's shortcut names it too
        for (Place place : places) {
            if (place.id == id) return place;
        }
        throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "No history address " + id);
    }

    private <T> List<T> inCity(List<T> items, String cityId) {
        List<T> found = new ArrayList<>();
        for (T item : items) {
            // Anything other than a Route is cast to Place, so only route and stop lists are
            // passed here.
            String itemCity = item instanceof Route ? ((Route) item).cityId : ((Place) item).cityId;
            if (itemCity.equals(cityId)) found.add(item);
        }
        return found;
    }

    /** {city_id[, lat, lon]} -> {stops}, the nearest first. */
    private Object stops(TaxiServer.Request request) {
        List<Place> found = inCity(stops, request.query.get("city_id"));
        byDistance(found, request);
        return Map.of("stops", found);
    }

    /** {city_id[, route_id]} -> {vehicles}: two buses on each route, at the stop the current minute puts them at. */
    private Object vehicles(TaxiServer.Request request) {
        List<Crew> vehicles = new ArrayList<>();
        // Minutes since the epoch, so each bus moves on one stop every minute.
        long minute = System.currentTimeMillis() / 60000;
        for (Route route : inCity(routes, request.query.get("city_id"))) {
            if (request.query.containsKey("route_id") && !request.query.get("route_id").equals(String.valueOf(route.id))) {
                continue;
            }
            for (int k = 0; k < 2; k++) {
                // The second bus starts half the route ahead (integer division): on route 12,
                // offset 3/2 = 1, so at minute 100 the buses stand at 100 % 3 = 1 (stop 102) and
                // 101 % 3 = 2 (stop 103).
                long stopId = route.stopIds.get((int) ((minute + k * route.stopIds.size() / 2) % route.stopIds.size()));
                for (Place stop : stops) {
                    if (stop.id == stopId) {
                        Crew bus = new Crew();
                        // Route 12's buses get ids 1200 and 1201.
                        bus.id = (int) route.id * 100 + k;
                        bus.crewGroupId = BUS_TYPE_ID;
                        bus.car = "bus " + route.number;
                        bus.latitude = stop.latitude;
                        bus.longitude = stop.longitude;
                        vehicles.add(bus);
                    }
                }
            }
        }
        return Map.of("vehicles", vehicles);
    }

    /**
     * The bus route that serves both ends of a trip: {route_suggests: [{route_id}], source_stop_id, dest_stop_id} with
     * the stops within 500 m of the departure and of the arrival, or null when no route has both.
     */
    synchronized Map<String, Object> routeBetween(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        // Routes are tried in list order and the first one with both a departure and an arrival
        // stop is returned; e.g. a trip from Lenina St to the Railway Station in Omsk gives route
        // 12 from stop 101 to 103.
        for (Route route : routes) {
            Place source = null, destination = null;
            for (Place stop : stops) {
                if (!route.stopIds.contains(stop.id)) continue;
                // A stop within 500 m of the departure counts only as the source, even if it is
                // also near the arrival; a later matching stop in the table replaces an earlier
                // one. The result also carries a readable message naming the bus and both stops.
                if (distance(fromLatitude, fromLongitude, stop.latitude, stop.longitude) <= 500) source = stop;
                else if (distance(toLatitude, toLongitude, stop.latitude, stop.longitude) <= 500) destination = stop;
            }
            if (source != null && destination != null) {
                return Map.of("route_suggests", List.of(Map.of("route_id", route.id)), "source_stop_id", source.id,
                        "dest_stop_id", destination.id, "message", "Bus " + route.number + " goes from " + source.name + " to " + destination.name);
            }
        }
        return null;
    }

    /** Road events are marked in the cities that have route transport (Omsk, Novosibirsk). */
    private Object roadEventSettings(String cityId) {
        // Enabled exactly for the omsk and novosibirsk ids; a null id gets disabled with no types.
        boolean enabled = cityId != null && (cityId.equals("omsk") || cityId.equals("novosibirsk"));
        return Map.of("enabled", enabled, "types", enabled ? ROAD_EVENT_TYPES : List.of());
    }

    /** {city_id} -> {events}: the road events marked in the city. */
    private synchronized Object roadEvents(TaxiServer.Request request) {
        City city = city(request.query.get("city_id"));
        List<RoadEvent> found = new ArrayList<>();
        for (RoadEvent event : roadEvents) {
            // Events are matched to the city by the city object that cityAt returns for their
            // point, so an event outside every circle is never listed, and an unknown city_id
            // lists none.
            if (city != null && city == cityAt(event.latitude, event.longitude)) found.add(event);
        }
        return Map.of("events", found);
    }

    /** {type, latitude, longitude, comment} -> the event; a type the service doesn't know is refused. */
    private synchronized Object addRoadEvent(TaxiServer.Request request) throws TaxiServer.Refusal {
        RoadEvent event = new RoadEvent();
        event.type = request.string("type");
        // The type is checked before an id is taken, so a refused event uses no id.
        if (!ROAD_EVENT_TYPES.contains(event.type)) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_BAD_REQUEST, "Unknown road event type");
        event.id = nextId++;
        event.latitude = request.body.get("latitude").getAsDouble();
        event.longitude = request.body.get("longitude").getAsDouble();
        event.comment = request.string("comment");
        roadEvents.add(event);
        return event;
    }

    /**
     * {city_id[, latitude, longitude]} -> a bundle whose parameters ask for the city's special
     * transport around the point (the city's centre without one); it runs on a route when a route
     * transport stop is within 500 m. A city without special transport is refused.
     */
    private synchronized Object createBundle(TaxiServer.Request request) throws TaxiServer.Refusal {
        // Unlike the GET handlers, city_id comes from the JSON body.
        City city = city(request.string("city_id"));
        boolean special = false;
        for (CrewType type : crewTypes(request.string("city_id"))) {
            special |= type.specialTransport;
        }
        // An unknown city gives no types and is refused here, before the null city is used below;
        // only Omsk gets past this.
        if (!special) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "special transport unavailable");
        double latitude = request.body.has("latitude") ? request.body.get("latitude").getAsDouble() : city.latitude();
        double longitude = request.body.has("longitude") ? request.body.get("longitude").getAsDouble() : city.longitude();
        Bundle bundle = new Bundle();
        bundle.bundleId = nextId++;
        for (Place stop : inCity(stops, city.id)) {
            // True when any of the city's stops lies within 500 m of the point.
            bundle.hasRoute |= distance(latitude, longitude, stop.latitude, stop.longitude) <= 500;
        }
        // %f writes six decimals with a dot, e.g. "54.988500"; lat, lon and crew_type_id are the
        // keys crews() reads.
        bundle.params = Map.of("lat", String.format(Locale.US, "%f", latitude), "lon", String.format(Locale.US, "%f", longitude),
                "crew_type_id", String.valueOf(SPECIAL_TYPE_ID), "city_id", city.id);
        bundles.put(bundle.bundleId, bundle);
        return bundle;
    }

    private synchronized Object bundle(TaxiServer.Request request) throws TaxiServer.Refusal {
        // The id is parsed from the query; one that no bundle took gives a 404 refusal.
        Bundle bundle = bundles.get(Long.parseLong(request.query.get("bundle_id")));
        if (bundle == null) throw new TaxiServer.Refusal(HttpURLConnection.HTTP_NOT_FOUND, "No such bundle");
        return bundle;
    }
}
