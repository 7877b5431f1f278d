// Stand-in for the game's ranking server, which can't be had: it answers RankingClient's requests
// from memory, on this machine only. Start it with: java stubs/RankingServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {

    static final class User {
        final int id;
        final String nickname;
        final String password;

        User(int id, String nickname, String password) {
            this.id = id;
            this.nickname = nickname;
            this.password = password;
        }
    }

    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    // GameId -> (UserID -> best rank)
    private final Map<String, Map<Integer, Long>> ranks = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RankingServer rankings = new RankingServer();
        server.createContext("/", rankings::handle);
        server.start();
        System.out.println("Ranking stand-in listening on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body;
        synchronized (this) {
            body = answer(query);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> q) {
        String action = q.getOrDefault("Action", "");
        switch (action) {
            case "RegisterUser": {
                String nickname = q.getOrDefault("Nickname", "");
                if (usersByName.containsKey(nickname.toUpperCase())) {
                    return line("STATUS", "NicknameAlreadyExists");
                }
                User user = new User(usersById.size() + 1, nickname, q.getOrDefault("Password", ""));
                usersByName.put(nickname.toUpperCase(), user);
                usersById.put(user.id, user);
                return line("STATUS", "OK") + line("UserID", String.valueOf(user.id));
            }
            case "LoginUser": {
                User user = usersByName.get(q.getOrDefault("Nickname", "").toUpperCase());
                if (user == null) {
                    return line("STATUS", "InvalidLogin");
                }
                if (!user.password.equals(q.getOrDefault("Password", ""))) {
                    return line("STATUS", "InvalidPassword");
                }
                return line("STATUS", "OK") + line("UserID", String.valueOf(user.id));
            }
            case "SaveUserRank": {
                User user = usersById.get(parseInt(q.get("UserID")));
                if (user == null) {
                    return line("STATUS", "UnknownUserId");
                }
                long rank = Long.parseLong(q.getOrDefault("Rank", "0"));
                ranks.computeIfAbsent(q.getOrDefault("GameId", ""), k -> new HashMap<>())
                        .merge(user.id, rank, Math::max);
                return line("STATUS", "OK");
            }
            case "GetRankRange": {
                List<Map.Entry<Integer, Long>> list = sorted(q.get("GameId"));
                int start = Math.max(0, parseInt(q.get("RangeStart")));
                return listing(list, start);
            }
            case "GetRankVicinity": {
                List<Map.Entry<Integer, Long>> list = sorted(q.get("GameId"));
                int userId = parseInt(q.get("UserID"));
                int position = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getKey() == userId) {
                        position = i;
                    }
                }
                if (position < 0) {
                    return line("STATUS", "RankNotExists");
                }
                int start = Math.max(0, Math.min(position - PAGE / 2, list.size() - PAGE));
                return listing(list, start);
            }
            default:
                return line("STATUS", "UnknownAction");
        }
    }

    private static final int PAGE = 10;

    // STATUS, First (the rank of the first entry minus one) and up to PAGE nickname=score lines.
    private String listing(List<Map.Entry<Integer, Long>> list, int start) {
        StringBuilder body = new StringBuilder(line("STATUS", "OK") + line("First", String.valueOf(start)));
        for (int i = start; i < Math.min(list.size(), start + PAGE); i++) {
            body.append(line(usersById.get(list.get(i).getKey()).nickname, String.valueOf(list.get(i).getValue())));
        }
        return body.toString();
    }

    private List<Map.Entry<Integer, Long>> sorted(String gameId) {
        List<Map.Entry<Integer, Long>> list = new ArrayList<>(ranks.getOrDefault(gameId, new HashMap<>()).entrySet());
        list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return list;
    }

    private static String line(String key, String value) {
        return key + "=" + value + "\r\n";
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
