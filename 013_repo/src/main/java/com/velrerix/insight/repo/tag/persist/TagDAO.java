/*
 * Declares tag persistence: looking up and creating single tags, listing every stored tag,
 * per-application statistics and bulk removal.
 */
package com.velrerix.insight.repo.tag.persist;

import com.velrerix.insight.application.ApplicationStat;
import com.velrerix.insight.repo.tag.Tag;

import java.util.Collection;
import java.util.List;

public interface TagDAO {

    PersistedTag findTag(Tag tag);
    PersistedTag createTag(Tag tag);
    Collection<PersistedTag> findAllTags();
    List<ApplicationStat> getStats();
    void removeAllTags();
}
