package translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the online translate_tts speech service, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers GET /translate_tts?tl=LANG&q=TEXT with TEXT spoken as MP3, made by Debian's
 * espeak-ng and lame. The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=PORT), so the absolute URL arrives at context "/".
 * Start: java stubs/translate/TranslateTtsServer.java [PORT]
 */
public class TranslateTtsServer {
	public static HttpServer start(int aPort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", aPort), 0);
		server.createContext("/", TranslateTtsServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange aExchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = aExchange.getRequestURI().getRawQuery();
		for(String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		byte[] mp3 = new byte[0];
		if(aExchange.getRequestURI().getPath().equals("/translate_tts") && query.containsKey("tl") && query.containsKey("q")) {
			mp3 = speak(query.get("tl"), query.get("q"));
		}
		// A body goes out with its length: the app saves one only when Content-Length is positive.
		aExchange.sendResponseHeaders(mp3.length > 0 ? 200 : 404, mp3.length > 0 ? mp3.length : -1);
		try(OutputStream os = aExchange.getResponseBody()) {
			os.write(mp3);
		}
	}

	static byte[] speak(String aLang, String aText) throws IOException {
		List<Process> pipe = ProcessBuilder.startPipeline(List.of(
				new ProcessBuilder("espeak-ng", "-v", aLang, "--stdout", aText),
				new ProcessBuilder("lame", "--quiet", "-", "-")));
		byte[] mp3 = pipe.get(1).getInputStream().readAllBytes();
		try {
			return pipe.get(0).waitFor() == 0 && pipe.get(1).waitFor() == 0 ? mp3 : new byte[0];
		} catch(InterruptedException e) {
			throw new IOException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099).getAddress().getPort();
		System.out.println("translate_tts stand-in on 127.0.0.1:" + port);
	}
}
