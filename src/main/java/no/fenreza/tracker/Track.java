/*
 * Holds one track record: an id, an optional name, a persistence value, and the event ids and
 * times that bound it, under the DataItem contract. All fields are set through setters, a zero
 * stop time marks the track as still open, and ordering follows start time.
 */
package no.fenreza.tracker;

import no.fenreza.lib.dl.DataItem;

public class Track implements DataItem<Track> {
    private String name=null;
    private long id;
    private int persistence=0;

    /**
     * Zero means unset, and isOpen tests stopTime, so a track stays open until a nonzero stop time
     * is stored.
     */
    private long startEvent = 0;
    private long stopEvent = 0;
    private long startTime = 0;
    private long stopTime = 0;

    public Track(){

    }

    public Track(long trackId){
        id=trackId;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long to) {
        id=to;
    }

    public String getName(){
        return name;
    }

    public void setName(String to){
        name=to;
    }

    public int getPersistence(){
        return persistence;
    }

    public void setPersistence(int type){
        persistence=type;
    }

    public long getStartEvent(){
        return startEvent;
    }

    public void setStartEvent(long eventId){
        startEvent=eventId;
    }

    public long getStopEvent(){
        return stopEvent;
    }

    public void setStopEvent(long eventId){
        stopEvent=eventId;
    }

    public long getStartTime() {return startTime;}

    public void setStartTime(long time) {startTime=time;}

    public long getStopTime() {return stopTime;}

    public void setStopTime(long time) {stopTime=time;}

    /**
     * Only the stop time is checked, so a track with stopEvent set but stopTime still 0 counts as
     * open.
     */
    public boolean isOpen(){
        return stopTime==0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each long is folded to an int by XORing its high 32 bits into the low 32; for example,
        // id 1 and id 2^32 both give 1. Every field compared in equals feeds the hash, so equal
        // tracks hash alike.
        result = prime * result + (int)(id ^ (id >>> 32)) ;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (int)(startEvent ^ (startEvent >>> 32));
        result = prime * result + (int)(startTime ^ (startTime >>> 32));
        result = prime * result + (int)(stopEvent ^ (stopEvent >>> 32));
        result = prime * result + (int)(stopTime ^ (stopTime >>> 32));
        result = prime * result + persistence;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // An exact class match rather than instanceof, so a subclass instance never equals a plain
        // Track.
        if (getClass() != obj.getClass())
            return false;
        Track other = (Track) obj;
        if (id!=other.id)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (startEvent!=other.startEvent)
            return false;
        if (startTime!=other.startTime)
            return false;
        if (stopEvent!=other.stopEvent)
            return false;
        if (stopTime!=other.stopTime)
            return false;
        if (persistence!=other.persistence)
            return false;
        return true;
    }

    @Override
    public int compareTo(Track another) {
        // Orders by start time alone, so tracks with the same start time return 0 whatever their
        // other fields; startTime 5 against 9 gives -1.
        return startTime==another.startTime?0:(startTime>another.startTime?1:-1);
    }
}
