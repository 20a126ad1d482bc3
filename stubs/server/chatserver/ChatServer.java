/*
 * STAND-IN for the red_messenger chat server (not the original server, which can't be had).
 * A small working replacement for tests and the start: TLS on 127.0.0.1, state in memory, replies
 * computed from that state (its RSA key, its DH half, the AES key and AES test for "<server>" are
 * real crypto, matching crypt/rsa, crypt/dh, crypt/aes of the app). Plus the home image over plain
 * HTTP. Server key store: stubs/server/chatserver/server.p12 (the app trusts its certificate through
 * res/raw/keystore).
 *
 * Contract. One exchange per connection; the server closes it.
 * Head lines end with "\n"; int = 4-byte and long = 8-byte big-endian; "blob" = int length + bytes;
 * text blobs are UTF-8. OK = "<ok>\n", FAILED = "<failed>\n". Every authenticated op starts
 * oauth, id (lines) and marks the caller online (the DH request too, though the client skips its own
 * check there). The server writes nothing beyond what the client waits for, so a client reads a
 * reply's binary part with a DataInputStream before it reads the closing line. On any error
 * (malformed head, unknown id, bad oauth, wrong password) the server sends the reply's leading number
 * as 0 (int 0; long 0; long -1 for phoneLookup) if the reply starts with one, then FAILED, and closes.
 * Inbox messages are (Source, Type, Text): Source = sender id or "<server>", Type = decimal
 * type ("0".."11"), Text = Base64 (no line breaks) of the bytes given.
 *
 * Operations of communicate/SecureIO.java:
 *  <RsaOperation> 0                        -> blob Base64(e) , blob Base64(n) of the server key; reads OK
 *  <RsaOperation> 1 oauth id target        -> the target's published key as above; reads OK
 *  <RsaOperation> 2 oauth id + blob E, blob N (Base64, line breaks allowed) -> OK; key published
 *  <DHOperation> oauth id target + blob [int type]...  -> OK
 *      target "<server>", type 0 [int 0][int la][int lg][int lp][encA][encG][encP] (RSA, server key):
 *        server picks b, key = SHA-256((A^b mod P).toByteArray()), inbox to caller
 *        ("<server>", 10, [int 1][int lB][B]);
 *      target user, type 0: payload kept for <DHDOWNLOAD>, inbox to target (id, 10, [int 0][int 32][hash]);
 *      target user, type 1: inbox to target (id, 10, payload as received).
 *  <DHDOWNLOAD> oauth id requester + 1 byte len (0x20) + SHA-256("download_content_from_server")
 *                                          -> blob stored request payload; reads OK
 *  <aestest> oauth id 0 + blob AES(key "<server>", IV id, value) -> OK; inbox to caller
 *        ("<server>", 11, [int 0][int len][value]); if it can't be decrypted FAILED and [int 0][int 0]
 *  <aestest> oauth id 1|2 target + blob    -> OK; inbox to target (id, 11, [int type][int len][bytes])
 *  <newMessage> oauth id target            -> OK, then one of:
 *      "<text/message>\n" + ciphertext (unframed, ends after 0.3 s idle) -> OK;
 *        inbox to target (id, 0, ciphertext)
 *      "<picture/message>\n" | "<record/message>\n" + encName + encData (unframed, ends after 2 s
 *        idle or EOF; no reply) -> whole blob kept under a decimal content id;
 *        inbox to target (id, 2 | 4, contentId)
 *  <DownloadHomeContent> oauth id          -> int len + content + OK in one write (HomeFragment
 *        layout: an info, a link to the home image, the newest user)
 * Operations of Comm.java:
 *  <registry> pass                         -> OK + id line (ids count up from 4097, so never 0 or 1000)
 *  <login> id pass                         -> OK + oauth line (decimal digits; every login adds a token)
 *  <target> oauth id target pass           -> OK (legacy pair partner; pass must be the account's)
 *  <getMessages> oauth id                  -> int count, count x (blob Source, blob Type, blob Text), OK;
 *        the client answers OK (also for count 0) and only then are those messages removed
 *  <relay> oauth id target 7|9 + blob payload -> OK; inbox to target (id, 7|9, payload)
 *  <downloadContent> oauth id source contentId -> blob (encName || encData as uploaded), OK; reads OK.
 *        Only the addressee gets it; the blob is kept (not deleted after the OK)
 *  <sendAlias> oauth id + blob alias       -> OK
 *  <downloadAlias> oauth id target         -> blob alias (length 0 when none), OK
 *  <nowOnline> oauth id                    -> OK
 *  <lastOnline> oauth id target            -> long epoch ms (0 = never), OK
 *  <onlineUsersCount> oauth id             -> long count, OK (accounts seen in the last 5 minutes)
 *  <uploadProfileImage> oauth id + blob JPEG -> OK
 *  <downloadProfileImage> oauth id target  -> blob JPEG (length 0 = none), OK
 *  <search> oauth id + blob value          -> int len + records, OK; record = long uid, int extra (0),
 *        int aliasLen, int phoneLen, long lastOnline, alias, phone. Matches: alias
 *        contains value (ignoring case), phone contains the value's digits (3 or more), or hex id
 *        equals value
 *  <phoneLookup> oauth id + blob phone     -> long uid (-1 = none), OK (digits compared)
 *  <setPhoneNumber> oauth id + blob phone  -> OK (stored as digits only)
 *  <pushRegistration> oauth id regId       -> OK
 * HTTP: GET homeImageUrl() = http://127.0.0.1:<httpPort>/messenger/redImage.png -> a small PNG.
 */
package chatserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer {

	public static final String KEYSTORE_PATH = "stubs/server/chatserver/server.p12";
	public static final String KEYSTORE_PASSWORD = "redmsgr-server";
	static final String SERVER = "<server>", OK = "<ok>\n", FAILED = "<failed>\n";
	static final String IMAGE_PATH = "/messenger/redImage.png";
	static final int TIMEOUT = 30000, TEXT_IDLE = 300, UPLOAD_IDLE = 2000;
	static final int MAX_LINE = 4096, MAX_BODY = 32 << 20, MAX_RESULTS = 50;
	static final long ONLINE_WINDOW = 5 * 60 * 1000L;
	static final byte[] DH_MARKER = sha256("download_content_from_server".getBytes(StandardCharsets.UTF_8));
	static final byte[] INT0 = pack(0), LONG0 = pack(0L), LONG_NONE = pack(-1L);

	private static BigInteger[] rsa; // n, e, d: generated once per process

	private final Map<Integer, Account> accounts = new HashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<String, byte[]> pendingDH = new HashMap<>(); // "requester>target"
	private final Map<String, Content> contents = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 4097, nextContent = 1, homeDownloads, imageDownloads;
	private ServerSocket serverSocket;
	private HttpServer http;

	static final class Account {
		final int id;
		final String pass;
		final List<Msg> inbox = new ArrayList<>();
		BigInteger rsaE, rsaN;
		byte[] aesKey, photo = new byte[0];
		String alias = "", phone = "", pushId;
		long lastOnline;
		int target;

		Account(int id, String pass) {
			this.id = id;
			this.pass = pass;
		}
	}

	static final class Msg {
		final String source, type, text;

		Msg(String source, String type, String text) {
			this.source = source;
			this.type = type;
			this.text = text;
		}
	}

	static final class Content {
		final int from, to;
		final byte[] blob;

		Content(int from, int to, byte[] blob) {
			this.from = from;
			this.to = to;
			this.blob = blob;
		}
	}

	/** A refused request: the client gets FAILED. */
	static final class Failed extends IOException {
		Failed(String why) {
			super(why);
		}
	}

	public static ChatServer start(int tlsPort, int httpPort) throws Exception {
		return start(tlsPort, httpPort, null);
	}

	/** @param keyStorePath the server's PKCS12 file, or null for the class path / KEYSTORE_PATH */
	public static ChatServer start(int tlsPort, int httpPort, String keyStorePath) throws Exception {
		ChatServer server = new ChatServer();
		rsaKey();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = ChatServer.class.getResourceAsStream("server.p12");
		if (keyStorePath != null || in == null) {
			in = new FileInputStream(keyStorePath != null ? keyStorePath : KEYSTORE_PATH);
		}
		try {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server.serverSocket = tls.getServerSocketFactory().createServerSocket(tlsPort, 50,
				InetAddress.getLoopbackAddress());
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		final byte[] image = png(64, 24, 0xB71C1C);
		server.http.createContext(IMAGE_PATH, exchange -> {
			synchronized (server) {
				server.imageDownloads++;
			}
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.http.start();
		Thread acceptor = new Thread(server::acceptLoop, "chatserver-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return server;
	}

	/** Runs the server alone. Arguments: TLS port, HTTP port (0 = any free port), optional key store path. */
	public static void main(String[] args) throws Exception {
		ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 23101,
				args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? args[2] : null);
		System.out.println("chat server (stand-in) listening on TLS 127.0.0.1:" + server.getPort()
				+ ", home image " + server.homeImageUrl());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public String homeImageUrl() {
		return homeImageUrl(getHttpPort());
	}

	/** The home image's URL on a server whose HTTP port this is. */
	public static String homeImageUrl(int httpPort) {
		return "http://127.0.0.1:" + httpPort + IMAGE_PATH;
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		http.stop(0);
	}

	public synchronized boolean accountExists(int id) {
		return accounts.containsKey(id);
	}

	public synchronized int inboxSize(int id) {
		Account a = accounts.get(id);
		return a == null ? 0 : a.inbox.size();
	}

	/** The push registration id the user sent, or null. */
	public synchronized String pushId(int id) {
		Account a = accounts.get(id);
		return a == null ? null : a.pushId;
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(() -> serve(socket), "chatserver-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("chatserver: accept " + e);
				}
			}
		}
	}

	private void serve(Socket socket) {
		Exchange x = null;
		try {
			socket.setSoTimeout(TIMEOUT);
			x = new Exchange(socket);
			dispatch(x);
		} catch (Exception e) {
			System.err.println("chatserver: " + (x != null ? x.op + " " : "") + e);
			if (x != null && !x.replied) {
				try {
					x.reply(pack(x.fail, FAILED));
				} catch (IOException ignored) {
				}
			}
		} finally {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void dispatch(Exchange x) throws Exception {
		x.op = x.line();
		switch (x.op) {
			case "<RsaOperation>": rsaOperation(x); break;
			case "<DHOperation>": dhOperation(x); break;
			case "<DHDOWNLOAD>": dhDownload(x); break;
			case "<aestest>": aesTest(x); break;
			case "<newMessage>": newMessage(x); break;
			case "<DownloadHomeContent>": homeContent(x); break;
			case "<registry>": registry(x); break;
			case "<login>": login(x); break;
			case "<target>": target(x); break;
			case "<getMessages>": getMessages(x); break;
			case "<relay>": relay(x); break;
			case "<downloadContent>": downloadContent(x); break;
			case "<sendAlias>": sendAlias(x); break;
			case "<downloadAlias>": downloadAlias(x); break;
			case "<nowOnline>": nowOnline(x); break;
			case "<lastOnline>": lastOnline(x); break;
			case "<onlineUsersCount>": onlineUsersCount(x); break;
			case "<uploadProfileImage>": uploadProfileImage(x); break;
			case "<downloadProfileImage>": downloadProfileImage(x); break;
			case "<search>": search(x); break;
			case "<phoneLookup>": phoneLookup(x); break;
			case "<setPhoneNumber>": setPhoneNumber(x); break;
			case "<pushRegistration>": pushRegistration(x); break;
			default: throw new Failed("unknown operation");
		}
	}

	// ---- operations of SecureIO ----

	private void rsaOperation(Exchange x) throws Exception {
		String type = x.line();
		if (type.equals("2")) {
			String oauth = x.line();
			int id = x.id();
			BigInteger e = new BigInteger(Base64.getMimeDecoder().decode(x.body()));
			BigInteger n = new BigInteger(Base64.getMimeDecoder().decode(x.body()));
			if (e.signum() <= 0 || n.compareTo(BigInteger.ONE) <= 0) {
				throw new Failed("invalid key");
			}
			synchronized (this) {
				Account me = auth(oauth, id);
				me.rsaE = e;
				me.rsaN = n;
			}
			x.reply(pack(OK));
			return;
		}
		x.fail = INT0;
		BigInteger e, n;
		if (type.equals("0")) {
			e = rsaKey()[1];
			n = rsaKey()[0];
		} else if (type.equals("1")) {
			String oauth = x.line();
			int id = x.id();
			int target = x.id();
			synchronized (this) {
				auth(oauth, id);
				Account t = account(target);
				if (t.rsaN == null) {
					throw new Failed("no published key for " + target);
				}
				e = t.rsaE;
				n = t.rsaN;
			}
		} else {
			throw new Failed("invalid RsaOperation " + type);
		}
		byte[] eb = base64(e.toByteArray()).getBytes(StandardCharsets.US_ASCII);
		byte[] nb = base64(n.toByteArray()).getBytes(StandardCharsets.US_ASCII);
		x.reply(pack(eb.length, eb, nb.length, nb));
		x.awaitOk();
	}

	private void dhOperation(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		String target = x.line();
		byte[] payload = x.body();
		ByteBuffer bb = ByteBuffer.wrap(payload);
		int type = bb.getInt();
		Account me = auth(oauth, id);
		if (target.equals(SERVER)) {
			if (type != 0) {
				throw new Failed("DH response to the server");
			}
			int la = bb.getInt(), lg = bb.getInt(), lp = bb.getInt();
			BigInteger a = rsaDecrypt(take(bb, la)), g = rsaDecrypt(take(bb, lg)), p = rsaDecrypt(take(bb, lp));
			if (p.compareTo(BigInteger.valueOf(5)) < 0 || a.compareTo(BigInteger.ONE) <= 0
					|| a.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
				throw new Failed("invalid DH values");
			}
			BigInteger b;
			do {
				b = new BigInteger(p.bitLength(), random);
			} while (b.compareTo(BigInteger.valueOf(2)) < 0 || b.compareTo(p.subtract(BigInteger.valueOf(2))) > 0);
			byte[] publicB = g.modPow(b, p).toByteArray();
			byte[] key = sha256(a.modPow(b, p).toByteArray());
			synchronized (this) {
				me.aesKey = key;
				queue(me, SERVER, 10, pack(1, publicB.length, publicB));
			}
		} else {
			int t = parseId(target);
			synchronized (this) {
				Account other = account(t);
				if (type == 0) {
					pendingDH.put(id + ">" + t, payload);
					queue(other, id, 10, pack(0, DH_MARKER.length, DH_MARKER));
				} else if (type == 1) {
					pendingDH.remove(t + ">" + id);
					queue(other, id, 10, payload);
				} else {
					throw new Failed("invalid DH type " + type);
				}
			}
		}
		x.reply(pack(OK));
	}

	private void dhDownload(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		int requester = x.id();
		if (!Arrays.equals(x.bytes(x.in.read()), DH_MARKER)) {
			throw new Failed("bad marker");
		}
		byte[] payload;
		synchronized (this) {
			auth(oauth, id);
			payload = pendingDH.get(requester + ">" + id);
		}
		if (payload == null) {
			throw new Failed("no DH request from " + requester);
		}
		x.reply(pack(payload.length, payload));
		x.awaitOk();
	}

	private void aesTest(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		String type = x.line();
		if (!type.matches("[012]")) {
			throw new Failed("invalid aestest type " + type);
		}
		String target = type.equals("0") ? SERVER : x.line();
		byte[] cipher = x.body();
		Account me = auth(oauth, id);
		if (type.equals("0")) {
			byte[] plain = null;
			try {
				plain = aesDecrypt(me.aesKey, String.valueOf(id), cipher);
			} catch (Exception e) {
				System.err.println("chatserver: aestest from " + id + " " + e);
			}
			queue(me, SERVER, 11, plain == null ? pack(0, 0) : pack(0, plain.length, plain));
			x.reply(pack(plain == null ? FAILED : OK));
		} else {
			queue(account(parseId(target)), id, 11, pack(Integer.parseInt(type), cipher.length, cipher));
			x.reply(pack(OK));
		}
	}

	private void newMessage(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		Account other;
		synchronized (this) {
			auth(oauth, id);
			other = account(target);
		}
		x.out.write(OK.getBytes(StandardCharsets.US_ASCII));
		String kind = x.line();
		if (kind.equals("<text/message>")) {
			queue(other, id, 0, x.burst(TEXT_IDLE));
			x.reply(pack(OK));
		} else if (kind.equals("<picture/message>") || kind.equals("<record/message>")) {
			byte[] blob = x.burst(UPLOAD_IDLE);
			if (blob.length < 32) {
				throw new Failed("content too short");
			}
			synchronized (this) {
				String contentId = String.valueOf(nextContent++);
				contents.put(contentId, new Content(id, target, blob));
				queue(other, id, kind.startsWith("<picture") ? 2 : 4, contentId.getBytes(StandardCharsets.UTF_8));
			}
			x.replied = true;
		} else {
			throw new Failed("invalid message type " + kind);
		}
	}

	private void homeContent(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		byte[] content;
		synchronized (this) {
			auth(oauth, id);
			homeDownloads++;
			Account newest = accounts.get(nextId - 1);
			content = pack(
					element(1, "Red Messenger", String.valueOf(homeDownloads), "Info",
							accounts.size() + " Nutzer registriert, " + onlineCount() + " online"),
					element(3, "Startbild", String.valueOf(imageDownloads), "Link", "Das Bild dieser Seite",
							homeImageUrl()),
					element(5, newest.alias.isEmpty() ? "Neu dabei" : newest.alias, Integer.toHexString(newest.id),
							"Zuletzt registriert"));
		}
		x.reply(pack(content.length, content, OK));
	}

	// ---- operations of Comm ----

	private void registry(Exchange x) throws Exception {
		String pass = x.line();
		if (pass.isEmpty()) {
			throw new Failed("empty password");
		}
		int id;
		synchronized (this) {
			id = nextId++;
			Account a = new Account(id, pass);
			a.lastOnline = System.currentTimeMillis();
			accounts.put(id, a);
		}
		x.reply(pack(OK, id + "\n"));
	}

	private void login(Exchange x) throws Exception {
		int id = x.id();
		String pass = x.line();
		String token = new BigInteger(62, random).add(BigInteger.ONE).toString();
		synchronized (this) {
			Account a = account(id);
			if (!a.pass.equals(pass)) {
				throw new Failed("wrong password for " + id);
			}
			tokens.put(token, id);
			a.lastOnline = System.currentTimeMillis();
		}
		x.reply(pack(OK, token + "\n"));
	}

	private void target(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		String pass = x.line();
		synchronized (this) {
			Account me = auth(oauth, id);
			account(target);
			if (!me.pass.equals(pass)) {
				throw new Failed("wrong password for " + id);
			}
			me.target = target;
		}
		x.reply(pack(OK));
	}

	private void getMessages(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		Account me;
		List<Msg> batch;
		synchronized (this) {
			me = auth(oauth, id);
			batch = new ArrayList<>(me.inbox);
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(pack(batch.size()));
		for (Msg m : batch) {
			reply.write(pack(blob(m.source), blob(m.type), blob(m.text)));
		}
		reply.write(pack(OK));
		x.reply(reply.toByteArray());
		if (x.awaitOk()) {
			synchronized (this) {
				me.inbox.removeAll(batch);
			}
		}
	}

	private void relay(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		String type = x.line();
		byte[] payload = x.body();
		if (!type.equals("7") && !type.equals("9")) {
			throw new Failed("invalid relay type " + type);
		}
		synchronized (this) {
			auth(oauth, id);
			queue(account(target), id, Integer.parseInt(type), payload);
		}
		x.reply(pack(OK));
	}

	private void downloadContent(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		int source = x.id();
		String contentId = x.line();
		Content c;
		synchronized (this) {
			auth(oauth, id);
			c = contents.get(contentId);
		}
		if (c == null || c.from != source || c.to != id) {
			throw new Failed("no content " + contentId + " from " + source);
		}
		x.reply(pack(c.blob.length, c.blob, OK));
		x.awaitOk();
	}

	private void sendAlias(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		String alias = new String(x.body(), StandardCharsets.UTF_8);
		synchronized (this) {
			auth(oauth, id).alias = alias;
		}
		x.reply(pack(OK));
	}

	private void downloadAlias(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		byte[] alias;
		synchronized (this) {
			auth(oauth, id);
			alias = account(target).alias.getBytes(StandardCharsets.UTF_8);
		}
		x.reply(pack(alias.length, alias, OK));
	}

	private void nowOnline(Exchange x) throws Exception {
		auth(x.line(), x.id());
		x.reply(pack(OK));
	}

	private void lastOnline(Exchange x) throws Exception {
		x.fail = LONG0;
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		long time;
		synchronized (this) {
			auth(oauth, id);
			time = account(target).lastOnline;
		}
		x.reply(pack(time, OK));
	}

	private void onlineUsersCount(Exchange x) throws Exception {
		x.fail = LONG0;
		long count;
		synchronized (this) {
			auth(x.line(), x.id());
			count = onlineCount();
		}
		x.reply(pack(count, OK));
	}

	private void uploadProfileImage(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		byte[] photo = x.body();
		synchronized (this) {
			auth(oauth, id).photo = photo;
		}
		x.reply(pack(OK));
	}

	private void downloadProfileImage(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		int target = x.id();
		byte[] photo;
		synchronized (this) {
			auth(oauth, id);
			photo = account(target).photo;
		}
		x.reply(pack(photo.length, photo, OK));
	}

	private void search(Exchange x) throws Exception {
		x.fail = INT0;
		String oauth = x.line();
		int id = x.id();
		String value = new String(x.body(), StandardCharsets.UTF_8).trim().toLowerCase();
		String digits = digits(value);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		synchronized (this) {
			auth(oauth, id);
			int found = 0;
			for (Account a : accounts.values()) {
				boolean match = (!value.isEmpty() && a.alias.toLowerCase().contains(value))
						|| (digits.length() >= 3 && a.phone.contains(digits))
						|| Integer.toHexString(a.id).equals(value);
				if (match && found++ < MAX_RESULTS) {
					byte[] alias = a.alias.getBytes(StandardCharsets.UTF_8);
					byte[] phone = a.phone.getBytes(StandardCharsets.UTF_8);
					records.write(pack((long) a.id, 0, alias.length, phone.length, a.lastOnline, alias, phone));
				}
			}
		}
		x.reply(pack(records.size(), records.toByteArray(), OK));
	}

	private void phoneLookup(Exchange x) throws Exception {
		x.fail = LONG_NONE;
		String oauth = x.line();
		int id = x.id();
		String phone = digits(new String(x.body(), StandardCharsets.UTF_8));
		long found = -1;
		synchronized (this) {
			auth(oauth, id);
			for (Account a : accounts.values()) {
				if (!phone.isEmpty() && a.phone.equals(phone)) {
					found = a.id;
				}
			}
		}
		x.reply(pack(found, OK));
	}

	private void setPhoneNumber(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		String phone = digits(new String(x.body(), StandardCharsets.UTF_8));
		if (phone.isEmpty()) {
			throw new Failed("no phone number");
		}
		synchronized (this) {
			auth(oauth, id).phone = phone;
		}
		x.reply(pack(OK));
	}

	private void pushRegistration(Exchange x) throws Exception {
		String oauth = x.line();
		int id = x.id();
		String regId = x.line();
		if (regId.isEmpty()) {
			throw new Failed("empty registration id");
		}
		synchronized (this) {
			auth(oauth, id).pushId = regId;
		}
		x.reply(pack(OK));
	}

	// ---- state helpers ----

	/** The account of a valid (oauth, id) pair; marks it online. */
	private synchronized Account auth(String oauth, int id) throws Failed {
		Integer owner = tokens.get(oauth);
		if (owner == null || owner != id) {
			throw new Failed("bad oauth for " + id);
		}
		Account a = accounts.get(id);
		a.lastOnline = System.currentTimeMillis();
		return a;
	}

	private synchronized Account account(int id) throws Failed {
		Account a = accounts.get(id);
		if (a == null) {
			throw new Failed("unknown id " + id);
		}
		return a;
	}

	private synchronized void queue(Account to, Object source, int type, byte[] payload) {
		to.inbox.add(new Msg(String.valueOf(source), String.valueOf(type), base64(payload)));
	}

	private synchronized long onlineCount() {
		long now = System.currentTimeMillis(), count = 0;
		for (Account a : accounts.values()) {
			if (now - a.lastOnline < ONLINE_WINDOW) {
				count++;
			}
		}
		return count;
	}

	// ---- crypto (textbook RSA as crypt/rsa, DH as crypt/dh, AES/GCM as crypt/aes) ----

	private static synchronized BigInteger[] rsaKey() {
		if (rsa == null) {
			SecureRandom r = new SecureRandom();
			BigInteger p = BigInteger.probablePrime(2048, r), q;
			do {
				q = BigInteger.probablePrime(2048, r);
			} while (p.multiply(q).bitLength() < 4096 || p.equals(q));
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			BigInteger e = BigInteger.valueOf(65535);
			while (!e.gcd(phi).equals(BigInteger.ONE)) {
				e = e.add(BigInteger.valueOf(2));
			}
			rsa = new BigInteger[] {p.multiply(q), e, e.modInverse(phi)};
		}
		return rsa;
	}

	private static BigInteger rsaDecrypt(byte[] c) {
		return new BigInteger(c).modPow(rsaKey()[2], rsaKey()[0]);
	}

	static byte[] aesDecrypt(byte[] key, String iv, byte[] c) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
				new GCMParameterSpec(128, iv.getBytes(StandardCharsets.UTF_8)));
		return cipher.doFinal(c);
	}

	static byte[] sha256(byte[] b) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- encoding helpers ----

	/** Concatenates ints (4 bytes), longs (8 bytes), byte arrays and strings (UTF-8). */
	static byte[] pack(Object... parts) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Object o : parts) {
				if (o instanceof Integer) {
					out.writeInt((Integer) o);
				} else if (o instanceof Long) {
					out.writeLong((Long) o);
				} else if (o instanceof byte[]) {
					out.write((byte[]) o);
				} else {
					out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	static byte[] blob(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return pack(b.length, b);
	}

	/** A home-screen element: int type, an int length per text, then the UTF-8 texts. */
	static byte[] element(int type, String... texts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream lengths = new ByteArrayOutputStream();
		for (String t : texts) {
			byte[] b = t.getBytes(StandardCharsets.UTF_8);
			lengths.write(pack(b.length), 0, 4);
			body.write(b, 0, b.length);
		}
		return pack(type, lengths.toByteArray(), body.toByteArray());
	}

	static String base64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	static int parseId(String s) throws Failed {
		if (!s.matches("[0-9]{1,9}")) {
			throw new Failed("invalid id " + s);
		}
		return Integer.parseInt(s);
	}

	static byte[] take(ByteBuffer bb, int length) throws Failed {
		if (length < 0 || length > bb.remaining()) {
			throw new Failed("invalid length");
		}
		byte[] b = new byte[length];
		bb.get(b);
		return b;
	}

	/** A solid w x h PNG of the colour rgb. */
	static byte[] png(int w, int h, int rgb) {
		byte[] row = new byte[1 + 3 * w];
		for (int i = 0; i < w; i++) {
			row[1 + 3 * i] = (byte) (rgb >> 16);
			row[2 + 3 * i] = (byte) (rgb >> 8);
			row[3 + 3 * i] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int i = 0; i < h; i++) {
				z.write(row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return pack(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'},
				chunk("IHDR", pack(w, h, new byte[] {8, 2, 0, 0, 0})), chunk("IDAT", pixels.toByteArray()),
				chunk("IEND", new byte[0]));
	}

	static byte[] chunk(String type, byte[] data) {
		byte[] typed = pack(type, data);
		CRC32 crc = new CRC32();
		crc.update(typed);
		return pack(data.length, typed, (int) crc.getValue());
	}

	/** One connection: head lines are read byte by byte from the raw stream (no read-ahead). */
	static final class Exchange {
		final Socket socket;
		final InputStream in;
		final DataInputStream din;
		final OutputStream out;
		String op = "(no head)";
		byte[] fail = new byte[0];
		boolean replied;

		Exchange(Socket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			din = new DataInputStream(in);
			out = socket.getOutputStream();
		}

		String line() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) {
					throw new EOFException();
				}
				if (b.size() >= MAX_LINE) {
					throw new Failed("line too long");
				}
				b.write(c);
			}
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}

		int id() throws IOException {
			return parseId(line());
		}

		byte[] body() throws IOException {
			return bytes(din.readInt());
		}

		byte[] bytes(int length) throws IOException {
			if (length < 0 || length > MAX_BODY) {
				throw new Failed("invalid length " + length);
			}
			byte[] b = new byte[length];
			din.readFully(b);
			return b;
		}

		/** Unframed data: everything until the client stays idle for idleMillis (or closes). */
		byte[] burst(int idleMillis) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			int n = in.read(buf);
			if (n < 0) {
				throw new EOFException();
			}
			socket.setSoTimeout(idleMillis);
			try {
				while (n > 0) {
					b.write(buf, 0, n);
					if (b.size() > MAX_BODY) {
						throw new Failed("content too long");
					}
					n = in.read(buf);
				}
			} catch (SocketTimeoutException idle) {
				// the client has sent all it will send
			}
			socket.setSoTimeout(TIMEOUT);
			return b.toByteArray();
		}

		void reply(byte[] b) throws IOException {
			out.write(b);
			out.flush();
			replied = true;
		}

		boolean awaitOk() throws IOException {
			return line().equals("<ok>");
		}
	}
}
