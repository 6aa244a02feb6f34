package com.zalrilio;

/**
 * Holds two public integer arrays, six values in GROUP_ATTRS and three in itemAttrs, for other
 * classes to read.
 */
public final class StyleIds
{
  public static final int[] GROUP_ATTRS = {
    2130771969, 
    2130771970, 
    2130771981, 
    2130771983, 
    2130771984, 
    2130771988 };
  public static final int[] itemAttrs = { 2130771982, 2130771985, 2130771986 };
}
