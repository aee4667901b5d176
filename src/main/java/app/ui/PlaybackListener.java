package app.ui;

public interface PlaybackListener
{
    public void onStart();
    public void onStop();
}
