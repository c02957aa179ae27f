/*
 * Produces random strings of a fixed length, with each character drawn uniformly and independently
 * from a symbol set. By default that is 21 characters of uppercase letters and digits, taken from
 * a SecureRandom.
 */
package com.obviza.klab_dancev2;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class RandomString {

    public static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static final String lower = upper.toLowerCase(Locale.ROOT);

    public static final String digits = "0123456789";

    public static final String alphanum = upper + digits;

    private final Random random;

    private final char[] symbols;

    private final char[] buf;

    public RandomString(int length) {
        this(length, new SecureRandom());
    }

    public RandomString() {
        this(21);
    }

    public RandomString(int length, Random random) {
        this(length, random, alphanum);
    }

    /**
     * A length below 1 or fewer than 2 symbols throws IllegalArgumentException, and a null Random
     * throws NullPointerException.
     */
    public RandomString(int length, Random random, String symbols) {
        if (length < 1) throw new IllegalArgumentException();
        if (symbols.length() < 2) throw new IllegalArgumentException();
        this.random = Objects.requireNonNull(random);
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    /**
     * The same buffer is refilled on each call. new String copies it, so strings already returned
     * do not change.
     */
    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }

}
