/*
 * Only null and the empty string count as empty; whitespace does not.
 */
package com.meltaro.utility;

public class Validator {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
