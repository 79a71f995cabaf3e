// Stand-in for a Play services GmsClientSupervisor connection-tracking interface.
package app.core;

/** Marks a tracked service connection. */
public interface ServiceConnectionTracker {
}
