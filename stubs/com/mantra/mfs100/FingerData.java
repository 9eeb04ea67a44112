// Stand-in for the MFS100 SDK's FingerData (outside code that no registry serves): the app only
// declares a field of this type.
package com.mantra.mfs100;

public class FingerData {
}
