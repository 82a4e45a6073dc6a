/**
 * 16.16 fixed-point arithmetic: 65536 stands for 1.0.
 */
public final class FixedMath {

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }
}
