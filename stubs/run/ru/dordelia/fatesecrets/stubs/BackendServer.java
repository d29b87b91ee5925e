/*
 * handle merges query and form-body parameters into one map, and the body wins when a name appears
 * in both. The update check, the bundle, anonymous login (which records a new session id) and
 * push-token registration need no session. Any other path needs an X-Session-ID header naming a
 * recorded session, or it gets error 2. compute turns the parameters into a sum, which reduce
 * brings to one digit, and the answer's text comes from MEANINGS. A Refused thrown by the helpers
 * becomes its error code in a 200 answer. A JSON or other runtime failure gives status 500 with an
 * empty object.
 */
package ru.dordelia.fatesecrets.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend and its update server, which can't be reached from here: one
 * small HTTP server on 127.0.0.1 that computes the numbers itself. reduce adds the digits until one
 * is left; a letter counts its place in its alphabet (Russian or Latin). Errors: 2 no session,
 * 7 missing parameter, 18 bad name, 22 receipt of another product, 30 floor out of range, 31 no
 * street. The "about" texts of static/bundle come from bundle.json beside this file.
 */
public class BackendServer {
	private static final String RUSSIAN = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String LATIN = "abcdefghijklmnopqrstuvwxyz";
	private static final String VOWELS = "аеёиоуыэюяaeiouy";
	private static final String[] MEANINGS = {"", "лидерство и независимость", "партнерство и дипломатия",
		"творчество и общение", "труд и порядок", "свобода и перемены", "забота и ответственность",
		"мудрость и самопознание", "сила и успех", "служение и завершение"};

	private final HttpServer server;
	private final String bundle;
	/** Builds below this one are offered an update. */
	public volatile int latestBuild;
	public final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final Set<String> pushTokens = ConcurrentHashMap.newKeySet();

	public BackendServer(int latestBuild) throws IOException {
		this.latestBuild = latestBuild;
		bundle = new String(Files.readAllBytes(Paths.get("stubs/run/ru/dordelia/fatesecrets/stubs/bundle.json")), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, ending with a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.equals("v2/update")) {
				answer = update(params);
				if (answer.has("status")) status = (Integer) answer.remove("status");
			} else if (path.equals("static/bundle")) {
				answer = new JSONObject(bundle);
			} else if (path.equals("user/login/anonymous")) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				answer = new JSONObject().put("error_code", 0).put("session_id", session);
			} else if (path.equals("user/push/token/register/anonymous")) {
				answer = error(params.get("token_id") == null ? 7 : 0);
				if (params.get("token_id") != null) pushTokens.add(params.get("token_id"));
			} else if (!sessions.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Session-ID")))) {
				answer = error(2);
			} else {
				answer = compute(path, params);
			}
		} catch (JSONException | RuntimeException e) {
			answer = new JSONObject();
			status = 500;
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null || query.isEmpty()) return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private JSONObject update(Map<String, String> params) throws JSONException {
		if (params.get("app_id") == null)
			return new JSONObject().put("response_code", "bad_request").put("status", 400);
		JSONObject answer = new JSONObject().put("response_code", "OK");
		int build = Integer.parseInt(params.getOrDefault("app_build", "0"));
		if (build < latestBuild) {
			JSONObject alert = new JSONObject().put("title", "Доступно обновление")
					.put("message", "Установлена версия " + params.get("app_version") + " (сборка " + build
							+ "), доступна сборка " + latestBuild + ".")
					.put("update_button_title", "Обновить").put("cancel_button_title", "Позже");
			answer.put("update", new JSONObject().put("new_version_app_id", params.get("app_id")).put("alert", alert));
		}
		return answer;
	}

	private static JSONObject error(int code) throws JSONException {
		return new JSONObject().put("error_code", code);
	}

	/** Thrown for a request the backend refuses, carrying its error code. */
	private static final class Refused extends RuntimeException {
		final int code;

		Refused(int code) {
			this.code = code;
		}
	}

	private static String require(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null || value.isEmpty()) throw new Refused(7);
		return value;
	}

	private static int number(Map<String, String> params, String name) {
		try {
			return Integer.parseInt(require(params, name));
		} catch (NumberFormatException e) {
			throw new Refused(7);
		}
	}

	private static void checkReceipt(Map<String, String> params, String path) {
		try {
			JSONObject receipt = new JSONObject(require(params, "receipt"));
			if (!path.replace('/', '_').equals(receipt.optString("productId")) || receipt.optString("orderId").isEmpty())
				throw new Refused(22);
		} catch (JSONException e) {
			throw new Refused(22);
		}
	}

	static int reduce(int n) {
		while (n > 9) {
			int sum = 0;
			for (; n > 0; n /= 10) sum += n % 10;
			n = sum;
		}
		return n;
	}

	/** The sum of the letters' places and the digits of the text; vowelsOnly skips the rest. */
	static int letters(String text, boolean vowelsOnly) {
		int sum = 0;
		for (char c : text.toLowerCase().toCharArray()) {
			if (vowelsOnly && VOWELS.indexOf(c) < 0) continue;
			if (RUSSIAN.indexOf(c) >= 0) sum += reduce(RUSSIAN.indexOf(c) + 1);
			else if (LATIN.indexOf(c) >= 0) sum += reduce(LATIN.indexOf(c) + 1);
			else if (Character.isDigit(c)) sum += c - '0';
		}
		return sum;
	}

	private static String name(Map<String, String> params, String key, boolean required) {
		String value = required ? require(params, key) : params.get(key);
		if (value != null && !value.matches("[\\p{L} \\-]*")) throw new Refused(18);
		return value == null ? "" : value;
	}

	private static String fullName(JSONObject person) {
		Map<String, String> params = new HashMap<>();
		for (String key : new String[] {"first_name", "last_name", "middle_name"})
			if (person.has(key)) params.put(key, person.optString(key));
		return name(params, "first_name", true) + " " + name(params, "middle_name", false) + " " + name(params, "last_name", true);
	}

	private JSONObject compute(String path, Map<String, String> params) throws JSONException {
		try {
			int sum;
			String input;
			switch (path) {
				case "numbers/life_way": {
					int day = number(params, "day"), month = number(params, "month"), year = number(params, "year");
					sum = reduce(day) + reduce(month) + reduce(year);
					input = "дата " + day + "." + month + "." + year;
					break;
				}
				case "numbers/expression":
				case "numbers/soul_motive": {
					input = name(params, "first_name", true) + " " + name(params, "middle_name", false) + " " + name(params, "last_name", true);
					sum = letters(input, path.endsWith("soul_motive"));
					break;
				}
				case "numbers/brain": {
					int day = number(params, "day");
					input = "имя " + name(params, "name", true) + ", день " + day;
					sum = day + letters(params.get("name"), false);
					break;
				}
				case "numbers/lesson": {
					int lifeWay = reduce(reduce(number(params, "day")) + reduce(number(params, "month")) + reduce(number(params, "year")));
					sum = lifeWay + number(params, "number");
					input = "жизненный путь " + lifeWay + ", интервал " + params.get("number");
					break;
				}
				case "realty/floor": {
					sum = number(params, "number");
					if (sum < 1 || sum > 25) throw new Refused(30);
					input = "этаж " + sum;
					break;
				}
				case "realty/address": {
					if (params.get("street") == null || params.get("street").trim().isEmpty()) throw new Refused(31);
					checkReceipt(params, path);
					StringBuilder address = new StringBuilder();
					for (String key : new String[] {"street", "building", "stroenie", "korpus", "apartment"})
						if (params.get(key) != null) address.append(address.length() > 0 ? ", " : "").append(params.get(key));
					input = "адрес " + address;
					sum = letters(address.toString(), false);
					break;
				}
				case "compatibility/common":
				case "compatibility/business": {
					checkReceipt(params, path);
					JSONObject data = new JSONObject(require(params, "data"));
					if (!data.has("1") || !data.has("2")) throw new Refused(7);
					String first = fullName(data.getJSONObject("1")), second = fullName(data.getJSONObject("2"));
					int one = reduce(letters(first, false)), two = reduce(letters(second, false));
					// Common weighs both numbers alike; business weighs the first twice.
					int rate = path.endsWith("common") ? Math.round(10 - Math.abs(one - two) * 10f / 8)
							: Math.round(10 - Math.abs(2 * one - two) * 10f / 17);
					String text = first.trim() + " (" + one + ") и " + second.trim() + " (" + two + "): совместимость "
							+ rate * 10 + "%.";
					return error(0).put(path.replace('/', '_'), new JSONObject().put("rate", rate)
							.put("description", new JSONArray().put(new JSONObject().put("title", "Числа выражения " + one + " и " + two).put("text", text))));
				}
				case "forecast/year":
				case "forecast/month":
				case "forecast/day": {
					checkReceipt(params, path);
					sum = number(params, "birth_day") + number(params, "birth_month") + number(params, "forecast_year");
					input = "день рождения " + params.get("birth_day") + "." + params.get("birth_month") + ", год " + params.get("forecast_year");
					if (!path.endsWith("year")) {
						sum = reduce(sum) + number(params, "forecast_month");
						input += ", месяц " + params.get("forecast_month");
					}
					if (path.endsWith("day")) {
						sum = reduce(sum) + number(params, "forecast_day");
						input += ", день " + params.get("forecast_day");
					}
					break;
				}
				default:
					return error(404);
			}
			int n = reduce(sum);
			return error(0).put("number", n).put("description", new JSONArray()
					.put(new JSONObject().put("title", "Число " + n).put("text", "Для: " + input.trim() + ". Сумма " + sum + " сводится к " + n + ": " + MEANINGS[n] + ".")));
		} catch (Refused e) {
			return error(e.code);
		}
	}
}
