// Stand-in for the SecuGen FDx SDK Pro (a device SDK that no registry serves): see JSGFPLib.
package SecuGen.FDxSDKPro;

/** Capture details handed to CreateTemplate; the stand-in's templates do not use them. */
public class SGFingerInfo {
}
