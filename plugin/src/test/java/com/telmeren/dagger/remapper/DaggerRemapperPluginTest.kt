/*
 * Checks, with ProjectBuilder projects under one shared root, how the plugin applied to that root
 * sets up subprojects that use the java, java-library or java-gradle-plugin plugin, and that it
 * refuses any other project. Each subproject gets its own plugins after the root plugin and is
 * evaluated last, so the assertions read what the root plugin added by then.
 */
package com.telmeren.dagger.remapper

import com.telmeren.dagger.remapper.plugin.DaggerRemapper
import net.bytebuddy.build.gradle.ByteBuddyTask
import net.bytebuddy.build.gradle.ByteBuddyTaskExtension
import org.gradle.api.Project
import org.gradle.api.internal.plugins.PluginApplicationException
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DaggerRemapperPluginTest {
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * root and no subprojects carry over.
     */
    private val root = ProjectBuilder.builder().build()

    private fun subproject(name: String) = ProjectBuilder.builder().withName(name).withParent(root).build()

    @Test
    fun `configures each Java subproject once`() {
        val subprojects = listOf("java", "java-library", "java-gradle-plugin").map { subproject(it) }
        // Applied before the subprojects get their own plugins, as a root build file runs before
        // theirs.
        root.pluginManager.apply("com.telmeren.dagger.remapper")
        // As each subproject's build file would, the java-library one without Kotlin; every one is
        // evaluated after all are configured.
        subprojects.forEach { it.pluginManager.apply(it.name) }
        subprojects.filter { it.name != "java-library" }.forEach { it.pluginManager.apply("org.jetbrains.kotlin.jvm") }
        // ProjectBuilder never evaluates a project by itself, so this forces it.
        subprojects.forEach { (it as ProjectInternal).evaluate() }
        // Destructured in list order: java, java-library, java-gradle-plugin.
        val (app, lib, gradlePlugin) = subprojects

        val tools = app.configurations.getByName("implementation").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        assertTrue("com.telmeren.dagger:tools:1.0.1" in tools)
        assertEquals(listOf(DaggerRemapper::class.java), transformations(app).map { it.plugin })
        // The java-library subproject has no Kotlin plugin yet still gets exactly one
        // transformation.
        assertEquals(1, transformations(lib).size)
        val byteBuddy = app.tasks.getByName("byteBuddy") as ByteBuddyTask
        assertTrue(app.buildDir.resolve("classes/kotlin/main") in byteBuddy.classPath.from)
        val metadata = gradlePlugin.tasks.getByName("pluginUnderTestMetadata")
        assertTrue(metadata in testDependencies(gradlePlugin))
        // Compared by name because the plain java subproject has no pluginUnderTestMetadata task
        // to fetch.
        assertTrue(testDependencies(app).none { it.name == metadata.name })
    }

    private fun transformations(project: Project) =
        project.extensions.getByType(ByteBuddyTaskExtension::class.java).transformations

    /**
     * Lists the tasks that the test task depends on, which is where the metadata task must appear.
     */
    private fun testDependencies(project: Project) =
        project.tasks.getByName("test").taskDependencies.getDependencies(null)

    @Test
    fun `refuses a project that is not the root`() {
        // Gradle wraps an exception thrown while applying a plugin, so the plugin's own error is
        // the cause.
        val error = assertThrows(PluginApplicationException::class.java) {
            subproject("app").pluginManager.apply("com.telmeren.dagger.remapper")
        }.cause!!
        assertEquals(IllegalStateException::class.java, error.javaClass)
        assertEquals("This plugin must be applied to the root gradle file only", error.message)
    }
}
