package com.telmeren.dagger.tools

/**
 * Stands in for dagger.internal.Preconditions in remapped classes: each method has the JVM
 * signature of the Dagger method whose calls are redirected to it.
 */
object Preconditions {
    @JvmStatic
    fun <T> checkNotNullFromProvides(reference: T): T =
        checkNotNull(reference, "Cannot return null from a non-@Nullable @Provides method")

    @JvmStatic
    fun <T> checkNotNullFromComponent(reference: T): T =
        checkNotNull(reference, "Cannot return null from a non-@Nullable component method")

    /**
     * Returns reference unchanged when non-null; otherwise throws here, so this class is the top
     * stack frame.
     */
    @JvmStatic
    fun <T> checkNotNull(reference: T, errorMessage: String): T =
        reference ?: throw NullPointerException(errorMessage)
}
