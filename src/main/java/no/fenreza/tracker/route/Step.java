/*
 * Holds one maneuver of a route leg as a mutable bean: turn directions, street and exit names,
 * flags, an instruction text, media URIs and the step geometry as an encoded polyline string.
 * Position fields come from the superclass and take part in equality through super.equals and
 * super.hashCode. The geometry is stored encoded and decoded on demand into latitude/longitude
 * coordinates, and replaceURI lets callers repoint the media references in place.
 */
package no.fenreza.tracker.route;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import no.fenreza.lib.dl.DataItem;
import no.fenreza.tracker.Position;

import org.opentripplanner.util.PolylineEncoder;
import org.opentripplanner.util.model.EncodedPolylineBean;

/**
 * A maneuver in the itinerary, directions that requires specific action to follow correctly,
 * such as turn or address changes.
 */
public class Step extends Position implements DataItem<Step> {

  /**
   * Identity used by the DataItem contract; it takes no part in equals or hashCode.
   */
  private long id;
  /**
   * Distance starts at 0 and the string fields at null until set; null is a legal value that
   * equals and hashCode handle explicitly.
   */
  private float distance = 0;
  private String relativeDir = null;
  private String absoluteDir = null;
  private String streetName = null;
  private String exit = null;
  private boolean stayOn = false;
  private boolean area = false;
  private boolean bogusName = false;
  private String instruction = null;
  /**
   * Kept in encoded polyline form; getPathGeometry decodes it on every call rather than caching
   * the result.
   */
  private String stepGeometry = null;
  private String imageURI = null;
  private String soundURI = null;

  @Override
  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public float getDistance() {
    return distance;
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }


  /**
   * Returns the relative direction of this step.
   */
  public String getRelativeDir() {
    return relativeDir;
  }

  public void setRelativeDir(String relativeDir) {
    this.relativeDir = relativeDir;
  }

  public String getAbsoluteDir() {
    return absoluteDir;
  }

  public void setAbsoluteDir(String absoluteDir) {
    this.absoluteDir = absoluteDir;
  }

  /**
   * Street name or equivalent of this step.
   */
  public String getStreetName() {
    return streetName;
  }

  public void setStreetName(String streetName) {
    this.streetName = streetName;
  }


  public String getExit() {
    return exit;
  }

  public void setExit(String exit) {
    this.exit = exit;
  }

  public boolean isStayOn() {
    return stayOn;
  }

  public void setStayOn(boolean stayOn) {
    this.stayOn = stayOn;
  }


  public boolean isArea() {
    return area;
  }

  public void setArea(boolean area) {
    this.area = area;
  }

  public boolean isBogusName() {
    return bogusName;
  }

  public void setBogusName(boolean bogusName) {
    this.bogusName = bogusName;
  }


  public String getInstruction() {
    return instruction;
  }

  public void setInstruction(String instruction) {
    this.instruction = instruction;
  }

  /**
   * Encoded form of the step geometry.
   */
  public String getEncodedPLB() {
    return stepGeometry;
  }

  public void setEncodedPLB(String stepGeometry) {
    this.stepGeometry = stepGeometry;
  }

  public List<Coordinate> getPathGeometry() {
    // Returns null when no geometry is set, so callers must check before iterating.
    return stepGeometry != null ? decode(stepGeometry) : null;
  }

  /** Decodes an encoded polyline with x = latitude, y = longitude (OTP's decoder gives x = longitude). */
  static List<Coordinate> decode(String points) {
    List<Coordinate> list = PolylineEncoder.decode(new EncodedPolylineBean(points, null, 0));
    // Swaps the axes of each decoded coordinate in place and returns that same list.
    for (Coordinate c : list) { double lon = c.x; c.x = c.y; c.y = lon; }
    return list;
  }


  public String getImageURI() {
    return imageURI;
  }

  public void setImageURI(String imageURI) {
    this.imageURI = imageURI;
  }


  public String getSoundURI() {
    return soundURI;
  }

  public void setSoundURI(String soundURI) {
    this.soundURI = soundURI;
  }

  public void replaceURI(String oldURI, String newURI) {
    // oldURI must not be null, since equals is called on it; if the image and sound share the URI,
    // both are replaced.
    if (oldURI.equals(imageURI))
      imageURI = newURI;
    if (oldURI.equals(soundURI))
      soundURI = newURI;
  }



  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the Position hash with the same fields equals compares; id, geometry and the media
    // URIs are left out of both, so steps differing only there are equal and hash alike.
    int result = super.hashCode();
    result = prime * result + ((absoluteDir == null) ? 0 : absoluteDir.hashCode());
    // Booleans use 1231 and 1237, the values Boolean.hashCode gives for true and false.
    result = prime * result + (area ? 1231 : 1237);
    result = prime * result + (bogusName ? 1231 : 1237);
    // Uses floatToIntBits like equals, so 0.0f and -0.0f hash differently and NaN hashes
    // consistently.
    result = prime * result + Float.floatToIntBits(distance);
    result = prime * result + ((exit == null) ? 0 : exit.hashCode());
    result = prime * result + ((instruction == null) ? 0 : instruction.hashCode());
    result = prime * result + ((relativeDir == null) ? 0 : relativeDir.hashCode());
    result = prime * result + (stayOn ? 1231 : 1237);
    result = prime * result + ((streetName != null) ? streetName.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    // An exact class match means a subclass instance never equals a plain Step, which keeps the
    // relation symmetric.
    if (getClass() != obj.getClass())
      return false;
    Step other = (Step) obj;
    if (absoluteDir == null) {
      if (other.absoluteDir != null)
        return false;
    } else if (!absoluteDir.equals(other.absoluteDir))
      return false;
    if (area != other.area)
      return false;
    if (bogusName != other.bogusName)
      return false;
    // Comparing bit patterns rather than using == makes NaN equal to itself and treats 0.0f and
    // -0.0f as different.
    if (Float.floatToIntBits(distance) != Float.floatToIntBits(other.distance))
      return false;
    if (exit == null) {
      if (other.exit != null)
        return false;
    } else if (!exit.equals(other.exit))
      return false;
    if (instruction == null) {
      if (other.instruction != null)
        return false;
    } else if (!instruction.equals(other.instruction))
      return false;
    if (relativeDir == null) {
      if (other.relativeDir != null)
        return false;
    } else if (!relativeDir.equals(other.relativeDir))
      return false;
    if (stayOn != other.stayOn)
      return false;
    if (streetName == null) {
      if (other.streetName != null)
        return false;
    } else if (!streetName.equals(other.streetName))
      return false;
    return true;
  }

  @Override
  public int compareTo(Step another) {
    return 0;
  }

}
