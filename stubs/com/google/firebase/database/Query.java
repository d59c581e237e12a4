// Stand-in for com.google.firebase.database.Query (Firebase's SDK is not served here): ordering, range and limit
// over the in-memory tree (Repo).
package com.google.firebase.database;

import java.util.List;

public class Query {

	final Repo repo;
	final List<String> path;
	String orderBy;
	Object start;
	Object end;
	boolean hasStart;
	boolean hasEnd;
	int limitFirst;
	int limitLast;

	Query(Repo repo, List<String> path) {
		this.repo = repo;
		this.path = path;
	}

	private Query copy() {
		Query query = new Query(repo, path);
		query.orderBy = orderBy;
		query.start = start;
		query.end = end;
		query.hasStart = hasStart;
		query.hasEnd = hasEnd;
		query.limitFirst = limitFirst;
		query.limitLast = limitLast;
		return query;
	}

	public Query orderByChild(String path) {
		Query query = copy();
		query.orderBy = path;
		return query;
	}

	public Query orderByKey() {
		return orderByChild(Repo.KEY);
	}

	public Query startAt(double value) {
		Query query = copy();
		query.start = Repo.normalize(value);
		query.hasStart = true;
		return query;
	}

	public Query startAt(String value) {
		Query query = copy();
		query.start = value;
		query.hasStart = true;
		return query;
	}

	public Query endAt(String value) {
		Query query = copy();
		query.end = value;
		query.hasEnd = true;
		return query;
	}

	public Query equalTo(String value) {
		return startAt(value).endAt(value);
	}

	/**
	 * A limit of zero or below leaves the query unlimited, since Repo applies only positive
	 * limits; Firebase throws IllegalArgumentException for it, and also when limitToFirst and
	 * limitToLast are combined, which this stub applies together.
	 */
	public Query limitToFirst(int limit) {
		Query query = copy();
		query.limitFirst = limit;
		return query;
	}

	public Query limitToLast(int limit) {
		Query query = copy();
		query.limitLast = limit;
		return query;
	}

	public void addListenerForSingleValueEvent(ValueEventListener listener) {
		repo.addValueListener(this, listener, true);
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		repo.addValueListener(this, listener, false);
		return listener;
	}

	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		repo.addChildListener(this, listener);
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		repo.removeListener(path, listener);
	}

	public void removeEventListener(ChildEventListener listener) {
		repo.removeListener(path, listener);
	}

	public DatabaseReference getRef() {
		return new DatabaseReference(repo, path);
	}
}
