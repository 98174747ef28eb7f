/*
 * Exposes Kotlin's single Unit value for Java code that must return it.
 */
package core;

import kotlin.Unit;

public final class Empty {
    public static final Unit INSTANCE = Unit.INSTANCE;
}
