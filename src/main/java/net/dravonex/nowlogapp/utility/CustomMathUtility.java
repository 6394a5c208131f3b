/*
 * Static helpers for parity, Celsius to Fahrenheit conversion, a three-value mean and rounding to
 * one decimal.
 */
package net.dravonex.nowlogapp.utility;

import java.text.DecimalFormat;

public class CustomMathUtility {

    /**
     * Pattern .0 keeps one decimal and drops the zero before the point, so 0.5 formats as .5.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat(".0");

    public static boolean isOdd(int _numberToBeChecked) {
        return _numberToBeChecked % 2 != 0;
    }

    public static double convertCelsiusToFahrenheit(double _valueInCelsius) {
        return (1.8 * _valueInCelsius) + 32d;
    }

    public static double calculateAverageStream(double _streamOne, double _streamTwo, double _streamThree) {
        return (_streamOne + _streamTwo + _streamThree) / 3;
    }

    /**
     * Multiplies by 10, applies Math.round, then divides by 10, e.g. 36.74f becomes 367.4, then
     * 367, then 36.7.
     */
    public static double round(float value) {
        int precision = 1;
        int scale = (int)Math.pow(10,precision);
        double scaled=Math.round(scale*value);
        return scaled/scale;
    }
}
