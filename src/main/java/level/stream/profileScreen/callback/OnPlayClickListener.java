/*
 * Declares a listener type with no methods, so implementers need to provide nothing.
 */
package level.stream.profileScreen.callback;

public interface OnPlayClickListener {

}
