/*
 * Checks whether adding or subtracting two long, int, short or byte values would overflow their
 * type, and offers add and subtract variants that throw ArithmeticException instead of wrapping.
 * Each check turns a negative right operand into the opposite operation on its negation, then
 * decides from the sign bits of the operands and the wrapped result. Each checked variant runs its
 * check before it computes anything.
 */
package ch.dalbenex.util.cache;

/* Arithmetic operations utils. */
public final class ArithmeticUtil {

    /**
     * Instances are blocked because every member is static.
     */
    private ArithmeticUtil() {
    }

    public static boolean willAdditionOverflow(final long left, final long right) {
        // A negative right operand other than MIN_VALUE becomes a subtraction of its negation.
        // MIN_VALUE is excluded because negating it overflows back to itself. The subtraction
        // check then gets a positive right operand, so the mutual call stops after one step.
        if ((right < 0) && (right != Long.MIN_VALUE)) {
            return willSubtractionOverflow(left, -right);
        } else {
            // Addition overflows only when both operands share a sign and the wrapped sum's sign
            // differs from left. ~(left ^ right) is negative for equal signs, and left ^ sum is
            // negative for a changed sign. Example: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE,
            // both masks are negative, so the result is true.
            return ((~(left ^ right) & (left ^ (left + right))) < 0);
        }
    }

    public static boolean willSubtractionOverflow(final long left, final long right) {
        if ((right < 0) && (right != Long.MIN_VALUE)) {
            return willAdditionOverflow(left, -right);
        } else {
            // Subtraction overflows only when the operands differ in sign and the wrapped
            // difference's sign differs from left. Example: Long.MIN_VALUE - 1 wraps to
            // Long.MAX_VALUE, both XORs are negative, so the result is true.
            return (((left ^ right) & (left ^ (left - right))) < 0);
        }
    }

    public static boolean willAdditionOverflow(final int left, final int right) {
        if ((right < 0) && (right != Integer.MIN_VALUE)) {
            return willSubtractionOverflow(left, -right);
        } else {
            return ((~(left ^ right) & (left ^ (left + right))) < 0);
        }
    }

    public static boolean willSubtractionOverflow(final int left, final int right) {
        if ((right < 0) && (right != Integer.MIN_VALUE)) {
            return willAdditionOverflow(left, -right);
        } else {
            return (((left ^ right) & (left ^ (left - right))) < 0);
        }
    }

    public static boolean willAdditionOverflow(final short left, final short right) {
        if ((right < 0) && (right != Short.MIN_VALUE)) {
            return willSubtractionOverflow(left, (short) -right);
        } else {
            // The operands are promoted to int, so the sum is cast back to short to expose the
            // wrap. Sign extension keeps each int's sign equal to the short's sign.
            return ((~(left ^ right) & (left ^ (short) (left + right))) < 0);
        }
    }

    public static boolean willSubtractionOverflow(final short left, final short right) {
        if ((right < 0) && (right != Short.MIN_VALUE)) {
            return willAdditionOverflow(left, (short) -right);
        } else {
            return (((left ^ right) & (left ^ (short) (left - right))) < 0);
        }
    }

    public static boolean willAdditionOverflow(final byte left, final byte right) {
        if ((right < 0) && (right != Byte.MIN_VALUE)) {
            return willSubtractionOverflow(left, (byte) -right);
        } else {
            // Same promotion and cast as the short case. Example: (byte) (100 + 100) is -56, so
            // ~(100 ^ 100) and 100 ^ -56 are both negative and the check returns true.
            return ((~(left ^ right) & (left ^ (byte) (left + right))) < 0);
        }
    }

    public static boolean willSubtractionOverflow(final byte left, final byte right) {
        if ((right < 0) && (right != Byte.MIN_VALUE)) {
            return willAdditionOverflow(left, (byte) -right);
        } else {
            return (((left ^ right) & (left ^ (byte) (left - right))) < 0);
        }
    }

    public static long subtractAndCheck(final long left, final long right) {
        if (willSubtractionOverflow(left, right)) {
            // The exception carries no message and is thrown before any wrapped value is produced.
            throw new ArithmeticException();
        } else {
            return left - right;
        }
    }

    public static int subtractAndCheck(final int left, final int right) {
        if (willSubtractionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return left - right;
        }
    }

    public static short subtractAndCheck(final short left, final short right) {
        if (willSubtractionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return (short) (left - right);
        }
    }

    public static byte subtractAndCheck(final byte left, final byte right) {
        if (willSubtractionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return (byte) (left - right);
        }
    }

    public static long addAndCheck(final long left, final long right) {
        if (willAdditionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return left + right;
        }
    }

    public static int addAndCheck(final int left, final int right) {
        if (willAdditionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return left + right;
        }
    }

    public static short addAndCheck(final short left, final short right) {
        if (willAdditionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return (short) (left + right);
        }
    }

    public static byte addAndCheck(final byte left, final byte right) {
        if (willAdditionOverflow(left, right)) {
            throw new ArithmeticException();
        } else {
            return (byte) (left + right);
        }
    }

    /**
     * Example: 10 and 3 give 7, and Integer.MAX_VALUE minus Integer.MIN_VALUE wraps to -1, which
     * gives 1.
     */
    public static int shortedDistance(final int left, final int right) {
        // an overflowing subtraction wraps round, which is the short way
        return Math.abs(left - right);
    }

}
