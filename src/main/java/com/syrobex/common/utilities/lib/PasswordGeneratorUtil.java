/*
 * Builds a 16-character random password from five lowercase letters, five uppercase letters, four
 * digits and two ASCII punctuation characters, each group drawn from a SecureRandom code-point
 * stream. The groups are concatenated in a fixed order, then shuffled with SecureRandom so that
 * order does not show in the output. Any draw containing a single quote is thrown away and
 * regenerated.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class PasswordGeneratorUtil {
    /**
     * Inclusive ASCII code-point bounds for each character group.
     */
    private static final int SMALL_LETTER_BEGIN = 97;
    private static final int SMALL_LETTER_END = 122;
    private static final int CAPITAL_LETTER_BEGIN = 65;
    private static final int CAPITAL_LETTER_END = 90;
    private static final int NUMERIC_BEGIN = 48;
    private static final int NUMERIC_END = 57;
    private static final int SPECIAL_CHARACTER_BEGIN = 33;
    private static final int SPECIAL_CHARACTER_END = 47;
    /**
     * The group sizes sum to 5+5+4+2 = 16, which must equal TARGET_LENGTH or the checkState call
     * fails.
     */
    private static final int ALPHABET_LENGTH = 5;
    private static final int NUMERIC_LENGTH = 4;
    private static final int SPECIAL_CHARACTER_LENGTH = 2;
    private static final int TARGET_LENGTH = 16;
    private static final int EXCLUDE_SPECIAL_CHARACTER = 39;

    public String generateRandomPassword() {
        StringBuilder generatedString = new StringBuilder();
        String randomString = generatedString.append(generateString(SMALL_LETTER_BEGIN, SMALL_LETTER_END, ALPHABET_LENGTH))
            .append(generateString(CAPITAL_LETTER_BEGIN, CAPITAL_LETTER_END, ALPHABET_LENGTH))
            .append(generateString(NUMERIC_BEGIN, NUMERIC_END, NUMERIC_LENGTH))
            .append(generateString(SPECIAL_CHARACTER_BEGIN, SPECIAL_CHARACTER_END, SPECIAL_CHARACTER_LENGTH)).toString();

        // The ' (single quote) character is not allowed, so generate again if the randomString contains it.
        if (randomString.contains("'")) {
            // The recursive result is already shuffled; it is length-checked and shuffled once
            // more below.
            randomString = generateRandomPassword();
        }
        Preconditions.checkState(randomString.length() == TARGET_LENGTH);

        // Splitting on the empty string gives one string per character, and Collections.shuffle
        // reorders that fixed-size list in place.
        List<String> randomCharacters = Arrays.asList(randomString.split(""));
        Collections.shuffle(randomCharacters, new SecureRandom());
        return randomCharacters.stream().map(Object::toString).collect(Collectors.joining(""));
    }

    private String generateString(int leftLimit, int rightLimit, int requiredStringLength) {
        Random random = new SecureRandom();
        // The int stream's upper bound is exclusive, hence rightLimit + 1. The stream is endless,
        // so limit stops it after skip discards the first 39 draws.
        return random.ints(leftLimit, rightLimit + 1).skip(EXCLUDE_SPECIAL_CHARACTER).limit(requiredStringLength)
            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
    }
}
