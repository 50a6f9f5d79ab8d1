/*
 * Serves fixed forecast XML over local HTTP, one condition block for each day given, and records
 * each latitude,longitude pair requested; a request that is not GET or lacks the place gets 400.
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the weather server (http://www.google.com/ig/api), which can't be had here: an HTTP
 * server on 127.0.0.1 that answers GET /ig/api?weather=,,,LAT,LON (millionths of a degree) with the
 * forecast XML in Shift-JIS, one forecast_conditions block a day from the conditions it was started
 * with. The app reaches it through the JVM's http.proxyHost and http.proxyPort settings.
 */
public class WeatherServer {
	private static final Pattern PLACE = Pattern.compile("weather=,,,(-?\\d+),(-?\\d+)");
	private final HttpServer server;
	private final String[] days;
	/** The places asked for, "LAT,LON". */
	public final List<String> places = new CopyOnWriteArrayList<String>();

	public WeatherServer(String... days) throws IOException {
		this.days = days;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ig/api", this::answer);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Matcher place = PLACE.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		if (!exchange.getRequestMethod().equals("GET") || !place.find()) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		places.add(place.group(1) + "," + place.group(2));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>")
				.append("<forecast_information><latitude_e6 data=\"").append(place.group(1))
				.append("\"/><longitude_e6 data=\"").append(place.group(2)).append("\"/></forecast_information>");
		for (String condition : days) {
			xml.append("<forecast_conditions><condition data=\"").append(condition).append("\"/></forecast_conditions>");
		}
		byte[] body = xml.append("</weather></xml_api_reply>").toString().getBytes("Shift_JIS");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=Shift_JIS");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream output = exchange.getResponseBody();
		output.write(body);
		output.close();
	}
}
