/*
 * Declares two public int constants; the class holds no other members.
 */
package com.google.firebase.encoders.XwA.ixdzfegfncxkcieohgxkfkt;

public final class Constants {
    public static final int VALUE_A = -2025779374;

    public static final int VALUE_B = 1751732368;
}
