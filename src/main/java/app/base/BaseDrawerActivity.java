package app.base;

import androidx.appcompat.app.AppCompatActivity;

// The activity every page and dialog of the app is shown in
public abstract class BaseDrawerActivity extends AppCompatActivity {
}
