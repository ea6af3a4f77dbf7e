package de.welrilin.domain.utils;

import java.util.Iterator;

import org.json.JSONArray;

public class MappedJSONArray<T> implements Iterable<T> {

	public interface Mapping<U> {
		/**
		 * Perform mapping in a {@link JSONArray}-manner. 
		 * @see {@link JSONArray#opt(int)}
		 * @param obj entry object to convert to the type this {@link T} class represents. 
		 * @return {@code T}
		 */
		U map(Object obj);
	}

	protected final JSONArray jsonArray;
	protected final Mapping<T> mapping;

	public MappedJSONArray(JSONArray jsonArray, Mapping<T> mapping) {
		this.jsonArray = jsonArray;
		this.mapping = mapping;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int index = 0;

			@Override
			public boolean hasNext() {
				// The length is read on every call, so the iterator follows the array's current
				// size rather than a snapshot.
				return index < jsonArray.length();
			}

			@Override
			public T next() {
				// opt returns null for a JSON null or an out-of-range index, so the mapping has to
				// accept null.
				Object candidate = jsonArray.opt(index); 
				T value = mapping.map(candidate);
				index++;
				return value;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
