// Stand-in for Play services' RemoteCall (i_2).
package app.lifecycle;

/** Runs a call against a client and completes its task. */
public interface i_2 {
	void a(Object client, Object result);
}
