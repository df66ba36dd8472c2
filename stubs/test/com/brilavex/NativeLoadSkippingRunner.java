// Test-side host piece for com.brilavex.BtReaderClient, whose static block loads the closed native
// library libwlt.so with System.loadLibrary. Robolectric skips System.loadLibrary only in the classes
// it instruments: this Robolectric runner instruments BtReaderClient (the library's native methods,
// ToBmp.Wlt, are stood in for by ToBmp.ShadowWlt).
package com.brilavex;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class NativeLoadSkippingRunner extends RobolectricTestRunner {
	public NativeLoadSkippingRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedClass("com.brilavex.BtReaderClient").build();
	}
}
