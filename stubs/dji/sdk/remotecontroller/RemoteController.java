// Stand-in for the DJI SDK: the remote controller the phone is plugged into; connected until a run
// calls setConnected(false).
package dji.sdk.remotecontroller;

import dji.sdk.base.BaseComponent;

public class RemoteController extends BaseComponent {
}
