/*
 * An empty public class that declares no members or behavior.
 */
package ch.solvitra.android.view;

public class SightingItemizedOverlay {}
