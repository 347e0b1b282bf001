// Stand-in for Bitbucket Server: a small in-memory server for the requests of this client (see README).
package org.ellaria.bitbucket.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the Bitbucket Server REST requests that this client's helpers send (projects, repositories,
 * users and groups, permissions, SSH keys, build status, commits, branches, hooks, branch
 * restrictions and legacy branch permissions) from an in-memory state. The first state is read
 * from stubs/data.json; changes are kept in memory only.
 * Every request needs HTTP basic auth of a user of the state. Handlers return the JSON to send, null
 * for 204, or {@code this} for "no such resource" (404); errors are thrown as {@link Fail}.
 */
@SuppressWarnings("unchecked")
public class StubServer {

	static final List<String> GLOBAL_PERMS = Arrays.asList("LICENSED_USER", "PROJECT_CREATE", "ADMIN", "SYS_ADMIN");
	static final List<String> PROJECT_PERMS = Arrays.asList("PROJECT_READ", "PROJECT_WRITE", "PROJECT_ADMIN");
	static final String HEADS = "refs/heads/";

	/** An error answer: its status and message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	static class User { long id; String name, password, displayName, email; boolean active; }
	/** Permissions of one level (global, a project, a repository): user or group name → permission. */
	static class Perms {
		final Map<String, String> users = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final Map<String, String> groups = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	}
	static class Project {
		long id; String key, name, description; boolean pub;
		final Perms perms = new Perms();
		final Map<String, Repo> repos = new TreeMap<String, Repo>(String.CASE_INSENSITIVE_ORDER);
	}
	static class Repo {
		long id; Project project; String slug, name, defaultBranch;
		final List<Commit> commits = new ArrayList<Commit>();
		final Map<String, String> branches = new TreeMap<String, String>(); // name → commit id
		final List<Hook> hooks = new ArrayList<Hook>();
		final List<Restriction> restrictions = new ArrayList<Restriction>();
		final List<Legacy> legacy = new ArrayList<Legacy>();
		final Perms perms = new Perms();
	}
	static class Commit { String id, message, author; long time; final List<String> parents = new ArrayList<String>(); }
	static class Hook { String key, name, type, description, version; boolean enabled, configured; JSONObject settings; }
	static class Restriction { long id; String type; JSONObject matcher; List<String> users, groups; }
	static class Legacy { long id; String type, value; List<String> users, groups; }
	static class Key { long id; String user, text; }
	/** One request: method, path segments after service and version, query, body and the user. */
	static class Req {
		String method, body; String[] p; Map<String, String> q; User user;
		boolean is(String m) { return method.equals(m); }
	}

	private final String version;
	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private final Map<String, User> users = new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);
	private final TreeMap<String, Set<String>> groups = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
	private final Perms global = new Perms();
	private final Map<String, Project> projects = new TreeMap<String, Project>(String.CASE_INSENSITIVE_ORDER);
	private final List<Key> keys = new ArrayList<Key>();
	private final Map<String, List<JSONObject>> statuses = new HashMap<String, List<JSONObject>>();
	private long lastUser, lastProject, lastKey, lastRestriction, lastLegacy;

	private StubServer(String version) { this.version = version; }

	// ------------------------------------------------------------------ public API

	/** Starts a server on the port (0: any free one) with the state of stubs/data.json. */
	public static StubServer start(int port, String version) throws Exception {
		StubServer stub = new StubServer(version);
		stub.load(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
		stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stub.executor = Executors.newFixedThreadPool(4);
		stub.server.setExecutor(stub.executor);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		stub.port = stub.server.getAddress().getPort();
		return stub;
	}

	public int getPort() { return port; }

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Arguments: [port (7990)] [version (5.16.0)]. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7990;
		String version = args.length > 1 ? args[1] : "5.16.0";
		StubServer stub = start(port, version);
		System.out.println("Stand-in for Bitbucket Server listening on http://localhost:" + stub.getPort() + ", version " + version);
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Authorization"), body);
			if (answer == null) status = 204;
		} catch (Fail fail) {
			status = fail.status;
			answer = error(fail.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = error("Stand-in failure: " + e);
		}
		try {
			if (status == 204) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				byte[] out = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				exchange.sendResponseHeaders(status, out.length);
				OutputStream stream = exchange.getResponseBody();
				stream.write(out);
				stream.close();
			}
		} finally {
			exchange.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0;) out.write(buffer, 0, count);
		return out.toByteArray();
	}

	static JSONObject error(String message) {
		return obj("errors", arr(obj("message", message)));
	}

	static Fail bad(String message) { return new Fail(400, message); }
	static Fail notFound(String message) { return new Fail(404, message); }
	static Fail conflict(String message) { return new Fail(409, message); }

	/** Answers one request: the JSON to send, or null for 204. */
	private synchronized Object answer(String method, String path, String rawQuery, String authorization, String body) {
		Req r = new Req();
		r.method = method;
		r.body = body;
		// Only the credentials are checked: no handler below refuses a request because the caller
		// lacks a permission, unlike Bitbucket Server, which answers 401 or 403 when the
		// authenticated user lacks the permission an endpoint needs (for example, admin rights for
		// the admin user and group resources).
		r.user = authenticate(authorization);
		r.q = query(rawQuery);
		String[] parts = path.split("/");
		Object answer = this;
		if (parts.length >= 4 && parts[1].equals("rest") && Arrays.asList("latest", "1.0").contains(parts[3])) {
			r.p = Arrays.copyOfRange(parts, 4, parts.length);
			String service = parts[2];
			if (service.equals("api")) answer = api(r);
			else if (service.equals("ssh")) answer = ssh(r);
			else if (service.equals("build-status")) answer = buildStatus(r);
			else if (service.equals("branch-utils")) answer = branchUtils(r);
			else if (service.equals("branch-permissions")) answer = branchPermissions(r);
		}
		if (answer == this) throw notFound("No resource for " + method + " " + path + ".");
		return answer;
	}

	private User authenticate(String header) {
		if (header == null || !header.startsWith("Basic ")) throw new Fail(401, "Authentication is required: send HTTP basic credentials.");
		String credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "Authentication failed: the credentials are not valid base64.");
		}
		int colon = credentials.indexOf(':');
		User user = colon < 0 ? null : users.get(credentials.substring(0, colon));
		if (user == null || !user.password.equals(credentials.substring(colon + 1))) {
			throw new Fail(401, "Authentication failed. Please check your credentials and try again.");
		}
		return user;
	}

	/** The query parameters (the first value of each name). */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			String key = decode(eq < 0 ? part : part.substring(0, eq));
			if (!part.isEmpty() && !q.containsKey(key)) q.put(key, eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return q;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			throw bad("The query part '" + s + "' is not validly encoded.");
		}
	}

	/** True when the segments match the pattern, where '*' matches any one segment. */
	static boolean is(String[] p, String pattern) {
		String[] want = pattern.split("/");
		if (want.length != p.length) return false;
		for (int i = 0; i < want.length; i++) {
			if (!want[i].equals("*") && !want[i].equals(p[i])) return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ JSON helpers

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) o.put(keysAndValues[i], keysAndValues[i + 1]);
		return o;
	}

	static JSONArray arr(Object... values) {
		JSONArray a = new JSONArray();
		a.addAll(Arrays.asList(values));
		return a;
	}

	/** The request body as a JSON object; 400 when it is missing or not a JSON object. */
	static JSONObject json(Req r) {
		Object o;
		try {
			o = r.body == null || r.body.trim().isEmpty() ? null : new JSONParser().parse(r.body);
		} catch (ParseException e) {
			throw bad("The request body is not valid JSON: " + e);
		}
		if (!(o instanceof JSONObject)) throw bad("The request body must be a JSON object.");
		return (JSONObject) o;
	}

	static String str(Map<?, ?> o, String key) {
		Object v = o == null ? null : o.get(key);
		return v == null ? null : v.toString();
	}

	static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

	static String required(Map<?, ?> o, String key, String what) {
		if (blank(str(o, key))) throw bad(what + " is required (" + key + ").");
		return str(o, key);
	}

	static boolean bool(Object v) { return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v)); }

	static long num(Object v) { return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim()); }

	static List<Object> list(Map<?, ?> o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}

	static Map<?, ?> map(Map<?, ?> o, String key) {
		Object v = o == null ? null : o.get(key);
		return v instanceof Map ? (Map<?, ?>) v : new HashMap<Object, Object>();
	}

	static boolean contains(String text, String part) {
		return part == null || (text != null && text.toLowerCase().contains(part.toLowerCase()));
	}

	static String strip(String branch) {
		return branch != null && branch.startsWith(HEADS) ? branch.substring(HEADS.length()) : branch;
	}

	/** The one paging function: a page of the values by the start and limit query parameters (0 and 25 when absent). */
	static JSONObject page(Req r, List<?> all) {
		int start = Integer.parseInt(r.q.getOrDefault("start", "0")), limit = Integer.parseInt(r.q.getOrDefault("limit", "25"));
		JSONArray values = new JSONArray();
		for (int i = start; i < all.size() && values.size() < limit; i++) values.add(all.get(i));
		boolean last = start + values.size() >= all.size();
		JSONObject page = obj("size", values.size(), "limit", limit, "start", start, "isLastPage", last, "values", values);
		if (!last) page.put("nextPageStart", start + values.size());
		return page;
	}

	// ------------------------------------------------------------------ JSON of the state

	private String base() { return "http://localhost:" + port; }

	private JSONObject userJson(String name) {
		User u = users.get(name);
		return obj("id", u.id, "name", u.name, "emailAddress", u.email, "displayName", u.displayName, "active", u.active);
	}

	private JSONArray usersJson(List<String> names) {
		JSONArray a = new JSONArray();
		for (String name : names) a.add(userJson(name));
		return a;
	}

	private JSONObject projectJson(Project p) {
		return obj("id", p.id, "key", p.key, "name", p.name, "description", p.description, "public", p.pub,
				"type", "NORMAL", "links", obj("self", arr(obj("href", base() + "/projects/" + p.key))));
	}

	private JSONObject repoJson(Repo r) {
		String path = r.project.key.toLowerCase() + "/" + r.slug + ".git";
		return obj("id", r.id, "slug", r.slug, "name", r.name, "project", projectJson(r.project),
				"links", obj("clone", arr(obj("href", "ssh://git@localhost:7999/" + path, "name", "ssh"))));
	}

	static JSONObject branchJson(Repo r, String name) {
		String commit = r.branches.get(name);
		return obj("id", HEADS + name, "displayId", name, "latestCommit", commit, "isDefault", name.equals(r.defaultBranch));
	}

	private JSONObject commitJson(Commit c) {
		User u = users.get(c.author);
		JSONObject author = u == null ? obj("name", c.author, "emailAddress", "", "displayName", c.author)
				: obj("name", u.name, "emailAddress", u.email, "displayName", u.displayName);
		JSONArray parents = new JSONArray();
		for (String parent : c.parents) parents.add(obj("id", parent));
		return obj("id", c.id, "message", c.message, "author", author, "authorTimestamp", c.time, "parents", parents);
	}

	static JSONObject hookJson(Hook h) {
		return obj("details", obj("key", h.key, "name", h.name, "type", h.type, "description", h.description, "version", h.version),
				"enabled", h.enabled, "configured", h.configured);
	}

	private JSONObject restrictionJson(Restriction x) {
		return obj("id", x.id, "type", x.type, "matcher", x.matcher, "users", usersJson(x.users), "groups", arr(x.groups.toArray()));
	}

	private JSONObject legacyJson(Legacy x) {
		JSONArray groupList = new JSONArray();
		for (String g : x.groups) groupList.add(obj("name", g));
		JSONObject o = obj("id", x.id, "type", x.type, "value", x.value, "users", usersJson(x.users), "groups", groupList);
		if (x.type.equals("BRANCH")) o.put("branch", obj("id", HEADS + strip(x.value), "displayId", strip(x.value)));
		return o;
	}

	/** An SSH key; its label is the comment of the key text (what follows the type and the key data). */
	static JSONObject keyJson(Key k) {
		String[] fields = k.text.trim().split("\\s+", 3);
		return obj("id", k.id, "text", k.text, "label", fields.length > 2 ? fields[2] : "");
	}

	static JSONObject groupJson(String name) { return obj("name", name); }

	// ------------------------------------------------------------------ lookups

	private Project project(String key) {
		Project p = projects.get(key);
		if (p == null) throw notFound("Project '" + key + "' does not exist.");
		return p;
	}

	private Repo repo(String key, String slug) {
		Repo r = project(key).repos.get(slug);
		if (r == null) throw notFound("Repository '" + key + "/" + slug + "' does not exist.");
		return r;
	}

	private User user(String name) {
		User u = name == null ? null : users.get(name.trim());
		if (u == null) throw notFound("User '" + name + "' does not exist.");
		return u;
	}

	/** The members of a group (404 if none); groupName gives its name as stored. */
	private Set<String> group(String name) {
		Set<String> g = name == null ? null : groups.get(name.trim());
		if (g == null) throw notFound("Group '" + name + "' does not exist.");
		return g;
	}

	private String groupName(String name) {
		group(name);
		return groups.ceilingKey(name.trim());
	}

	/** The stored names of a JSON list of user or group names; unknown → 404. */
	private List<String> names(Object list, boolean ofUsers) {
		List<String> out = new ArrayList<String>();
		for (Object name : (List<Object>) list) out.add(ofUsers ? user((String) name).name : groupName((String) name));
		return out;
	}

	static Commit commit(Repo r, String id) {
		for (Commit c : r.commits) if (c.id.equals(id)) return c;
		return null;
	}

	/** A branch (name or refs/heads/name) or a commit id (full, or a unique prefix of 4 or more); null if none. */
	static Commit resolve(Repo r, String ref) {
		if (blank(ref)) return null;
		if (r.branches.containsKey(strip(ref))) return commit(r, r.branches.get(strip(ref)));
		Commit found = null;
		for (Commit c : r.commits) {
			if (ref.length() >= 4 && c.id.startsWith(ref.toLowerCase())) {
				if (found != null) return null;
				found = c;
			}
		}
		return found;
	}

	/** The ids of the commits reachable from a commit through parents, the commit included. */
	static Set<String> reachable(Repo r, Commit from) {
		Set<String> seen = new HashSet<String>();
		Deque<Commit> todo = new ArrayDeque<Commit>();
		if (from != null) todo.push(from);
		while (!todo.isEmpty()) {
			Commit c = todo.pop();
			if (seen.add(c.id)) {
				for (String parent : c.parents) if (commit(r, parent) != null) todo.push(commit(r, parent));
			}
		}
		return seen;
	}

	/** The highest rank (index + 1 in levels, 0 for none) a user has in perms, directly or through a group. */
	private int rank(User u, Perms perms, List<String> levels) {
		int best = levels.indexOf(perms.users.get(u.name)) + 1;
		for (Map.Entry<String, Set<String>> g : groups.entrySet()) {
			if (g.getValue().contains(u.name)) best = Math.max(best, levels.indexOf(perms.groups.get(g.getKey())) + 1);
		}
		return best;
	}

	private List<Repo> allRepos() {
		List<Repo> all = new ArrayList<Repo>();
		for (Project pr : projects.values()) all.addAll(pr.repos.values());
		return all;
	}

	private List<Perms> allPerms() {
		List<Perms> all = new ArrayList<Perms>();
		all.add(global);
		for (Project pr : projects.values()) all.add(pr.perms);
		for (Repo repo : allRepos()) all.add(repo.perms);
		return all;
	}

	// ------------------------------------------------------------------ /rest/api

	private Object api(Req r) {
		String[] p = r.p;
		if (is(p, "application-properties") && r.is("GET")) {
			// Only the version is returned, unlike Bitbucket Server, whose application properties
			// also carry a build number, build date and display name.
			return obj("version", version);
		}
		if (is(p, "projects") && r.is("GET")) return listProjects(r);
		if (is(p, "projects") && r.is("POST")) return createProject(json(r));
		if (is(p, "projects/*")) {
			Project pr = project(p[1]);
			if (r.is("GET")) return projectJson(pr);
			if (r.is("PUT")) return updateProject(pr, json(r));
			if (r.is("DELETE")) {
				// The project goes with all its repositories even while it still holds some,
				// unlike Bitbucket Server, which refuses with 409 to delete a project that has
				// repositories.
				projects.remove(pr.key);
				return null;
			}
		}
		if ((is(p, "projects/*/repos") || is(p, "repos")) && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			// Every repository is listed whatever the caller's permissions, unlike Bitbucket
			// Server, which lists only the repositories the caller can access.
			for (Repo repo : p.length == 1 ? allRepos() : new ArrayList<Repo>(project(p[1]).repos.values())) {
				if (p.length == 3 || contains(repo.name, r.q.get("name"))) list.add(repoJson(repo));
			}
			return page(r, list);
		}
		if (is(p, "admin/permissions/*")) return permission(r, global, p[2]);
		if (is(p, "projects/*/permissions/*")) return permission(r, project(p[1]).perms, p[3]);
		if (p.length >= 4 && p[0].equals("projects") && p[2].equals("repos")) {
			return repoApi(r, repo(p[1], p[3]), Arrays.copyOfRange(p, 4, p.length));
		}
		if (p.length >= 2 && p[0].equals("admin")) return admin(r);
		return this;
	}

	private Object listProjects(Req r) {
		String permission = r.q.get("permission");
		int need = permission == null ? 0 : PROJECT_PERMS.indexOf(permission) + 1;
		if (permission != null && need == 0) {
			throw bad("Permission '" + permission + "' is not a project permission; use one of " + PROJECT_PERMS + ".");
		}
		boolean admin = rank(r.user, global, GLOBAL_PERMS) >= 3; // ADMIN or SYS_ADMIN
		List<Object> list = new ArrayList<Object>();
		for (Project pr : projects.values()) {
			// Without a permission parameter every project is listed, unlike Bitbucket Server,
			// which lists only the projects the caller can see.
			if (need == 0 || admin || rank(r.user, pr.perms, PROJECT_PERMS) >= need || (need == 1 && pr.pub)) list.add(projectJson(pr));
		}
		return page(r, list);
	}

	private Object createProject(JSONObject b) {
		String key = required(b, "key", "A project key").trim().toUpperCase();
		if (!key.matches("[A-Z][A-Z0-9_]*")) throw bad("Project key '" + key + "' must start with a letter and hold only letters, digits and _.");
		if (projects.containsKey(key)) throw conflict("Project key '" + key + "' is already in use.");
		Project pr = new Project();
		pr.id = ++lastProject;
		pr.key = key;
		pr.name = blank(str(b, "name")) ? key : str(b, "name");
		pr.description = str(b, "description");
		pr.pub = b.get("public") != null && bool(b.get("public"));
		projects.put(key, pr);
		return projectJson(pr);
	}

	private Object updateProject(Project pr, JSONObject b) {
		if (str(b, "name") != null) pr.name = str(b, "name");
		if (b.containsKey("description")) pr.description = str(b, "description");
		if (b.get("public") != null) pr.pub = bool(b.get("public"));
		return projectJson(pr);
	}

	/** PUT ?name=&permission= or DELETE ?name= on the users or groups of one level. */
	private Object permission(Req r, Perms perms, String kind) {
		boolean ofUsers = kind.equals("users");
		// Only the first name parameter is used, and the permission is stored without any check,
		// even when it is absent; Bitbucket Server takes several name parameters and rejects a
		// permission that does not exist with 400.
		String name = names(arr(r.q.get("name")), ofUsers).get(0);
		Map<String, String> map = ofUsers ? perms.users : perms.groups;
		if (r.is("PUT")) {
			map.put(name, r.q.get("permission"));
			return null;
		}
		if (r.is("DELETE")) {
			map.remove(name);
			return null;
		}
		return this;
	}

	private Object repoApi(Req r, Repo repo, String[] p) {
		if (p.length == 0 && r.is("GET")) return repoJson(repo);
		if (is(p, "branches") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (String name : repo.branches.keySet()) list.add(branchJson(repo, name));
			return page(r, list);
		}
		if (is(p, "branches") && r.is("POST")) return createBranch(repo, json(r));
		if (is(p, "branches/default") && r.is("GET")) {
			if (!repo.branches.containsKey(repo.defaultBranch)) throw notFound("Repository '" + repo.slug + "' has no default branch.");
			return branchJson(repo, repo.defaultBranch);
		}
		if (is(p, "commits") && r.is("GET")) return commits(r, repo);
		if (is(p, "commits/*") && r.is("GET")) return commitJson(resolveOr404(repo, p[1]));
		if (is(p, "settings/hooks") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Hook h : repo.hooks) list.add(hookJson(h));
			return page(r, list);
		}
		if (p.length >= 3 && p.length <= 4 && p[0].equals("settings") && p[1].equals("hooks")) return hookApi(r, repo, p);
		if (is(p, "permissions/*")) return permission(r, repo.perms, p[1]);
		return this;
	}

	private Commit resolveOr404(Repo repo, String ref) {
		Commit c = resolve(repo, ref);
		if (c == null) throw notFound("Commit '" + ref + "' does not exist in repository '" + repo.project.key + "/" + repo.slug + "'.");
		return c;
	}

	private Object createBranch(Repo repo, JSONObject b) {
		String name = strip(required(b, "name", "A branch name").trim());
		if (repo.branches.containsKey(name)) throw conflict("Branch '" + HEADS + name + "' already exists.");
		String start = required(b, "startPoint", "A start point");
		Commit c = resolve(repo, start);
		if (c == null) throw bad("Start point '" + start + "' is neither a branch nor a commit of '" + repo.project.key + "/" + repo.slug + "'.");
		repo.branches.put(name, c.id);
		return branchJson(repo, name);
	}

	/** The commits reachable from until (default: the default branch) less those reachable from since, newest first. */
	private Object commits(Req r, Repo repo) {
		String until = r.q.get("until"), since = r.q.get("since");
		Commit head = until == null ? resolve(repo, repo.defaultBranch) : resolveOr404(repo, until);
		Set<String> exclude = since == null ? new HashSet<String>() : reachable(repo, resolveOr404(repo, since));
		List<Commit> found = new ArrayList<Commit>();
		for (String id : reachable(repo, head)) if (!exclude.contains(id)) found.add(commit(repo, id));
		Collections.sort(found, (a, b) -> Long.compare(b.time, a.time));
		List<Object> list = new ArrayList<Object>();
		for (Commit c : found) list.add(commitJson(c));
		return page(r, list);
	}

	/** settings/hooks/{key}[/enabled|/settings]. */
	private Object hookApi(Req r, Repo repo, String[] p) {
		Hook hook = null;
		for (Hook h : repo.hooks) if (h.key.equals(p[2])) hook = h;
		if (hook == null) throw notFound("Repository hook '" + p[2] + "' does not exist.");
		String rest = p.length == 3 ? "" : p[3];
		if (rest.isEmpty() && r.is("GET")) return hookJson(hook);
		if (rest.equals("enabled") && (r.is("PUT") || r.is("DELETE"))) {
			hook.enabled = r.is("PUT");
			return hookJson(hook);
		}
		if (rest.equals("settings") && r.is("GET")) return hook.settings == null ? new JSONObject() : hook.settings;
		if (rest.equals("settings") && r.is("PUT")) {
			hook.settings = json(r);
			hook.configured = true;
			return hook.settings;
		}
		return this;
	}

	// ------------------------------------------------------------------ /rest/api/.../admin users and groups

	private Object admin(Req r) {
		String[] p = r.p;
		String name = r.q.get("name"), filter = r.q.get("filter");
		if (is(p, "admin/users") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (User u : users.values()) {
				if (contains(u.name, filter)) list.add(userJson(u.name));
			}
			return page(r, list);
		}
		if (is(p, "admin/users") && r.is("POST")) return createUser(r.q);
		if (is(p, "admin/users") && r.is("PUT")) {
			JSONObject b = json(r);
			User u = user(required(b, "name", "A user name"));
			if (str(b, "displayName") != null) u.displayName = str(b, "displayName");
			if (str(b, "email") != null) u.email = str(b, "email");
			return userJson(u.name);
		}
		if ((is(p, "admin/users") || is(p, "admin/groups")) && r.is("DELETE") && blank(name)) throw bad("A name is required (name).");
		if (is(p, "admin/users") && r.is("DELETE")) {
			JSONObject answer = userJson(user(name).name);
			deleteUser(user(name).name);
			return answer;
		}
		if ((is(p, "admin/users/add-group") || is(p, "admin/users/remove-group")) && r.is("POST")) {
			JSONObject b = json(r);
			User u = user(required(b, "context", "A user name"));
			Set<String> members = group(required(b, "itemName", "A group name"));
			if (p[2].equals("add-group")) members.add(u.name);
			else if (!members.remove(u.name)) throw bad("User '" + u.name + "' is not in group '" + str(b, "itemName") + "'.");
			return null;
		}
		if (is(p, "admin/groups") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (String g : groups.keySet()) if (contains(g, filter)) list.add(groupJson(g));
			return page(r, list);
		}
		if (is(p, "admin/groups") && r.is("POST")) {
			if (blank(name)) throw bad("A group name is required (name).");
			if (groups.containsKey(name.trim())) throw conflict("Group '" + name.trim() + "' already exists.");
			groups.put(name.trim(), new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
			return groupJson(name.trim());
		}
		if (is(p, "admin/groups") && r.is("DELETE")) {
			String g = groupName(name);
			deleteGroup(g);
			return groupJson(g);
		}
		if (is(p, "admin/groups/more-members") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (String member : group(r.q.get("context"))) list.add(userJson(member));
			return page(r, list);
		}
		return this;
	}

	private Object createUser(Map<String, String> q) {
		String name = q.get("name");
		if (blank(name) || blank(q.get("password"))) throw bad("A user name and a password are required (name, password).");
		name = name.trim();
		if (users.containsKey(name)) throw conflict("User '" + name + "' already exists.");
		User u = new User();
		u.id = ++lastUser;
		u.name = name;
		u.password = q.get("password");
		u.displayName = blank(q.get("displayName")) ? name : q.get("displayName");
		u.email = q.get("emailAddress");
		u.active = true;
		users.put(name, u);
		if (!"false".equalsIgnoreCase(q.get("addToDefaultGroup"))) {
			if (!groups.containsKey("stash-users")) groups.put("stash-users", new TreeSet<String>(String.CASE_INSENSITIVE_ORDER));
			groups.get("stash-users").add(name);
		}
		return null;
	}

	/** Removes a user and its group memberships, permissions, SSH keys and branch permission entries. */
	private void deleteUser(String name) {
		users.remove(name);
		for (Set<String> members : groups.values()) members.remove(name);
		for (Perms perms : allPerms()) perms.users.remove(name);
		keys.removeIf(k -> k.user.equalsIgnoreCase(name));
		for (Repo repo : allRepos()) {
			for (Restriction x : repo.restrictions) x.users.removeIf(n -> n.equalsIgnoreCase(name));
			for (Legacy x : repo.legacy) x.users.removeIf(n -> n.equalsIgnoreCase(name));
		}
	}

	private void deleteGroup(String name) {
		groups.remove(name);
		for (Perms perms : allPerms()) perms.groups.remove(name);
		for (Repo repo : allRepos()) {
			for (Restriction x : repo.restrictions) x.groups.removeIf(n -> n.equalsIgnoreCase(name));
			for (Legacy x : repo.legacy) x.groups.removeIf(n -> n.equalsIgnoreCase(name));
		}
	}

	// ------------------------------------------------------------------ /rest/ssh

	private Object ssh(Req r) {
		if (is(r.p, "keys")) {
			User u = r.q.get("user") == null ? r.user : user(r.q.get("user"));
			if (r.is("GET")) {
				List<Object> list = new ArrayList<Object>();
				for (Key k : keys) if (k.user.equalsIgnoreCase(u.name)) list.add(keyJson(k));
				return page(r, list);
			}
			if (r.is("POST")) {
				String text = required(json(r), "text", "The key text").trim();
				String[] fields = text.split("\\s+");
				if (!(text.startsWith("ssh-") || text.startsWith("ecdsa-")) || fields.length < 2) {
					throw bad("'" + text + "' is not a public key: it must start with ssh- or ecdsa- and hold key data.");
				}
				for (Key k : keys) {
					String[] other = k.text.trim().split("\\s+");
					if (other.length >= 2 && other[0].equals(fields[0]) && other[1].equals(fields[1])) {
						throw conflict("This SSH key is already in use (key " + k.id + " of user '" + k.user + "').");
					}
				}
				Key k = new Key();
				k.id = ++lastKey;
				k.user = u.name;
				k.text = text;
				keys.add(k);
				return keyJson(k);
			}
			if (r.is("DELETE")) {
				keys.removeIf(k -> k.user.equalsIgnoreCase(u.name));
				return null;
			}
		}
		if (is(r.p, "keys/*") && r.is("DELETE")) {
			if (!keys.removeIf(k -> String.valueOf(k.id).equals(r.p[1]))) throw notFound("SSH key '" + r.p[1] + "' does not exist.");
			return null;
		}
		return this;
	}

	// ------------------------------------------------------------------ /rest/build-status

	private Object buildStatus(Req r) {
		if (!is(r.p, "commits/*")) return this;
		if (!statuses.containsKey(r.p[1])) statuses.put(r.p[1], new ArrayList<JSONObject>());
		List<JSONObject> list = statuses.get(r.p[1]);
		if (r.is("GET")) return page(r, list);
		if (!r.is("POST")) return this;
		JSONObject b = json(r);
		// The state is neither required nor checked against the known states, unlike Bitbucket
		// Server, which rejects a build status without a valid state.
		JSONObject status = obj("state", str(b, "state"), "key", required(b, "key", "A build key"), "name", str(b, "name"),
				"url", required(b, "url", "A build URL"), "description", str(b, "description"), "dateAdded", System.currentTimeMillis());
		for (int i = 0; i < list.size(); i++) {
			if (status.get("key").equals(list.get(i).get("key"))) {
				list.set(i, status);
				return null;
			}
		}
		list.add(status);
		return null;
	}

	// ------------------------------------------------------------------ /rest/branch-utils

	private Object branchUtils(Req r) {
		if (!is(r.p, "projects/*/repos/*/branches")) return this;
		Repo repo = repo(r.p[1], r.p[3]);
		if (!r.is("DELETE")) return this;
		String name = strip(required(json(r), "name", "A branch name").trim());
		if (!repo.branches.containsKey(name)) throw notFound("Branch '" + HEADS + name + "' does not exist.");
		if (name.equals(repo.defaultBranch)) throw bad("Branch '" + HEADS + name + "' is the default branch and cannot be deleted.");
		repo.branches.remove(name);
		return null;
	}

	// ------------------------------------------------------------------ /rest/branch-permissions

	private Object branchPermissions(Req r) {
		String[] p = r.p;
		if (p.length < 5 || !is(Arrays.copyOf(p, 4), "projects/*/repos/*")) return this;
		Repo repo = repo(p[1], p[3]);
		String[] s = Arrays.copyOfRange(p, 4, p.length);
		// servers from 4.0 on serve the restrictions, older ones the restricted and permitted lists
		if (Integer.parseInt(version.split("\\.")[0]) < 4 == s[0].equals("restrictions")) return this;
		if (is(s, "restrictions") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Restriction x : repo.restrictions) list.add(restrictionJson(x));
			return page(r, list);
		}
		if (is(s, "restrictions") && r.is("POST")) return restrictionJson(addRestriction(repo, json(r), false));
		if (is(s, "restrictions/*") && r.is("DELETE")) {
			for (Restriction x : repo.restrictions) {
				if (String.valueOf(x.id).equals(s[1])) {
					repo.restrictions.remove(x);
					return null;
				}
			}
			throw notFound("Branch restriction '" + s[1] + "' does not exist.");
		}
		if (is(s, "restricted") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Legacy x : repo.legacy) list.add(legacyJson(x));
			return page(r, list);
		}
		if (is(s, "restricted") && r.is("POST")) return legacyJson(saveLegacy(repo, null, json(r), false));
		if (is(s, "restricted/*") && (r.is("PUT") || r.is("DELETE"))) {
			for (Legacy x : repo.legacy) {
				if (String.valueOf(x.id).equals(s[1])) {
					if (r.is("PUT")) return legacyJson(saveLegacy(repo, x, json(r), false));
					repo.legacy.remove(x);
					return null;
				}
			}
			throw notFound("Branch permission '" + s[1] + "' does not exist.");
		}
		if (is(s, "permitted") && r.is("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Legacy x : repo.legacy) {
				for (String g : x.groups) list.add(obj("restrictedId", x.id, "group", g));
				for (String u : x.users) list.add(obj("restrictedId", x.id, "user", userJson(u)));
			}
			return page(r, list);
		}
		return this;
	}

	/** Adds a restriction, or replaces the one of the same type and matcher; loading keeps the id of the body. */
	private Restriction addRestriction(Repo repo, JSONObject b, boolean loading) {
		String type = str(b, "type");
		Map<?, ?> m = map(b, "matcher");
		String id = str(m, "id"), typeId = str(map(m, "type"), "id");
		Restriction x = new Restriction();
		x.type = type;
		x.matcher = obj("id", id, "displayId", str(m, "displayId"), "type", map(m, "type"), "active", true);
		x.users = names(b.get("users"), true);
		x.groups = names(b.get("groups"), false);
		for (int i = 0; i < repo.restrictions.size() && !loading; i++) {
			Restriction old = repo.restrictions.get(i);
			if (old.type.equals(type) && old.matcher.get("id").equals(id) && map(old.matcher, "type").get("id").equals(typeId)) {
				x.id = old.id;
				repo.restrictions.set(i, x);
				return x;
			}
		}
		x.id = loading ? num(b.get("id")) : ++lastRestriction;
		lastRestriction = Math.max(lastRestriction, x.id);
		repo.restrictions.add(x);
		return x;
	}

	/** Creates a legacy branch permission (x null) or replaces x; loading keeps the id of the body. */
	private Legacy saveLegacy(Repo repo, Legacy x, JSONObject b, boolean loading) {
		String type = str(b, "type");
		String value = required(b, "value", "A branch or pattern").trim();
		for (Legacy other : repo.legacy) {
			if (other != x && other.type.equals(type) && legacyValue(type, other.value).equals(legacyValue(type, value))) {
				throw conflict("A " + type + " permission for '" + value + "' already exists (id " + other.id + ").");
			}
		}
		List<String> userNames = names(b.get("users"), true), groupNames = names(b.get("groups"), false);
		if (x == null) {
			x = new Legacy();
			x.id = loading ? num(b.get("id")) : ++lastLegacy;
			lastLegacy = Math.max(lastLegacy, x.id);
			repo.legacy.add(x);
		}
		x.type = type;
		x.value = value;
		x.users = userNames;
		x.groups = groupNames;
		return x;
	}

	static String legacyValue(String type, String value) { return type.equals("BRANCH") ? strip(value) : value; }

	// ------------------------------------------------------------------ loading

	private void load(String text) throws Exception {
		JSONObject d = (JSONObject) new JSONParser().parse(text);
		for (Object o : list(d, "users")) {
			Map<?, ?> m = (Map<?, ?>) o;
			User u = new User();
			u.id = num(m.get("id"));
			u.name = str(m, "name");
			u.password = str(m, "password");
			u.displayName = str(m, "displayName");
			u.email = str(m, "email");
			u.active = bool(m.get("active"));
			users.put(u.name, u);
			lastUser = Math.max(lastUser, u.id);
		}
		for (Map.Entry<?, ?> e : map(d, "groups").entrySet()) {
			Set<String> members = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
			for (Object member : (List<?>) e.getValue()) members.add(String.valueOf(member));
			groups.put(String.valueOf(e.getKey()), members);
		}
		loadPerms(map(d, "permissions"), global);
		for (Object o : list(d, "projects")) {
			Map<?, ?> m = (Map<?, ?>) o;
			Project pr = new Project();
			pr.id = num(m.get("id"));
			pr.key = str(m, "key");
			pr.name = str(m, "name");
			pr.description = str(m, "description");
			pr.pub = bool(m.get("public"));
			loadPerms(map(m, "permissions"), pr.perms);
			projects.put(pr.key, pr);
			lastProject = Math.max(lastProject, pr.id);
		}
		for (Object o : list(d, "repositories")) {
			Map<?, ?> m = (Map<?, ?>) o;
			Repo repo = new Repo();
			repo.id = num(m.get("id"));
			repo.project = project(str(m, "project"));
			repo.slug = str(m, "slug");
			repo.name = str(m, "name");
			repo.defaultBranch = str(m, "defaultBranch");
			for (Object c : list(m, "commits")) {
				Map<?, ?> cm = (Map<?, ?>) c;
				Commit commit = new Commit();
				commit.id = str(cm, "id");
				commit.author = str(cm, "author");
				commit.message = str(cm, "message");
				commit.time = num(cm.get("timestamp"));
				for (Object parent : list(cm, "parents")) commit.parents.add(String.valueOf(parent));
				repo.commits.add(commit);
			}
			for (Map.Entry<?, ?> e : map(m, "branches").entrySet()) repo.branches.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
			for (Object h : list(d, "hooks")) { // each repository gets its own copy
				Map<?, ?> hm = (Map<?, ?>) h;
				Hook hook = new Hook();
				hook.key = str(hm, "key");
				hook.name = str(hm, "name");
				hook.type = str(hm, "type");
				hook.description = str(hm, "description");
				hook.version = str(hm, "version");
				hook.enabled = bool(hm.get("enabled"));
				if (hm.get("settings") instanceof Map) {
					hook.settings = (JSONObject) new JSONParser().parse(JSONValue.toJSONString(hm.get("settings")));
					hook.configured = true;
				}
				repo.hooks.add(hook);
			}
			loadPerms(map(m, "permissions"), repo.perms);
			for (Object x : list(m, "restrictions")) addRestriction(repo, (JSONObject) x, true);
			for (Object x : list(m, "restricted")) saveLegacy(repo, null, (JSONObject) x, true);
			repo.project.repos.put(repo.slug, repo);
		}
		for (Object o : list(d, "sshKeys")) {
			Map<?, ?> m = (Map<?, ?>) o;
			Key k = new Key();
			k.id = num(m.get("id"));
			k.user = str(m, "user");
			k.text = str(m, "text");
			keys.add(k);
			lastKey = Math.max(lastKey, k.id);
		}
		for (Map.Entry<?, ?> e : map(d, "buildStatuses").entrySet()) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Object s : (List<?>) e.getValue()) list.add((JSONObject) s);
			statuses.put(String.valueOf(e.getKey()), list);
		}
	}

	private static void loadPerms(Map<?, ?> m, Perms perms) {
		for (Map.Entry<?, ?> e : map(m, "users").entrySet()) perms.users.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		for (Map.Entry<?, ?> e : map(m, "groups").entrySet()) perms.groups.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
	}
}
