package app.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

// The launcher: shows the app's main page, and in its menu each other page of the app
public class MainActivity extends BaseDrawerActivity {

    private static final class Page {
        final String title;
        final Supplier<Fragment> factory;

        Page(String title, Supplier<Fragment> factory) {
            this.title = title;
            this.factory = factory;
        }
    }

    // The pages the menu opens, by their tab ids (the getDefaultTab() of each page)
    private static final Map<Integer, Page> PAGES = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityMain);
        setSupportActionBar(findViewById(ViewIds.toolbar));
        setTitle(((AppHost) getApplicationContext()).getAppComponent().getAppName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (Map.Entry<Integer, Page> page : PAGES.entrySet()) {
            menu.add(Menu.NONE, page.getKey(), Menu.NONE, page.getValue().title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Page page = PAGES.get(item.getItemId());
        if (page == null) {
            return super.onOptionsItemSelected(item);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.pageContainer, page.factory.get())
                .addToBackStack(null)
                .commit();
        return true;
    }
}
