/**
 * 16.16 fixed-point arithmetic: 65536 stands for 1.0.
 */
public final class FixedMath {

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Rounds to the nearest 1/65536, so that 0.63 times 100 gives 63.
     */
    public static int div(int a, int b) {
        long n = (long) a << 16;
        long half = Math.abs((long) b) / 2;
        return (int) ((n < 0 == b < 0 ? n + half : n - half) / b);
    }
}
