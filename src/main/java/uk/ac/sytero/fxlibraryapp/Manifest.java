/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package uk.ac.sytero.fxlibraryapp;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "uk.ac.sytero.fxlibraryapp.permission.C2D_MESSAGE";
	}
}
