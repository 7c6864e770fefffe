/*
 * Shares one Random created at class load, plus a half-up rounding helper.
 */
package unnamed;

import java.util.Random;

/**
 * @descripiion: 随机工具
 */
public final class RandomHolder {

    public static Random random;

    static {
        RandomHolder.random = new Random();
    }

    // 四舍五入取整
    public static int round(final double n) {
        // Halves round upward: 2.5 gives 3 and -2.5 gives -2.
        return (int) Math.floor(n + 0.5);
    }
}
