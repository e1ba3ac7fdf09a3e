/*
 * Tests three screens under Robolectric: the photo viewer, the welcome screen and the upgrade
 * screen. The viewer test fills the photo store through a real gallery update, then checks the
 * displayed title and caption, the view and share intents, and replacement of the record by a new
 * intent. The welcome tests accept the dialog and follow the chooser, the fallback picker and the
 * error dialog. The upgrade tests open the screen through FacePaperService.openFullVersion and
 * feed billing answers straight to ResponseHandler, checking which answers set or clear the
 * purchase flag.
 */
package com.larvalabs.photowall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.larvalabs.Config;
import com.larvalabs.photowall.billing.Consts.PurchaseState;
import com.larvalabs.photowall.billing.ResponseHandler;
import com.larvalabs.photowall.photoservice.PhotoUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The photo viewer, the welcome screen and the upgrade screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theViewerShowsThePhotoAndOpensAndSharesItsUri() throws Exception {
        Host host = new Host();
        Host.writeJpeg(Host.cameraFolder(), "a.jpg", 64, 48, Color.RED);
        // Queuing and delivering the gallery update caches the one JPEG, so getRandomPhoto can
        // only return that photo.
        PhotoUpdateService.queueGalleryUpdate(app);
        host.deliverServices();
        PhotoRecord cached = Photobase.get().getRandomPhoto();
        // A new record with the cached photo's id, uri, download url and date, plus a caption and
        // title to check on screen.
        PhotoRecord record = new PhotoRecord(Photobase.PhotoType.LOCAL, cached.getId(), cached.getUri(),
                cached.getDownloadUrl(), cached.getDate(), "A caption", null, null, "A title");

        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra(PhotoViewActivity.INTENT_EXTRA_PHOTO_RECORD, record))
                .setup();
        Activity viewer = controller.get();

        assertNotNull(((ImageView) viewer.findViewById(R.id.photo)).getDrawable());
        assertEquals("A title", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        assertEquals("A caption", ((TextView) viewer.findViewById(R.id.caption)).getText().toString());
        // With a caption in the record, the quote container is shown.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.quote_container).getVisibility());

        viewer.findViewById(R.id.open_button).performClick();
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(cached.getUri()), open.getData());

        viewer.findViewById(R.id.share_button).performClick();
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent carrying the
        // photo's uri as the stream.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(cached.getUri()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Sent to the running viewer, another record replaces the one shown.
        PhotoRecord other = new PhotoRecord(Photobase.PhotoType.LOCAL, cached.getId(), cached.getUri(),
                cached.getDownloadUrl(), cached.getDate(), "Another caption", null, null, "Another title");
        // newIntent delivers the intent to the running activity instead of creating another, so
        // the same views must show the new title.
        controller.newIntent(new Intent(app, PhotoViewActivity.class).putExtra(PhotoViewActivity.INTENT_EXTRA_PHOTO_RECORD, other));
        assertEquals("Another title", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void theViewerWithoutARecordShowsAToastAndCloses() {
        // Started without the record extra, the viewer is expected to toast an error and finish
        // during setup.
        Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();

        assertTrue(viewer.isFinishing());
        assertEquals(app.getString(R.string.error_display_photo), ShadowToast.getTextOfLatestToast());
    }

    private AlertDialog acceptWelcome() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void welcomeOpensTheLiveWallpaperChooser() {
        acceptWelcome();

        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void welcomeFallsBackToTheExplicitPickerAndElseShowsAnError() {
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // chooser cannot start and, with no picker registered, the error dialog appears.
        shadowOf(app).checkActivities(true);

        assertEquals(app.getString(R.string.dialog_title_welcome_error),
                shadowOf(acceptWelcome()).getTitle().toString());

        ComponentName picker = new ComponentName("com.android.wallpaper.livepicker",
                "com.android.wallpaper.livepicker.LiveWallpaperActivity");
        // Registers the stock live picker for ACTION_SET_WALLPAPER, so the fallback now has an
        // activity to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        acceptWelcome();
        assertEquals(picker, shadowOf(app).getNextStartedActivity().getComponent());
    }

    private Activity upgradeScreen() {
        // openFullVersion starts the upgrade screen from the application context, which is why the
        // intent must carry FLAG_ACTIVITY_NEW_TASK.
        FacePaperService.openFullVersion(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
    }

    @Test
    public void upgradeAsksBillingAndRecordsOnlyAPaidAnswer() {
        Activity upgrade = upgradeScreen();
        AppSettings settings = new AppSettings(app);

        // Learn more asks billing; here the answer is logged as CANCELED, so the flag stays off
        // and the screen stays open.
        upgrade.findViewById(R.id.learn_more).performClick();
        idle();

        assertFalse(settings.getInAppPurchase());
        assertFalse(upgrade.isFinishing());
        boolean answered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UpgradeActivity.TAG)) {
            answered |= item.msg.contains("upgrade CANCELED");
        }
        assertTrue(answered);

        // A paid answer, as only a test may send it.
        ResponseHandler.purchaseResponse(PurchaseState.PURCHASED, UpgradeActivity.INAPP_CODE_UPGRADE, 1, 0L, null);
        idle();

        assertTrue(settings.getInAppPurchase());
        // A paid answer stores the purchase, starts the welcome screen and finishes the upgrade
        // screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void withoutBillingLearnMoreOpensTheMarketAndARefundClearsThePurchase() {
        Activity upgrade = upgradeScreen();
        AppSettings settings = new AppSettings(app);
        settings.setInAppPurchase(true);

        // Reporting billing as unsupported makes learn more open the market page of the upgrade
        // package instead.
        ResponseHandler.checkBillingSupportedResponse(false);
        idle();
        upgrade.findViewById(R.id.learn_more).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + Config.UPGRADE_PKG_NAME), market.getData());

        // A REFUNDED answer clears the stored purchase and, as the last check shows, starts no
        // activity.
        ResponseHandler.purchaseResponse(PurchaseState.REFUNDED, UpgradeActivity.INAPP_CODE_UPGRADE, 1, 0L, null);
        idle();
        assertFalse(settings.getInAppPurchase());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
