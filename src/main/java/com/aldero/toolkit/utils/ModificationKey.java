/*
 * Declares an empty public class that has no declared members.
 */
package com.aldero.toolkit.utils;

public class ModificationKey {
}
