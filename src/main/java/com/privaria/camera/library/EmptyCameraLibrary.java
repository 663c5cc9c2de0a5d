/*
 * Declares a public class with no fields, methods or behavior.
 */
package com.privaria.camera.library;

public class EmptyCameraLibrary {
}
