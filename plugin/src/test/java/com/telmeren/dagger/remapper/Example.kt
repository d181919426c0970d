package com.telmeren.dagger.remapper

import java.io.File
import net.bytebuddy.build.gradle.ByteBuddyTask
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.provider.Provider
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.work.InputChanges
import kotlin.system.exitProcess

/**
 * Plays Gradle's part for a user's build, since no Gradle distribution can be installed here: the
 * root project applies the plugin by its id, and the byteBuddy task it configures in the app
 * subproject rewrites the given compiled classes. Returns that task.
 */
fun remap(classes: File): ByteBuddyTask {
    val root = ProjectBuilder.builder().build()
    val app = ProjectBuilder.builder().withName("app").withParent(root).build()
    root.pluginManager.apply("com.telmeren.dagger.remapper")
    // What the app's own build file says.
    app.pluginManager.apply("org.jetbrains.kotlin.jvm")
    // Lets the implementation dependencies, the tools one added by the plugin included, resolve
    // when byteBuddy builds its class path.
    app.repositories.apply { mavenLocal(); mavenCentral() }
    app.dependencies.add("implementation", "com.google.dagger:dagger:2.57.2")
    (app as ProjectInternal).evaluate()
    val byteBuddy = app.tasks.getByName("byteBuddy") as ByteBuddyTask
    // The task reads its input from its source directory, so the classes go there.
    classes.copyRecursively(byteBuddy.source.get().asFile)
    // FullRun makes this a non-incremental run over every copied class.
    byteBuddy.apply(FullRun)
    return byteBuddy
}

/** A first run of the task: every class is transformed, none is taken as unchanged. */
private object FullRun : InputChanges {
    override fun isIncremental() = false
    /**
     * isIncremental is false, so these are not expected to be called; if they were, the run would
     * fail.
     */
    override fun getFileChanges(files: FileCollection) = throw UnsupportedOperationException()
    override fun getFileChanges(file: Provider<out FileSystemLocation>) = throw UnsupportedOperationException()
}

/** Remaps the classes in the directory given as argument and tells which Preconditions each calls. */
fun main(args: Array<String>) {
    // args[0] must name a directory of compiled classes; with no argument this throws.
    val target = remap(File(args[0])).target.get().asFile
    target.walk().filter { it.extension == "class" }.forEach { file ->
        val code = file.readText(Charsets.ISO_8859_1)
        // The tools name is checked first, so a class referring to both is reported as tools, and
        // one with neither as "neither".
        val calls = listOf("com/telmeren/dagger/tools/Preconditions", "dagger/internal/Preconditions")
            .firstOrNull { it in code } ?: "neither"
        println("${file.relativeTo(target)}: $calls")
    }
    // Gradle stops its build-operation threads when its build ends; ProjectBuilder leaves them running.
    exitProcess(0)
}
