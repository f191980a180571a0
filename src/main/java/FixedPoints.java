/**
 * Cosine and sine of every whole degree from 0 to 359 in 16.16 fixed point, so 65536 is 1.0.
 */
public final class FixedPoints {
    public static final int[] cos = new int[360];
    public static final int[] sin = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // The cast truncates toward zero, so cos[60] is 32768 and cos[90] is 0.
            cos[i] = (int) (Math.cos(Math.toRadians(i)) * 65536);
            sin[i] = (int) (Math.sin(Math.toRadians(i)) * 65536);
        }
    }
}
