/*
 * A mutable record of four public strings, each initialized to empty rather than null.
 */
package app.message;

public final class MessageData
{

    public MessageData()
    {
        title = "";
        summary = "";
        time = "";
        content = "";
    }

    public String title;
    public String summary;
    public String time;
    public String content;
}
