package com.pegarules.generated;

/** A rule utility library as the engine generates it. */
public class MathLib {
    public static String greeting = "Hello";

    public static int add(int a, int b) {
        return a + b;
    }

    public static String[] pair(String a, String b) {
        return new String[] { a, b };
    }
}
