// Replacement for the Pixabay image search (ServicesHandler.PIXA_API_URL, set by the system
// property pixabay.api.url): searches a small catalogue of placeholder images by their tags, on
// loopback, and serves the images, solid-colour PNGs made here.
package com.cyrifen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Unlike Pixabay's API, which requires a key and answers total, totalHits and many fields per hit,
 * this stub ignores any key. It answers only hits, each with just previewURL and webformatURL,
 * both pointing back at this server.
 */
public class PixabayServer {
    private record Image(String name, int rgb, String tags) {}

    private static final List<Image> CATALOGUE = List.of(
            new Image("sunset", 0xF08030, "sunset sky evening summer"),
            new Image("sea", 0x2070C0, "sea beach water summer holiday"),
            new Image("forest", 0x307030, "forest trees nature green"),
            new Image("snow", 0xE8F0F8, "snow winter christmas mountain"),
            new Image("party", 0xC03090, "party birthday celebration wedding"),
            new Image("night", 0x101848, "night sky stars city"));

    private String baseUrl;

    /** Starts the server on a free loopback port and returns its base URL. */
    public String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/api/", this::search);
        server.createContext("/images/", this::image);
        server.start();
        return baseUrl;
    }

    /** The images whose tags hold every word of q, a page of per_page of them. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = Exchanges.query(exchange);
        List<String> words = Arrays.asList(query.getOrDefault("q", "").toLowerCase().split("\\s+"));
        List<Image> found = new ArrayList<>();
        for (Image image : CATALOGUE) {
            if (words.stream().allMatch(image.tags::contains)) {
                found.add(image);
            }
        }
        // Pixabay rejects a per_page outside 3 to 200, while this stub takes any number; the
        // default of 20 is the same.
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray hits = new JsonArray();
        for (Image image : found.subList(Math.min((page - 1) * perPage, found.size()), Math.min(page * perPage, found.size()))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("previewURL", baseUrl + "/images/" + image.name + "_150.png");
            hit.addProperty("webformatURL", baseUrl + "/images/" + image.name + "_640.png");
            hits.add(hit);
        }
        JsonObject answer = new JsonObject();
        answer.add("hits", hits);
        Exchanges.sendJson(exchange, 200, answer.toString());
    }

    /** /images/{name}_{width}.png: the image's colour, width by two thirds of it. */
    private void image(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring("/images/".length());
        String name = file.substring(0, file.indexOf('_'));
        int width = Integer.parseInt(file.substring(file.indexOf('_') + 1, file.indexOf('.')));
        for (Image image : CATALOGUE) {
            if (image.name.equals(name)) {
                Exchanges.send(exchange, 200, "image/png", png(width, width * 2 / 3, image.rgb));
                return;
            }
        }
        Exchanges.sendJson(exchange, 404, "\"no such image\"");
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        // Each row: filter type 0, then red, green and blue of each pixel.
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width, height, 8 bits a sample, colour type 2 (RGB), then no interlace.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
