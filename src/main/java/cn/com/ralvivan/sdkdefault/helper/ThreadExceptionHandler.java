/*
 * Prints the failing thread's name and the exception message to standard output, then the stack
 * trace to standard error.
 */
package cn.com.ralvivan.sdkdefault.helper;

public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		System.out.println("This is:" + t.getName()+",Message:"+e.getMessage());
		e.printStackTrace();
	}

}
