/*
 * Declares an empty public class with no members.
 */
package com.mellaro.shared.configuration;

public class SpeedTest {
}
