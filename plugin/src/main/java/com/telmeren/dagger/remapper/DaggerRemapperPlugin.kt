/*
 * Gradle plugin, applied only to the root project, that sets up a bytecode rewrite of Dagger
 * factory and provider classes in every subproject that uses the java plugin. apply checks for the
 * root, then registers setup for each subproject that waits for the java plugin before calling
 * configureJavaProject. That step applies Byte Buddy, adds the tools dependency, registers the
 * DaggerRemapper transformation, adds Kotlin compile output to the byteBuddy task's class path,
 * and orders Test tasks after plugin test metadata.
 */
package com.telmeren.dagger.remapper

import com.telmeren.dagger.remapper.plugin.DaggerRemapper
import com.telmeren.dagger_remapper.plugin.generated.BuildConfig
import net.bytebuddy.build.gradle.ByteBuddyPlugin
import net.bytebuddy.build.gradle.ByteBuddyTask
import net.bytebuddy.build.gradle.ByteBuddyTaskExtension
import net.bytebuddy.build.gradle.Transformation
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.PluginContainer
import org.gradle.api.tasks.testing.Test

class DaggerRemapperPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // Runs first, so applying the plugin in a subproject throws before any project is
        // configured.
        validateRootProject(project)
        // subprojects excludes the root itself, so the root project's own classes are never
        // transformed.
        project.subprojects { subProject ->
            configureSubproject(subProject)
        }
    }

    private fun validateRootProject(project: Project) {
        if (project.rootProject != project) {
            throw IllegalStateException(
                "This plugin must be applied to the root gradle file only"
            )
        }
    }

    private fun configureSubproject(subProject: Project) {
        // withId fires now if java is already applied, or later when it is; subprojects that never
        // apply java are left untouched, and the implementation configuration used below exists
        // only once java is present.
        subProject.plugins.withId("java") {
            configureJavaProject(subProject)
        }
    }

    private fun configureJavaProject(javaProject: Project) {
        applyPlugins(javaProject.plugins)
        addDependencies(javaProject.dependencies)
        // getByType throws if the Byte Buddy extension is missing, which is why applyPlugins must
        // run first.
        configureByteBuddyExtension(javaProject.extensions)
        configureByteBuddyTask(javaProject)
        configurePluginUnderTestMetadata(javaProject)
    }

    private fun applyPlugins(plugins: PluginContainer) {
        plugins.apply(ByteBuddyPlugin::class.java)
    }

    private fun addDependencies(dependencies: DependencyHandler) {
        dependencies.add("implementation", BuildConfig.TOOLS_GRADLE_DEPENDENCY_URI)
    }

    private fun configureByteBuddyExtension(extensions: ExtensionContainer) {
        extensions.getByType(ByteBuddyTaskExtension::class.java).transformations.add(
            Transformation().apply {
                plugin = DaggerRemapper::class.java
            }
        )
    }

    private fun configureByteBuddyTask(javaProject: Project) {
        javaProject.tasks.whenTaskAdded { task ->
            if (task.name == "byteBuddy") {
                // The cast assumes any task named byteBuddy is a ByteBuddyTask; another type would
                // throw ClassCastException.
                configure(javaProject, task as ByteBuddyTask)
            }
        }
    }

    private fun configure(javaProject: Project, byteBuddyTask: ByteBuddyTask) {
        // The Kotlin compile task's output dir is read reflectively so the Kotlin plugin isn't a compile dependency;
        // Java-only projects have no such task, and it may be registered after this runs.
        javaProject.tasks.matching { it.name == "compileKotlin" }.all { kotlinTask ->
            val getDestinationDir = kotlinTask.javaClass.getDeclaredMethod("getDestinationDir")
            val destinationDir = getDestinationDir.invoke(kotlinTask)
            byteBuddyTask.classPath.from(destinationDir)
        }
    }

    private fun configurePluginUnderTestMetadata(javaProject: Project) {
        // Deferred until the build script is evaluated so a pluginUnderTestMetadata task
        // registered later in the script is still found; if none exists, Test tasks are left
        // alone.
        javaProject.afterEvaluate {
            val metadataTask = javaProject.tasks
                .findByName("pluginUnderTestMetadata")
            if (metadataTask != null) {
                javaProject.tasks
                    .withType(Test::class.java)
                    .configureEach(object : Action<Test> {
                        override fun execute(test: Test) {
                            test.dependsOn(metadataTask)
                        }
                    })
            }
        }
    }
}
