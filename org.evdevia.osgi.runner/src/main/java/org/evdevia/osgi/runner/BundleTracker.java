package org.evdevia.osgi.runner;

import org.osgi.framework.Bundle;

/**
 * An implementation of this class can track and interprete the success or
 * failure of a set of bundles.
 *
 */
public interface BundleTracker {
    /**
     * Notify the {@link BundleTracker} on a set of start operations. This may
     * never be called after {@link #waitForFinalStatus()} is called.
     * 
     * @param bundle The bundle being started.
     */
    public void addStartBundle( Bundle bundle );

    /**
     * Retrieve the timeout after which waiting for the final status of the
     * bundles should have terminated. A transient status should be assumed
     * after this timeout.
     * 
     * @return The timeout.
     */
    public long getTimeout();

    /**
     * Wait for all bundles to enter the final status (success or failure).
     * 
     * @return The final overall status.
     * @throws InterruptedException
     */
    public BundlesOverallStatus waitForFinalStatus() throws InterruptedException;

    /**
     * Retrieve the current overall status of the bundles. The returned status
     * may be transient if the bundle set did not yet receive any activation
     * messages.
     * 
     * @return The current overall status.
     */
    public BundlesOverallStatus getOverallStatus();
}
