/*
 * Decides whether a password meets a numbered strength level using length and ASCII letter and
 * digit classes.
 */
package com.altatro.paycontrol.sdk;

class PasswordValidator {

    /**
     * Levels 2 and 3 also need an A–Z and an a–z letter, level 3 a 0–9 digit as well; a level
     * outside 0 to 3 falls through the switch to false.
     */
    protected static boolean checkPasswordStrength(String password, int level) {
        // level 0 and 1 - password length must be more than 5 symbols
        // levels 2 and 3 - password length must be more than 7 symbols
        switch (level) {
            case 0:
            case 1:
                if (password.length() >= 6) {
                    return true;
                }
                break;
            case 2:
                if (password.length() >= 8 && hasUppercase(password) && hasLowercase(password))
                    return true;
                break;
            case 3:
                if (password.length() >= 8 && hasUppercase(password) && hasLowercase(password) && hasDigit(password))
                    return true;
                break;
        }

        return false;
    }

    private static boolean hasDigit(String password) {
        return password.matches(".*[0-9].*");
    }

    private static boolean hasLowercase(String password) {
        return password.matches(".*[a-z].*");
    }

    private static boolean hasUppercase(String password) {
        return password.matches(".*[A-Z].*");
    }
}
