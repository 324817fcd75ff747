/*
 * Stand-in for the app store SDK's position in the list of a user's purchase updates. BEGINNING
 * asks for the list from its start; each answer gives the offset of the next page.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset(0);

    final int _position;

    Offset(int position) {
        _position = position;
    }

    @Override
    public String toString() {
        return String.valueOf(_position);
    }
}
