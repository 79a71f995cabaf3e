// Stand-in for Play services' Task (e1.d_2).
package e1;

/** Result of an asynchronous call. */
public class d_2 {
}
