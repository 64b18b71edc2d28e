/*
 * Stand-in for the licence client, which cannot be had. It always refuses: no licence, whatever is asked.
 */
package com.velrerix.vfabric.licensing.client;

public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;
}
