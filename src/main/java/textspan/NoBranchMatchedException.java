/*
 * A named subclass of Kotlin's NoWhenBranchMatchedException that adds no members.
 */
package textspan;

public final class NoBranchMatchedException extends kotlin.NoWhenBranchMatchedException {
}
