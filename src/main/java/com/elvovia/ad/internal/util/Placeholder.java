/*
 * An empty final class with no fields, methods or declared constructor.
 */
package com.elvovia.ad.internal.util;

public final class Placeholder {
}
