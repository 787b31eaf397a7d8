package com.nordato.util;

import java.util.Random;

public class CommonUtil {
    private static final Random RANDOM = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static long getRandom(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }
}
