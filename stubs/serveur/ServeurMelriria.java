/*
 * Stand-in for the Melriria server, the desktop program, which can't be had here. It listens on
 * this machine only (127.0.0.1), prints its port and its 6-digit pairing code, answers POST
 * /jumeler with the vault code it generated when the code matches, and keeps each vault's sealed
 * blobs in order for /tas: POST adds one blob a line, GET ?depuis=N gives "seq blob" lines after N.
 * It can't open the blobs: it never has the key, only the vault code it hands to paired devices.
 *
 * Start: java stubs/serveur/ServeurMelriria.java [port]   (47910 by default, 0 for a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ServeurMelriria {
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final int PAGE = 200;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 47910;
        SecureRandom hasard = new SecureRandom();
        String code = String.format("%06d", hasard.nextInt(1_000_000));
        StringBuilder coffre = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if (i > 0 && i % 4 == 0) coffre.append('-');
            coffre.append(ALPHABET.charAt(hasard.nextInt(32)));
        }
        Map<String, List<String>> tas = new HashMap<>();

        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serveur.createContext("/jumeler", e -> {
            String corps = lire(e).trim();
            if (!"POST".equals(e.getRequestMethod())) repondre(e, 405, "POST seulement");
            else if (corps.equals(code)) repondre(e, 200, coffre.toString());
            else repondre(e, 403, "Code refusé par le serveur");
        });
        serveur.createContext("/tas/", e -> {
            String id = e.getRequestURI().getPath().substring("/tas/".length());
            String corps = lire(e);
            synchronized (tas) {
                List<String> blobs = tas.computeIfAbsent(id, k -> new ArrayList<>());
                if ("POST".equals(e.getRequestMethod())) {
                    for (String ligne : corps.split("\n")) if (!ligne.isBlank()) blobs.add(ligne.trim());
                    repondre(e, 200, "ok");
                    return;
                }
                String requete = e.getRequestURI().getQuery();
                int depuis = requete != null && requete.startsWith("depuis=")
                    ? Integer.parseInt(requete.substring("depuis=".length())) : 0;
                StringBuilder sortie = new StringBuilder();
                for (int i = Math.max(depuis, 0); i < Math.min(blobs.size(), depuis + PAGE); i++)
                    sortie.append(i + 1).append(' ').append(blobs.get(i)).append('\n');
                repondre(e, 200, sortie.toString());
            }
        });
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.start();
        System.out.println("port " + serveur.getAddress().getPort());
        System.out.println("code " + code);
        System.out.flush();
    }

    static String lire(HttpExchange e) throws IOException {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void repondre(HttpExchange e, int statut, String texte) throws IOException {
        byte[] octets = texte.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        e.sendResponseHeaders(statut, octets.length == 0 ? -1 : octets.length);
        if (octets.length > 0) e.getResponseBody().write(octets);
        e.close();
    }
}
