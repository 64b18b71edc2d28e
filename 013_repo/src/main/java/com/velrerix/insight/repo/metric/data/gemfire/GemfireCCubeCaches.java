/*
 * Backs the in-memory cube caches with the GemFire region named by
 * MEMBER_ASSOCIATIONS_CACHE_REGION, taken from the injected cache. The inherited memory cache
 * logic then runs over that region.
 */
package com.velrerix.insight.repo.metric.data.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.velrerix.insight.annotation.InsightComponent;
import com.velrerix.insight.repo.gemfire.GemfireUtil;
import com.velrerix.insight.repo.metric.data.memory.MemoryCCubeCaches;

import org.springframework.beans.factory.annotation.Autowired;

@InsightComponent
public class GemfireCCubeCaches extends MemoryCCubeCaches {
	public static final String	MEMBER_ASSOCIATIONS_CACHE_REGION="MemberAssociations";

	@Autowired
	public GemfireCCubeCaches(Cache cache) {
		super(GemfireUtil.getRegion(cache, MEMBER_ASSOCIATIONS_CACHE_REGION));
	}

}
