// Stand-in for the SecuGen FDx SDK Pro (a device SDK that no registry serves): see JSGFPLib.
package SecuGen.FDxSDKPro;

public interface SGFingerPresentEvent {
    void SGFingerPresentCallback();
}
