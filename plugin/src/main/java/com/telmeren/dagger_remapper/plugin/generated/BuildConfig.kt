/*
 * Holds the group:artifact:version notation added as an implementation dependency.
 */
package com.telmeren.dagger_remapper.plugin.generated

object BuildConfig {
    const val TOOLS_GRADLE_DEPENDENCY_URI = "com.telmeren.dagger:tools:1.0.1"
}
