/*
 * Declares an empty final class that cannot be subclassed.
 */
package com.alledex.common;

public final class ReservedTypeD {}
