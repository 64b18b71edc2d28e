/*
 * Binds the generic LockList to CAddressKey keys and adds no behaviour of its own.
 */
package com.velrerix.insight.repo.chronur.lock;

import com.velrerix.insight.repo.chronur.ccube.CAddressKey;
import com.velrerix.insight.util.lock.LockList;
import com.velrerix.insight.util.time.Time;

public class CAddressLockList extends LockList<CAddressKey> {
    /**
     * Passes all three settings unchanged to LockList, without checking them here.
     */
    public CAddressLockList(Time lockTimeout, Time clearTimeout, int accessesPerClear) {
        super(lockTimeout, clearTimeout, accessesPerClear);
    }
}
