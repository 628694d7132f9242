/*
 * A marker event with no data, for refreshed shindig levels.
 */
package com.meldelix.alravan.events;

public class ShindigLevelsRefreshed {
}
