// Stand-in for the base class of a Play services compat helper.
package base;

/** Base of ReceiverHelper. */
public class BaseHelper {
}
