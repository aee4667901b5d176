package app.ui;

public interface OnScreenTapListener
{
    public void onStart();
    public void onStop();
}
