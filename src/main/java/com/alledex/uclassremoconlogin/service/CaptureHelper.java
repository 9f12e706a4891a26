/*
 * Declares an empty final class with no members of its own.
 */
package com.alledex.uclassremoconlogin.service;

public final class CaptureHelper {
}
