package com.pegarules.generated;

/** A generated class that calls a library function and uses a library's static field. */
public class Caller {
    public static String run() {
        MathLib.greeting = MathLib.greeting + "!";
        return MathLib.greeting + " " + MathLib.add(2, 3) + " " + MathLib.pair("a", "b")[1];
    }
}
