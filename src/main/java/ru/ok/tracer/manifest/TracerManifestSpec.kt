/*
 * Uses JavaPoet to build the Java source of a public final class that implements one of the two
 * manifest interfaces and returns each model value as a constant. The model's subtype picks the
 * class's simple name and its interface. It also decides whether applicationId and longVersionCode
 * are written. generatedClassName and superInterfaceName give the same two choices as text, so
 * whatever registers the class as a ServiceLoader provider matches what createManifestSpec writes.
 */
@file:JvmName("TracerManifestModelKt")

package ru.ok.tracer.manifest

import com.squareup.javapoet.ClassName
import com.squareup.javapoet.MethodSpec
import com.squareup.javapoet.TypeName
import com.squareup.javapoet.TypeSpec
import javax.lang.model.element.Modifier

/**
 * The simple name depends only on the subtype; two models of one kind in one namespace would write
 * the same class.
 */
private fun BaseTracerManifestModel.getGeneratedClassSimpleName(): String {
    // The when has no else branch, so adding a subtype to the model fails to compile until it gets
    // a name here and in superInterfaceType.
    return when (this) {
        is TracerManifestModel -> "TracerApplicationManifest"
        is TracerLiteManifestModel -> "TracerLibraryManifest"
    }
}

/**
 * Must match the class written by createManifestSpec, since it is the ServiceLoader
 * provider entry.
 */
val BaseTracerManifestModel.generatedClassName
    get() = namespace + "." + getGeneratedClassSimpleName()

/**
 * This serves as the generated class's superinterface and, through superInterfaceName, as text, so
 * the two cannot disagree.
 */
private val BaseTracerManifestModel.superInterfaceType: ClassName
    get() = when (this) {
        is TracerManifestModel -> CLASS_NAME_TRACER_MANIFEST
        is TracerLiteManifestModel -> CLASS_NAME_TRACER_LITE_MANIFEST
    }

/**
 * Joins package and simple name, e.g. ru.ok.tracer.manifest.TracerManifest; this holds for
 * top-level interfaces only.
 */
val BaseTracerManifestModel.superInterfaceName
    get() = superInterfaceType.packageName() + '.' + superInterfaceType.simpleName()

private val CLASS_NAME_TRACER_MANIFEST = ClassName.get(
    "ru.ok.tracer.manifest", "TracerManifest"
)

private val CLASS_NAME_TRACER_LITE_MANIFEST = ClassName.get(
    "ru.ok.tracer.manifest", "TracerLiteManifest"
)

/**
 * The generated source references these, so androidx.annotation must be on the consumer's compile
 * classpath.
 */
private val CLASS_NAME_NON_NULL = ClassName.get("androidx.annotation", "NonNull")
private val CLASS_NAME_NULLABLE = ClassName.get("androidx.annotation", "Nullable")

/**
 * One builder serves both subtypes; applicationId and longVersionCode are added only for
 * TracerManifestModel.
 */
internal fun BaseTracerManifestModel.createManifestSpec(): TypeSpec {
    // No constructor is added, so Java gives the class an implicit public no-argument constructor,
    // which ServiceLoader needs to create a provider.
    val builder = TypeSpec
        .classBuilder(getGeneratedClassSimpleName())
        .addJavadoc("@hide\n")
        .addSuperinterface(superInterfaceType)
        .addModifiers(Modifier.PUBLIC, Modifier.FINAL)

    // $L writes the Boolean as a bare literal, so an enabled model gives return false; and a
    // disabled one gives return true;.
    builder.addMethod(
        MethodSpec
            .methodBuilder("isDisabled")
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(TypeName.BOOLEAN)
            .addCode("return \$L;\n", isDisabled)
            .build()
    )

    // The smart cast on this makes applicationId readable; a TracerLiteManifestModel gets no such
    // method.
    if (this is TracerManifestModel) {
        builder.addMethod(
            MethodSpec
                .methodBuilder("applicationId")
                .addAnnotation(CLASS_NAME_NON_NULL)
                .addAnnotation(Override::class.java)
                .addModifiers(Modifier.PUBLIC)
                .returns(String::class.java)
                .addCode("return \$S;\n", applicationId)
                .build()
        )
    }

    builder.addMethod(
        MethodSpec
            .methodBuilder("namespace")
            .addAnnotation(CLASS_NAME_NON_NULL)
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(String::class.java)
            .addCode("return \$S;\n", namespace)
            .build()
    )

    // $S quotes and escapes a string but writes the bare literal null for a null value, so a model
    // without buildUuid compiles to return null;, which @Nullable allows.
    builder.addMethod(
        MethodSpec
            .methodBuilder("buildUuid")
            .addAnnotation(CLASS_NAME_NULLABLE)
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(String::class.java)
            .addCode("return \$S;\n", buildUuid)
            .build()
    )

    // $S escapes the value, so versionName 3.0 becomes return "3.0"; and quotes or backslashes in
    // it cannot break the generated source.
    builder.addMethod(
        MethodSpec
            .methodBuilder("versionName")
            .addAnnotation(CLASS_NAME_NON_NULL)
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(String::class.java)
            .addCode("return \$S;\n", versionName)
            .build()
    )

    // The cast makes the returned expression a long whatever literal $L writes, so versionCode 3
    // gives return (long) 3;.
    if (this is TracerManifestModel) {
        builder.addMethod(
            MethodSpec
                .methodBuilder("longVersionCode")
                .addAnnotation(Override::class.java)
                .addModifiers(Modifier.PUBLIC)
                .returns(TypeName.LONG)
                .addCode("return (long) \$L;\n", versionCode)
                .build()
        )
    }

    builder.addMethod(
        MethodSpec
            .methodBuilder("appToken")
            .addAnnotation(CLASS_NAME_NON_NULL)
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(String::class.java)
            .addCode("return \$S;\n", appToken)
            .build()
    )

    // Unlike the other string methods, this one carries no nullness annotation; a null environment
    // would emit return null;.
    builder.addMethod(
        MethodSpec
            .methodBuilder("environment")
            .addAnnotation(Override::class.java)
            .addModifiers(Modifier.PUBLIC)
            .returns(String::class.java)
            .addCode("return \$S;\n", environment)
            .build()
    )

    return builder.build()
}
