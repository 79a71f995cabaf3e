package app.steps;

/**
 * Interface for optimization steps which can be refreshed.
 */

public interface Refreshable {
	
	/**
	 * Implementations reload their shown content when this is called.
	 */
	public void refresh();
}
