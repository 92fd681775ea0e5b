/*
 * Holds the library's version identifier as a single string constant.
 */
package org.zkoss.zkspringmvc;

public class Version {
	public static final String UID = "1.0";
}
