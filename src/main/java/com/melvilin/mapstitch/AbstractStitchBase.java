/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.melvilin.mapstitch;

public abstract class AbstractStitchBase {

}
