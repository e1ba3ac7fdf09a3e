/*
 * Declares an empty class with no fields or methods.
 */
package com.larvalabs.photowall;

public class PolaroidTile {
}
