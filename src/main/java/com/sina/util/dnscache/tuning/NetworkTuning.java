package com.sina.util.dnscache.tuning;

/** Weighting factors applied from the HTTP-DNS init config. */
public class NetworkTuning {
    public static float firstFactor;
    public static float secondFactor;
    public static float thirdFactor;
    public static float fourthFactor;
    public static float fifthFactor;
}
