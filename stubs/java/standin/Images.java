// Part of the community stand-in server (see CommunityServer): the image store, served as raw
// bytes at GET /images/<name>, outside the JSON envelope. A resized URL's query (w, h) is taken,
// and the stored image is served as it is: the client scales it down to fit. It starts with a
// placeholder icon for each game of games.json, whose icon_url it makes absolute.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Images {
    private static final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();
    private static String base;

    static void register(CommunityServer server) throws Exception {
        base = "http://localhost:" + server.getPort() + "/images/";
        server.context("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] image = store.get(exchange.getRequestURI().getPath().substring("/images/".length()));
                if (image == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", image[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
                    exchange.sendResponseHeaders(200, image.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(image);
                }
                exchange.close();
            }
        });
        for (int i = 0; i < Games.games.length(); i++) {
            JSONObject game = Games.games.getJSONObject(i);
            String name = game.getString("icon_url").replaceFirst("^images/", "");
            game.put("icon_url", put(name, placeholder(i * 360 / Games.games.length())));
        }
    }

    /**
     * Stores an image (PNG or JPEG bytes) under a name such as "avatar/u1.jpg", replacing what
     * the name held.
     * @return the image's absolute URL
     */
    public static String put(String name, byte[] image) {
        store.put(name, image);
        return base + name;
    }

    /**
     * A 96 by 96 PNG of one colour, of the given hue in degrees.
     */
    static byte[] placeholder(int hue) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, java.awt.Color.HSBtoRGB(hue / 360f, 0.55f, 0.85f));
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
