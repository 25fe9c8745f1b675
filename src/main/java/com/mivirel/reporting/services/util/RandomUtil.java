package com.mivirel.reporting.services.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.passay.CharacterRule;
import org.passay.EnglishCharacterData;
import org.passay.PasswordGenerator;

/**
 * Random keys, passwords, names and numbers for users, object keys, generated table names and
 * session ids.
 */
public final class RandomUtil {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    private static final int KEY_LENGTH = 20;
    private static final int PASSWORD_LENGTH = 12;

    private RandomUtil() {
    }

    /**
     * Activation key sent in the registration link: 20 random letters and digits.
     */
    public static String generateActivationKey() {
        return RandomStringUtils.random(KEY_LENGTH, 0, 0, true, true, null, SECURE_RANDOM);
    }

    /**
     * A 12 character password with at least one upper-case letter, one lower-case letter and one
     * digit.
     */
    public static char[] generatePassword() {
        List<CharacterRule> rules = Arrays.asList(new CharacterRule(EnglishCharacterData.UpperCase, 1),
                new CharacterRule(EnglishCharacterData.LowerCase, 1), new CharacterRule(EnglishCharacterData.Digit, 1));
        return new PasswordGenerator().generatePassword(PASSWORD_LENGTH, rules).toCharArray();
    }

    /**
     * Object key usable as an identifier (it also names Teiid models): an upper-case letter followed
     * by upper-case letters and digits.
     */
    public static String generateRandomObjectKey() {
        return (RandomStringUtils.randomAlphabetic(1) + RandomStringUtils.randomAlphanumeric(KEY_LENGTH - 1)).toUpperCase();
    }

    /**
     * Table name made of the prefix and 16 upper-case letters and digits, for example CPM_4K2Q....
     */
    public static String generateRandomDimName(String prefix) {
        return prefix + RandomStringUtils.randomAlphanumeric(16).toUpperCase();
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String getAlphaNumericString(int length) {
        return RandomStringUtils.randomAlphanumeric(length);
    }

    /**
     * A positive random long, used for session ids and unique VDB names.
     */
    public static Long generateRandomLongNumber() {
        return SECURE_RANDOM.nextLong() & Long.MAX_VALUE;
    }
}
