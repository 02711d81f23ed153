/*
 * Checked exception type with no added fields, constructors or methods.
 */
package uk.co.tallatro.www.TallatroHD;

public class XmlParseException extends Exception {

}
