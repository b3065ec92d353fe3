/*
 * Stand-in for the ad SDK's API server (an outside service, not rebuilt here): a small HTTP server
 * on 127.0.0.1 at a free port. Under {base}/{game}/ it answers init from its settings, float units
 * and the delivery of unit files from a folder of its own, and takes every POST (events,
 * deathstar, beacons), keeping what came.
 */
package adapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdApiServer
{
    /** One request the server took: its method, path below the API base, query, form fields and headers. */
    public static class Received
    {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> fields;
        public final Headers headers;

        Received(String method, String path, String query, Map<String, String> fields, Headers headers)
        {
            this.method = method;
            this.path = path;
            this.query = query;
            this.fields = fields;
            this.headers = headers;
        }

        @Override
        public String toString()
        {
            return method + " " + path + (query != null ? "?" + query : "") + (fields.isEmpty() ? "" : " " + fields);
        }
    }

    private static final String API_PATH = "/v1.5";

    private final HttpServer server;
    private final File folder;
    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    // The init answer: theme id (null for none), random id, expiry, beacons, DeathStar settings.
    public String themeId = "1001";
    public String randomId = "a1";
    public long expiry = System.currentTimeMillis() + 24L * 3600 * 1000;
    public JSONArray beacons = new JSONArray();
    public JSONObject deathstar = new JSONObject();

    private int failures;

    public AdApiServer(File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getBase()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API_PATH;
    }

    /** The next count requests are answered with a server error. */
    public synchronized void failNext(int count)
    {
        failures = count;
    }

    private synchronized boolean takeFailure()
    {
        return failures > 0 && failures-- > 0;
    }

    public List<Received> received(String endpoint)
    {
        List<Received> matching = new ArrayList<Received>();
        synchronized (received)
        {
            for (Received request : received)
            {
                if (request.path.equals(endpoint) || request.path.endsWith("/" + endpoint) || request.path.contains("/" + endpoint + "/"))
                {
                    matching.add(request);
                }
            }
        }
        return matching;
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), path.startsWith(API_PATH) ? path.substring(API_PATH.length()) : path,
                exchange.getRequestURI().getRawQuery(), formFields(body), exchange.getRequestHeaders()));
        try
        {
            if (takeFailure())
            {
                send(exchange, 500, "failing as asked".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // {base}/{game}/{endpoint}/...
            String[] parts = path.startsWith(API_PATH + "/") ? path.substring(API_PATH.length() + 1).split("/", 3) : new String[0];
            String endpoint = parts.length > 1 ? parts[1] : "";
            if ("POST".equals(exchange.getRequestMethod()))
            {
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            }
            else if (endpoint.equals("init"))
            {
                send(exchange, 200, initAnswer().toString().getBytes(StandardCharsets.UTF_8));
            }
            else if (endpoint.equals("float") && parts.length == 3)
            {
                String[] themeAndUnit = parts[2].split("/", 2);
                JSONObject answer = floatAnswer(parts[0], themeAndUnit[0], themeAndUnit[1]);
                send(exchange, answer != null ? 200 : 404, answer != null ? answer.toString().getBytes(StandardCharsets.UTF_8) : new byte[0]);
            }
            else if (endpoint.equals("delivery") && parts.length == 3)
            {
                File file = new File(folder, URLDecoder.decode(parts[2].split("/", 2)[1], "UTF-8"));
                boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
                send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
            }
            else
            {
                send(exchange, 404, new byte[0]);
            }
        }
        catch (JSONException e)
        {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject initAnswer() throws JSONException
    {
        JSONObject answer = new JSONObject();
        if (themeId != null)
        {
            answer.put("theme_id", themeId + "-" + randomId);
        }
        answer.put("random", randomId);
        answer.put("expiry", expiry);
        answer.put("beacons", beacons);
        answer.put("events", new JSONObject().put("deathstar", deathstar));
        return answer;
    }

    /**
     * A float unit is the folder's file named after it (any extension but .html): the creative, with
     * its checksum; the unit's .html file, if any, is its engagement page.
     */
    private JSONObject floatAnswer(String game, String theme, String unit) throws JSONException, IOException
    {
        File[] files = folder.listFiles();
        if (files == null) return null;
        String delivery = getBase() + "/" + game + "/delivery/" + theme + "/";
        JSONObject answer = null;
        for (File file : files)
        {
            String name = file.getName();
            if (name.startsWith(unit + ".") && !name.endsWith(".html"))
            {
                answer = new JSONObject().put("creative", delivery + name).put("checksum", md5(file));
            }
        }
        if (answer != null && new File(folder, unit + ".html").isFile())
        {
            answer.put("url", delivery + unit + ".html");
        }
        return answer;
    }

    private static String md5(File file) throws IOException
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
            {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    private static Map<String, String> formFields(String body) throws IOException
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (body.isEmpty()) return fields;
        for (String pair : body.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
