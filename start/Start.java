/*
 * Three Robolectric tests open one Activity each, with local servers, PaymentServer on its fixed
 * port or a WalletServer, and inputs taken from system properties. Each drives its screens with
 * idleUntil between steps and calls shot at each state of interest. They make no assertions; the
 * output is what they print and the PNG files. find and texts walk the view tree depth first, and
 * find locates controls by their text or hint, so the flows need no view ids. Each server is
 * stopped in finally even when a step throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.alrovan.pppayment.InitialAct;
import cn.alrovan.pppayment.UserMessageAct;

import com.qihoopay.insdk.matrix.Matrix;
import com.zenranex.example.GameActivity;
import com.zentero.qcoinpay.PayRequester;
import com.zentero.qcoinpay.QcoinActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.payment.PaymentServer;
import stub.wallet.WalletServer;

/**
 * The README's starts: each runs one program's Activity under Robolectric as the Android host,
 * with the stand-ins from stubs/ on this machine, prints what the screen shows and saves a PNG
 * of it under out/. Run with `mvn -q -Pstart test -Drun=NAME`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** InitialAct with -Dorder and -Dphone, then the card form it hands on to. */
    @Test
    public void initial() throws Exception {
        // The constructor is outside the try, so if the port is taken it throws before there is a
        // server to stop.
        PaymentServer server = new PaymentServer(PaymentServer.PORT);
        try {
            server.verbose = true;
            // The order number from -Dorder is stored on the server and passed to the activity in
            // the intent below.
            server.addOrder(System.getProperty("order"), "钻石100颗", "6.00");
            server.start();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), InitialAct.class)
                    .putExtra("zsht_bundle_orders", System.getProperty("order"))
                    .putExtra("zsht_bundle_phone", System.getProperty("phone"));
            InitialAct initial = Robolectric.buildActivity(InitialAct.class, intent).setup().get();
            // Waits up to 5 seconds for the first dialog to be showing, then captures it.
            idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
            shot(initial, "initial");
            // Then waits up to 15 seconds for either a started activity, meaning the order went
            // through, or an alert with a visible button, the shape of an error.
            idleUntil(() -> shadowOf(initial).peekNextStartedActivity() != null
                    || buttonShown(ShadowDialog.getLatestDialog()), 15000);
            if (buttonShown(ShadowDialog.getLatestDialog())) {
                shot(initial, "initial_error");
            }
            // Gives null if InitialAct started nothing, and removes the Intent from the queue.
            Intent next = shadowOf(initial).getNextStartedActivity();
            if (next != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                // Robolectric does not launch started activities on its own, so the Intent is
                // replayed into a fresh UserMessageAct to capture the card form.
                shot(Robolectric.buildActivity(UserMessageAct.class, next).setup().get(), "card_form");
            }
        } finally {
            server.stop();
        }
    }

    /** QcoinActivity with -Dtoken and -Dseckey (32 characters): the order's pay types, then the Q-coin view paying. */
    @Test
    public void qcoin() throws Exception {
        String token = System.getProperty("token"), secKey = System.getProperty("seckey");
        WalletServer wallet = new WalletServer();
        try {
            wallet.verbose = true;
            wallet.addOrder(token, secKey, "金币礼包", 10);
            // baseUrl is static, so the activity built next sends its requests to this wallet
            // server.
            PayRequester.baseUrl = wallet.baseUrl();
            Intent intent = new Intent().putExtra("token", token).putExtra("seckey", secKey);
            Activity activity = Robolectric.buildActivity(QcoinActivity.class, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // Waits for either the Q-coin pay button or a 确定 button, which is what an error dialog
            // would show.
            idleUntil(() -> find(root, "Q币支付", Button.class) != null || find(root, "确定", Button.class) != null, 10000);
            shot(activity, "qcoin");
            Button qcoin = find(root, "Q币支付", Button.class);
            if (qcoin != null) {
                qcoin.performClick();
                // The condition never holds, so this just runs the looper for the full 200 ms
                // while the Q-coin view settles.
                idleUntil(() -> false, 200);
                // An empty text matches the first shown EditText, which is the coin amount field
                // in this view.
                find(root, "", EditText.class).setText("10");
                find(root, "立即支付", Button.class).performClick();
                // Waits for the 设置 button, which appears when the pay-password form opens.
                idleUntil(() -> find(root, "设置", Button.class) != null, 10000);
                shot(activity, "qcoin_pay");
                // Each field is found by its hint, because the EditTexts are still empty.
                String[][] form = {{"登录密码", "pass1234"}, {"支付密码", "123456"}, {"密保问题", "城市"}, {"密保答案", "北京"}};
                for (String[] field : form) {
                    find(root, field[0], EditText.class).setText(field[1]);
                }
                find(root, "设置", Button.class).performClick();
                idleUntil(() -> find(root, "立即支付", Button.class) != null, 10000);
                find(root, "立即支付", Button.class).performClick();
                idleUntil(() -> find(root, "确定", Button.class) != null, 10000);
                shot(activity, "qcoin_result");
            }
        } finally {
            wallet.stop();
        }
    }

    /** The library's example game: every ZenranexSDK call once, then the quit answer "exit". */
    @Test
    public void sdk() throws Exception {
        // which=2 makes the quit answer finish the activity. This static setting is not reset
        // here.
        Matrix.setQuitWhich(2);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // 300 ms of looper time lets delayed work run, such as the 200 ms step after which
        // ZenranexSDKTest expects the context cleared.
        idleUntil(() -> false, 300);
        shot(game, "sdk");
        System.out.println("finished: " + game.isFinishing());
    }

    /** Whether the dialog is a showing alert with a button, as the error dialogs are. */
    static boolean buttonShown(Dialog dialog) {
        // Only the positive button is checked; the dialog counts only while it is showing.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).isShown();
    }

    /** Runs the main looper until done holds or ms have passed. */
    static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Unlike HttpCreaterTest.await, running out of time does not fail; the caller goes on and
        // captures whatever is on screen.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs any messages queued by the final check, even when done held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the texts of the showing dialog and saves the screen, with the dialog over it. */
    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size; GraphicsMode NATIVE makes Robolectric draw real
        // pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            System.out.println("dialog: " + texts(view, new StringBuilder()));
            // Dims the drawn screen, then moves the canvas so that the dialog's own view is drawn
            // centred over it.
            canvas.drawColor(0x66000000);
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        System.out.println("screen: " + texts(root, new StringBuilder()));
        // out is resolved against the working directory, so the files land under the directory the
        // run started in.
        new File("out").mkdirs();
        try (FileOutputStream out = new FileOutputStream("out/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved out/" + name + ".png");
    }

    /** The first shown view of the type whose text or hint is the given one ("" for any). */
    static <T extends TextView> T find(View view, String text, Class<T> type) {
        // The view itself is tested before its children, so a match at a parent wins. getHint may
        // be null, and String.valueOf keeps that null away from contentEquals.
        if (view.isShown() && type.isInstance(view) && (text.isEmpty() || text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Appends each shown, non-empty TextView in brackets, parent before children. Buttons and
     * EditTexts count too, since both are TextViews.
     */
    static StringBuilder texts(View view, StringBuilder sb) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
        return sb;
    }
}
