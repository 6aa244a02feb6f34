/*
 * Plain mutable holder for a start value and an end value.
 */
package com.zalrilio.chart.indicator;

public class Extent {
    public double start, end;
}
