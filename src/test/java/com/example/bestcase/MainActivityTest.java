/*
 * Runs MainActivity under Robolectric against a freshly started ClinicServer and checks what
 * clicks on buttonA, buttonB and buttonC, menu items and confirm dialogs leave on screen: the text
 * in textview1, button labels, visibility, and the fields kept with saveROMFile. Tests start the
 * activity through Launch.start, mostly by way of lookUp. They expect the patients, visits and
 * appointments the server reads from seed.txt, such as chart 00001 for A123456789 and chart 00002
 * for B223456789.
 */
package com.example.bestcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import clinic.ClinicServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new server for each test keeps bookings, deletions and registrations made by one test out
     * of the next, since start builds a new ClinicServer from the seed every time.
     */
    HttpServer clinic;
    /**
     * Set by every test through Launch.start, directly or through lookUp. The helpers below read
     * views from it, so calling them before a start fails on null.
     */
    MainActivity activity;

    @Before
    public void startClinic() throws Exception {
        clinic = ClinicServer.start(0);
    }

    @After
    public void stopClinic() {
        clinic.stop(0);
    }

    /**
     * Each field is stored in order under bestcase01, bestcase02 and so on, so save("X", "Y")
     * writes bestcase01=X and bestcase02=Y. The activity is only built, not set up, so it shows
     * nothing and fetches nothing. A later start reads the stored fields back.
     */
    void save(String... fields) {
        MainActivity saver = Robolectric.buildActivity(MainActivity.class).get();
        for (int i = 0; i < fields.length; i++) saver.saveROMFile("bestcase0" + (i + 1), fields[i]);
    }

    TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    String text(int id) {
        return view(id).getText().toString();
    }

    String shown() {
        return text(R.id.textview1);
    }

    void click(int id) {
        view(id).performClick();
    }

    /**
     * Opens the search view with buttonA, types the ID, the birth date and the third field (a
     * chart number, an email address or other digits, depending on the test), then submits with
     * buttonB.
     */
    void lookUp(String id, String birth, String third) {
        activity = Launch.start(clinic);
        click(R.id.buttonA);
        view(R.id.editText1).setText(id);
        view(R.id.editText2).setText(birth);
        view(R.id.editText3).setText(third);
        click(R.id.buttonB);
    }

    void lookUpWang() {
        lookUp("A123456789", "0650312", "00001");
    }

    /**
     * Idling the main looper after the positive click lets everything the click posted run before
     * the test's next assertion.
     */
    void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void startShowsSavedFieldsAndTheBoard() {
        save("A123456789", "0650312");
        activity = Launch.start(clinic);
        assertEquals("A123456789", text(R.id.editText1));
        assertEquals(Color.BLUE, view(R.id.editText2).getCurrentTextColor());
        assertFalse(view(R.id.editText2).getBackground() instanceof ColorDrawable);
        assertEquals(Color.YELLOW, ((ColorDrawable) view(R.id.editText3).getBackground()).getColor());
        assertNotEquals(View.VISIBLE, visibility(R.id.LayoutSerach));
        // (?s) lets the final .* run across the appointment lines. The date is the server's today
        // in UTC+8, so for example 0312 shows as 03月12日. A count of 0 means nothing in the seed
        // may be dated today.
        assertTrue(shown().matches("(?s)\\s*即時看診 \\d\\d月\\d\\d日\n今日約診 0 人\n.*"));
    }

    @Test
    public void buttonAAndMenuSwitchViews() {
        activity = Launch.start(clinic);
        click(R.id.buttonA);
        assertEquals(View.VISIBLE, visibility(R.id.LayoutSerach));
        assertTrue(shown().startsWith("請輸入"));
        shadowOf(activity).clickMenuItem(R.id.menu2P);
        assertNotEquals(View.VISIBLE, visibility(R.id.LayoutSerach));
        assertTrue(shown().startsWith("即時看診"));
        shadowOf(activity).clickMenuItem(R.id.menu2M);
        assertEquals(View.VISIBLE, visibility(R.id.LayoutSerach));
    }

    @Test
    public void lookUpSavesTheFieldsAndOffersRecordsAndAppointments() {
        lookUpWang();
        assertTrue(shown().startsWith("個人基本資料\n病歷號碼 00001\n姓名 王小明"));
        assertEquals("門診紀錄", text(R.id.buttonB));
        assertEquals(View.VISIBLE, visibility(R.id.buttonC));
        // A successful lookup keeps the third field as bestcase03.
        assertEquals("00001", activity.loadROMFile("bestcase03"));
    }

    @Test
    public void visitRecordsAndBackToBasicData() {
        lookUpWang();
        click(R.id.buttonB);
        assertTrue(shown().contains("2026-11-20 李醫師 回診"));
        assertEquals("基本資料", text(R.id.buttonB));
        click(R.id.buttonB);
        assertTrue(shown().startsWith("個人基本資料"));
        assertEquals("門診紀錄", text(R.id.buttonB));
    }

    @Test
    public void queryAppointmentsOffersBookingOnToday() {
        lookUpWang();
        click(R.id.buttonC);
        assertTrue(shown().contains("01月05日 現場約診"));
        assertEquals("預約", text(R.id.buttonC));
        assertEquals(View.VISIBLE, visibility(R.id.editText4));
        // editText4 is filled with four characters, which the booking test reads as MMDD.
        assertEquals(4, text(R.id.editText4).length());
    }

    @Test
    public void bookAppointmentAfterConfirmShowsOnTheBoard() {
        lookUpWang();
        click(R.id.buttonC);
        String day = text(R.id.editText4);
        click(R.id.buttonC);
        // The expected message is built from that date, so 1120 gives 預約11月20日.
        confirm("預約" + day.substring(0, 2) + "月" + day.substring(2) + "日");
        assertEquals("刪除約診", text(R.id.buttonC));
        click(R.id.buttonA);
        // buttonA goes back to the board, which now lists this online booking as number 1, relying
        // on the empty count checked at start.
        assertTrue(shown().contains("今日約診 1 人\n1號 病歷00001 網路約診"));
    }

    @Test
    public void deleteOnlineAppointmentAfterConfirm() {
        // The server only offers deletion when the chart already has appointments, so chart 00002
        // must start with an online one.
        lookUp("B223456789", "0720805", "00002");
        click(R.id.buttonC);
        assertEquals("刪除約診", text(R.id.buttonC));
        click(R.id.buttonC);
        confirm("刪除約診00002");
        assertFalse(shown().contains("網路約診"));
        assertEquals("預約", text(R.id.buttonC));
    }

    @Test
    public void registerNewPatientThenLookUp() {
        lookUp("D123456789", "0900101", "22334455");
        assertEquals("登錄新患者", text(R.id.buttonB));
        click(R.id.buttonB);
        confirm("登錄新患者22334455");
        assertTrue(shown().contains("新患者登錄完成"));
        assertEquals("資料查詢", text(R.id.buttonB));
        click(R.id.buttonB);
        assertTrue(shown().startsWith("個人基本資料\n新患者"));
        assertEquals("", text(R.id.editText3));
    }

    @Test
    public void emailLookupSaysTheMailIsSent() {
        // With an @ in the third field, the server closes the exchange without sending a page. The
        // text checked here therefore never comes from a server reply.
        lookUp("A123456789", "0650312", "wang@example.com");
        assertTrue(shown().startsWith("已寄出 Email"));
        assertEquals("資料查詢", text(R.id.buttonB));
    }

    @Test
    public void exitMenuFinishes() {
        activity = Launch.start(clinic);
        shadowOf(activity).clickMenuItem(R.id.menupert);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongDataOrNoRecordStayAtSearch() {
        // A birth date that is off by one day makes the server answer with 出生日期或病歷號碼有誤, and
        // buttonC stays hidden.
        lookUp("A123456789", "0650313", "00001");
        assertTrue(shown().contains("有誤"));
        assertEquals("資料查詢", text(R.id.buttonB));
        assertNotEquals(View.VISIBLE, visibility(R.id.buttonC));
        view(R.id.editText1).setText("Z123456789");
        click(R.id.buttonB);
        assertTrue(shown().startsWith("無此資料"));
        assertNotEquals(View.VISIBLE, visibility(R.id.buttonC));
        // Neither failed lookup stored the ID: bestcase01 still reads as an empty string.
        assertEquals("", activity.loadROMFile("bestcase01"));
    }

    @Test
    public void dateFieldNotFourCharactersQueriesInsteadOfBooking() {
        lookUpWang();
        click(R.id.buttonC);
        // Three characters instead of four mean buttonC runs a plain query, with no dialog.
        view(R.id.editText4).setText("121");
        click(R.id.buttonC);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown().startsWith("約診查詢 00001"));
    }

    @Test
    public void secondStartWithSavedFieldsLooksUpAtOnce() {
        // With all three fields saved, buttonA looks the patient up at once instead of only
        // opening the search view.
        save("B223456789", "0720805", "00002");
        activity = Launch.start(clinic);
        click(R.id.buttonA);
        assertTrue(shown().startsWith("個人基本資料\n病歷號碼 00002"));
        assertEquals("門診紀錄", text(R.id.buttonB));
    }

    @Test
    public void pageParsingKeepsTheAppBlocksAsPlainLines() {
        activity = Launch.start(clinic);
        // Text before the first block is dropped. Each <!--APP:...--> block becomes one line with
        // its tags removed, &nbsp; turned into a space and whitespace runs, newlines included,
        // squeezed to one space. So <b>a</b>&nbsp; b, a newline and c become "a b c".
        assertEquals("a b c\nd\n", activity.GetHtmAPP("<html><!--APP:<b>a</b>&nbsp; b\n  c--><!--APP:d-->"));
        // A block at the very start of the page is not returned. The server's pages always open
        // with <html><body>, so their blocks never start there.
        assertEquals("", activity.GetHtmAPP("<!--APP:page starts with a block-->"));
    }
}
