// Stand-in for the exam server (card layout look-up) and for the remote
// handwritten-digit recogniser, which can't be had here. Runs on the JDK's
// built-in HTTP server, bound to 127.0.0.1.
package examserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExamServer {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private static final int W = 20;
    private static final int H = 30;

    private static Mat[] templates;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: ExamServer <port> <layoutDir>");
            return;
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ExamServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File layoutDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", new CardHandler(layoutDir));
        server.createContext("/recognize", new RecognizeHandler());
        ExecutorService pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "exam-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.start();
        return server;
    }

    static class CardHandler implements HttpHandler {
        private final File layoutDir;

        CardHandler(File layoutDir) {
            this.layoutDir = layoutDir;
        }

        public void handle(HttpExchange ex) throws IOException {
            try {
                Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
                String name = q.get("cardnum");
                if (name == null) {
                    name = q.get("shortcode");
                }
                if (!"esapi/exam/getCardInfo".equals(q.get("r")) || name == null || name.isEmpty()
                        || name.contains("/") || name.contains("\\") || name.contains("..")) {
                    send(ex, 404, "{\"error\": \"not found\"}");
                    return;
                }
                File f = new File(layoutDir, name + ".json");
                if (!f.isFile()) {
                    System.out.println("ExamServer: no layout " + f);
                    send(ex, 404, "{\"error\": \"not found\"}");
                    return;
                }
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                JSONObject data = new JSONObject();
                data.put("cardCode", text);
                JSONObject body = new JSONObject();
                body.put("data", data);
                send(ex, 200, body.toString());
            } catch (RuntimeException e) {
                send(ex, 500, "{\"error\": \"" + e + "\"}");
            }
        }
    }

    static class RecognizeHandler implements HttpHandler {
        public void handle(HttpExchange ex) throws IOException {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                readAll(ex.getRequestBody());
                send(ex, 405, "{\"error\": \"POST only\"}");
                return;
            }
            JSONArray list;
            try {
                String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                list = new JSONObject(text).getJSONArray("imgList");
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\": \"bad request\"}");
                return;
            }
            JSONArray out = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                JSONObject r = new JSONObject();
                r.put("path", item.optString("name", ""));
                r.put("num", recognize(item.optString("img", "")));
                out.put(r);
            }
            JSONObject body = new JSONObject();
            body.put("data", out);
            send(ex, 200, body.toString());
        }
    }

    /** Recognises one digit from a base64 image; -1 when it can't be read or has no ink. */
    static int recognize(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        if (bytes.length == 0) {
            return -1;
        }
        Mat gray = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_GRAYSCALE);
        if (gray.empty()) {
            return -1;
        }
        Mat sample = normalize(gray);
        if (sample == null) {
            return -1;
        }
        Mat[] t = getTemplates();
        // normalized correlation: a thin stroke gives a faint image but the same shape
        int best = -1;
        double bestScore = -2;
        Mat result = new Mat();
        for (int d = 0; d < 10; d++) {
            Imgproc.matchTemplate(sample, t[d], result, Imgproc.TM_CCOEFF_NORMED);
            double score = result.get(0, 0)[0];
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        return best;
    }

    private static synchronized Mat[] getTemplates() {
        if (templates == null) {
            Mat[] t = new Mat[10];
            for (int d = 0; d < 10; d++) {
                Mat img = new Mat(80, 60, CvType.CV_8UC1, new Scalar(255));
                Imgproc.putText(img, String.valueOf(d), new Point(8, 64),
                        Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(0), 5);
                t[d] = normalize(img);
            }
            templates = t;
        }
        return templates;
    }

    /**
     * Gray image to a W x H float image of the ink (ink = 1): Otsu threshold,
     * ink bounding box padded to the W:H aspect, resized and blurred a little.
     */
    static Mat normalize(Mat gray) {
        Core.MinMaxLocResult mm = Core.minMaxLoc(gray);
        if (mm.maxVal - mm.minVal < 40) {
            return null;
        }
        Mat bin = new Mat();
        Imgproc.threshold(gray, bin, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
        Mat points = new Mat();
        Core.findNonZero(bin, points);
        if (points.empty()) {
            return null;
        }
        Rect box = Imgproc.boundingRect(points);
        Mat crop = new Mat(bin, box);
        // pad to the W:H aspect so thin digits like 1 stay thin
        int padX = 0;
        int padY = 0;
        if (box.width * H < box.height * W) {
            padX = (box.height * W / H - box.width) / 2;
        } else {
            padY = (box.width * H / W - box.height) / 2;
        }
        Mat padded = new Mat();
        Core.copyMakeBorder(crop, padded, padY, padY, padX, padX, Core.BORDER_CONSTANT, new Scalar(0));
        Mat small = new Mat();
        Imgproc.resize(padded, small, new Size(W, H), 0, 0, Imgproc.INTER_AREA);
        Mat f = new Mat();
        small.convertTo(f, CvType.CV_32F, 1.0 / 255);
        Imgproc.GaussianBlur(f, f, new Size(3, 3), 0);
        return f;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // skip a malformed pair
            }
        }
        return q;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
