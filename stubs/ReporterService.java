/*
 * Stand-in, for local runs and tests only, for the two outside servers that Reporter talks to:
 * the remote web service named by <App>Url in the properties file, and the public site of the
 * connectivity check (AutoIngestConstant.APPLE_URL), which Reporter reaches through this
 * stand-in as its HTTPS proxy. It listens on loopback only. Run it from the project's root on the
 * built jar:
 *
 *   java -cp target/Reporter.jar stubs/ReporterService.java PORT
 *
 * At start it makes a key and certificate for the site's host with the JDK's keytool, in
 * target/, and prints the JVM settings that point Reporter at it.
 */

import static java.nio.charset.StandardCharsets.UTF_8;

import com.apple.gbi.autoingest.common.AutoIngestConstant;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class ReporterService {
	static final String STORE_PASSWORD = "stand-in";
	static final Path REPORTS = Path.of("stubs", "reports.txt");
	static final String UNAUTHORIZED_EXIT = "121";
	static final String INVALID_METHOD_EXIT = "122";
	static final String NO_REPORT_EXIT = "123";

	static String siteHost;
	static SSLContext site;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		siteHost = new URI(AutoIngestConstant.APPLE_URL).getHost();
		Path keystore = Path.of("target", "stand-in-" + port + ".p12").toAbsolutePath();
		Files.createDirectories(keystore.getParent());
		Files.deleteIfExists(keystore);
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "site", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + siteHost,
				"-ext", "SAN=dns:" + siteHost, "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", STORE_PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, STORE_PASSWORD.toCharArray());
		site = SSLContext.getInstance("TLS");
		site.init(keys.getKeyManagers(), null, null);

		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on " + server.getLocalSocketAddress() + "; Reporter's JVM settings: "
					+ "-Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + port + " -Djavax.net.ssl.trustStore=" + keystore
					+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> {
					try (socket) {
						serve(socket, false);
					} catch (IOException e) {
						// The client went away or stayed silent.
					}
				}).start();
			}
		}
	}

	/** Reads one request and answers it; inside a tunnel, as the public site. */
	static void serve(Socket socket, boolean tunnel) throws IOException {
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		String[] request = readLine(in).split(" ");
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0"))), UTF_8);

		if (tunnel) {
			answer(socket, 200, Map.of(), "Stand-in for " + siteHost + "\n");
		} else if (request[0].equals("CONNECT")) {
			// Unlike a real HTTPS proxy, which opens a connection to the host named in CONNECT and
			// relays bytes both ways, this stub connects nowhere: it reports success, then ends
			// TLS itself with the self-signed certificate made at start and answers as the site,
			// so Reporter's JVM needs that keystore as its trust store to finish the handshake.
			socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
			try (SSLSocket secure = (SSLSocket) site.getSocketFactory().createSocket(socket, siteHost, socket.getPort(), true)) {
				secure.setUseClientMode(false);
				serve(secure, true);
			}
		} else if (request[0].equals("GET")) {
			String app = request[1].substring(1).split("/")[0];
			answer(socket, 200, Map.of("App", app), "Stand-in service for " + app + "\n");
		} else {
			call(socket, body);
		}
	}

	/** Answers a call: a form field jsonRequest whose JSON values are URL-encoded. */
	static void call(Socket socket, String body) throws IOException {
		JSONObject json = new JSONObject(body.substring(body.indexOf('=') + 1));
		Map<String, String> request = new HashMap<>();
		for (String key : json.keySet()) {
			request.put(key, URLDecoder.decode(json.getString(key), UTF_8));
		}
		// queryInput is the argument list as "[p=Reporter.properties, Sales.getReport, 80012345,20261201]".
		String input = request.get(AutoIngestConstant.QUERY_INPUT);
		List<String> words = new ArrayList<>();
		for (String word : input.substring(1, input.length() - 1).split(",")) {
			words.add(word.trim());
		}
		int call = 0;
		while (!words.get(call).matches("\\w+\\.\\w+")) {
			call++;
		}
		String app = words.get(call).split("\\.")[0];
		String method = words.get(call).split("\\.")[1];
		List<String> parameters = words.subList(call + 1, words.size());

		if (request.getOrDefault("userid", "").isEmpty() || request.getOrDefault("password", "").isEmpty()) {
			answer(socket, 401, Map.of("ERRORMSG", "User id and password are required.", "EXITCODE", UNAUTHORIZED_EXIT), "");
		} else if (method.equals(AutoIngestConstant.GET_HELP)) {
			answer(socket, 200, Map.of(), app + " methods:\n  " + app + ".getHelp\n  " + app + ".getReport VENDOR_NUMBER, YYYYMMDD\n");
		} else if (method.equals("getReport")) {
			List<String> fields = new ArrayList<>(List.of(app));
			fields.addAll(parameters);
			String prefix = String.join("\t", fields) + "\t";
			StringBuilder rows = new StringBuilder();
			for (String row : Files.readAllLines(REPORTS)) {
				if (parameters.size() == 2 && row.startsWith(prefix)) {
					rows.append(row).append('\n');
				}
			}
			if (rows.length() == 0) {
				answer(socket, 404, Map.of("EXITCODE", NO_REPORT_EXIT), "No report for " + app + " " + String.join(", ", parameters) + ".\n");
			} else {
				String filename = String.join("_", fields) + ".txt";
				answer(socket, 200, Map.of("filename", filename, "downloadMsg", "Report saved as " + filename + "."), rows.toString());
			}
		} else {
			answer(socket, 400, Map.of("ERRORMSG", AutoIngestConstant.INVALID_METHOD_MESSAGE, "EXITCODE", INVALID_METHOD_EXIT), "");
		}
	}

	static void answer(Socket socket, int code, Map<String, String> headers, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\n");
		headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
		head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(head.toString().getBytes(UTF_8));
		out.write(bytes);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new EOFException();
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(UTF_8);
	}
}
