package app.firmware;

public interface Refreshable
{
    void refresh();
}
