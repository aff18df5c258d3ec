/*
 * Holds one resource id, fixed once by the static initializer.
 */
package resources;

public abstract class ResourceIds {

	public static final int resourceId;

	static {
		resourceId = 2131755191;
	}

}
