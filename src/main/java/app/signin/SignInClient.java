package app.signin;

/**
 * Client interface for Sign-In service.
 */
public interface SignInClient extends q0.a_2.f_2 {
    /**
     * Disconnect from the client.
     */
    void disconnect();

    /**
     * Sets the callbacks for the client.
     *
     * @param callbacks callbacks to set.
     */
    void setCallbacks(d1.f_2 callbacks);
}
