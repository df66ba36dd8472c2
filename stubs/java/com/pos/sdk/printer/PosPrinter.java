// Stand-in for the closed POS SDK's printer (com.pos.sdk.printer.PosPrinter): this stand-in terminal
// has no printer (getNumberOfPrinters() is 0), so the other members only exist to be linked against.
package com.pos.sdk.printer;

public class PosPrinter {
	public interface EventListener {
		void onInfo(PosPrinter printer, int what, int extra);

		void onCursorChanged(PosPrinter printer, int curx, int cury, int oldx, int oldy);

		void onError(PosPrinter printer, int kind, int id);
	}

	public static class Parameters {
	}

	public static int getNumberOfPrinters() {
		return 0;
	}

	public static PosPrinter open() {
		throw new IllegalStateException("no printer");
	}

	public void setOnEventListener(EventListener l) {
	}

	public Parameters getParameters() {
		return new Parameters();
	}

	public void setParameters(Parameters p) {
	}

	public void cleanCache() {
	}

	public void addTextToCurCache(String text) {
	}

	public void addBmpToCurCache(String path) {
	}

	public void print() {
	}

	public void release() {
	}
}
