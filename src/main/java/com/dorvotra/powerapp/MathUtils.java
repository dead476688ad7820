package com.dorvotra.powerapp;

public class MathUtils {

    /**
     * @return the whole percentage of totalBytes that soFarBytes makes, 0 when the total is unknown
     */
    public static int getPercent(long soFarBytes, long totalBytes) {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) (soFarBytes * 100 / totalBytes);
    }
}
