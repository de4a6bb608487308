/*
 * Holds the metadata of one save slot and rebuilds a short display text of its timestamp whenever
 * the timestamp is set.
 */
import java.util.Calendar;
import java.util.Date;

public final class SaveRecord {
  public final int id;
  public int[] thumbnail;
  private long timestamp;
  private String dateText;
  public String mapId;
  public String antId;
  public String binId;

  public SaveRecord(int id, int[] thumbnail, long timestamp, String mapId, String antId, String binId) {
    this.id = id;
    this.thumbnail = thumbnail;
    this.mapId = mapId;
    this.antId = antId;
    this.binId = binId;
    this.setTimestamp(timestamp);
  }

  public final void setTimestamp(long timestamp) {
    Calendar c;
    this.timestamp = timestamp;
    (c = Calendar.getInstance()).setTime(new Date(timestamp));
    // Calendar months count from 0, hence the +1; month and day are unpadded while hour and minute
    // get a leading zero, so a time of 9:07 shows as 09:07, in the default time zone.
    this.dateText = String.valueOf((c.get(Calendar.MONTH) + 1)) + "/" +
                    String.valueOf(c.get(Calendar.DATE)) + " " +
                    (c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") +
                    String.valueOf(c.get(Calendar.HOUR_OF_DAY)) + ":" +
                    (c.get(Calendar.MINUTE) < 10 ? "0" : "") +
                    String.valueOf(c.get(Calendar.MINUTE));
  }

  public final long getTimestamp() {
    return this.timestamp;
  }

  public final String getDateText() {
    return this.dateText;
  }
}
