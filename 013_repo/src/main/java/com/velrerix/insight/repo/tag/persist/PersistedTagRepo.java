/*
 * Caches persisted tags in front of TagDAO. findOrCreateTag and tagExists consult a synchronized
 * map first and fall back to the DAO, storing any hit. Creation runs through a retry closure that
 * finds first and inserts only on a miss, retrying on DataIntegrityViolationException.
 */
package com.velrerix.insight.repo.tag.persist;

import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.tag.Tag;
import com.velrerix.insight.util.SimpleRetryTemplate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Transactional;

@InsightComponent
@Transactional(readOnly = true)
public class PersistedTagRepo implements TagRepo {
	private final TagDAO tagDao;
	/**
	 * Entries are only ever added and never evicted. The synchronized wrapper makes each single
	 * get, put or containsKey atomic.
	 */
	private final Map<Tag, PersistedTag> tagCache;

	@SuppressWarnings("synthetic-access")
	@Autowired
	public PersistedTagRepo(TagDAO dao) {
		tagDao = dao;
		tagCache = Collections.synchronizedMap(new HashMap<Tag, PersistedTag>());//TODO cache is not memory limited
	}

	private class FindOrCreateClosure extends SimpleRetryTemplate<PersistedTag> {
		private Tag tag;

		@SuppressWarnings("synthetic-access")
		public FindOrCreateClosure(Tag tagValue) {
			// DataIntegrityViolationException is the only exception class handed to the retry
			// template. For example, if another writer inserts the same tag first, the next
			// attempt's findTag returns the existing row.
			super(new Class[] { DataIntegrityViolationException.class });
			tag = tagValue;
		}

		@SuppressWarnings("synthetic-access")
		@Override
		protected PersistedTag execute() {
			// Lookup comes before insert so that an existing tag is reused. A newly created tag is
			// cached by the caller, not here.
			PersistedTag pTag = tagDao.findTag(tag);
			if (pTag != null) {
				tagCache.put(tag, pTag);
				return pTag;
			}

			return tagDao.createTag(tag);
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public PersistedTag findOrCreateTag(Tag tag) {
		// This fast path takes no lock.
		PersistedTag pTag = tagCache.get(tag);
		if (pTag != null) {
			return pTag;
		}

		// Locking the map's own monitor serializes creators within this instance, but it also
		// blocks other threads' get and put calls during the database round-trips and retries.
		synchronized (tagCache) {
			// The closure is attempted up to 3 times, with 200 ms as the delay argument.
			pTag = new FindOrCreateClosure(tag).retry(3, 200L);
			tagCache.put(tag, pTag);
		}

		return pTag;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public boolean tagExists(Tag tag) {
		// Only positive results are cached, so a tag that does not exist reaches the DAO on every
		// call.
		if (tagCache.containsKey(tag)) {
			return true;
		}

		PersistedTag pTag = tagDao.findTag(tag);
		if (pTag != null) {
			tagCache.put(tag, pTag);
		}

		return pTag != null;
	}

}
