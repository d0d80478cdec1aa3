/*
 * Rewrites text into a small-caps look by mapping each Latin letter, in either case, to a fixed
 * replacement character through charToSmallCap. toSmallCaps converts every character, while
 * toSmallCapsSafe walks the text once, copying brace-delimited placeholders and two-character
 * color codes unchanged and converting only the rest.
 */
package it.vellaza.bTpa.util;

public class FontUtil {

    /**
     * Converte tutti i caratteri della stringa in Small Caps unicode
     */
    public static String toSmallCaps(String text) {
        StringBuilder newText = new StringBuilder();
        // Each char maps to exactly one char, so output length equals input length; a null text
        // throws NullPointerException.
        for (char c : text.toCharArray()) {
            newText.append(charToSmallCap(c));
        }
        return newText.toString();
    }

    /**
     * Converte in Small Caps solo i caratteri NON tra parentesi graffe {} e non della stringa di colori.
     */
    public static String toSmallCapsSafe(String text) {
        StringBuilder sb = new StringBuilder();
        // True between a '{' and the next '}'; braces do not nest, so the first '}' ends the
        // placeholder.
        boolean inPlaceholder = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                inPlaceholder = true;
                sb.append(c);
            } else if (c == '}') {
                inPlaceholder = false;
                sb.append(c);
            } else if ((c == '&' || c == '\u00a7') && i + 1 < text.length()) {
                sb.append(c).append(text.charAt(i + 1));
                i++;
            } else if (inPlaceholder) {
                sb.append(c);
            } else {
                sb.append(charToSmallCap(c));
            }
        }
        return sb.toString();
    }

    /**
     * Converte un singolo carattere in Small Caps unicode
     */
    private static char charToSmallCap(char c) {
        // Upper and lower case map to the same result, so case is lost; 'X' and 'x' both yield a
        // plain lowercase 'x', and digits, punctuation and other letters are returned unchanged.
        switch (c) {
            case 'A': case 'a': return '\u1D00';
            case 'B': case 'b': return '\u0299';
            case 'C': case 'c': return '\u1D04';
            case 'D': case 'd': return '\u1D05';
            case 'E': case 'e': return '\u1D07';
            case 'F': case 'f': return '\uA730';
            case 'G': case 'g': return '\u0262';
            case 'H': case 'h': return '\u029C';
            case 'I': case 'i': return '\u026A';
            case 'J': case 'j': return '\u1D0A';
            case 'K': case 'k': return '\u1D0B';
            case 'L': case 'l': return '\u029F';
            case 'M': case 'm': return '\u1D0D';
            case 'N': case 'n': return '\u0274';
            case 'O': case 'o': return '\u1D0F';
            case 'P': case 'p': return '\u1D18';
            case 'Q': case 'q': return '\u01EB';
            case 'R': case 'r': return '\u0280';
            case 'S': case 's': return '\u0455';
            case 'T': case 't': return '\u1D1B';
            case 'U': case 'u': return '\u1D1C';
            case 'V': case 'v': return '\u1D20';
            case 'W': case 'w': return '\u1D21';
            case 'X': case 'x': return 'x';
            case 'Y': case 'y': return '\u028F';
            case 'Z': case 'z': return '\u1D22';
            default: return c;
        }
    }
}
