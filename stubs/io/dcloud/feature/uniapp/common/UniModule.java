// Stand-in for uni-app's SDK (the host that loads the plug-in; in no registry we reach):
// the base of a module; the host sets mUniSDKInstance before it calls a method.
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
