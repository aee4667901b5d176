package app.base;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

// The activity every page and dialog of the app is shown in
public abstract class BaseDrawerActivity extends AppCompatActivity {

    // Immersive: the window covers the whole screen, and hidden system bars come back for a moment on a swipe
    public void enterImmersive() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemBars().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // Hides the status and navigation bars
    public void hideSystemUi() {
        systemBars().hide(WindowInsetsCompat.Type.systemBars());
    }

    // Leaves immersive: the window's flags and the system bars' behaviour as in any page
    public void setNormalWindowFlags() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemBars().setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE);
    }

    // Shows the status and navigation bars
    public void showSystemBars() {
        systemBars().show(WindowInsetsCompat.Type.systemBars());
    }

    private WindowInsetsControllerCompat systemBars() {
        return WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    }
}
