/*
 * Checked exception type that adds no fields, constructors or message of its own.
 */
package uk.co.tallatro.www.TallatroHD;

public class InvalidNetArgumentException extends Exception {
}
