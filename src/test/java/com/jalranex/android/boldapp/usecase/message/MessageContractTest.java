/*
 * Robolectric tests that drive the message list, the contract list, the contract PDF preview and
 * the signing screens against a backend that Host starts for each test. Each test builds an
 * activity and drains Host.runWork so that queued work finishes. It then checks views, toasts and
 * started intents, and asks the API client for the server's own state. setUp must start the app
 * and log in before any screen opens, and tearDown stops the backend. Shared helpers walk view
 * trees, poll the main looper until a condition holds, and read the pending signature send out of
 * HostJobScheduler's WORK deque by reflection.
 */
package com.jalranex.android.boldapp.usecase.message;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.customviews.SignatureView;
import com.jalranex.android.boldapp.usecase.contracts.ContractsActivity;
import com.jalranex.android.boldapp.usecase.contracts.PreviewContractPdfActivity;
import com.jalranex.android.boldapp.usecase.contracts.SignContractActivity;
import com.jalranex.android.boldapp.usecase.contracts.adapter.PreviewMode;
import com.jalranex.android.boldapp.utils.BitmapUtils;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.contracts.Contract;
import com.jalranex.boldapp.api.bean.message.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Messages, contracts, contract PDF preview and save, signing a contract. */
@RunWith(RobolectricTestRunner.class)
public class MessageContractTest {
    /**
     * Application context for colours, strings and the shadow calls that grant permissions, check
     * activities and find popups.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from login so assertions can query the server through the API client as this user, not
     * only read the screen.
     */
    private User user;

    @Before
    public void setUp() {
        Host.startApp();
        user = Host.login("0001", "test", "test");
    }

    @After
    public void tearDown() {
        // Also stops the backend that the download-error test restarts with a changed seed partway
        // through.
        Host.stopBackend();
    }

    @Test
    public void messagesListedUnreadBoldAndTapOpensDetailSeenAndCheckedOnServer() throws Exception {
        // setup() takes the activity through create, start and resume, and runWork lets the list
        // load finish before the adapter is read.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
        Host.runWork();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Contrato pendiente de firma", text(row(list, 0), R.id.tv_title));
        assertEquals("Vacaciones aprobadas", text(row(list, 2), R.id.tv_title));
        // Rows 0 and 1 are unread and so have bold titles, while row 2 is read; the background
        // checks below mirror the same split.
        assertTrue(bold(row(list, 0)) && bold(row(list, 1)) && !bold(row(list, 2)));
        assertEquals(app.getColor(R.color.new_messages_not_seen_background), ((ColorDrawable) row(list, 1).getBackground()).getColor());
        assertEquals(app.getColor(android.R.color.transparent), ((ColorDrawable) row(list, 2).getBackground()).getColor());

        row(list, 0).performClick();
        // Host.next returns the activity that the clicked row started from the list.
        MessageDetailActivity detail = Host.next(controller.get(), MessageDetailActivity.class);
        assertEquals("Contrato pendiente de firma", text(detail.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Tiene un contrato pendiente de firmar en la aplicación.", text(detail.getWindow().getDecorView(), R.id.tv_text));
        // Reads the first page, 30 items with empty filters, straight from the server: message 3,
        // the one just opened, now has viewed = 1, so opening the detail reported it.
        Message onServer = Flavors.getAPIClient(app).getMessageList(user, 0, 30, "", "", BuildConfig.VERSION_NAME).get(0);
        assertEquals(3, onServer.getID());
        assertEquals(1, onServer.getViewed());
        // Pausing and resuming makes the list load again, and the drained result must drop the
        // bold from row 0.
        controller.pause().resume();
        Host.runWork();
        assertFalse(bold(row(list, 0)));
    }

    @Test
    public void contractsListShowPdfAndSignatureButtonsAsTheDataSays() {
        ActivityController<ContractsActivity> controller = Robolectric.buildActivity(ContractsActivity.class).setup();
        Host.runWork();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        // A short list view: back on the screen the user scrolls before the reload's result.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 50);
        controller.pause().resume();
        list.scrollBy(0, 300);
        Host.runWork();
        assertEquals(3, list.getAdapter().getItemCount());
        // One row per contract, as {PDF button, signature button}: row 0 shows both, row 1 only
        // the PDF, row 2 neither.
        int[][] shown = {{View.VISIBLE, View.VISIBLE}, {View.VISIBLE, View.GONE}, {View.GONE, View.GONE}};
        for (int i = 0; i < 3; i++) {
            assertEquals(shown[i][0], row(list, i).findViewById(R.id.but_pdf).getVisibility());
            assertEquals(shown[i][1], row(list, i).findViewById(R.id.but_signature).getVisibility());
        }
    }

    @Test
    public void contractPdfShownAndSavedToDownloadsAfterAskingForStorage() throws Exception {
        // Points the public external storage root at the emulated storage directory, so the
        // Downloads copy can be created and read back.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ContractsActivity contracts = contracts();
        // Row 1 has only the PDF button, so this opens the view-only preview.
        row(contracts.<RecyclerView>findViewById(R.id.recyclerView), 1).findViewById(R.id.but_pdf).performClick();
        // The user leaves the screen while the PDF downloads and comes back.
        ActivityController<PreviewContractPdfActivity> controller = Robolectric.buildActivity(PreviewContractPdfActivity.class,
                shadowOf(contracts).getNextStartedActivity()).setup().pause().stop();
        Host.runWork();
        PreviewContractPdfActivity preview = loaded(controller.get());
        // The activity comes back after the drained download; loaded() has already polled until
        // the PDF view is visible.
        controller.restart().resume();
        assertEquals(2, preview.pdfView.getPageCount());
        // View-only mode hides Next, and the download menu item is enabled once the file is there.
        assertEquals(View.GONE, preview.btNext.getVisibility());
        assertTrue(preview.menu.findItem(R.id.but_download).isEnabled());

        shadowOf(preview).clickMenuItem(R.id.but_download);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(preview).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow grant alone does not call back, so the permission result is delivered by hand
        // with request code 1.
        preview.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The copy is expected in Downloads under the same file name as the cached PDF.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), preview.contractPdf.getName());
        assertTrue(copy.getName().startsWith("Contrato_10"));
        assertArrayEquals(Files.readAllBytes(preview.contractPdf.toPath()), Files.readAllBytes(copy.toPath()));
        // After saving, the screen starts ACTION_VIEW with the application/pdf type to open the
        // copy.
        Intent viewer = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // Without an app that shows PDFs the copy is still saved.
        assertTrue(copy.delete());
        // With checkActivities(true), startActivity throws when no activity resolves the intent;
        // permission is already granted, so this click saves at once.
        shadowOf(app).checkActivities(true);
        shadowOf(preview).clickMenuItem(R.id.but_download);
        assertTrue(copy.exists());
    }

    @Test
    public void contractPdfThatCannotBeDownloadedShowsTheErrorAndCloses() throws Exception {
        // Contract 9's document is not ready: the server refuses to name its file.
        assertClosedWithError(9);
        // The server no longer holds the file it named: the download answers 404.
        Host.startBackend(seed -> seed.replaceFirst("\\{", "{\"keepFiles\": false,"));
        assertClosedWithError(10);
    }

    /**
     * Opens the preview directly with a contract id in VIEW_ONLY mode, then waits for it to finish
     * and checks that the last toast is the download error.
     */
    private void assertClosedWithError(int contractId) throws InterruptedException {
        Intent intent = new Intent(app, PreviewContractPdfActivity.class).putExtra("contractId", contractId).putExtra("mode", PreviewMode.VIEW_ONLY);
        PreviewContractPdfActivity preview = Robolectric.buildActivity(PreviewContractPdfActivity.class, intent).setup().get();
        Host.runWork();
        await(preview::isFinishing);
        assertEquals(app.getString(R.string.error_downloading_document), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void contractSignedWithDrawingAfterWrongSmsCodeShowsServerError() throws Exception {
        ContractsActivity contracts = contracts();
        // Row 0 has the signature button, which opens the preview in signing mode for contract 11.
        row(contracts.<RecyclerView>findViewById(R.id.recyclerView), 0).findViewById(R.id.but_signature).performClick();
        PreviewContractPdfActivity preview = loaded(Host.next(contracts, PreviewContractPdfActivity.class));
        // Next before the end of the document shows a toast and starts nothing; jumping to page
        // index 1 counts as reaching the end.
        preview.btNext.performClick();
        assertEquals(app.getString(R.string.must_reach_document_end), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(preview).getNextStartedActivity());
        preview.pdfView.jumpTo(1);
        preview.btNext.performClick();
        assertTrue(preview.isFinishing());
        SignContractActivity sign = Host.next(preview, SignContractActivity.class);
        assertEquals("11", ((TextView) sign.findViewById(R.id.tv_contract_id)).getText().toString());
        View next = sign.findViewById(R.id.bt_next);
        assertFalse(next.isEnabled());

        // Touches go to the parent of R.id.over, which holds the drawing area.
        ViewGroup area = (ViewGroup) sign.findViewById(R.id.over).getParent();
        long t = SystemClock.uptimeMillis();
        // Each triple is {action, x, y}, and all events share time t with no meta state; one down,
        // move, up gesture adds one entry to getTouchPoints().
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 30, 30}, {MotionEvent.ACTION_MOVE, 90, 60}, {MotionEvent.ACTION_UP, 90, 60}}) {
            area.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
        }
        assertEquals(1, ((SignatureView) ((FrameLayout) sign.findViewById(R.id.frame)).getChildAt(0)).getTouchPoints().size());
        assertTrue(next.isEnabled());
        next.performClick();
        // Cancelled, the signature completed and Next again: the whole drawing is what is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_cancel).performClick();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 40, 80}, {MotionEvent.ACTION_MOVE, 120, 20}, {MotionEvent.ACTION_UP, 120, 20}}) {
            area.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], e[2], 0));
        }
        next.performClick();
        // Captured after both strokes, before any send, so it can be compared with the queued
        // signature extra.
        String drawn = BitmapUtils.getBase64StringFromView(((FrameLayout) sign.findViewById(R.id.frame)).getChildAt(0));

        // Two digits leave send disabled; the four-digit codes below enable it.
        Dialog dialog = sendCode("12", false);
        sendCode("9999", true);
        // The send is still queued, since work has not been drained, so its signature extra can be
        // read before it runs.
        assertEquals(drawn, sentSignature());
        Host.runWork();
        // The server refuses 9999: a new dialog shows the server's message and keeps the typed
        // code.
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertEquals("El código SMS no es correcto", text(again.getWindow().getDecorView(), R.id.tv_error));
        assertEquals("9999", text(again.getWindow().getDecorView(), R.id.et_sms_code));
        sendCode("1234", true);
        Host.runWork();
        assertSigned(sign);
    }

    @Test
    public void contractSignedWithPhotoWhenEnabled() throws Exception {
        Intent intent = new Intent(app, SignContractActivity.class).putExtra("contractId", 11);
        ActivityController<SignContractActivity> controller = Robolectric.buildActivity(SignContractActivity.class, intent).setup();
        SignContractActivity sign = controller.get();
        sign.findViewById(R.id.bt_add_signature).performClick();
        // The add-signature popup is searched for its ListView, and item 0 starts the camera
        // capture.
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent capture = shadowOf(sign).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The camera reply carries a 40×20 bitmap in the "data" extra; the photo is shown and the
        // drawing frame is emptied.
        shadowOf(sign).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(View.VISIBLE, sign.findViewById(R.id.iv_signature).getVisibility());
        assertEquals(0, ((FrameLayout) sign.findViewById(R.id.frame)).getChildCount());
        sign.findViewById(R.id.bt_next).performClick();
        sendCode("1234", true);
        // The user leaves the screen while the signature is sent and comes back.
        controller.pause().stop();
        Host.runWork();
        controller.restart().resume();
        assertSigned(sign);
    }

    /**
     * Checks the success toast, the finishing screen, and the server's first contract (page 0,
     * size 50), which must be 11 and no longer pending signature.
     */
    private void assertSigned(SignContractActivity sign) throws Exception {
        assertEquals(app.getString(R.string.signature_sent_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(sign.isFinishing());
        Contract contract = Flavors.getAPIClient(app).getContracts(user, 0, 50).get(0);
        assertEquals(11, contract.getId());
        assertFalse(contract.isSignaturePending());
    }

    /** The signature of the send waiting in the host's job queue. */
    @SuppressWarnings("unchecked")
    private static String sentSignature() throws Exception {
        Field work = Host.class.getClassLoader().loadClass("com.jalranex.android.boldapp.HostJobScheduler").getDeclaredField("WORK");
        work.setAccessible(true);
        // peekLast takes the most recently queued entry, whose element [1] is a JobWorkItem; this
        // relies on the signature send being the last queued work.
        return ((JobWorkItem) ((Deque<Object[]>) work.get(null)).peekLast()[1]).getIntent().getStringExtra("signature_base_64");
    }

    /** Types the code into the SMS dialog; clicks send when it is enabled, which it must be iff {@code enabled}. */
    private static Dialog sendCode(String code, boolean enabled) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText field = dialog.findViewById(R.id.et_sms_code);
        field.setText(code);
        View send = dialog.findViewById(R.id.bt_send_signature);
        assertEquals(enabled, send.isEnabled());
        if (enabled) {
            send.performClick();
            // A click on an enabled send must close the dialog; the dialog is returned so a later
            // one can be told apart with assertNotSame.
            assertFalse(dialog.isShowing());
        }
        return dialog;
    }

    private ContractsActivity contracts() {
        ContractsActivity activity = Robolectric.buildActivity(ContractsActivity.class).setup().get();
        Host.runWork();
        return activity;
    }

    /** Waits for the PDF that the download task fetches on OkHttp's thread to be shown. */
    private static PreviewContractPdfActivity loaded(PreviewContractPdfActivity preview) throws InterruptedException {
        await(() -> preview.pdfView.getVisibility() == View.VISIBLE);
        // The "downloading" label must be gone once the PDF is visible.
        assertEquals(View.GONE, preview.findViewById(R.id.tv_downloading_document).getVisibility());
        return preview;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep then a main-looper drain, about 10 s in all: the sleep
        // lets the other thread progress, and the drain runs what it posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws unless the row is bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.tv_title)).getTypeface();
        // A null typeface counts as not bold; the bit test also accepts BOLD_ITALIC, because 3 & 1
        // = 1.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, pre-order search that returns the first view of the type, or null if there
        // is none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
