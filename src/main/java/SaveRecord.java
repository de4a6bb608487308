import java.util.Calendar;
import java.util.Date;

public final class SaveRecord {
  public final int id;
  public int[] scores;
  private long timestamp;
  private String dateText;
  public String name;
  public String extra1;
  public String extra2;

  public SaveRecord(int id, int[] scores, long timestamp, String levelId, String avatarId, String furnitureId) {
    this.id = id;
    this.scores = scores;
    this.name = levelId;
    this.extra1 = avatarId;
    this.extra2 = furnitureId;
    this.setTimestamp(timestamp);
  }

  public final void setTimestamp(long timestamp) {
    Calendar c;
    this.timestamp = timestamp;
    (c = Calendar.getInstance()).setTime(new Date(timestamp));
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
