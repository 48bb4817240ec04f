/*
 * Stand-in for the fingerprint search service (FPS, .../fps/fps.asmx) and the file service (FIO,
 * .../FIO/FIO.ASMX), which can't be had: one small SOAP 1.2 server on 127.0.0.1 that answers as
 * the .NET services would. Its data is the folder stubs/data: users.txt, devices.txt, gallery.txt
 * with prints/, and files/, the files FIO serves (copied to a folder of its own, which FIO writes).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceStandIn {

	public static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));

	private static final String FPS_NS = "http://nortatec.com/FPS/FPSService";
	private static final String FIO_NS = "http://nortatec.com/FIO/FIOService";

	/** A user: password, days until it expires (null: never, below 0: expired), fingers, warning. */
	static class User {
		String password;
		Integer daysLeft;
		Set<Integer> fingers = new TreeSet<Integer>();
		String warning;
	}

	/** A person of the gallery with their prints by finger position. */
	static class Person {
		String id, name, dateOfBirth;
		Map<Integer, byte[]> prints = new HashMap<Integer, byte[]>();
	}

	public final Set<String> devices = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	/** Registrations by device id: machine, machine type, device id, device type. */
	public final Map<String, List<String>> registrations = new LinkedHashMap<String, List<String>>();
	final Map<String, User> users = new HashMap<String, User>();
	final List<Person> gallery = new ArrayList<Person>();
	final Map<String, List<Person>> searches = new HashMap<String, List<Person>>();
	public final File files;
	private final HttpServer server;
	private int searchCount = 0;

	public ServiceStandIn(int port) throws IOException {
		for (String[] f : read("devices.txt")) {
			devices.add(f[0]);
		}
		for (String[] f : read("users.txt")) {
			User u = new User();
			u.password = f[1];
			u.daysLeft = f[2].isEmpty() ? null : Integer.valueOf(f[2]);
			for (String finger : f[3].split(",")) {
				if (!finger.isEmpty()) u.fingers.add(Integer.valueOf(finger));
			}
			u.warning = f.length > 4 ? f[4] : "";
			users.put(f[0].toUpperCase(Locale.US), u);
		}
		for (String[] f : read("gallery.txt")) {
			Person p = new Person();
			p.id = f[0];
			p.name = f[1];
			p.dateOfBirth = f[2];
			for (String print : f[3].split(",")) {
				String[] pf = print.split(":");
				p.prints.put(Integer.valueOf(pf[0]), Files.readAllBytes(new File(DATA, "prints/" + pf[1]).toPath()));
			}
			gallery.add(p);
		}
		Path dir = Files.createTempDirectory("fio");
		for (File f : new File(DATA, "files").listFiles()) {
			Files.copy(f.toPath(), dir.resolve(f.getName()));
		}
		files = dir.toFile();

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\\|", -1));
		}
		return rows;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The URL the app's URL setting takes. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/fps/fps.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().toLowerCase(Locale.US);
		int status = 200;
		String body;
		try {
			Element operation = firstChild(firstChild(parse(exchange.getRequestBody().readAllBytes())));
			Map<String, String> in = new HashMap<String, String>();
			for (Element e = firstChild(operation); e != null; e = nextSibling(e)) {
				in.put(e.getLocalName(), e.getTextContent());
			}
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			String op = operation.getLocalName();
			String ns;
			synchronized (this) {
				if (path.endsWith("/fps/fps.asmx")) {
					ns = FPS_NS;
					out.put("E", fps(op, in, out));
				} else if (path.endsWith("/fio/fio.asmx")) {
					ns = FIO_NS;
					out.put("E", fio(op, in, out));
				} else {
					throw new IllegalArgumentException("No service at " + path);
				}
			}
			StringBuilder sb = new StringBuilder("<" + op + "Response xmlns=\"" + ns + "\">");
			for (Map.Entry<String, Object> e : out.entrySet()) {
				sb.append('<').append(e.getKey()).append('>').append(escape(String.valueOf(e.getValue())))
						.append("</").append(e.getKey()).append('>');
			}
			body = sb.append("</").append(op).append("Response>").toString();
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text>"
					+ escape(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>";
		}
		byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, response.length);
		OutputStream os = exchange.getResponseBody();
		os.write(response);
		os.close();
	}

	/** File service: the files of one folder. Returns the error text, "" for none. */
	private String fio(String op, Map<String, String> in, Map<String, Object> out) throws IOException {
		String name = in.get("N");
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return "Invalid file name: " + name;
		}
		File file = new File(files, name);
		switch (op) {
		case "X":
		case "XLocal":
			out.put("F", file.isFile());
			return "";
		case "R":
		case "RLocal":
			if (!file.isFile()) return "File not found: " + name;
			out.put("C", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
			return "";
		case "W":
		case "WLocal":
			Files.write(file.toPath(), Base64.getMimeDecoder().decode(in.getOrDefault("C", "")));
			return "";
		default:
			throw new IllegalArgumentException("Unknown operation " + op);
		}
	}

	/** Search service. Returns the error text, "" for none. */
	private String fps(String op, Map<String, String> in, Map<String, Object> out) {
		User user = users.get(in.getOrDefault("U", "").toUpperCase(Locale.US));
		switch (op) {
		case "DeviceRegistration":
			String id = in.get("DID");
			if (!devices.contains(id)) return "Device " + id + " is not registered with the service.";
			registrations.put(id, Arrays.asList(in.get("M"), in.get("MT"), id, in.get("DT")));
			return "";
		case "UserLogon":
			if (user == null || !user.password.equals(in.get("P"))) return "Invalid username or password.";
			if (user.daysLeft != null && user.daysLeft < 0) return "Your password has expired. ";
			String warning = user.warning;
			if (user.daysLeft != null && user.daysLeft <= 14) {
				warning = "Your password will expire in " + user.daysLeft + " days.";
			}
			out.put("W", !warning.isEmpty());
			out.put("WM", warning);
			return "";
		case "UserEnrollCheck":
			if (user == null) return "Unknown user.";
			out.put("F", user.fingers.contains(Integer.valueOf(in.get("FP"))));
			return "";
		case "ChangePassword":
			if (user == null || !user.password.equals(in.get("P"))) return "The old password is not correct.";
			if (in.getOrDefault("NP", "").isEmpty()) return "The new password cannot be empty.";
			user.password = in.get("NP");
			user.daysLeft = null;
			return "";
		case "Search":
			return search(in, out);
		case "GetHit":
			List<Person> hits = searches.get(in.get("R"));
			int index = Integer.parseInt(in.get("I"));
			if (hits == null || index < 0 || index >= hits.size()) return "No hit " + index + " for reference " + in.get("R") + ".";
			out.put("N", hits.get(index).name);
			out.put("DOB", hits.get(index).dateOfBirth);
			out.put("ID", hits.get(index).id);
			return "";
		default:
			throw new IllegalArgumentException("Unknown operation " + op);
		}
	}

	/** The people with a print equal to a submitted one at its finger position. */
	private String search(Map<String, String> in, Map<String, Object> out) {
		List<Person> hits = new ArrayList<Person>();
		for (int i = 1; i <= 2; i++) {
			byte[] print = Base64.getMimeDecoder().decode(in.getOrDefault("FP" + i, ""));
			// A WSQ image starts with its SOI marker, FF A0.
			if (print.length < 2 || (print[0] & 0xFF) != 0xFF || (print[1] & 0xFF) != 0xA0) {
				return "Print " + i + " is not a WSQ image.";
			}
			Integer finger = Integer.valueOf(in.get("F" + i));
			for (Person p : gallery) {
				if (Arrays.equals(p.prints.get(finger), print) && !hits.contains(p)) hits.add(p);
			}
		}
		String reference = String.format("REF%06d", ++searchCount);
		searches.put(reference, hits);
		out.put("R", reference);
		out.put("H", hits.size());
		return "";
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}

	private static Element firstChild(Node node) {
		Node child = node.getFirstChild();
		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) child = child.getNextSibling();
		return (Element) child;
	}

	private static Element nextSibling(Node node) {
		Node next = node.getNextSibling();
		while (next != null && next.getNodeType() != Node.ELEMENT_NODE) next = next.getNextSibling();
		return (Element) next;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
