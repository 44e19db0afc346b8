/*
 * Stand-in for the Pelvador SaaS, PaaS and old upload APIs and for Aliyun OSS, which can't be
 * reached from here. It is not part of the library: it lets the kit, its example and its tests run.
 * It hands out STS credentials, checks the kit's signatures, checks users, creates webinars and
 * records for stored objects, and keeps OSS objects (path style, /bucket/key) as files under a folder.
 *
 * Run from the project's root on the JDK alone:
 *   java stubs/PelvadorStub.java <port> <folder> [stubs/stub.properties]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PelvadorStub {
	static final String SAAS_BUCKET = "pelvador-saas";
	static final String PAAS_BUCKET = "pelvador-paas";
	// names that the kit sends with create-demand but leaves out of the sign
	static final List<String> UNSIGNED = Arrays.asList("sign", "jssdk_name", "jssdk_subject", "jssdk_url", "sdk_child_id");
	static final SecureRandom randomness = new SecureRandom();

	static String appKey, secretKey, paasAppId, paasSecretKey;
	static Set<String> users;
	static Path root;

	record Credential(String token, String bucket, long expires) {}
	record Upload(String bucket, String key, String initiated) {}

	static final Map<String, Credential> credentials = new ConcurrentHashMap<>();
	// open multipart uploads by upload id; their parts are kept under folder/.uploads/<upload id>/
	static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		root = Paths.get(args[1]);
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args.length > 2 ? args[2] : "stubs/stub.properties"))) {
			settings.load(reader);
		}
		appKey = settings.getProperty("app_key");
		secretKey = settings.getProperty("secret_key");
		paasAppId = settings.getProperty("paas_app_id");
		paasSecretKey = settings.getProperty("paas_secret_key");
		users = new HashSet<>(Arrays.asList(settings.getProperty("user_ids", "").split(",")));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", PelvadorStub::handle);
		server.start();
		System.out.println("PelvadorStub on http://127.0.0.1:" + port + ", storing under " + root.toAbsolutePath());
	}

	static void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/api/")) {
				params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
				status = send(ex, 200, "application/json", api(path, params));
			} else {
				status = oss(ex, path, params, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = send(ex, 500, "text/plain", String.valueOf(e));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
	}

	static String api(String path, Map<String, String> params) throws IOException {
		boolean paas = path.startsWith("/api/v1/");
		String key = params.get(paas ? "app_id" : "app_key");
		String secret = paas ? (paasAppId.equals(key) ? paasSecretKey : null) : (appKey.equals(key) ? secretKey : null);
		if (secret == null) {
			return answer(401, "unknown app key " + key, null);
		}
		TreeMap<String, String> signed = new TreeMap<>(params);
		signed.keySet().removeAll(UNSIGNED);
		StringBuilder sign = new StringBuilder(secret);
		signed.forEach((name, value) -> sign.append(name).append(value));
		if (!md5(sign.append(secret).toString().getBytes(StandardCharsets.UTF_8)).equals(params.get("sign"))) {
			return answer(403, "sign does not match", null);
		}
		switch (path.substring("/api/v1/".length())) {
		case "record/upload-auth-key":
			String bucket = paas ? PAAS_BUCKET : SAAS_BUCKET;
			return answer(200, "ok", "\"stsArr\":" + sts(bucket) + ",\"oss_bucket\":\"" + bucket + "\""
					+ (paas ? "" : ",\"paas_sdk\":{\"app_id\":\"" + paasAppId + "\",\"secret_key\":\"" + paasSecretKey + "\"}"));
		case "user/get-user-info":
			String user = params.get("user_id");
			return users.contains(user) ? answer(200, "ok", "\"third_user_id\":\"" + user + "\"") : answer(404, "unknown user " + user, null);
		case "record/create-demand":
			String object = params.get(paas ? "source_url" : "jssdk_url");
			if (object == null || !(Files.isRegularFile(root.resolve(SAAS_BUCKET).resolve(object))
					|| Files.isRegularFile(root.resolve(PAAS_BUCKET).resolve(object)))) {
				return answer(404, "no stored object " + object, null);
			}
			return answer(200, "ok", paas ? "\"record_id\":\"" + id() + "\""
					: "\"webinar_id\":\"" + id() + "\",\"records_id\":\"" + id() + "\"");
		default:
			return answer(404, "unknown api " + path, null);
		}
	}

	static String sts(String bucket) {
		String id = "STS." + random(8);
		String token = random(32);
		long expires = System.currentTimeMillis() + 3600 * 1000L;
		credentials.put(id, new Credential(token, bucket, expires));
		return "{\"AccessKeyId\":\"" + id + "\",\"AccessKeySecret\":\"" + random(16) + "\",\"SecurityToken\":\"" + token
				+ "\",\"Expiration\":\"" + utc("yyyy-MM-dd'T'HH:mm:ss'Z'", new Date(expires)) + "\"}";
	}

	static int oss(HttpExchange ex, String path, Map<String, String> params, byte[] body) throws Exception {
		String[] parts = path.substring(1).split("/", 2);
		String bucket = parts[0];
		String key = parts.length > 1 ? parts[1] : "";
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only the AccessKeyId, security token, expiry and bucket are checked; the signature after
		// the colon is never verified, unlike OSS, which recomputes it and refuses a mismatch.
		Credential credential = auth == null || !auth.startsWith("OSS ") ? null : credentials.get(auth.substring(4).split(":")[0]);
		if (credential == null || !credential.token().equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))
				|| credential.expires() < System.currentTimeMillis() || !credential.bucket().equals(bucket)) {
			return error(ex, 403, "AccessDenied", "The AccessKeyId and security token are not valid for " + bucket);
		}
		String method = ex.getRequestMethod();
		String uploadId = params.get("uploadId");
		Upload upload = uploadId == null ? null : uploads.get(uploadId);
		Path partDir = uploadId == null ? null : root.resolve(".uploads").resolve(uploadId);
		if (method.equals("POST") && params.containsKey("uploads")) {
			uploadId = random(16);
			Files.createDirectories(root.resolve(".uploads").resolve(uploadId));
			uploads.put(uploadId, new Upload(bucket, key, utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date())));
			return xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
					+ "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
		}
		if (method.equals("GET") && params.containsKey("uploads")) {
			String prefix = params.getOrDefault("prefix", "");
			// MaxUploads is always 1000 and IsTruncated always false, markers and delimiter are
			// ignored, and uploads come in map order, whereas OSS sorts them by key.
			StringBuilder list = new StringBuilder("<ListMultipartUploadsResult><Bucket>" + bucket
					+ "</Bucket><Prefix>" + prefix + "</Prefix><MaxUploads>1000</MaxUploads><IsTruncated>false</IsTruncated>");
			uploads.forEach((id, open) -> {
				if (open.bucket().equals(bucket) && open.key().startsWith(prefix)) {
					list.append("<Upload><Key>" + open.key() + "</Key><UploadId>" + id + "</UploadId><Initiated>"
							+ open.initiated() + "</Initiated></Upload>");
				}
			});
			return xml(ex, 200, list.append("</ListMultipartUploadsResult>").toString());
		}
		if (uploadId != null && (upload == null || !upload.bucket().equals(bucket) || !upload.key().equals(key))) {
			return error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
		}
		if (method.equals("PUT") && upload != null && params.containsKey("partNumber")) {
			// Parts of any size are kept; OSS requires every part but the last to be at least 100
			// KB and refuses smaller ones when the upload completes.
			Files.write(partDir.resolve(String.valueOf(Integer.parseInt(params.get("partNumber")))), body);
			ex.getResponseHeaders().set("ETag", "\"" + md5(body).toUpperCase() + "\"");
			return send(ex, 200, null, "");
		}
		if (method.equals("DELETE") && upload != null) {
			uploads.remove(uploadId);
			delete(partDir);
			return send(ex, 204, null, "");
		}
		if (method.equals("POST") && upload != null) {
			return complete(ex, bucket, key, uploadId, partDir, new String(body, StandardCharsets.UTF_8));
		}
		// Any other request, such as a simple PutObject, GetObject or HEAD, gets 501 here, where
		// OSS would serve it.
		return error(ex, 501, "NotImplemented", method + " " + ex.getRequestURI() + " is not served here");
	}

	// joins the listed parts, in order, into the stored object, then makes the callback if one is asked
	static int complete(HttpExchange ex, String bucket, String key, String uploadId, Path partDir, String listing) throws Exception {
		Path joined = Files.createTempFile(partDir, "join", null);
		MessageDigest object = MessageDigest.getInstance("MD5");
		try (OutputStream out = new DigestOutputStream(Files.newOutputStream(joined), object)) {
			Matcher part = Pattern.compile("<Part>\\s*<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>").matcher(listing);
			while (part.find()) {
				Path file = partDir.resolve(String.valueOf(Integer.parseInt(part.group(1))));
				byte[] data = Files.exists(file) ? Files.readAllBytes(file) : null;
				if (data == null || !md5(data).equalsIgnoreCase(part.group(2).replace("&quot;", "").replace("\"", ""))) {
					return error(ex, 400, "InvalidPart", "Part " + part.group(1) + " was not uploaded or its ETag does not match.");
				}
				out.write(data);
			}
		}
		Path target = root.resolve(bucket).resolve(key);
		Files.createDirectories(target.getParent());
		long size = Files.size(joined);
		Files.move(joined, target, StandardCopyOption.REPLACE_EXISTING);
		uploads.remove(uploadId);
		delete(partDir);
		String callback = ex.getRequestHeaders().getFirst("x-oss-callback");
		if (callback == null) {
			// The ETag is the MD5 of the whole joined object, while OSS gives multipart objects an
			// ETag that is not the content MD5.
			return xml(ex, 200, "<CompleteMultipartUploadResult><Location>/" + bucket + "/" + key + "</Location><Bucket>"
					+ bucket + "</Bucket><Key>" + key + "</Key><ETag>\"" + hex(object.digest()).toUpperCase()
					+ "\"</ETag></CompleteMultipartUploadResult>");
		}
		Map<String, String> fields = json(new String(Base64.getDecoder().decode(callback), StandardCharsets.UTF_8));
		String url = fields.get("callbackUrl");
		HttpURLConnection connection = (HttpURLConnection) new URL(url.contains("://") ? url : "http://" + url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", fields.getOrDefault("callbackBodyType", "application/x-www-form-urlencoded"));
		// Only ${bucket}, ${object} and ${size} are filled, and no Authorization or
		// x-oss-pub-key-url header is sent, whereas OSS offers more variables and signs its
		// callback request.
		connection.getOutputStream().write(fields.get("callbackBody").replace("${bucket}", bucket).replace("${object}", key)
				.replace("${size}", String.valueOf(size)).getBytes(StandardCharsets.UTF_8));
		// Only the status is checked; OSS also answers CallbackFailed when the reply is not valid
		// JSON.
		if (connection.getResponseCode() != 200) {
			return error(ex, 203, "CallbackFailed", "Response body is not valid json format. Status " + connection.getResponseCode());
		}
		return send(ex, 200, "application/json", new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	// the string fields of a flat JSON object, as the SDK writes x-oss-callback
	static Map<String, String> json(String text) {
		Map<String, String> fields = new HashMap<>();
		Matcher field = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
		while (field.find()) {
			fields.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
		}
		return fields;
	}

	static String answer(int code, String msg, String data) {
		return "{\"code\":" + code + ",\"msg\":\"" + msg + "\"" + (data == null ? "" : ",\"data\":{" + data + "}") + "}";
	}

	static int error(HttpExchange ex, int status, String code, String message) throws IOException {
		return xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>" + random(12)
				+ "</RequestId><HostId>127.0.0.1</HostId></Error>");
	}

	static int xml(HttpExchange ex, int status, String xml) throws IOException {
		return send(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
	}

	static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.getResponseHeaders().set("x-oss-request-id", random(12));
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}

	static void delete(Path dir) throws IOException {
		try (var files = Files.list(dir)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.delete(file);
			}
		}
		Files.delete(dir);
	}

	static String utc(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String random(int bytes) {
		byte[] data = new byte[bytes];
		randomness.nextBytes(data);
		return hex(data);
	}

	static String hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String id() {
		return String.valueOf(100000 + randomness.nextInt(900000));
	}
}
