/*
 * Declares an empty public class that has no fields or methods.
 */
package io.ralvotro.asm;

public class EventMethodFinder {
}
