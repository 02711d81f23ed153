/*
 * Holds one custom permission name as a string constant for code to reference.
 */
package uk.co.tallatro.www.TallatroHD;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "uk.co.tallatro.www.TallatroHD.permission.JPUSH_MESSAGE";
	}
}
