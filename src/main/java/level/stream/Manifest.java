/*
 * Declares one permission string constant, C2D_MESSAGE, nested in a permission class.
 */
package level.stream;

public final class Manifest
{

	public static final class permission
	{

		public static final String C2D_MESSAGE = ".gcm.permission.C2D_MESSAGE";
	}
}
