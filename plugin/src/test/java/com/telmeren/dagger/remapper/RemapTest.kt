/*
 * Runs the byteBuddy task on compiled fixture classes through remap, then loads the rewritten
 * output in a fresh loader and checks which Preconditions class throws on null. The factory and
 * provider fixtures must now throw from the tools Preconditions, while Plain still throws from
 * Dagger's.
 */
package com.telmeren.dagger.remapper

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class RemapTest {
    @Test
    fun `rewrites Dagger factories and Providers to call the tools Preconditions`() {
        val input = Files.createTempDirectory("classes").toFile()
        // Copied under its package path so the class files keep the directory layout their package
        // names need.
        File("target/test-classes/$FIXTURES").copyRecursively(File(input, FIXTURES))
        val byteBuddy = remap(input)
        // The platform loader as parent keeps this test's unrewritten fixtures out.
        val classPath = listOf(byteBuddy.target.get().asFile) + byteBuddy.classPath
        val loader = URLClassLoader(classPath.map { it.toURI().toURL() }.toTypedArray(), ClassLoader.getPlatformClassLoader())
        fun load(name: String) = loader.loadClass("com.telmeren.dagger.fixtures.$name")

        val factory = load("GreetingModule_GreetingFactory").getMethod("create").invoke(null)
        val get = factory.javaClass.getMethod("get")
        assertEquals("hello", get.invoke(factory))
        // Clearing this static field gives the factory's get a null to check.
        load("GreetingModule").getField("value").set(null, null)
        assertEquals(TOOLS, thrower { get.invoke(factory) })
        val provider = load("GreetingProvider").getConstructor().newInstance()
        assertEquals(TOOLS, thrower { provider.javaClass.getMethod("get").invoke(provider) })
        // Plain is not rewritten, so its null check still comes from Dagger.
        assertEquals("dagger.internal.Preconditions", thrower { load("Plain").getMethod("check", String::class.java).invoke(null, null) })
    }

    /** Names the class whose code threw the NullPointerException. */
    private fun thrower(call: () -> Unit): String {
        // Reflection wraps what the invoked method threw, so the real exception is the target
        // exception.
        val error = assertThrows(InvocationTargetException::class.java) { call() }.targetException
        assertEquals(NullPointerException::class.java, error.javaClass)
        // The top frame is the method that threw, so its class is the Preconditions class that ran
        // the check.
        return error.stackTrace[0].className
    }

    private companion object {
        const val FIXTURES = "com/telmeren/dagger/fixtures"
        const val TOOLS = "com.telmeren.dagger.tools.Preconditions"
    }
}
