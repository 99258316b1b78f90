// Stand-in for the outside push gateways (APNs binary gateway and FCM legacy HTTP) on loopback.
package com.cyderex.stubs.push;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Two small TLS servers on the loopback address that answer in place of the push gateways, whose
 * names the JVM maps to the loopback address (-Djdk.net.hosts.file):
 * <ul>
 * <li>APNs binary gateway (port 2195): requires a client certificate it trusts, reads simple
 * and enhanced notifications, records them, and answers an error packet (status 5 or 7) for
 * a device token that is not 32 bytes or a payload over 256 bytes, then closes.</li>
 * <li>FCM legacy HTTP (port 443, POST /fcm/send): requires "Authorization: key=...", records the
 * JSON message and answers one result per registration id: a message id, or InvalidRegistration
 * for an id that is not a well-formed token, MissingRegistration for an empty one.</li>
 * </ul>
 * Keys: {@link #makeKeys(File, String)} runs keytool to make server.p12 and client.p12 (the provider
 * certificate), then trust.p12 (both certificates; the JVM of the sender trusts it through
 * javax.net.ssl.trustStore).
 */
public class PushStandIns {

	public static final String[] GATEWAY_NAMES = { "gateway.push.apple.com", "gateway.sandbox.push.apple.com",
			"fcm.googleapis.com" };

	private static final Pattern FCM_TOKEN = Pattern.compile("[A-Za-z0-9_:\\-]{20,}");

	private final SSLContext sslContext;
	private final List<String> apnsNotifications = Collections.synchronizedList(new ArrayList<String>());
	private final List<JsonNode> fcmMessages = Collections.synchronizedList(new ArrayList<JsonNode>());
	private final AtomicLong messageIds = new AtomicLong(1);
	private final ObjectMapper mapper = new ObjectMapper();
	private SSLServerSocket apnsSocket;
	private HttpsServer fcmServer;

	public PushStandIns(File keyDir, String password) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(keyDir, "server.p12"), password), password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(new File(keyDir, "trust.p12"), password));
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

	private static KeyStore load(File file, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(file);
		try {
			store.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	/** Runs keytool to make the server and client key pairs; the trust store gets both certificates. */
	public static void makeKeys(File dir, String password) throws IOException, InterruptedException {
		dir.mkdirs();
		StringBuilder san = new StringBuilder("SAN=dns:localhost");
		for (String name : GATEWAY_NAMES) {
			san.append(",dns:").append(name);
		}
		try {
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			for (String alias : new String[] { "server", "client" }) {
				File store = new File(dir, alias + ".p12");
				store.delete();
				keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname",
						"CN=push stand-in " + alias, "-ext", "server".equals(alias) ? san.toString() : "KU=digitalSignature",
						"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password);
				trust.setCertificateEntry(alias, load(store, password).getCertificate(alias));
			}
			OutputStream out = new FileOutputStream(new File(dir, "trust.p12"));
			try {
				trust.store(out, password.toCharArray());
			} finally {
				out.close();
			}
		} catch (GeneralSecurityException e) {
			throw new IOException("Unable to make the trust store", e);
		}
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Collections.addAll(command, args);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		apnsSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(2195, 50, loopback);
		apnsSocket.setNeedClientAuth(true);
		Thread apns = new Thread(new Runnable() {
			public void run() {
				acceptApns();
			}
		}, "apns-stand-in");
		apns.setDaemon(true);
		apns.start();

		fcmServer = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		fcmServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		fcmServer.createContext("/fcm/send", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleFcm(exchange);
			}
		});
		fcmServer.start();
	}

	public void stop() {
		try {
			if (apnsSocket != null) {
				apnsSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		if (fcmServer != null) {
			fcmServer.stop(0);
		}
	}

	/** The notifications the APNs stand-in took, as "token payload". */
	public List<String> getApnsNotifications() {
		synchronized (apnsNotifications) {
			return new ArrayList<String>(apnsNotifications);
		}
	}

	/** The JSON messages the FCM stand-in took. */
	public List<JsonNode> getFcmMessages() {
		synchronized (fcmMessages) {
			return new ArrayList<JsonNode>(fcmMessages);
		}
	}

	private void acceptApns() {
		while (!apnsSocket.isClosed()) {
			final Socket socket;
			try {
				socket = apnsSocket.accept();
			} catch (IOException e) {
				return;
			}
			Thread reader = new Thread(new Runnable() {
				public void run() {
					readApns(socket);
				}
			}, "apns-stand-in-connection");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private void readApns(Socket socket) {
		try {
			((SSLSocket) socket).startHandshake();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int command;
				try {
					command = in.readUnsignedByte();
				} catch (EOFException e) {
					break;
				}
				int identifier = 0;
				byte[] token;
				byte[] payload;
				if (command == 0 || command == 1) {
					if (command == 1) {
						identifier = in.readInt();
						// The expiry is read and then ignored, so nothing is held for later
						// delivery, whereas the real gateway keeps a notification for an offline
						// device until its expiry passes.
						in.readInt(); // expiry
					}
					token = new byte[in.readUnsignedShort()];
					in.readFully(token);
					payload = new byte[in.readUnsignedShort()];
					in.readFully(payload);
				} else {
					// Any command other than 0 and 1 is answered with status 1 here, including the
					// frame command 2 that the real gateway accepts.
					sendApnsError(socket, 1, identifier); // processing error
					break;
				}
				// A simple notification (command 0) also gets an error packet here, with
				// identifier 0, while the real gateway sends no error response for the simple
				// format and only closes the connection.
				if (token.length != 32) {
					sendApnsError(socket, 5, identifier);
					break;
				}
				if (payload.length > 256) {
					sendApnsError(socket, 7, identifier);
					break;
				}
				String notification = Hex.encodeHexString(token) + " " + new String(payload, StandardCharsets.UTF_8);
				apnsNotifications.add(notification);
				System.out.println("[APNs stand-in] " + notification);
			}
		} catch (IOException e) {
			System.out.println("[APNs stand-in] connection ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed anyway
			}
		}
	}

	private static void sendApnsError(Socket socket, int status, int identifier) throws IOException {
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeByte(8);
		out.writeByte(status);
		out.writeInt(identifier);
		out.flush();
		System.out.println("[APNs stand-in] rejected notification " + identifier + " with status " + status);
	}

	private void handleFcm(HttpExchange exchange) throws IOException {
		try {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			// Any non-empty value after "key=" is let through, unlike FCM, which answers 401 for a
			// key it does not recognize.
			if (!"POST".equals(exchange.getRequestMethod()) || authorization == null
					|| !authorization.startsWith("key=") || authorization.length() <= 4) {
				respond(exchange, 401, "text/plain", "Unauthorized");
				return;
			}
			JsonNode message = mapper.readTree(exchange.getRequestBody());
			// Only registration_ids is read, while FCM also takes a single target in "to".
			JsonNode ids = message.get("registration_ids");
			fcmMessages.add(message);
			System.out.println("[FCM stand-in] " + message);
			ObjectNode response = mapper.createObjectNode();
			ArrayNode results = response.putArray("results");
			int success = 0;
			for (JsonNode id : ids) {
				ObjectNode result = results.addObject();
				String token = id.asText("");
				if (token.isEmpty()) {
					result.put("error", "MissingRegistration");
				} else if (!FCM_TOKEN.matcher(token).matches()) {
					result.put("error", "InvalidRegistration");
				} else {
					result.put("message_id", "0:" + messageIds.getAndIncrement());
					success++;
				}
			}
			response.put("multicast_id", messageIds.getAndIncrement());
			response.put("success", success);
			response.put("failure", ids.size() - success);
			// Always 0 here, while FCM counts the results that carry a canonical registration_id,
			// which this stub never returns.
			response.put("canonical_ids", 0);
			respond(exchange, 200, "application/json", mapper.writeValueAsString(response));
		} finally {
			exchange.close();
		}
	}

	private static void respond(HttpExchange exchange, int status, String contentType, String text)
			throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

}
