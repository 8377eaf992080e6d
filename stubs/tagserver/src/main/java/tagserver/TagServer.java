// Stand-in for the tag server, which is not part of this code: a small in-memory server for EvviNor's tags.

package tagserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the tag server, which is not part of this code. It keeps tag instances in memory
 * while it runs and answers the GET requests that selroto.SelroTo sends, on any path, with a JSON
 * body and HTTP 200:
 * action=add or action=remove with user, key and tag, and action=get for every user's tags.
 */
public class TagServer implements HttpHandler {

    // each instance holds "key", "user" and "tag"; a repeat is kept as another instance
    private ArrayList<Map<String, String>> tags = new ArrayList<Map<String, String>>();
    private Gson gson = new Gson();
    private HttpServer server;

    /**
     * Starts a server on 127.0.0.1.
     *
     * @param port the port to listen on, or 0 for any free port.
     */
    public static TagServer start(int port) throws IOException {

        TagServer tagServer = new TagServer();
        tagServer.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        tagServer.server.createContext("/", tagServer);
        tagServer.server.start();
        return tagServer;
    }

    /**
     * @return The port the server listens on.
     */
    public int getPort() {

        return server.getAddress().getPort();
    }

    public void stop() {

        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {

        Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = gson.toJson(answer(parameters)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Reads form-encoded pairs. A name given twice keeps its first value.
     */
    private static Map<String, String> parse(String query) {

        Map<String, String> parameters = new HashMap<String, String>();
        if (query == null) {
            return parameters;
        }
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                String name = URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
                parameters.putIfAbsent(name, value);
            }
        }
        return parameters;
    }

    private synchronized Map<String, Object> answer(Map<String, String> parameters) {

        String action = parameters.get("action");
        if (action == null) {
            return reply(false, "Missing parameter: action");
        }
        if (action.equals("get")) {
            Map<String, Object> answer = reply(true, "");
            answer.put("data", new ArrayList<Map<String, String>>(tags));
            return answer;
        }
        if (!action.equals("add") && !action.equals("remove")) {
            return reply(false, "Unknown action: " + action);
        }
        Map<String, String> instance = new LinkedHashMap<String, String>();
        for (String name : new String[] {"key", "user", "tag"}) {
            if (parameters.get(name) == null) {
                return reply(false, "Missing parameter: " + name);
            }
            instance.put(name, parameters.get(name));
        }
        if (action.equals("add")) {
            tags.add(instance);
            return reply(true, "Tag added");
        }
        // removes one equal instance
        if (tags.remove(instance)) {
            return reply(true, "Tag removed");
        }
        return reply(false, "No tag " + instance.get("tag") + " by " + instance.get("user")
                + " on " + instance.get("key"));
    }

    private static Map<String, Object> reply(boolean success, String message) {

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("success", success);
        answer.put("message", message);
        return answer;
    }

    /**
     * Starts the server on the port given as the only argument.
     */
    public static void main(String[] args) throws IOException {

        if (args.length != 1) {
            System.err.println("Usage: TagServer PORT");
            System.exit(2);
        }
        TagServer tagServer = start(Integer.parseInt(args[0]));
        System.out.println("Tag server listening on http://127.0.0.1:" + tagServer.getPort() + "/");
    }
}
