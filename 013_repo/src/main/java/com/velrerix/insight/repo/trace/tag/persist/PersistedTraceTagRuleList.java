/*
 * JPA entity that stores the trace tag rule list as a config entry, told apart from other entries
 * by its discriminator value, and owns its rules through a one-to-many link. The named query loads
 * the list with query caching in its own region. Rules load eagerly and are cached as well.
 * Callers read a copy of the rules, while code in the same package replaces them in place.
 */
package com.velrerix.insight.repo.trace.tag.persist;

import com.velrerix.insight.repo.config.persist.ConfigEntry;

import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.QueryHint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "TraceTagRuleList")
@DiscriminatorValue(PersistedTraceTagRuleList.DISCRIMINATOR)
@NamedQueries({
        // The cache region name is built from the query name, so renaming the query also renames
        // its cache region.
        @NamedQuery(name = PersistedTraceTagRuleList.QUERY_RULE_LIST,
                query = "SELECT l FROM TraceTagRuleList l",
                hints = {
                        @QueryHint(
                                name = "org.hibernate.cacheRegion",
                                value = "query." + PersistedTraceTagRuleList.QUERY_RULE_LIST),
                        @QueryHint(name = "org.hibernate.cacheable", value = "true")}
        )
})
public class PersistedTraceTagRuleList extends ConfigEntry {

    public static final String DISCRIMINATOR = "traceTagRuleList";

    public static final String QUERY_RULE_LIST = "findTraceTagRuleList";

    // Saves, deletes and orphan removal cascade from the list, so a rule dropped from this
    // collection is deleted when the change is flushed.
    @OneToMany(mappedBy = "ruleList", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
    private Collection<PersistedTraceTagRule> rules = new ArrayList<PersistedTraceTagRule>();

    public PersistedTraceTagRuleList() {
        super(DISCRIMINATOR);
    }

    // Returns a copy, so a caller that changes the result does not touch the mapped collection.
    public Collection<PersistedTraceTagRule> getRules() {
        return new ArrayList<PersistedTraceTagRule>(rules);
    }

    // Clears and refills the existing collection instead of assigning a new one, which keeps the
    // instance Hibernate tracks for orphan removal.
    void setRules(Collection<PersistedTraceTagRule> newRules) {
        rules.clear();
        rules.addAll(newRules);
    }
}
