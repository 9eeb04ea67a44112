// Stand-in for the SecuGen FDx SDK Pro (a device SDK that no registry serves): see JSGFPLib.
package SecuGen.FDxSDKPro;

/** Would call back when a finger touches the reader; the app creates it and never starts it. */
public class SGAutoOnEventNotifier {
    public SGAutoOnEventNotifier(JSGFPLib lib, SGFingerPresentEvent event) {
    }
}
