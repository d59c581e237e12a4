// Stand-in for the Firebase Realtime Database backend and client core (Firebase's SDK and servers are not served
// here): the in-memory data tree of one database URL, shared by every FirebaseApp of this process, with its
// queries, transactions and listeners. Listeners fire on the main looper, as the real client's do.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.invoke.MethodType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {

	static final String KEY = "$key";
	private static final Map<String, Repo> REPOS = new HashMap<>();
	private static final Gson GSON = new Gson();
	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	private static long pushCounter;

	// Firebase's key order: keys that are 32-bit integers first, by value, then the other keys as strings
	static final Comparator<String> KEY_ORDER = (a, b) -> {
		Long ia = intKey(a), ib = intKey(b);
		if (ia != null && ib != null) return Long.compare(ia, ib);
		if (ia != null || ib != null) return ia != null ? -1 : 1;
		return a.compareTo(b);
	};

	// null, Boolean, Long, Double, String or a Map<String, Object> in key order; never changed once stored
	private Object root;
	private boolean connected = true;
	private final List<Registration> registrations = new ArrayList<>();

	static synchronized Repo forUrl(String url) {
		return REPOS.computeIfAbsent(String.valueOf(url), u -> new Repo());
	}

	static List<String> parse(List<String> base, String path) {
		List<String> result = new ArrayList<>(base);
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) result.add(segment);
		}
		return Collections.unmodifiableList(result);
	}

	/**
	 * The last twelve characters come from a process-wide counter, not from random characters as
	 * in Firebase's push IDs, so two IDs made in the same millisecond differ by their counter
	 * alone.
	 */
	static synchronized String pushId() {
		char[] id = new char[20];
		long time = System.currentTimeMillis(), count = pushCounter++;
		for (int i = 7; i >= 0; i--, time >>= 6) id[i] = PUSH_CHARS.charAt((int) (time & 63));
		for (int i = 19; i >= 8; i--, count >>= 6) id[i] = PUSH_CHARS.charAt((int) (count & 63));
		return new String(id);
	}

	synchronized Object get(List<String> path) {
		if (!path.isEmpty() && path.get(0).equals(".info")) {
			// Only .info/connected is kept, and it follows goOnline and goOffline alone; every
			// other .info path reads as null here, whereas Firebase also serves
			// .info/serverTimeOffset.
			return path.size() == 2 && path.get(1).equals("connected") ? connected : null;
		}
		return childAt(root, path, 0);
	}

	/**
	 * Every write is accepted: there are no security rules or key checks here, so unlike the real
	 * database no write fails with a permission error, and keys holding '.', '#', '$', '[' or ']'
	 * are not rejected.
	 */
	synchronized void set(List<String> path, Object value) {
		root = with(root, path, 0, normalize(value));
		raiseEvents();
	}

	synchronized void setConnected(boolean connected) {
		this.connected = connected;
		raiseEvents();
	}

	synchronized void transaction(DatabaseReference ref, Transaction.Handler handler) {
		Transaction.Result result;
		DatabaseError error = null;
		try {
			result = handler.doTransaction(new MutableData(get(ref.path)));
		} catch (Throwable e) {
			error = new DatabaseError(String.valueOf(e.getMessage()));
			result = Transaction.abort();
		}
		if (result.success) set(ref.path, result.data.root());
		DatabaseError failure = error;
		boolean committed = result.success;
		DataSnapshot snapshot = new DataSnapshot(ref, get(ref.path));
		post(null, () -> handler.onComplete(failure, committed, snapshot));
	}

	synchronized void addValueListener(Query query, ValueEventListener listener, boolean single) {
		Registration registration = new Registration(query, listener, null);
		registration.last = query(query);
		DataSnapshot snapshot = new DataSnapshot(query.getRef(), registration.last);
		if (!single) registrations.add(registration);
		post(single ? null : registration, () -> listener.onDataChange(snapshot));
	}

	synchronized void addChildListener(Query query, ChildEventListener listener) {
		Registration registration = new Registration(query, null, listener);
		registrations.add(registration);
		raise(registration);
	}

	synchronized void removeListener(List<String> path, Object listener) {
		registrations.removeIf(r -> {
			boolean match = (r.value == listener || r.child == listener) && r.query.path.equals(path);
			if (match) r.active = false;
			return match;
		});
	}

	private void raiseEvents() {
		for (Registration registration : new ArrayList<>(registrations)) raise(registration);
	}

	/**
	 * Child listeners get only added, changed and removed events: onChildMoved is never called,
	 * though Firebase calls it when a change moves a child within an ordered query, and no
	 * listener ever gets onCancelled, which Firebase sends when security rules deny a read.
	 */
	@SuppressWarnings("unchecked")
	private void raise(Registration r) {
		Object node = query(r.query);
		DatabaseReference ref = r.query.getRef();
		if (r.value != null) {
			if (!Objects.equals(node, r.last)) {
				r.last = node;
				post(r, () -> r.value.onDataChange(new DataSnapshot(ref, node)));
			}
			return;
		}
		Map<String, Object> before = r.last instanceof Map ? (Map<String, Object>) r.last : Collections.emptyMap();
		Map<String, Object> after = node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
		r.last = node;
		for (Map.Entry<String, Object> e : before.entrySet()) {
			if (!after.containsKey(e.getKey())) {
				post(r, () -> r.child.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue())));
			}
		}
		String previous = null;
		for (Map.Entry<String, Object> e : after.entrySet()) {
			String prev = previous;
			DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
			if (!before.containsKey(e.getKey())) {
				post(r, () -> r.child.onChildAdded(snapshot, prev));
			} else if (!e.getValue().equals(before.get(e.getKey()))) {
				post(r, () -> r.child.onChildChanged(snapshot, prev));
			}
			previous = e.getKey();
		}
	}

	// The children of the query's node in query order, filtered and limited, or the node itself for a plain reference
	@SuppressWarnings("unchecked")
	private Object query(Query q) {
		Object node = get(q.path);
		boolean filtered = q.orderBy != null || q.hasStart || q.hasEnd || q.limitFirst > 0 || q.limitLast > 0;
		if (!filtered) return node;
		if (!(node instanceof Map)) return null;
		List<String> orderPath = q.orderBy == null || q.orderBy.equals(KEY) ? null : parse(Collections.emptyList(), q.orderBy);
		List<Map.Entry<String, Object>> entries = new ArrayList<>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
			Object value = orderPath == null ? e.getKey() : childAt(e.getValue(), orderPath, 0);
			if ((q.hasStart && compare(orderPath, value, q.start) < 0) || (q.hasEnd && compare(orderPath, value, q.end) > 0)) continue;
			entries.add(e);
		}
		entries.sort((a, b) -> {
			int c = orderPath == null ? 0 : compare(orderPath, childAt(a.getValue(), orderPath, 0), childAt(b.getValue(), orderPath, 0));
			return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
		});
		int from = q.limitLast > 0 ? Math.max(0, entries.size() - q.limitLast) : 0;
		int to = q.limitFirst > 0 ? Math.min(entries.size(), q.limitFirst) : entries.size();
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : entries.subList(from, Math.max(from, to))) result.put(e.getKey(), e.getValue());
		return result.isEmpty() ? null : result;
	}

	// Firebase's value order: null, false, true, numbers, strings, objects; by key when ordered by key
	private static int compare(List<String> orderPath, Object a, Object b) {
		if (orderPath == null) return KEY_ORDER.compare(String.valueOf(a), String.valueOf(b));
		int ra = rank(a), rb = rank(b);
		if (ra != rb) return Integer.compare(ra, rb);
		if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return ra == 4 ? ((String) a).compareTo((String) b) : 0;
	}

	private static int rank(Object value) {
		if (value == null) return 0;
		if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
		if (value instanceof Number) return 3;
		return value instanceof String ? 4 : 5;
	}

	private static Long intKey(String key) {
		if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
		long value = Long.parseLong(key);
		return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? value : null;
	}

	static Object childAt(Object node, List<String> path, int from) {
		for (int i = from; i < path.size() && node != null; i++) {
			node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	static Object with(Object node, List<String> path, int index, Object value) {
		if (index == path.size()) return value;
		TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
		if (node instanceof Map) map.putAll((Map<String, Object>) node);
		Object child = with(map.get(path.get(index)), path, index + 1, value);
		if (child == null) map.remove(path.get(index));
		else map.put(path.get(index), child);
		return map.isEmpty() ? null : map;
	}

	// A written value as the tree holds it: Maps and Lists become key-ordered maps, numbers Long or Double,
	// enums their names, ServerValue.TIMESTAMP the current time, other objects their fields (as Gson sees them)
	static Object normalize(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean) return value;
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
		}
		if (value instanceof Enum) return ((Enum<?>) value).name();
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			// The placeholder becomes this device's clock reading, not the server's time as in
			// Firebase.
			if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
			TreeMap<String, Object> result = new TreeMap<>(KEY_ORDER);
			for (Map.Entry<?, ?> e : map.entrySet()) {
				Object child = normalize(e.getValue());
				if (child != null) result.put(String.valueOf(e.getKey()), child);
			}
			return result.isEmpty() ? null : result;
		}
		if (value instanceof Collection) {
			Map<String, Object> indexed = new LinkedHashMap<>();
			for (Object item : (Collection<?>) value) indexed.put(String.valueOf(indexed.size()), item);
			return normalize(indexed);
		}
		// Other objects are written through Gson, which serializes their fields, private ones
		// included; Firebase's mapper writes public fields and getters and throws
		// DatabaseException for classes it cannot map.
		return normalize(fromJson(GSON.toJsonTree(value)));
	}

	private static Object fromJson(JsonElement element) {
		if (element.isJsonObject()) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) map.put(e.getKey(), fromJson(e.getValue()));
			return map;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement item : element.getAsJsonArray()) list.add(fromJson(item));
			return list;
		}
		if (!element.isJsonPrimitive()) return null;
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) return primitive.getAsBoolean();
		return primitive.isNumber() ? primitive.getAsNumber() : primitive.getAsString();
	}

	// A node as DataSnapshot.getValue() gives it: HashMaps, and ArrayLists for maps keyed 0..n as arrays were written
	@SuppressWarnings("unchecked")
	static Object plain(Object node) {
		if (!(node instanceof Map)) return node;
		Map<String, Object> map = (Map<String, Object>) node;
		long max = -1;
		for (String key : map.keySet()) {
			Long index = intKey(key);
			max = index == null || index < 0 || max == -2 ? -2 : Math.max(max, index);
		}
		if (max >= 0 && max < 2L * map.size()) {
			List<Object> list = new ArrayList<>(Collections.nCopies((int) max + 1, null));
			for (Map.Entry<String, Object> e : map.entrySet()) list.set(Integer.parseInt(e.getKey()), plain(e.getValue()));
			return list;
		}
		Map<String, Object> result = new HashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), plain(e.getValue()));
		return result;
	}

	// A node read into the app's classes the way the real client maps them (fields by name, no-arg constructor)
	static Object convert(Object node, Type type) {
		Object value = plain(node);
		if (value == null || type == Object.class) return value;
		if (type instanceof Class && MethodType.methodType((Class<?>) type).wrap().returnType().isInstance(value)) return value;
		return GSON.fromJson(GSON.toJsonTree(value), type);
	}

	static void post(Registration registration, Runnable event) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (registration == null || registration.active) event.run();
		});
	}

	static final class Registration {
		final Query query;
		final ValueEventListener value;
		final ChildEventListener child;
		Object last;
		volatile boolean active = true;

		Registration(Query query, ValueEventListener value, ChildEventListener child) {
			this.query = query;
			this.value = value;
			this.child = child;
		}
	}
}
