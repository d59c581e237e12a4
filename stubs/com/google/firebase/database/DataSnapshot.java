// Stand-in for com.google.firebase.database.DataSnapshot (Firebase's SDK is not served here): an unchanging node
// of the in-memory tree; children come in the order of the query that read them.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

	private final DatabaseReference ref;
	private final Object node;

	DataSnapshot(DatabaseReference ref, Object node) {
		this.ref = ref;
		this.node = node;
	}

	public DatabaseReference getRef() {
		return ref;
	}

	public String getKey() {
		return ref.getKey();
	}

	public boolean exists() {
		return node != null;
	}

	public DataSnapshot child(String path) {
		DatabaseReference child = ref.child(path);
		return new DataSnapshot(child, Repo.childAt(node, child.path, ref.path.size()));
	}

	public boolean hasChild(String path) {
		return child(path).exists();
	}

	public long getChildrenCount() {
		return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
	}

	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> children = new ArrayList<>();
		if (node instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
				children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
			}
		}
		return children;
	}

	public Object getValue() {
		return Repo.plain(node);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<T> valueType) {
		// Reads go through Gson, which fills fields directly; Firebase's mapper instead needs a
		// no-arg constructor, uses setters and public fields, and throws DatabaseException for
		// values it cannot map.
		return (T) Repo.convert(node, valueType);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
		ParameterizedType type = (ParameterizedType) typeIndicator.getClass().getGenericSuperclass();
		return (T) Repo.convert(node, type.getActualTypeArguments()[0]);
	}
}
