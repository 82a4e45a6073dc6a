/**
 * Layout values of the art.
 */
public final class UiConstants {

    /**
     * {x, bottom} of the fill inside the percent meter image 7: the fill starts 3 px from its left
     * edge and ends 4 px above its bottom.
     */
    public static final int[] meterInsets = {3, 4};

    private UiConstants() {
    }
}
