/*
 * VisionMobileService: a stand-in for the booking system's mobile web service (the SOAP 1.1 service at
 * /api/mobile/visionmobile.asmx that the Vision Mobile app talks to through M5FunctionMap), for running
 * and testing the app. It answers every operation the app posts, keeps its state (sessions, bookings)
 * in memory, starting from a data file, and computes every answer from that state and the request.
 *
 * Standalone:  java stubs/src/stub/VisionMobileService.java stubs/visionmobile-data.xml 18080
 * In-process:  VisionMobileService s = VisionMobileService.start("stubs/visionmobile-data.xml", 0);
 *              ... "http://127.0.0.1:" + s.port() + "/api/mobile/visionmobile.asmx" ... s.stop();
 *
 * Answers have the shapes the app's parsers read (ServerApi, ServerApiVersionCheck,
 * GetInfometricUrlResponse, utility/Xml*Parser), with no white space between tags:
 *   simple result  <XResponse><XResult>text</XResult></XResponse>
 *   array          <XResult><anyType>count</anyType><anyType>item</anyType>...</XResult>
 *   error code     <XResult><anyType>-2</anyType></XResult>, or <XResult>-2</XResult> for the
 *                  operations whose caller looks for the code in the result's text (TEXT_ERRORS).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VisionMobileService {

	public static final String PATH = "/api/mobile/visionmobile.asmx";

	private static final DateTimeFormatter SYSTEM_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");
	private static final String[] WEEKDAYS = {"m\u00e5n", "tis", "ons", "tor", "fre", "l\u00f6r", "s\u00f6n"};
	private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec"};

	// Operations whose callers in ServerApi look for an error code as the result's text (errorParse with the
	// result's tag); every other operation answers an error code as the result's first anyType.
	private static final Set<String> TEXT_ERRORS = Set.of("GetSystemDate", "ConnectToUnit", "SetBookPrechoises",
			"SetBookPass", "SetBookMachineGroupTypes", "GetBookUserBookingCount", "DelBookUserBookings");

	static class User {
		String name, password, cardGroup, balance;
		int webbAccess, bookings;
		boolean showBooked, informetric;
		List<String> lines;
	}

	static class Unit {
		String name;
		boolean online;
		List<PreChoice> preChoices = new ArrayList<>();
	}

	static class PreChoice {
		Unit unit;
		String name;
		int symbol;
		List<String[]> passes = new ArrayList<>(); // {start, end} as HH:mm
		List<Type> types = new ArrayList<>();
	}

	static class Type {
		String name;
		List<Group> groups = new ArrayList<>();
	}

	static class Group {
		PreChoice preChoice;
		String name;
		boolean terminalOnly;
	}

	static class Machine {
		Group group;
		String name, status, user;
		LocalDateTime start, ready;
	}

	static class Message {
		int id, contentType, related;
		String header, created;
		boolean image, isHeader;
		List<String> lines;
	}

	static class Booking {
		User user;
		Group group;
		LocalDate date;
		int pass;
		boolean locked; // the service allows no unbooking of it (as of a pass that has started)

		Booking(User user, Group group, LocalDate date, int pass) {
			this.user = user;
			this.group = group;
			this.date = date;
			this.pass = pass;
		}
	}

	// What one login has chosen so far
	static class Session {
		User user;
		Unit unit;
		PreChoice preChoice;
		LocalDate date;
		int pass = -1;
		Type type;

		Session(User user) {
			this.user = user;
		}
	}

	// An error code answer
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code) {
			super("error " + code, null, false, false);
			this.code = code;
		}
	}

	private String systemName, apiVersion, minAppVersion, webTerminal, informetricAddress;
	private boolean mobileBooking;
	private Duration clock = Duration.ZERO; // the service's clock ahead of the real one
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Unit> units = new ArrayList<>();
	private final Map<String, Group> groups = new HashMap<>();
	private final List<Machine> machines = new ArrayList<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Booking> bookings = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/src/stub/VisionMobileService.java <data-file> <port>");
			System.exit(2);
		}
		VisionMobileService service = start(args[0], Integer.parseInt(args[1]));
		System.out.println("VisionMobileService: http://127.0.0.1:" + service.port() + PATH);
	}

	/** Loads the data file and serves on 127.0.0.1:port (0 = any free port). */
	public static VisionMobileService start(String dataFile, int port) throws Exception {
		VisionMobileService service = new VisionMobileService();
		service.load(dataFile);
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		service.server.createContext(PATH, service::handle);
		service.server.start();
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	// ---- Data file ----

	private void load(String dataFile) throws Exception {
		Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new File(dataFile))
				.getDocumentElement();
		systemName = root.getAttribute("systemName");
		apiVersion = attr(root, "apiVersion", "1.0");
		mobileBooking = Boolean.parseBoolean(attr(root, "mobileBooking", "true"));
		minAppVersion = attr(root, "minAppVersion", "0");
		webTerminal = root.getAttribute("webTerminal");
		informetricAddress = root.getAttribute("informetric");
		if (root.hasAttribute("clock")) {
			clock = Duration.between(LocalTime.now(), LocalTime.parse(root.getAttribute("clock")));
		}

		for (Element e : children(root, "user")) {
			User u = new User();
			u.name = e.getAttribute("name");
			u.password = e.getAttribute("password");
			u.webbAccess = Integer.parseInt(attr(e, "webbAccess", "0"));
			u.showBooked = Boolean.parseBoolean(e.getAttribute("showBooked"));
			u.informetric = Boolean.parseBoolean(e.getAttribute("informetric"));
			u.bookings = Integer.parseInt(attr(e, "bookings", "0"));
			u.cardGroup = e.getAttribute("cardGroup");
			u.balance = e.getAttribute("balance");
			u.lines = texts(e, "line");
			users.put(u.name, u);
		}
		for (Element e : children(root, "unit")) {
			Unit unit = new Unit();
			unit.name = e.getAttribute("name");
			unit.online = !"false".equals(e.getAttribute("online"));
			for (Element p : children(e, "prechoice")) {
				PreChoice pc = new PreChoice();
				pc.unit = unit;
				pc.name = p.getAttribute("name");
				pc.symbol = Integer.parseInt(attr(p, "symbol", "0"));
				for (Element pass : children(p, "pass")) {
					pc.passes.add(new String[] {pass.getAttribute("start"), pass.getAttribute("end")});
				}
				for (Element t : children(p, "type")) {
					Type type = new Type();
					type.name = t.getAttribute("name");
					for (Element g : children(t, "group")) {
						Group group = new Group();
						group.preChoice = pc;
						group.name = g.getAttribute("name");
						group.terminalOnly = Boolean.parseBoolean(g.getAttribute("terminalOnly"));
						type.groups.add(group);
						groups.put(group.name, group);
					}
					pc.types.add(type);
				}
				unit.preChoices.add(pc);
			}
			units.add(unit);
		}
		LocalDateTime now = LocalDateTime.now().plus(clock);
		for (Element e : children(root, "machine")) {
			Machine m = new Machine();
			m.name = e.getAttribute("name");
			m.group = groups.get(e.getAttribute("group"));
			m.status = e.getAttribute("status");
			m.user = e.getAttribute("user");
			if (e.hasAttribute("startedMinutesAgo")) {
				m.start = now.minusMinutes(Long.parseLong(e.getAttribute("startedMinutesAgo")));
			}
			if (e.hasAttribute("readyInMinutes")) {
				m.ready = now.plusMinutes(Long.parseLong(e.getAttribute("readyInMinutes")));
			}
			machines.add(m);
		}
		for (Element e : children(root, "message")) {
			Message m = new Message();
			m.id = Integer.parseInt(e.getAttribute("id"));
			m.header = e.getAttribute("header");
			m.created = e.getAttribute("created");
			m.contentType = Integer.parseInt(attr(e, "contentType", "0"));
			m.related = Integer.parseInt(attr(e, "related", "0"));
			m.image = Boolean.parseBoolean(e.getAttribute("image"));
			m.isHeader = Boolean.parseBoolean(e.getAttribute("isHeader"));
			m.lines = texts(e, "line");
			messages.add(m);
		}
		for (Element e : children(root, "booking")) {
			Booking b = new Booking(users.get(e.getAttribute("user")), groups.get(e.getAttribute("group")),
					LocalDate.now().plusDays(Long.parseLong(e.getAttribute("day"))),
					Integer.parseInt(e.getAttribute("pass")));
			b.locked = Boolean.parseBoolean(e.getAttribute("locked"));
			bookings.add(b);
		}
	}

	private static String attr(Element e, String name, String def) {
		return e.hasAttribute(name) ? e.getAttribute(name) : def;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static List<String> texts(Element parent, String name) {
		List<String> list = new ArrayList<>();
		for (Element e : children(parent, name)) {
			list.add(e.getTextContent());
		}
		return list;
	}

	// ---- HTTP and SOAP ----

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try (InputStream in = exchange.getRequestBody()) {
			answer = answer(in.readAllBytes());
		} catch (Exception e) {
			status = 500;
			answer = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e))
					+ "</faultstring></soap:Fault>");
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized String answer(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		Element call = null;
		for (Element e : children(envelope, null)) {
			if ("Body".equals(e.getLocalName()) && !children(e, null).isEmpty()) {
				call = children(e, null).get(0);
			}
		}
		if (call == null) {
			throw new IllegalArgumentException("no operation in the SOAP body");
		}
		String op = call.getLocalName();
		Map<String, String> args = new HashMap<>();
		for (Element e : children(call, null)) {
			args.put(e.getLocalName().toLowerCase(), e.getTextContent());
		}

		String result;
		try {
			result = call(op, args);
		} catch (Fail f) {
			result = TEXT_ERRORS.contains(op) ? String.valueOf(f.code) : "<anyType>" + f.code + "</anyType>";
		}
		String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
		return envelope("<" + op + "Response xmlns=\"" + esc(ns) + "\"><" + op + "Result>" + result + "</" + op
				+ "Result></" + op + "Response>");
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private String call(String op, Map<String, String> args) {
		switch (op) {
			case "ApiVersion":
				return apiVersion(args);
			case "GetSystemName":
				return esc(systemName);
			case "Login":
				return login(args);
		}
		Session s = sessions.get(args.getOrDefault("loginguid", ""));
		if (s == null) {
			throw new Fail(-2);
		}
		LocalDateTime now = LocalDateTime.now().plus(clock);
		switch (op) {
			case "GetUserData":
				return userData(s.user);
			case "GetWebAppAddress":
				return esc(webTerminal);
			case "GetBookUnits":
				return array(map(units, u -> u.name));
			case "ConnectToUnit": {
				Unit unit = get(units, args.get("unitindex"));
				if (!unit.online) {
					throw new Fail(-7);
				}
				s.unit = unit;
				s.preChoice = null;
				s.pass = -1;
				s.type = null;
				return "0";
			}
			case "GetBookPrechoices":
				return array(map(unit(s).preChoices, pc -> pc.name));
			case "SetBookPrechoises":
				if (!unit(s).online) {
					throw new Fail(-7);
				}
				s.preChoice = get(unit(s).preChoices, args.get("prechoiseindex"));
				s.pass = -1;
				s.type = null;
				return "0";
			case "GetSystemDate":
				// The service's date and time, as a real service answers
				return now.format(SYSTEM_TIME);
			case "GetBookPassStartTimes":
				return array(map(preChoice(s).passes, pass -> pass[0]));
			case "GetBookPassEndTimes":
				return array(map(preChoice(s).passes, pass -> pass[1]));
			case "GetBookPassFree": {
				PreChoice pc = preChoice(s);
				LocalDate date = date(args.get("systemdate"));
				List<String> free = new ArrayList<>();
				for (int i = 0; i < pc.passes.size(); i++) {
					for (Type t : pc.types) {
						free.add(freeGroups(t, date, i) > 0 ? "1" : "0");
					}
				}
				return array(free);
			}
			case "GetPassesNotBookable": {
				PreChoice pc = preChoice(s);
				LocalDate date = date(args.get("systemdate"));
				List<String> passes = new ArrayList<>();
				for (int i = 0; i < pc.passes.size(); i++) {
					if (!bookable(s.user, pc, date, i, now)) {
						passes.add(String.valueOf(i));
					}
				}
				return array(passes);
			}
			case "GetBookingCalendarDays":
				return calendar(s, date(args.get("startdate")), date(args.get("enddate")), now);
			case "SetBookPass": {
				PreChoice pc = preChoice(s);
				int pass = number(args.get("passindex"));
				if (pass < 0 || pass >= pc.passes.size()) {
					throw new Fail(-1);
				}
				s.date = date(args.get("systemdate"));
				s.pass = pass;
				s.type = null;
				return "0";
			}
			case "GetBookMachineGroupTypes": {
				// All types of the prechoice, none for a pass that has ended
				PreChoice pc = chosenPass(s);
				return array(end(pc, s.date, s.pass).isAfter(now) ? map(pc.types, t -> t.name) : List.of());
			}
			case "SetBookMachineGroupTypes":
				s.type = get(chosenPass(s).types, args.get("typeindex"));
				return "0";
			case "GetNextBookMachineGroups":
				return array(map(type(s).groups, g -> g.name));
			case "GetBookMachineGroupsFree":
				return array(map(type(s).groups, g -> bookingOf(g, s.date, s.pass) == null ? "1" : "0"));
			case "GetCardgroupNameBookMachineGroupsFree": {
				// Who booked each taken group, in the groups' order (DialogMachineGroup takes one per taken group)
				List<String> names = new ArrayList<>();
				for (Group g : type(s).groups) {
					Booking b = bookingOf(g, s.date, s.pass);
					if (b != null) {
						names.add(b.user.cardGroup);
					}
				}
				return array(names);
			}
			case "GetBookMachineGroupsCountersLeft": {
				String left = String.valueOf(bookingsLeft(s.user, now));
				return array(List.of(left, left));
			}
			case "SetBookMachineGroup":
				return book(s, args, now);
			case "GetBookUserBookingCount":
				return String.valueOf(myBookings(s, now).size());
			case "GetBookUserBookings": {
				Booking b = get(myBookings(s, now), args.get("bookindex"));
				LocalDateTime start = start(b.group.preChoice, b.date, b.pass);
				LocalDateTime end = end(b.group.preChoice, b.date, b.pass);
				// BookedPass.createFromWebDataAllBookings: a one-digit status for a pass of today that has
				// started (1) or ended (3), else "weekday day month" (it reads the day and month at [1] and [2])
				String when;
				if (b.date.equals(now.toLocalDate()) && !now.isBefore(start)) {
					when = now.isBefore(end) ? "1" : "3";
				} else {
					when = WEEKDAYS[b.date.getDayOfWeek().getValue() - 1] + " " + String.format("%02d", b.date.getDayOfMonth())
							+ " " + MONTHS[b.date.getMonthValue() - 1];
				}
				String[] pass = b.group.preChoice.passes.get(b.pass);
				return array(List.of(when, b.group.name, pass[0], pass[1], now.isBefore(start) && !b.locked ? "True" : "False"));
			}
			case "DelBookUserBookings": {
				Booking b = get(myBookings(s, now), args.get("bookindex"));
				if (b.locked || !now.isBefore(start(b.group.preChoice, b.date, b.pass))) {
					throw new Fail(-1);
				}
				bookings.remove(b);
				return "0";
			}
			case "GetMachineGroups":
				return status(s.user, now);
			case "GetBookUserInfo":
				return array(s.user.lines);
			case "GetAllTerminalMessageLite": {
				StringBuilder sb = new StringBuilder();
				for (Message m : messages) {
					if (!isReadMore(m)) {
						sb.append("<TrmMessageLite>").append(message(m)).append("</TrmMessageLite>");
					}
				}
				return sb.toString();
			}
			case "GetOneTerminalMessageLite":
				return message(message(number(args.get("messageid"))));
			case "GetTerminalMessageImage":
				return attachment(message(number(args.get("messageid"))));
			case "GetInformetricUrl":
				if (!s.user.informetric) {
					throw new Fail(-1);
				}
				return esc(informetricAddress);
			case "GetUserBalance":
				if ((s.user.webbAccess & 8) == 0) {
					throw new Fail(-1);
				}
				return esc(s.user.balance);
			default:
				throw new IllegalArgumentException("unknown operation " + op);
		}
	}

	// ---- Operations ----

	// [code, api version]: 0 OK, -1 mobile booking not supported, -2 this app's API range does not hold the
	// service's API version, -3 the app version is below the minimum
	private String apiVersion(Map<String, String> args) {
		String code = "0";
		if (!mobileBooking) {
			code = "-1";
		} else if (compareVersions(apiVersion, args.get("apimin")) < 0 || compareVersions(apiVersion, args.get("apimax")) > 0) {
			code = "-2";
		} else if (compareVersions(args.get("appversion"), minAppVersion) < 0) {
			code = "-3";
		}
		return array(List.of(code, apiVersion));
	}

	private static int compareVersions(String a, String b) {
		String[] pa = (a == null ? "" : a).split("\\.");
		String[] pb = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int na = i < pa.length ? number(pa[i]) : 0;
			int nb = i < pb.length ? number(pb[i]) : 0;
			if (na != nb) {
				return Integer.compare(na, nb);
			}
		}
		return 0;
	}

	// A new guid, or an empty result when the system name, user or password is wrong
	private String login(Map<String, String> args) {
		User u = users.get(args.get("username"));
		if (!systemName.equals(args.get("systemname")) || u == null || !u.password.equals(args.get("password"))) {
			return "";
		}
		String guid = UUID.randomUUID().toString();
		sessions.put(guid, new Session(u));
		return guid;
	}

	// Read by XmlGetUserInfoParser, in the order its comment documents: Configurations (WebbAccess, HasInformetric)
	// before MobileUnits.
	private String userData(User u) {
		StringBuilder sb = new StringBuilder("<User><Configurations>").append(tag("WebbAccess", u.webbAccess))
				.append(tag("HasInformetric", u.informetric)).append(tag("ShowBooked", u.showBooked))
				.append("</Configurations><MobileUnits>");
		for (int i = 0; i < units.size(); i++) {
			Unit unit = units.get(i);
			sb.append("<MobileUnit><PreChoises>");
			for (int j = 0; j < unit.preChoices.size(); j++) {
				sb.append("<MobilePreChoise>").append(tag("Name", unit.preChoices.get(j).name)).append(tag("Index", j))
						.append("</MobilePreChoise>");
			}
			sb.append("</PreChoises>").append(tag("Name", unit.name)).append(tag("Index", i)).append("</MobileUnit>");
		}
		sb.append("</MobileUnits></User>");
		return sb.toString();
	}

	// Read by XmlCalendarParser: one BookDay per date, BookDayPassesAmount = the machine group types, one
	// Availability per type in each pass (free if a group of the type is free)
	private String calendar(Session s, LocalDate from, LocalDate to, LocalDateTime now) {
		PreChoice pc = preChoice(s);
		StringBuilder sb = new StringBuilder();
		for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
			sb.append("<BookDay>").append(tag("BookDate", d.atStartOfDay().format(SYSTEM_TIME)))
					.append(tag("BookDayPassesAmount", pc.types.size())).append("<BookPasses>");
			for (int i = 0; i < pc.passes.size(); i++) {
				sb.append("<BookDayPass>").append(tag("PassIndex", i)).append(tag("StartTime", pc.passes.get(i)[0]))
						.append(tag("EndTime", pc.passes.get(i)[1])).append("<PassAvailability>");
				boolean bookable = bookable(s.user, pc, d, i, now);
				for (Type t : pc.types) {
					sb.append("<Availability>").append(tag("IsFree", freeGroups(t, d, i) > 0))
							.append(tag("IsBookable", bookable)).append("</Availability>");
				}
				sb.append("</PassAvailability></BookDayPass>");
			}
			sb.append("</BookPasses></BookDay>");
		}
		return sb.toString();
	}

	// Books the chosen pass on a group of the chosen type: [date yyyyMMdd, group, start, end] as
	// BookedPass.createFromWebDataNewBooking reads it, or the codes of ServerApi.errorParseBooking
	private String book(Session s, Map<String, String> args, LocalDateTime now) {
		Group g = get(type(s).groups, args.get("machinegroupindex"));
		if (!end(g.preChoice, s.date, s.pass).isAfter(now)) {
			throw new Fail(-1);
		}
		if (g.terminalOnly) {
			throw new Fail(-5);
		}
		if (bookingOf(g, s.date, s.pass) != null) {
			throw new Fail(-4);
		}
		if (bookingsLeft(s.user, now) <= 0) {
			throw new Fail(-3);
		}
		bookings.add(new Booking(s.user, g, s.date, s.pass));
		String[] pass = g.preChoice.passes.get(s.pass);
		return array(List.of(s.date.format(DateTimeFormatter.BASIC_ISO_DATE), g.name, pass[0], pass[1]));
	}

	// Read by XmlStatusParser: per prechoice its groups, with GroupStatus for the pass going on now
	// (0 no pass now, 1 free, 2 booked by another, 3 my pass has started) and their machines
	private String status(User user, LocalDateTime now) {
		LocalDate today = now.toLocalDate();
		StringBuilder sb = new StringBuilder();
		for (Unit unit : units) {
			for (PreChoice pc : unit.preChoices) {
				int pass = -1;
				for (int i = 0; i < pc.passes.size(); i++) {
					if (!now.isBefore(start(pc, today, i)) && now.isBefore(end(pc, today, i))) {
						pass = i;
					}
				}
				sb.append("<SelectionObjectsAndObjectStatus><Selection>").append(tag("Name", pc.name))
						.append(tag("SymbolId", pc.symbol)).append("</Selection><BookObjects>");
				for (Type t : pc.types) {
					for (Group g : t.groups) {
						Booking b = pass < 0 ? null : bookingOf(g, today, pass);
						boolean mine = b != null && b.user == user;
						for (Machine m : machines) {
							mine |= m.group == g && user.name.equals(m.user);
						}
						int groupStatus = pass < 0 ? 0 : b == null ? 1 : b.user == user ? 3 : 2;
						sb.append("<BookableObjects><BookObject>").append(tag("Name", g.name)).append(tag("BookedByMe", mine))
								.append(tag("GroupStatus", groupStatus)).append("</BookObject><MachineStatus>");
						for (Machine m : machines) {
							if (m.group == g) {
								sb.append("<Machine>").append(tag("MachineName", m.name)).append(tag("Status", m.status))
										.append(tag("StartTime", m.start == null ? "" : m.start.format(HHMM)))
										.append(tag("ReadyTime", m.ready == null ? "" : m.ready.format(HHMM)))
										.append("</Machine>");
							}
						}
						sb.append("</MachineStatus></BookableObjects>");
					}
				}
				sb.append("</BookObjects></SelectionObjectsAndObjectStatus>");
			}
		}
		return sb.toString();
	}

	// The fields of a TrmMessageLite, read by XmlInfoParser and XmlInfoOneMessageParser. The lines are joined
	// with "</br>", which the parsers turn into line breaks.
	private String message(Message m) {
		Message related = m.related == 0 ? null : message(m.related);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < m.lines.size(); i++) {
			text.append(tag("string", m.lines.get(i) + (i < m.lines.size() - 1 ? "</br>" : "")));
		}
		return tag("MessageId", m.id) + tag("ContentType", m.contentType) + tag("CreatedDate", m.created)
				+ tag("MessageHeader", m.header) + tag("RelatedMessageId", m.related)
				+ tag("RelatedContentType", related == null ? 0 : related.contentType)
				+ "<TextMessage>" + text + "</TextMessage>" + tag("HasImage", m.image) + tag("IsHeader", m.isHeader);
	}

	private Message message(int id) {
		for (Message m : messages) {
			if (m.id == id) {
				return m;
			}
		}
		throw new Fail(-1);
	}

	// A message that another message points at is its "read more" page, not listed on its own
	private boolean isReadMore(Message m) {
		for (Message other : messages) {
			if (other.related == m.id) {
				return true;
			}
		}
		return false;
	}

	// The message's attachment in base64: a PDF for content type 4, a PNG picture for the others with a
	// picture, else empty
	private static String attachment(Message m) {
		byte[] data;
		if (m.contentType == 4) {
			data = pdf(m.header, m.lines);
		} else if (m.image || m.contentType != 0) {
			data = png(m.id);
		} else {
			data = new byte[0];
		}
		return Base64.getEncoder().encodeToString(data);
	}

	// ---- State helpers ----

	private Unit unit(Session s) {
		if (s.unit == null) {
			throw new Fail(-1);
		}
		return s.unit;
	}

	private PreChoice preChoice(Session s) {
		if (s.preChoice == null) {
			throw new Fail(-1);
		}
		return s.preChoice;
	}

	private PreChoice chosenPass(Session s) {
		if (s.date == null || s.pass < 0) {
			throw new Fail(-1);
		}
		return preChoice(s);
	}

	private Type type(Session s) {
		chosenPass(s);
		if (s.type == null) {
			throw new Fail(-1);
		}
		return s.type;
	}

	private static <T> List<String> map(List<T> list, Function<T, String> f) {
		List<String> out = new ArrayList<>();
		for (T item : list) {
			out.add(f.apply(item));
		}
		return out;
	}

	private static <T> T get(List<T> list, String index) {
		int i = number(index);
		if (i < 0 || i >= list.size()) {
			throw new Fail(-1);
		}
		return list.get(i);
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(-1);
		}
	}

	// The date of a system time "yyyy-MM-ddTHH:mm:ss"
	private static LocalDate date(String systemTime) {
		try {
			return LocalDate.parse(systemTime.trim().substring(0, 10));
		} catch (RuntimeException e) {
			throw new Fail(-1);
		}
	}

	private static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static LocalDateTime start(PreChoice pc, LocalDate date, int pass) {
		return date.atStartOfDay().plusMinutes(minutes(pc.passes.get(pass)[0]));
	}

	// A pass that ends at or before its start time ends on the next day
	private static LocalDateTime end(PreChoice pc, LocalDate date, int pass) {
		int start = minutes(pc.passes.get(pass)[0]);
		int end = minutes(pc.passes.get(pass)[1]);
		return date.atStartOfDay().plusMinutes(end <= start ? end + 1440 : end);
	}

	private Booking bookingOf(Group g, LocalDate date, int pass) {
		for (Booking b : bookings) {
			if (b.group == g && b.date.equals(date) && b.pass == pass) {
				return b;
			}
		}
		return null;
	}

	private int freeGroups(Type t, LocalDate date, int pass) {
		int free = 0;
		for (Group g : t.groups) {
			if (bookingOf(g, date, pass) == null) {
				free++;
			}
		}
		return free;
	}

	// The user's allowed bookings minus the bookings that have not ended yet
	private int bookingsLeft(User u, LocalDateTime now) {
		int active = 0;
		for (Booking b : bookings) {
			if (b.user == u && end(b.group.preChoice, b.date, b.pass).isAfter(now)) {
				active++;
			}
		}
		return Math.max(0, u.bookings - active);
	}

	private boolean bookable(User u, PreChoice pc, LocalDate date, int pass, LocalDateTime now) {
		return end(pc, date, pass).isAfter(now) && bookingsLeft(u, now) > 0;
	}

	// The user's bookings from today on in the connected unit, in time order: the list that
	// GetBookUserBookingCount counts and bookindex points into
	private List<Booking> myBookings(Session s, LocalDateTime now) {
		Unit unit = unit(s);
		List<Booking> list = new ArrayList<>();
		for (Booking b : bookings) {
			if (b.user == s.user && b.group.preChoice.unit == unit && !b.date.isBefore(now.toLocalDate())) {
				list.add(b);
			}
		}
		list.sort(Comparator.comparing((Booking b) -> start(b.group.preChoice, b.date, b.pass)));
		return list;
	}

	// ---- XML text ----

	private static String array(List<String> items) {
		StringBuilder sb = new StringBuilder(tag("anyType", items.size()));
		for (String item : items) {
			sb.append(tag("anyType", item));
		}
		return sb.toString();
	}

	private static String tag(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	// Escapes markup and writes every character outside printable ASCII as a character reference, so the
	// answer reads the same whatever charset the app decodes it with
	private static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		s.codePoints().forEach(c -> {
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c < 32 || c > 126) {
				sb.append("&#").append(c).append(';');
			} else {
				sb.append((char) c);
			}
		});
		return sb.toString();
	}

	// ---- Attachments ----

	// A small 64x48 RGB PNG: a checker pattern whose colour follows the message id
	private static byte[] png(int seed) {
		int width = 64, height = 48;
		int[] colours = {0x005596, 0x8DC63F, 0xB30738, 0xDDD23B};
		int colour = colours[Math.floorMod(seed, colours.length)];
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < height; y++) {
					deflate.write(0); // filter: none
					for (int x = 0; x < width; x++) {
						int rgb = ((x / 8 + y / 8) % 2 == 0) ? colour : 0xFFFFFF;
						deflate.write(rgb >> 16);
						deflate.write(rgb >> 8);
						deflate.write(rgb);
					}
				}
			}
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		d.writeInt(data.length);
		d.write(typeBytes);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	// A one-page PDF showing the title and the lines in Helvetica
	private static byte[] pdf(String title, List<String> lines) {
		StringBuilder content = new StringBuilder("BT /F1 16 Tf 22 TL 72 770 Td (" + pdfText(title) + ") Tj /F1 12 Tf");
		for (String line : lines) {
			content.append(" T* (").append(pdfText(line)).append(") Tj");
		}
		content.append(" ET");
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		List<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.length());
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// PDF string text: Latin-1 only (one byte a character, so the offsets above hold), with ( ) \ escaped
	private static String pdfText(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c < 32 || c > 255 ? '?' : c);
		}
		return sb.toString();
	}
}
