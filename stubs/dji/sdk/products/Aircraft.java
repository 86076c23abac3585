// Stand-in for the DJI SDK: the aircraft, with a remote controller, a flight controller, its
// batteries (two until a run calls setBatteryCount) and an air link. A run disconnects and
// reconnects it with setConnected(boolean).
package dji.sdk.products;

import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;

import java.util.ArrayList;
import java.util.List;

public class Aircraft extends BaseProduct {
    private final RemoteController remoteController = new RemoteController();
    private final FlightController flightController = new FlightController();
    private final AirLink airLink = new AirLink();
    private final List<Battery> batteries = new ArrayList<>();

    public Aircraft() {
        batteries.add(new Battery());
        batteries.add(new Battery());
    }

    public RemoteController getRemoteController() {
        return remoteController;
    }

    public FlightController getFlightController() {
        return flightController;
    }

    /**
     * A new list of the battery objects; each keeps its identity while it stays in the aircraft.
     */
    public List<Battery> getBatteries() {
        return new ArrayList<>(batteries);
    }

    public AirLink getAirLink() {
        return airLink;
    }

    /**
     * For a run: the parts on board lose or regain their link with it (the remote controller on
     * the ground keeps its own), then the product listener hears of it.
     */
    @Override
    public void setConnected(boolean isConnected) {
        flightController.setConnected(isConnected);
        airLink.setConnected(isConnected);
        for (Battery battery : batteries) {
            battery.setConnected(isConnected);
        }
        super.setConnected(isConnected);
    }

    /**
     * For a run: batteries are added or taken away (from the end) until there are count of them;
     * each change reaches the product listener's onComponentChange.
     */
    public void setBatteryCount(int count) {
        while (batteries.size() < count) {
            Battery battery = new Battery();
            battery.setConnected(isConnected());
            batteries.add(battery);
            notifyComponentChange(ComponentKey.BATTERY, null, battery);
        }
        while (batteries.size() > count) {
            Battery battery = batteries.remove(batteries.size() - 1);
            notifyComponentChange(ComponentKey.BATTERY, battery, null);
        }
    }
}
