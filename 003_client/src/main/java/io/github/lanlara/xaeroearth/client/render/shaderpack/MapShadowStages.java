/*
 * Links, by reflection on the objects handed in, a depth copy, a composite render and a
 * shadow-distance lookup into method handles. Linking happens once in the constructor, where any
 * reflective failure becomes an IllegalStateException. The instance methods then invoke the
 * handles, passing runtime exceptions and errors through unchanged and wrapping any other
 * throwable.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

public final class MapShadowStages {
	private final MethodHandle copyDepth;
	private final MethodHandle composite;
	private final MethodHandle shadowDistance;
	private final MethodHandle overriddenShadowDistance;

	public MapShadowStages(Object targets, Object renderer) {
		try {
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			this.copyDepth = lookup.unreflect(
				targets.getClass().getMethod("copyPreTranslucentDepth")
			).bindTo(targets);
			this.composite = lookup.unreflect(
				renderer.getClass().getMethod("renderAll")
			).bindTo(renderer);
			// The settings class lives under one of two package roots, picked from the targets
			// class name; it is loaded through that class's loader without being initialized.
			String root = targets.getClass().getName().startsWith("net.coderbot.iris.")
				? "net.coderbot.iris."
				: "net.irisshaders.iris.";
			Class<?> settings = Class.forName(
				root + "gui.option.IrisVideoSettings",
				false,
				targets.getClass().getClassLoader()
			);
			// The getter is invoked with no receiver, so shadowDistance is read as a static int
			// field.
			this.shadowDistance = lookup.unreflectGetter(settings.getField("shadowDistance"));
			this.overriddenShadowDistance = lookup.unreflect(
				settings.getMethod("getOverriddenShadowDistance", int.class)
			);
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Cannot link Iris map shadow stages", failure);
		}
	}

	public void copyOpaqueDepth() {
		invoke(this.copyDepth);
	}

	public void composite() {
		invoke(this.composite);
	}

	public boolean enabled() {
		try {
			// invokeExact needs call-site types to match exactly, hence the (int) casts; shadows
			// count as enabled when the overridden distance is nonzero.
			return (int) this.overriddenShadowDistance.invokeExact(
				(int) this.shadowDistance.invokeExact()
			) != 0;
		} catch (RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			throw new IllegalStateException("Cannot read Iris shadow distance", failure);
		}
	}

	private static void invoke(MethodHandle method) {
		try {
			method.invokeExact();
		} catch (RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			throw new IllegalStateException("Iris map shadow stage failed", failure);
		}
	}
}
