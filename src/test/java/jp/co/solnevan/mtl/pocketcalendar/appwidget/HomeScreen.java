/*
 * Plays the home screen for widget tests. It registers home apps with the package manager, adds
 * widgets through Robolectric's `ShadowAppWidgetManager`, and runs any services the widgets start
 * so that they draw themselves. `tap` lays a widget out at a fixed 4-column size before clicking,
 * so the size-dependent drawing has real dimensions to work with. `delete` removes a widget and
 * sends the broadcasts the system would, and the remaining accessors read the widget's views by id
 * or by resource name.
 */
package jp.co.solnevan.mtl.pocketcalendar.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Services;

/** The home screen the widgets sit on: it adds them, lays them out at their size and passes taps on. */
final class HomeScreen {

	/**
	 * The app under test; broadcasts, resources and started services all go through it.
	 */
	private final Application mApp;
	/**
	 * Shadow of the app's widget manager; it holds the created widgets and their inflated views.
	 */
	final ShadowAppWidgetManager widgets;

	/** A home screen with these home apps installed. */
	HomeScreen(Application app, String... homeApps) {
		mApp = app;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		for (String homeApp : homeApps) {
			// Each home app gets an activity named package + ".Home".
			final ComponentName home = new ComponentName(homeApp, homeApp + ".Home");
			final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_HOME);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
			// With MAIN, HOME and DEFAULT on its filter, the package manager resolves home intents
			// to that activity.
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
		}
	}

	/** Adds a widget as the user does and lets the services it starts draw it. */
	int add(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
		// The services the provider starts are run at once, so the widget is drawn by the time its
		// id is returned.
		final int id = widgets.createWidget(provider, layout);
		Services.runStarted(mApp);
		return id;
	}

	/** Lays the widget out in its cells (4 wide, rows high) and taps one of its views. */
	void tap(int widgetId, int rows, int viewId) throws Exception {
		final View widget = widgets.getViewFor(widgetId);
		// Every widget is 700 px wide and 175 px per row, so a 4-row widget is laid out at 700 ×
		// 700.
		widget.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(175 * rows, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 700, 175 * rows);
		widget.findViewById(viewId).performClick();
		// Runs what the click posts, then the services it started.
		ShadowLooper.idleMainLooper();
		Services.runStarted(mApp);
	}

	/** Removes a widget from the home screen, as the system tells its provider. */
	@SuppressWarnings("unchecked")
	void delete(int widgetId) {
		// The widget's entry is dropped from the shadow's `widgetInfos` map before the broadcasts
		// are sent, so the count below no longer includes it.
		final ComponentName provider = new ComponentName(mApp, widgets.getAppWidgetProviderFor(widgetId).getClass());
		((java.util.Map<Integer, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(widgetId);
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		// `ACTION_APPWIDGET_DISABLED` goes out only when this provider has no widgets left, as the
		// system does.
		if (AppWidgetManager.getInstance(mApp).getAppWidgetIds(provider).length == 0) {
			mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		}
		ShadowLooper.idleMainLooper();
	}

	View view(int widgetId, int viewId) {
		return widgets.getViewFor(widgetId).findViewById(viewId);
	}

	View view(int widgetId, String idName) {
		// Looks up ids that are built from names, such as the grid's cell ids.
		return view(widgetId, mApp.getResources().getIdentifier(idName, "id", mApp.getPackageName()));
	}

	String text(int widgetId, int viewId) {
		return ((TextView) view(widgetId, viewId)).getText().toString();
	}

	boolean shows(int widgetId, int viewId) {
		return view(widgetId, viewId).getVisibility() == View.VISIBLE;
	}

	boolean shows(int widgetId, String idName) {
		return view(widgetId, idName).getVisibility() == View.VISIBLE;
	}

	Bitmap bitmap(int widgetId, int viewId) {
		final ImageView image = (ImageView) view(widgetId, viewId);
		// Returns null when the image holds no bitmap, for example before the widget has drawn.
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}
}
