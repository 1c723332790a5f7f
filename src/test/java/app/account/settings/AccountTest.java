package app.account.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import app.rocket.com.R;
import app.rocket.com.ui.Stub;
import app.rocket.com.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Stub {

    /** J21: the Account tab shows the server's menu. */
    @Test
    public void accountMenu() throws Exception {
        MainActivity main = logIn("RK1001", "Rocket@123");
        main.findViewById(R.id.account).performClick();
        waitFor(() -> main.accountFragment.accountItems.size() > 0);
        RecyclerView list = main.accountFragment.rootView.findViewById(R.id.recyclerView);
        System.out.println("items " + main.accountFragment.accountItems.size() + " account " + main.accountFragment.account);
        waitFor(() -> main.accountFragment.account != null);
        assertEquals("Asha Rao", ((android.widget.TextView) main.accountFragment.rootView.findViewById(R.id.name)).getText().toString());
    }
}
