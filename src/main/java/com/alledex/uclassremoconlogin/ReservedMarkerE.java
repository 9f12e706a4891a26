/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.alledex.uclassremoconlogin;

public final class ReservedMarkerE {
}
