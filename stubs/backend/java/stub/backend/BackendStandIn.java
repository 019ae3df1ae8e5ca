package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the company's backend (the REST service behind the URL_API setting), which can't
 * be had here. It serves the app's sync protocol from its own data file (stubs/backend/data.json):
 * users, companies and the rows of each entity, each row tagged with its company (idej).
 * GET parameters come UTF-8 encoded; POST bodies are UTF-16 JSON; replies are an int or an
 * EntityResult as JSON, column-major ({"Entity": {"column": [values...]}, "code": 0}).
 * Uploads are kept in memory, under the entity names, in {@link #uploaded}. The framework's remote
 * entities (RestEntity) query, insert, update and delete the same tables through /query, /insert,
 * /update and /delete. Requests with a SOAPAction header are SOAP 1.1 (LoginSoapEntity, SoapEntity):
 * initSession, endSession and query on the same users, sessions and tables.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stub.backend.BackendStandIn -Dexec.args=8080
 */
public class BackendStandIn {

	/** Entities that the company downloads (syncdownmobilenumber counts their rows). */
	private static final List<String> DOWNLOAD_ENTITIES = List.of("EAlmacenes", "ETarifas", "ETarifasArticulos",
			"EGruposClientes", "ETiposDocumentos", "EObservaciones", "ETiposImpositivos", "ESeries", "EFamilias",
			"EUnidadesVenta", "EClientes", "EArticulos", "EBarrido", "EPreciosEspeciales", "EDtosEspeciales", "EFpago",
			"ECartera", "EContactos", "ELotes", "EDelegaciones", "EStock", "ECBarras");

	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	/** The namespace of the framework's OWS serializable classes. */
	private static final String OWS = "http://duke.example.org";

	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Map<String, String> users;
	private final List<Map<String, Object>> companies;
	private final Map<String, List<Map<String, Object>>> tables;
	private final Map<Integer, String> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
	private final AtomicInteger lastSession = new AtomicInteger();
	/** What the app uploaded: EClientes, EDocumentos, ELineas, ELineasLecturas, ECobros rows. */
	public final Map<String, List<Map<String, Object>>> uploaded = Collections.synchronizedMap(new LinkedHashMap<>());
	private HttpServer server;

	public BackendStandIn(File dataFile) throws IOException {
		Map<String, Object> data;
		try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
			data = gson.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
		}
		users = (Map<String, String>) data.get("users");
		companies = (List<Map<String, Object>>) data.get("companies");
		tables = (Map<String, List<Map<String, Object>>>) data.get("tables");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
		BackendStandIn backend = new BackendStandIn(data).start(port);
		System.out.println("Backend stand-in on http://localhost:" + backend.getPort() + "/");
	}

	/** Listens on localhost; port 0 takes a free one. */
	public BackendStandIn start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestHeaders().containsKey("SOAPAction")) {
			String xml = soap(readBody(exchange.getRequestBody()));
			send(exchange, xml.contains(":Fault>") ? 500 : 200, "text/xml", xml);
			return;
		}
		Object reply;
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod())) {
				reply = post(path.substring(path.lastIndexOf('/')), readBody(exchange.getRequestBody()));
			} else {
				reply = get(path.substring(path.lastIndexOf('/')), query);
			}
		} catch (RuntimeException e) {
			reply = error(e.toString());
		}
		send(exchange, reply == null ? 404 : 200, "application/json", gson.toJson(reply));
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object get(String operation, Map<String, String> query) {
		switch (operation) {
			case "/startsession": {
				String password = users.get(query.get("user"));
				if (password == null || !password.equals(query.get("password"))) {
					return 0;
				}
				int session = lastSession.incrementAndGet();
				sessions.put(session, query.get("user"));
				return session;
			}
			case "/endsession":
				return sessions.remove(intOf(query.get("sessionid"))) != null ? 1 : 0;
			default:
				break;
		}
		if (!validSession(query.get("user"), query.get("sessionid"))) {
			return error("Invalid session");
		}
		Integer idej = query.containsKey("idej") ? intOf(query.get("idej")) : null;
		Map<String, Object> result = new LinkedHashMap<>();
		switch (operation) {
			case "/syncdownsettings":
				result.put("EEjercicios", columns(companies));
				result.put("ESettings", columns(tables.getOrDefault("ESettings", List.of())));
				break;
			case "/syncdownseries":
				result.put("ESeries", columns(rows("ESeries", idej)));
				break;
			case "/syncdownentity":
				if (!tables.containsKey(query.get("entity"))) {
					return error("Unknown entity " + query.get("entity"));
				}
				result.put(query.get("entity"), columns(rows(query.get("entity"), idej)));
				break;
			case "/syncdownmobilenumber": {
				int count = 0;
				for (String entity : DOWNLOAD_ENTITIES) {
					count += rows(entity, idej).size();
				}
				return count;
			}
			default:
				return null;
		}
		result.put("code", 0);
		result.put("message", "");
		return result;
	}

	private Object post(String operation, String body) {
		Map<String, Object> parameter = gson.fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
		if (!validSession((String) parameter.get("user"), String.valueOf(parameter.get("sessionid")))) {
			return error("Invalid session");
		}
		Map<String, Object> data = (Map<String, Object>) parameter.get("data");
		Map<String, Object> result = new LinkedHashMap<>();
		switch (operation) {
			case "/syncdownmobile": {
				Integer idej = intOf(String.valueOf(parameter.get("idej")));
				for (String entity : data.keySet()) {
					if (tables.containsKey(entity)) {
						result.put(entity, columns(rows(entity, idej)));
					}
				}
				break;
			}
			case "/query":
				result.putAll(columns(query((String) parameter.get("entity"), (Map<String, Object>) parameter.get("kv"),
						(List<Object>) parameter.get("av"))));
				break;
			case "/insert":
				tables.computeIfAbsent((String) parameter.get("entity"), key -> new ArrayList<>())
						.add(new LinkedHashMap<>((Map<String, Object>) parameter.get("av")));
				break;
			case "/update": {
				List<Map<String, Object>> rows = matching((String) parameter.get("entity"), (Map<String, Object>) parameter.get("kv"));
				if (rows.isEmpty()) {
					return error("No record to update");
				}
				for (Map<String, Object> row : rows) {
					row.putAll((Map<String, Object>) parameter.get("av"));
				}
				break;
			}
			case "/delete":
				tables.getOrDefault((String) parameter.get("entity"), new ArrayList<>())
						.removeAll(matching((String) parameter.get("entity"), (Map<String, Object>) parameter.get("kv")));
				break;
			case "/syncupmobile":
				for (String entity : List.of("EClientes", "EDocumentos", "ECobros", "ELineas")) {
					for (Map<String, Object> row : rowsOf((Map<String, Object>) data.get(entity))) {
						Object reads = row.remove("lineas_lecturas");
						if (reads instanceof Map) {
							store("ELineasLecturas", rowsOf((Map<String, Object>) reads));
						}
						store(entity, List.of(row));
					}
				}
				break;
			default:
				return null;
		}
		result.put("code", 0);
		result.put("message", "");
		return result;
	}

	/** The matching rows with only the given columns (all of them when none are given). */
	private List<Map<String, Object>> query(String entity, Map<String, Object> filter, List<Object> columns) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : matching(entity, filter)) {
			Map<String, Object> projected = new LinkedHashMap<>(row);
			if (columns != null && !columns.isEmpty()) {
				projected.keySet().retainAll(columns);
			}
			rows.add(projected);
		}
		return rows;
	}

	/** Rows of the entity whose columns equal every filter value (numbers by value). */
	private List<Map<String, Object>> matching(String entity, Map<String, Object> filter) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : tables.getOrDefault(entity, List.of())) {
			boolean matches = true;
			for (Map.Entry<String, Object> condition : (filter == null ? Map.<String, Object>of() : filter).entrySet()) {
				Object value = row.get(condition.getKey());
				matches &= value != null && (value.equals(condition.getValue()) || (value instanceof Number && condition.getValue() instanceof Number
						&& ((Number) value).doubleValue() == ((Number) condition.getValue()).doubleValue()));
			}
			if (matches) {
				rows.add(row);
			}
		}
		return rows;
	}

	private void store(String entity, List<Map<String, Object>> rows) {
		uploaded.computeIfAbsent(entity, key -> Collections.synchronizedList(new ArrayList<>())).addAll(rows);
	}

	private boolean validSession(String user, String sessionId) {
		return user != null && sessionId != null && user.equals(sessions.get(intOf(sessionId)));
	}

	private List<Map<String, Object>> rows(String entity, Integer idej) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> row : tables.getOrDefault(entity, List.of())) {
			if (idej == null || (row.get("idej") instanceof Number && ((Number) row.get("idej")).intValue() == idej)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Rows to column-major form: every column of any row, null where a row lacks it. */
	static Map<String, List<Object>> columns(List<Map<String, Object>> rows) {
		Map<String, List<Object>> columns = new LinkedHashMap<>();
		for (int i = 0; i < rows.size(); i++) {
			for (String column : rows.get(i).keySet()) {
				columns.computeIfAbsent(column, key -> new ArrayList<>(Collections.nCopies(rows.size(), null)));
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			for (Map.Entry<String, List<Object>> column : columns.entrySet()) {
				column.getValue().set(i, rows.get(i).get(column.getKey()));
			}
		}
		return columns;
	}

	/** Column-major EntityResult JSON to rows; entries that are not columns are left out. */
	static List<Map<String, Object>> rowsOf(Map<String, Object> result) {
		List<Map<String, Object>> rows = new ArrayList<>();
		if (result == null) {
			return rows;
		}
		for (Map.Entry<String, Object> column : result.entrySet()) {
			if (column.getValue() instanceof List) {
				List<?> values = (List<?>) column.getValue();
				while (rows.size() < values.size()) {
					rows.add(new LinkedHashMap<>());
				}
				for (int i = 0; i < values.size(); i++) {
					rows.get(i).put(column.getKey(), values.get(i));
				}
			}
		}
		return rows;
	}

	/**
	 * SOAP 1.1, as LoginSoapEntity and SoapEntity call it: initSession and endSession answer an int
	 * "out"; query answers "out" in the framework's OWS form (code, message, and data as key/value
	 * pairs: each column name with its values as a list). Anything else is a fault.
	 */
	private String soap(String body) {
		String reply;
		Element request;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
			request = children(document.getDocumentElement(), "Body").get(0);
			request = children(request, null).get(0);
		} catch (Exception e) {
			return soapFault(e.toString());
		}
		switch (request.getLocalName()) {
			case "initSession": {
				String user = text(request, "userLogin");
				int session = 0;
				if (users.get(user) != null && users.get(user).equals(text(request, "userPassword"))) {
					session = lastSession.incrementAndGet();
					sessions.put(session, user);
				}
				reply = "<out>" + session + "</out>";
				break;
			}
			case "endSession":
				reply = "<out>" + (sessions.remove(intOf(text(request, "sessionID"))) != null ? 0 : 1) + "</out>";
				break;
			case "query": {
				if (!validSession(text(request, "userName"), text(request, "sessionId"))) {
					return soapFault("Invalid session");
				}
				Map<String, Object> filter = new LinkedHashMap<>();
				for (Element pair : children(children(request, "keysValues").get(0), "double")) {
					filter.put(String.valueOf(basicValue(children(pair, "key").get(0))), basicValue(children(pair, "value").get(0)));
				}
				List<Object> attributes = new ArrayList<>();
				for (Element attribute : children(children(request, "av").get(0), "complex")) {
					attributes.add(basicValue(attribute));
				}
				StringBuilder data = new StringBuilder();
				for (Map.Entry<String, List<Object>> column : columns(query(text(request, "entityName"), filter, attributes)).entrySet()) {
					data.append("<double><key>").append(basicData(column.getKey())).append("</key><value>");
					for (Object value : column.getValue()) {
						data.append("<complexData>").append(value == null ? "" : basicData(value)).append("</complexData>");
					}
					data.append("</value></double>");
				}
				reply = "<out xmlns=\"" + OWS + "\"><code>0</code><message></message><data>" + data + "</data></out>";
				break;
			}
			default:
				return soapFault("Unknown operation " + request.getLocalName());
		}
		String name = request.getLocalName() + "Response";
		return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><n:" + name + " xmlns:n=\"" + request.getNamespaceURI() + "\">"
				+ reply + "</n:" + name + "></s:Body></s:Envelope>";
	}

	private static String soapFault(String message) {
		// Every fault here carries faultcode Server, even for a body that does not parse or names
		// an unknown operation. SOAP 1.1 gives the Client code to faults caused by the request's
		// own content.
		return "<s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault><faultcode>s:Server</faultcode><faultstring>"
				+ escape(message) + "</faultstring></s:Fault></s:Body></s:Envelope>";
	}

	/** Child elements of that local name (any, when null). */
	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && (name == null || name.equals(child.getLocalName()))) {
				children.add((Element) child);
			}
		}
		return children;
	}

	private static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	/** The value an OWS complex data element holds as basic data: a string, boolean or number. */
	private static Object basicValue(Element complex) {
		Element basic = children(complex, "basicData").get(0);
		String className = text(basic, "className");
		String value = text(basic, "value");
		if (String.class.getName().equals(className)) {
			return value;
		}
		return Boolean.class.getName().equals(className) ? (Object) Boolean.valueOf(value) : (Object) Double.valueOf(value);
	}

	/** A value as OWS basic data; whole numbers as Integer. */
	private static String basicData(Object value) {
		if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
			value = ((Double) value).intValue();
		}
		return "<basicData><className>" + value.getClass().getName() + "</className><value>" + escape(String.valueOf(value))
				+ "</value></basicData>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("code", 1);
		result.put("message", message);
		return result;
	}

	private static int intOf(String number) {
		return (int) Double.parseDouble(number);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
						equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** POST bodies are UTF-16 (with a byte order mark); plain UTF-8 is read too. */
	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		byte[] body = bytes.toByteArray();
		boolean utf16 = body.length >= 2 && ((body[0] == (byte) 0xFE && body[1] == (byte) 0xFF) || (body[0] == (byte) 0xFF && body[1] == (byte) 0xFE));
		return new String(body, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
	}
}
