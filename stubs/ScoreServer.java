/*
 * Stand-in for the online score table that ScoreSubmitter.fetchCounts calls: an HTTP server on
 * localhost, plain Java. A GET /score?r=<record> carries the percent-encoded Base64 record: version,
 * table id, name, date, score and hash as ScoreSubmitter writes them. The hash is checked with the
 * game's Hasher, the score is kept (in memory) in its table, and the answer is one line
 * "rank|count|best|score" for that table. A bad record or hash gets status 400.
 * Start: java -cp target/classes ScoreServer [port], port 8765 by default.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public final class ScoreServer {

    private final Map<Integer, List<Integer>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("score server on http://localhost:" + port + "/score");
    }

    static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score", exchange -> {
            int status = 200;
            String reply;
            try {
                reply = scores.submit(exchange.getRequestURI().getRawQuery());
            } catch (Exception e) {
                status = 400;
                reply = "bad record";
            }
            byte[] body = (reply + "\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    synchronized String submit(String query) throws IOException {
        String record = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(record)));
        int version = in.readInt();
        int id = in.readInt();
        String name = in.readUTF();
        String date = in.readUTF();
        int score = in.readInt();
        if (version != 1 || !in.readUTF().equals(Hasher.hash(name + id + date + score))) {
            throw new IOException("bad hash");
        }
        List<Integer> table = tables.computeIfAbsent(id, k -> new ArrayList<>());
        table.add(score);
        int rank = 1;
        int best = score;
        for (int other : table) {
            rank += other > score ? 1 : 0;
            best = Math.max(best, other);
        }
        return rank + "|" + table.size() + "|" + best + "|" + score;
    }
}
