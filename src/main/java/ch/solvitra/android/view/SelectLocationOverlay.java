/*
 * Declares an empty public class with no fields or methods.
 */
package ch.solvitra.android.view;

public class SelectLocationOverlay {}
