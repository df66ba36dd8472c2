// Test-side host piece for com.brilavex.BtReaderClient, whose static block loads the closed native
// library <external storage>/sdseslib/libwlt.so with System.load. Robolectric skips
// System.loadLibrary in the classes it instruments, but not System.load: this Robolectric runner
// skips System.load the same way in BtReaderClient (the library's native methods, ToBmp.Wlt, are
// stood in for by ToBmp.ShadowWlt).
package com.brilavex;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class NativeLoadSkippingRunner extends RobolectricTestRunner {
	public NativeLoadSkippingRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> all = new ArrayList<>(super.findInterceptors());
		all.add(new SkipLoad());
		return all;
	}

	/** System.load(path) does nothing. */
	public static class SkipLoad extends Interceptor {
		public SkipLoad() {
			super(new MethodRef("java.lang.System", "load"));
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			return returnDefaultValue(signature);
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type) {
			// System.load then returns without loading anything, where the JDK loads the file or
			// throws UnsatisfiedLinkError.
			MethodHandle nothing = MethodHandles.constant(Void.class, null).asType(MethodType.methodType(void.class));
			return MethodHandles.dropArguments(nothing, 0, type.parameterArray());
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedClass("com.brilavex.BtReaderClient").build();
	}
}
