package app.rocket.com.base;

import dagger.android.support.DaggerAppCompatActivity;

public class BaseDaggerActivity extends DaggerAppCompatActivity {
}
