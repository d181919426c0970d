/*
 * Byte Buddy build plugin that picks classes assignable to Dagger's Factory or to javax.inject
 * Provider and rewrites their bytecode against a replacement Preconditions class. matches filters
 * each type, and apply wraps the class visitor so the rename happens while the class bytes are
 * written; close has nothing to release.
 */
package com.telmeren.dagger.remapper.plugin

import dagger.internal.Factory
import javax.inject.Provider
import net.bytebuddy.asm.AsmVisitorWrapper
import net.bytebuddy.build.Plugin
import net.bytebuddy.description.field.FieldDescription
import net.bytebuddy.description.field.FieldList
import net.bytebuddy.description.method.MethodList
import net.bytebuddy.description.type.TypeDescription
import net.bytebuddy.dynamic.ClassFileLocator
import net.bytebuddy.dynamic.DynamicType
import net.bytebuddy.implementation.Implementation
import net.bytebuddy.jar.asm.ClassVisitor
import net.bytebuddy.jar.asm.commons.ClassRemapper
import net.bytebuddy.jar.asm.commons.SimpleRemapper
import net.bytebuddy.pool.TypePool

class DaggerRemapper : Plugin {

    /**
     * A null target yields false, since both checks compare the nullable result with == true.
     */
    override fun matches(target: TypeDescription?): Boolean {
        return isDaggerFactory(target) || isJavaxProvider(target)
    }

    private fun isDaggerFactory(target: TypeDescription?): Boolean {
        return target?.isAssignableTo(Factory::class.java) == true
    }

    private fun isJavaxProvider(target: TypeDescription?): Boolean {
        return target?.isAssignableTo(Provider::class.java) == true
    }

    override fun apply(
        builder: DynamicType.Builder<*>,
        typeDescription: TypeDescription,
        classFileLocator: ClassFileLocator
    ): DynamicType.Builder<*> {
        // Redirects references to Dagger's Preconditions to the tools replacement
        return builder.visit(object : AsmVisitorWrapper.AbstractBase() {
            override fun wrap(
                instrumentedType: TypeDescription,
                classVisitor: ClassVisitor,
                implementationContext: Implementation.Context,
                typePool: TypePool,
                fields: FieldList<FieldDescription.InDefinedShape>,
                methods: MethodList<*>,
                writerFlags: Int,
                readerFlags: Int
            ): ClassVisitor {
                // SimpleRemapper maps just this one internal name: a static call such as
                // dagger/internal/Preconditions.checkNotNull keeps its method name and descriptor
                // but gets the new owner, so the replacement class must declare matching methods;
                // all other names pass through unchanged.
                return ClassRemapper(
                    classVisitor,
                    SimpleRemapper(
                        "dagger/internal/Preconditions",
                        "com/telmeren/dagger/tools/Preconditions"
                    )
                )
            }
        })
    }

    override fun close() {}
}
