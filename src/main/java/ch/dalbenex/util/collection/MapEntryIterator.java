/*
 * Presents a Map's entries as a cursor: next moves to the following entry and reports whether one
 * exists, and the getters read the current entry. Before the first next, and after next returns
 * false, there is no current entry, so the getters throw NoSuchElementException. Values stored as
 * CI are returned as their supertype CE.
 */
package ch.dalbenex.util.collection;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.CheckForNull;

public class MapEntryIterator<K, CE, CI extends CE> implements IEntryIterator<K, CE> {

	public static <K, CE, CI extends CE> IEntryIterator<K, CE> create(Map<K, CI> map) {
		return new MapEntryIterator<K, CE, CI>(map);
	}

	private final Map<K, CI> fMap;

	private Iterator<Map.Entry<K, CI>> fIterator;

	@CheckForNull
	private Map.Entry<K, CI> fCurrent = null;

	private MapEntryIterator(Map<K, CI> map) {
		fMap = map;
		fIterator = fMap.entrySet().iterator();
	}

	@Override
	public boolean next() {
		if (!fIterator.hasNext()) {
			fCurrent = null;
			return false;
		}
		fCurrent = fIterator.next();
		return true;
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP")
	public K getCurrentKey() throws NoSuchElementException {
		checkHasCurrent();
		return fCurrent.getKey();
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("NP")
	public CE getCurrentValue() throws NoSuchElementException {
		checkHasCurrent();
		return fCurrent.getValue();
	}

	private void checkHasCurrent() {
		if (fCurrent == null) {
			throw new NoSuchElementException();
		}
	}

}
