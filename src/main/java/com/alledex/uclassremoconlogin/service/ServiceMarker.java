/*
 * Empty final class with no members, holding no state or behavior.
 */
package com.alledex.uclassremoconlogin.service;

public final class ServiceMarker {
}
