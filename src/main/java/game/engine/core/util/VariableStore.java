// Engine: named long variables and an evaluator for the game's script expressions.
package game.engine.core.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * eval() syntax: long integers (decimal digits), names, + - * / % with the usual precedence (left to right),
 * unary minus/plus, parentheses and assignment "name=expr" (right to left; gives the value assigned).
 * Names start with a letter, '_' or a non-ASCII char and go on with those, digits and '.' (screen.width, event809).
 * A name never assigned reads as 0. Spaces are ignored. Text that is not such an expression throws an
 * IllegalArgumentException; division by zero throws an ArithmeticException.
 */
public class VariableStore {
    private Hashtable vars = new Hashtable();
    private String text;
    private int pos;

    public VariableStore() {
    }

    /** Evaluates expr (assignments change the store) and returns its value. */
    public synchronized long eval(String expr) {
        text = expr;
        pos = 0;
        long value = parseAssignment();
        skipSpaces();
        if (pos < text.length()) {
            throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' in: " + expr);
        }
        return value;
    }

    /** The names of every variable assigned so far. */
    public synchronized String[] names() {
        String[] result = new String[vars.size()];
        int i = 0;
        for (Enumeration e = vars.keys(); e.hasMoreElements(); i++) {
            result[i] = (String) e.nextElement();
        }
        return result;
    }

    private long parseAssignment() {
        skipSpaces();
        int start = pos;
        String name = readName();
        if (name != null) {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == '='
                    && (pos + 1 >= text.length() || text.charAt(pos + 1) != '=')) {
                pos++;
                long value = parseAssignment();
                vars.put(name, new Long(value));
                return value;
            }
        }
        pos = start;
        return parseSum();
    }

    private long parseSum() {
        long value = parseProduct();
        while (true) {
            char c = peek();
            if (c == '+') {
                pos++;
                value += parseProduct();
            } else if (c == '-') {
                pos++;
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    private long parseProduct() {
        long value = parseUnary();
        while (true) {
            char c = peek();
            if (c == '*') {
                pos++;
                value *= parseUnary();
            } else if (c == '/') {
                pos++;
                value /= parseUnary();
            } else if (c == '%') {
                pos++;
                value %= parseUnary();
            } else {
                return value;
            }
        }
    }

    private long parseUnary() {
        char c = peek();
        if (c == '-') {
            pos++;
            return -parseUnary();
        }
        if (c == '+') {
            pos++;
            return parseUnary();
        }
        return parsePrimary();
    }

    private long parsePrimary() {
        char c = peek();
        if (c == '(') {
            pos++;
            long value = parseAssignment();
            if (peek() != ')') {
                throw new IllegalArgumentException("missing ')' in: " + text);
            }
            pos++;
            return value;
        }
        if (c >= '0' && c <= '9') {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            return Long.parseLong(text.substring(start, pos));
        }
        String name = readName();
        if (name == null) {
            throw new IllegalArgumentException("value expected at " + pos + " in: " + text);
        }
        Long value = (Long) vars.get(name);
        return value == null ? 0 : value.longValue();
    }

    /** Reads a name at pos, or returns null (pos unchanged) when none starts there. */
    private String readName() {
        if (pos >= text.length() || !isNameStart(text.charAt(pos))) {
            return null;
        }
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!isNameStart(c) && !(c >= '0' && c <= '9') && c != '.') {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean isNameStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= 0x80;
    }

    /** Skips spaces and returns the char at pos (0 at the end). */
    private char peek() {
        skipSpaces();
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpaces() {
        while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t')) {
            pos++;
        }
    }
}
