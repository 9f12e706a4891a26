/*
 * Declares another final class with no members, state or behavior.
 */
package com.alledex.common;

public final class EmptyPlaceholder {}
