/*
 * Models one event reported by a device: its type, timestamp, optional position, battery and level
 * readings, a send status, and both a property tree and a raw property string. The typed
 * constructors stamp the event with the current time, while the no-arg one leaves every field to
 * the setters. Properties are read either as a single text value through getProperty or as node
 * lists through getPropertyNode. Events order by timestamp.
 */
package no.fenreza.tracker;

import java.util.List;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.lib.dm.DataGroupNode;
import no.fenreza.lib.dm.DataNode;
import no.fenreza.lib.dm.DataNotFoundException;

public class TrackerEvent implements DataItem<TrackerEvent> {

    /**
     * Starts at -1 rather than 0, so an event whose id was never set is distinguishable from one
     * with id 0.
     */
    private long id=-1;
    private String deviceId=null;
    private int type;
    private long timestamp;
    private TrackerPos pos=null;
    /**
     * Stays -1 until a reading is set, which keeps it distinct from a real level of 0.
     */
    private int batteryLevel = -1;
    private int accLevel=0;
    /**
     * Kept only by the no-arg constructor; the typed constructors overwrite it with their send
     * argument.
     */
    private int sendStatus=3;
    private DataGroupNode properties = null;
    private String propStr = null;

    public TrackerEvent(){

    }

    public TrackerEvent(int eventType, int send){
        this.type=eventType;
        // Wall-clock milliseconds since the epoch at construction, so compareTo orders such events
        // by creation time unless setTimestamp changes it.
        timestamp=System.currentTimeMillis();
        sendStatus=send;
    }

    public TrackerEvent(int eventType, int send, int accuracy){
        this.type=eventType;
        timestamp=System.currentTimeMillis();
        accLevel=accuracy;
        sendStatus=send;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getType() {
        return type;
    }

    public void setType(int eventType) {
        this.type = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public TrackerPos getPosition() {
        return pos;
    }

    public void setPosition(TrackerPos position) {
        this.pos = position;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getAccessLevel() {
        return accLevel;
    }

    public void setAccessLevel(int accLevel) {
        this.accLevel = accLevel;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public DataGroupNode getProperties() {
        return properties;
    }

    public void setProperties(DataGroupNode properties) {
        this.properties = properties;
    }

    /**
     * Retrieve a property value.
     *
     * @param id Identifier for the property.
     * @return Property value if it exists, null otherwise.
     * @throws DataNotFoundException if the event has no properties.
     */
    public String getProperty(String id) throws DataNotFoundException {
        // A missing property tree raises an exception, whereas a tree without the id yields null,
        // so callers must handle both outcomes.
        if (properties==null){
            throw new DataNotFoundException("No properties in TrackerEvent");
        }
        Object val = properties.getValue(id);
        // Any stored value is converted with toString, so non-string values come back as their
        // text form.
        return val==null?null:val.toString();
    }

    public List<DataNode> getPropertyNode(String id){
        // Unlike getProperty, this returns null when there are no properties instead of throwing.
        return properties==null?null:properties.getNodes(id);
    }

    public String getPropertyString() {
        return propStr;
    }

    /**
     * Stored apart from properties: this class never parses it into the tree, and it takes no part
     * in equals or hashCode.
     */
    public void setPropertyString(String props) {
        this.propStr = props;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TrackerEvent that = (TrackerEvent) o;

        if (id != that.id) return false;
        if (type != that.type) return false;
        if (timestamp != that.timestamp) return false;
        if (batteryLevel != that.batteryLevel) return false;
        if (accLevel != that.accLevel) return false;
        if (sendStatus != that.sendStatus) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (pos != null ? !pos.equals(that.pos) : that.pos != null) return false;
        // The last field check is folded into the return, which is true only when both property
        // trees are null or equal.
        return !(properties != null ? !properties.equals(that.properties) : that.properties != null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, and folds each long by XORing its high half into its low
        // half, so equal events hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + type;
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (pos != null ? pos.hashCode() : 0);
        result = 31 * result + batteryLevel;
        result = 31 * result + accLevel;
        result = 31 * result + sendStatus;
        result = 31 * result + (properties != null ? properties.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(TrackerEvent another) {
        // Only the timestamp decides order: 1000 against 2000 gives -1, and equal timestamps give
        // 0.
        return timestamp==another.timestamp?0:(timestamp>another.timestamp?1:-1);
    }
}
