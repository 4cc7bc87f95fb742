/*
 * A stand-in for the recipe web service the app talks to, which is not to be had here. One small
 * HTTP server (the JDK's com.sun.net.httpserver) that answers every path the app calls, whatever
 * the host, reached through the JVM's HTTP proxy setting (http.proxyHost / http.proxyPort). Its
 * data is stubs/recipes.xml. Searches filter, page and count; ratings, emails, the recipe box and
 * photo uploads change its state; photos are JPEGs it draws at the asked width. Sign-in is a plain
 * stand-in: any non-empty user name and password get a token, and calls that take a token refuse
 * an unknown one.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecipeWebService {
	static class Recipe {
		int id, category, votes, prints;
		double rating;
		String title, desc, directions, added;
		List<Integer> photos = new ArrayList<>();
		List<String[]> lines = new ArrayList<>(); // amount, measure, ingredient_id, name, preparation
	}

	private final HttpServer server;
	private final Map<Integer, String> categories = new HashMap<>();
	private final Map<Integer, Recipe> recipes = new HashMap<>();
	private final Map<Integer, byte[]> uploads = new HashMap<>();
	private int nextPhotoId = 6000;
	/** token to user name */
	public final Map<String, String> tokens = new HashMap<>();
	/** user name to the ids in that user's recipe box, in the order added */
	public final Map<String, Set<Integer>> boxes = new HashMap<>();
	/** "user name:recipe id" of each recipe emailed */
	public final List<String> emails = new ArrayList<>();
	/** paths and queries asked for, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public RecipeWebService(File data) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data).getDocumentElement();
		NodeList nl = root.getElementsByTagName("category");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			categories.put(Integer.parseInt(e.getAttribute("id")), e.getAttribute("name"));
		}
		nl = root.getElementsByTagName("recipe");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			Recipe r = new Recipe();
			r.id = Integer.parseInt(e.getAttribute("id"));
			r.category = Integer.parseInt(e.getAttribute("category"));
			r.rating = Double.parseDouble(e.getAttribute("rating"));
			r.votes = Integer.parseInt(e.getAttribute("votes"));
			r.prints = Integer.parseInt(e.getAttribute("prints"));
			r.added = e.getAttribute("added");
			for (String p : e.getAttribute("photos").split(",")) {
				if (!p.isEmpty()) r.photos.add(Integer.parseInt(p));
			}
			r.title = child(e, "title");
			r.desc = child(e, "desc");
			r.directions = child(e, "directions");
			NodeList lines = e.getElementsByTagName("line");
			for (int j = 0; j < lines.getLength(); j++) {
				Element l = (Element) lines.item(j);
				r.lines.add(new String[] { l.getAttribute("amount"), l.getAttribute("measure"),
						l.getAttribute("ingredient_id"), l.getAttribute("name"), l.getAttribute("preparation") });
			}
			recipes.put(r.id, r);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A recipe's average rating and votes, as the service holds them now. */
	public synchronized String rating(int id) {
		Recipe r = recipes.get(id);
		return String.format(Locale.ROOT, "%.2f/%d", r.rating, r.votes);
	}

	/** The photo ids of a recipe, uploads included. */
	public synchronized List<Integer> photos(int id) {
		return new ArrayList<>(recipes.get(id).photos);
	}

	private static String child(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> params(HttpExchange ex) {
		Map<String, String> p = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) return p;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static int intParam(Map<String, String> p, String name, int fallback) {
		return number(p.get(name), fallback);
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void text(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = params(ex);
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				requests.add(ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery());
				route(ex, path, p, body);
			}
		} catch (RuntimeException e) {
			text(ex, 500, "text/plain", e.toString());
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> p, byte[] body) throws IOException {
		String q = p.getOrDefault("q", "").toLowerCase(Locale.ROOT);
		int n = intParam(p, "n", intParam(p, "limit", 25));
		int page = intParam(p, "page", 1);
		String user = tokens.get(p.get("token"));
		if (path.equals("/android/search_recipes")) {
			list(ex, matching(r -> hasWords(q, r.title + " " + r.desc + " " + ingredients(r)), byId()), n, page);
		} else if (path.equals("/android/search_titles")) {
			list(ex, matching(r -> hasWords(q, r.title), byId()), n, page);
		} else if (path.equals("/android/category_recipes")) {
			int id = intParam(p, "id", 0);
			list(ex, matching(r -> r.category == id, byId()), n, page);
		} else if (path.equals("/android/search_ingredients")) {
			list(ex, matching(r -> hasIngredients(q, r), byId()), n, page);
		} else if (path.equals("/android/search_category")) {
			categoryList(ex, q);
		} else if (path.equals("/android/top_10_rated")) {
			list(ex, matching(r -> true, Comparator.comparingDouble((Recipe r) -> -r.rating)), n, 1);
		} else if (path.equals("/android/top_10_printed")) {
			list(ex, matching(r -> true, Comparator.comparingInt((Recipe r) -> -r.prints)), n, 1);
		} else if (path.equals("/android/latest_photos")) {
			list(ex, matching(r -> !r.photos.isEmpty(), Comparator.comparingInt((Recipe r) -> -latestPhoto(r))), n, 1);
		} else if (path.equals("/android/most_recent")) {
			list(ex, matching(r -> true, Comparator.comparing((Recipe r) -> r.added).reversed()), n, 1);
		} else if (path.startsWith("/android/recipe/")) {
			recipe(ex, recipes.get(number(path.substring(16), 0)));
		} else if (path.equals("/android/get_xl")) {
			int id = intParam(p, "id", 0);
			if (recipeOfPhoto(id) == null) text(ex, 404, "text/plain", "No photo " + id);
			else text(ex, 200, "text/plain", md5("xl-" + id));
		} else if (path.startsWith("/images/r/")) {
			String[] parts = path.substring(10).replace(".jpg", "").split("/");
			photo(ex, number(parts[parts.length - 1], 0), number(parts[0], 0));
		} else if (path.startsWith("/images/recipes/xl_")) {
			String md5 = path.substring(19).replace(".jpg", "");
			int found = 0;
			for (Recipe r : recipes.values()) {
				for (int id : r.photos) if (md5("xl-" + id).equals(md5)) found = id;
			}
			photo(ex, found, 1024);
		} else if (path.equals("/android/auth")) {
			String name = p.getOrDefault("username", "");
			if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
				text(ex, 403, "text/plain", "Refused");
			} else {
				String token = UUID.randomUUID().toString();
				tokens.put(token, name);
				text(ex, 200, "text/plain", token);
			}
		} else if (path.equals("/android/submit_rating")) {
			Recipe r = recipes.get(intParam(p, "id", 0));
			double rating = Double.parseDouble(p.getOrDefault("rating", "0"));
			if (p.containsKey("token") && !p.get("token").isEmpty() && user == null) {
				text(ex, 403, "text/plain", "Unknown token");
			} else if (r == null || rating < 1 || rating > 5) {
				text(ex, 400, "text/plain", "Bad rating");
			} else {
				r.rating = (r.rating * r.votes + rating) / (r.votes + 1);
				r.votes++;
				text(ex, 200, "text/plain", "OK");
			}
		} else if (path.equals("/android/recipe_box")) {
			if (user == null) {
				text(ex, 403, "text/plain", "Unknown token");
			} else {
				text(ex, 200, "application/json", boxes.getOrDefault(user, Set.of()).toString().replace(" ", ""));
			}
		} else if (path.equals("/android/add_to_box") || path.equals("/android/remove_from_box")
				|| path.equals("/android/email_to_myself") || path.equals("/android/upload_photo")) {
			Recipe r = recipes.get(intParam(p, "id", 0));
			if (user == null) {
				text(ex, 403, "text/plain", "Unknown token");
			} else if (r == null) {
				text(ex, 404, "text/plain", "No recipe " + p.get("id"));
			} else if (path.endsWith("add_to_box")) {
				boxes.computeIfAbsent(user, u -> new LinkedHashSet<>()).add(r.id);
				text(ex, 200, "text/plain", "OK");
			} else if (path.endsWith("remove_from_box")) {
				boxes.computeIfAbsent(user, u -> new LinkedHashSet<>()).remove(r.id);
				text(ex, 200, "text/plain", "OK");
			} else if (path.endsWith("email_to_myself")) {
				emails.add(user + ":" + r.id);
				text(ex, 200, "text/plain", "OK");
			} else if (ImageIO.read(new java.io.ByteArrayInputStream(body)) == null) {
				text(ex, 400, "text/plain", "Not an image");
			} else {
				int id = nextPhotoId++;
				uploads.put(id, body);
				r.photos.add(id);
				text(ex, 200, "text/plain", "Photo " + id + " added to " + r.title);
			}
		} else {
			text(ex, 404, "text/plain", "No such path: " + path);
		}
	}

	private static boolean hasWords(String q, String text) {
		String t = text.toLowerCase(Locale.ROOT);
		for (String w : q.trim().split("\\s+")) {
			if (!t.contains(w)) return false;
		}
		return !q.isBlank();
	}

	private static String ingredients(Recipe r) {
		StringBuilder sb = new StringBuilder();
		for (String[] l : r.lines) sb.append(l[3]).append(' ');
		return sb.toString();
	}

	private static boolean hasIngredients(String q, Recipe r) {
		for (String want : q.split(",")) {
			boolean found = false;
			for (String[] l : r.lines) found |= l[3].toLowerCase(Locale.ROOT).contains(want.trim());
			if (!found || want.isBlank()) return false;
		}
		return true;
	}

	private static int latestPhoto(Recipe r) {
		return r.photos.stream().mapToInt(Integer::intValue).max().orElse(0);
	}

	private static Comparator<Recipe> byId() {
		return Comparator.comparingInt((Recipe r) -> r.id);
	}

	private List<Recipe> matching(Predicate<Recipe> filter, Comparator<Recipe> order) {
		List<Recipe> found = new ArrayList<>();
		for (Recipe r : recipes.values()) {
			if (filter.test(r)) found.add(r);
		}
		found.sort(order.thenComparing(byId()));
		return found;
	}

	private Recipe recipeOfPhoto(int photo_id) {
		for (Recipe r : recipes.values()) {
			if (r.photos.contains(photo_id)) return r;
		}
		return null;
	}

	/** One page of a recipe list; sort_order is the row's place in the whole result. */
	private void list(HttpExchange ex, List<Recipe> found, int n, int page) throws IOException {
		StringBuilder sb = new StringBuilder("<recipes><count>" + found.size() + "</count>");
		for (int i = (page - 1) * n; i < Math.min(found.size(), page * n); i++) {
			Recipe r = found.get(i);
			sb.append("<recipe><id>").append(r.id).append("</id><title>").append(xml(r.title))
					.append("</title><rating>").append(r.rating).append("</rating><desc>").append(xml(r.desc))
					.append("</desc><photo_id>").append(r.photos.isEmpty() ? 0 : r.photos.get(0))
					.append("</photo_id><sort_order>").append(i + 1).append("</sort_order></recipe>");
		}
		text(ex, 200, "text/xml", sb.append("</recipes>").toString());
	}

	private void categoryList(HttpExchange ex, String q) throws IOException {
		StringBuilder rows = new StringBuilder();
		int count = 0;
		for (Map.Entry<Integer, String> c : categories.entrySet()) {
			if (!c.getValue().toLowerCase(Locale.ROOT).contains(q.trim()) || q.isBlank()) continue;
			int recipeCount = matching(r -> r.category == c.getKey(), byId()).size();
			rows.append("<category><id>").append(c.getKey()).append("</id><name>").append(xml(c.getValue()))
					.append("</name><recipe_count>").append(recipeCount).append("</recipe_count></category>");
			count++;
		}
		text(ex, 200, "text/xml", "<categories><count>" + count + "</count>" + rows + "</categories>");
	}

	private void recipe(HttpExchange ex, Recipe r) throws IOException {
		if (r == null) {
			text(ex, 404, "text/plain", "No such recipe");
			return;
		}
		StringBuilder photos = new StringBuilder();
		for (int id : r.photos) photos.append(photos.length() > 0 ? "," : "").append(id);
		StringBuilder sb = new StringBuilder("<recipes><recipe><id>" + r.id + "</id><title>" + xml(r.title)
				+ "</title><rating>" + r.rating + "</rating><url>http://cookbook.example/recipe/" + r.id
				+ "</url><desc>" + xml(r.desc) + "</desc><photo_id>" + (r.photos.isEmpty() ? 0 : r.photos.get(0))
				+ "</photo_id><photos>" + photos + "</photos><ingredients>" + xml(ingredients(r).trim())
				+ "</ingredients><directions>" + xml(r.directions) + "</directions><use_freeform>0</use_freeform>");
		for (int i = 0; i < r.lines.size(); i++) {
			String[] l = r.lines.get(i);
			sb.append("<ingredient_line><amount>").append(xml(l[0])).append("</amount><measure>").append(xml(l[1]))
					.append("</measure><ingredient_id>").append(l[2]).append("</ingredient_id><name>").append(xml(l[3]))
					.append("</name><preparation>").append(xml(l[4])).append("</preparation><sort_order>").append(i + 1)
					.append("</sort_order></ingredient_line>");
		}
		text(ex, 200, "text/xml", sb.append("</recipe></recipes>").toString());
	}

	/** A photo at a width: the uploaded JPEG, or a drawn one whose colour comes from its id. */
	private void photo(HttpExchange ex, int id, int width) throws IOException {
		if (recipeOfPhoto(id) == null || width <= 0 || width > 2048) {
			text(ex, 404, "text/plain", "No such photo");
			return;
		}
		if (uploads.containsKey(id)) {
			send(ex, 200, "image/jpeg", uploads.get(id));
			return;
		}
		BufferedImage img = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((id % 17) / 17f, 0.6f, 0.9f)));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
