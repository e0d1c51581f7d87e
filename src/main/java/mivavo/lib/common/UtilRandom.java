package mivavo.lib.common;

import java.util.Random;

public class UtilRandom {

    private static final Random RANDOM = new Random();

    /**
     * A whole number from min to max, both included.
     */
    public static int random(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    /**
     * An index from min to max, both included, other than current whenever the range holds
     * another one.
     */
    public static int getRandomIndex(int current, int min, int max) {
        if (max <= min) {
            return min;
        }
        int index = random(min, max);
        while (index == current) {
            index = random(min, max);
        }
        return index;
    }
}
