// Stand-in for the PAX terminal SDK's module list (pax.util.ModuleType2, closed vendor SDK):
// only the constants pax.util.RpcClient names.
package pax.util;

public enum ModuleType2 {
	baseSystem, computing, fileOperate, icc, magic, ped, picc, port, printer
}
