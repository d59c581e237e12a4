// Stand-in for com.google.firebase.database.MutableData (Firebase's SDK is not served here): the data a transaction
// changes before it is written in one go.
package com.google.firebase.database;

import java.util.Collections;
import java.util.List;

public class MutableData {

	private final Object[] root;
	private final List<String> path;

	MutableData(Object value) {
		this(new Object[]{value}, Collections.emptyList());
	}

	private MutableData(Object[] root, List<String> path) {
		this.root = root;
		this.path = path;
	}

	public MutableData child(String path) {
		return new MutableData(root, Repo.parse(this.path, path));
	}

	public Object getValue() {
		return Repo.plain(Repo.childAt(root[0], path, 0));
	}

	public void setValue(Object value) {
		root[0] = Repo.with(root[0], path, 0, Repo.normalize(value));
	}

	Object root() {
		return root[0];
	}
}
