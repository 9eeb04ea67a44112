// Stand-in for the SecuGen FDx SDK Pro (a device SDK that no registry serves): see JSGFPLib.
package SecuGen.FDxSDKPro;

public class SGDeviceInfoParam {
    public int imageWidth;
    public int imageHeight;
    public int imageDPI;
}
