/*
 * Empty AppCompat activity base with no behaviour of its own.
 */
package app.rocket.com.base;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
