package org.evdevia.osgi.runner;

/**
 * Represent the overall status of a set of bundles
 */
public enum BundlesOverallStatus {
    /** Just a dummmy status for initialization purposes */
    UNKNWON,

    /** This is a transient status (i.e. no final success or failure) */
    TRANSIENT,

    /** All bundles have started successfully */
    SUCCESS,

    /** At least one bundle's activator has failed */
    FAILURE
}
