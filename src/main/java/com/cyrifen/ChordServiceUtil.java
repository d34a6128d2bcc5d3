/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyrifen;

public class ChordServiceUtil {
}
