/*
 * Declares an empty public class with no fields or methods.
 */
package com.dordatra.zeexor.beaconwizard;

public class NavigationPanel {
}
