package de.velnevio.mpiwg.berlin.mpdl.stubs.digilib;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the digilib image server (its Scaler and Texter servlets), which can't be had here:
 * a JDK HTTP server on 127.0.0.1 serving the images below a base folder.
 * <ul>
 * <li>{@code /digitallibrary/servlet/Scaler?fn=&pn=&dw=&dh=&wx=&wy=&ww=&wh=&ws=&rot=&mo=&brgt=&cont=&rgbm=&rgba=}:
 * fn is a file, or a folder whose pn-th image (1-based, by name) is taken. The image is cropped to
 * the relative window wx, wy, ww, wh, mirrored (mo hmir, vmir), scaled to fit dw x dh times ws (not
 * scaled with mo clip), rotated by rot degrees; its pixels become p * 2^cont * rgbm + brgt + rgba.
 * The answer is a JPEG, or a PNG with mo png.</li>
 * <li>{@code /digitallibrary/servlet/Texter?fn=<folder>/index.meta}: that file, as XML.</li>
 * </ul>
 * Usage: {@code DigilibServer [port [base folder]]}, by default port 30050 and the folder
 * {@code webapp/WEB-INF/dataMpdl/digilib} of exist.home.
 */
public class DigilibServer {

	private final File baseDir;

	private DigilibServer(File baseDir) {
		this.baseDir = baseDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30050;
		File baseDir = args.length > 1 ? new File(args[1])
				: new File(System.getProperty("exist.home", "exist"), "webapp/WEB-INF/dataMpdl/digilib");
		start(port, baseDir);
		System.out.println("digilib stand-in: http://127.0.0.1:" + port + "/digitallibrary/servlet/Scaler and Texter, images of " + baseDir);
	}

	/**
	 * Starts the server on 127.0.0.1.
	 * 
	 * @param port
	 *            the port, 0 for a free one
	 */
	public static HttpServer start(int port, File baseDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		DigilibServer digilib = new DigilibServer(baseDir);
		server.createContext("/digitallibrary/servlet/Scaler", exchange -> digilib.answer(exchange, true));
		server.createContext("/digitallibrary/servlet/Texter", exchange -> digilib.answer(exchange, false));
		server.start();
		return server;
	}

	private void answer(HttpExchange exchange, boolean scaler) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		File file = new File(baseDir, p.getOrDefault("fn", ""));
		int status = 200;
		String type = "text/xml";
		byte[] body;
		try {
			if (scaler) {
				if (file.isDirectory()) {
					File[] pages = file.listFiles((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|gif|bmp)"));
					Arrays.sort(pages);
					file = pages[Integer.parseInt(p.getOrDefault("pn", "1")) - 1];
				}
				String mo = p.getOrDefault("mo", "");
				type = mo.contains("png") ? "image/png" : "image/jpeg";
				body = scale(ImageIO.read(file), p, mo, type.substring(6));
			} else {
				body = Files.readAllBytes(file.toPath());
			}
		} catch (IOException | IndexOutOfBoundsException e) {
			status = 404;
			type = "text/plain";
			body = ("not found: " + p.get("fn") + " page " + p.get("pn")).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 400;
			type = "text/plain";
			body = ("bad request: " + e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] scale(BufferedImage image, Map<String, String> p, String mo, String format) throws IOException {
		int width = image.getWidth();
		int height = image.getHeight();
		int x = Math.min(Math.round(number(p, "wx", 0) * width), width - 1);
		int y = Math.min(Math.round(number(p, "wy", 0) * height), height - 1);
		int w = Math.max(1, Math.min(Math.round(number(p, "ww", 1) * width), width - x));
		int h = Math.max(1, Math.min(Math.round(number(p, "wh", 1) * height), height - y));
		BufferedImage area = image.getSubimage(Math.max(x, 0), Math.max(y, 0), w, h);

		double factor = 1;
		if (!mo.contains("clip")) {
			float dw = number(p, "dw", 0);
			float dh = number(p, "dh", 0);
			factor = dw > 0 && dh > 0 ? Math.min(dw / w, dh / h) : dw > 0 ? dw / w : dh > 0 ? dh / h : 1;
		}
		factor *= number(p, "ws", 1);
		AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(number(p, "rot", 0)));
		t.scale(mo.contains("hmir") ? -factor : factor, mo.contains("vmir") ? -factor : factor);
		Rectangle2D bounds = t.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
		t.preConcatenate(AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));

		BufferedImage out = new BufferedImage(Math.max(1, (int) Math.round(bounds.getWidth())),
				Math.max(1, (int) Math.round(bounds.getHeight())), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, out.getWidth(), out.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(area, t, null);
		g.dispose();

		float contrast = (float) Math.pow(2, number(p, "cont", 0));
		float brightness = number(p, "brgt", 0);
		float[] multiply = rgb(p.get("rgbm"), 1);
		float[] add = rgb(p.get("rgba"), 0);
		for (int i = 0; i < 3; i++) {
			multiply[i] *= contrast;
			add[i] += brightness;
		}
		out = new RescaleOp(multiply, add, null).filter(out, null);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, format, bytes);
		return bytes.toByteArray();
	}

	private static float number(Map<String, String> p, String key, float otherwise) {
		String value = p.get(key);
		return value == null || value.isEmpty() ? otherwise : Float.parseFloat(value);
	}

	/** "r/g/b", or three times the default. */
	private static float[] rgb(String value, float otherwise) {
		if (value == null || value.isEmpty()) {
			return new float[] { otherwise, otherwise, otherwise };
		}
		String[] parts = value.split("/");
		return new float[] { Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), Float.parseFloat(parts[2]) };
	}

}
