/*
 * Holds one enabled flag, false until set; only subclasses or package code construct it.
 */
package unnamed;

public class StreamState
{
    protected StreamState()
    {
    }

    public boolean enabled = false;
}
