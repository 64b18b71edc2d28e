package com.velrerix.insight.repo.tag.persist;

import com.velrerix.insight.repo.tag.Tag;

public interface TagRepo {
    /**
     * Returns the persisted tag matching the given tag. If
     * no such tag exists, one is created.
     * @param tag
     *            Tag to find or create.
     * @return Persisted tag.
     */
    public abstract PersistedTag findOrCreateTag(Tag tag);

    /**
     * True if the tag is cached or stored; a found tag is cached as a side effect.
     */
    public abstract boolean tagExists(Tag tag);
}
