/*
 * Declares a final class that, as written, has no members.
 */
package com.alledex.uclassremoconlogin.service;

public final class ServiceUtils {
}
