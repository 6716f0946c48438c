/*
 * Package-name strings kept as public static fields for shared use.
 */
package com.meltenia.watermarkremover.io.util;

public class Constants {

    public static String GOOGLE_CHROME_PACKAGE="com.example.app123";
    public static String PRODUCT_HUNT_PACKAGE="com.producthunt";
}
