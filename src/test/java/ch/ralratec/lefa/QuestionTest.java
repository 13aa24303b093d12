/*
 * Robolectric tests of the Q&A page, using CourseTest's helpers to open the page, press rows, fill
 * and confirm dialogs, pick context-menu items and find records in the server's "qas" table. Each
 * test acts on the page as a user would, then checks both the rows on screen and the stored
 * record: its text, visum, case and dates. After each test the static action mode in CombinedView
 * is cleared, so a long click in one test does not leave an action mode for the next.
 */
package ch.ralratec.lefa;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.fragments.QuestionFragment;
import lefa.ralratec.R;

import static ch.ralratec.lefa.CourseTest.add;
import static ch.ralratec.lefa.CourseTest.day;
import static ch.ralratec.lefa.CourseTest.dialog;
import static ch.ralratec.lefa.CourseTest.fill;
import static ch.ralratec.lefa.CourseTest.find;
import static ch.ralratec.lefa.CourseTest.menu;
import static ch.ralratec.lefa.CourseTest.ok;
import static ch.ralratec.lefa.CourseTest.openPage;
import static ch.ralratec.lefa.CourseTest.openPageWithoutPatient;
import static ch.ralratec.lefa.CourseTest.row;
import static ch.ralratec.lefa.CourseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Q&A page of patient Meier Hans (4711) as Anna Muster (user 1, visum AM). */
public class QuestionTest extends LefaTest {

    @After
    public void forgetActionMode() {
        CombinedView.setActionMode(null);
    }

    @Test
    public void listShowsQuestionsAndAnswers() throws Exception {
        // Row 0 is still open, so its answer card is gone; row 1 is answered and shows the answer
        // and its visum and date.
        RecyclerView rv = openPage(this, R.id.qa).findViewById(R.id.message_view);

        assertEquals(2, rv.getAdapter().getItemCount());
        View open = row(rv, 0);
        assertEquals("Wann kommt der Arzt?", text(open, R.id.textQuestion));
        assertEquals("AM, " + day(-1), text(open, R.id.visumDate));
        assertEquals(View.GONE, open.findViewById(R.id.cardviewAnswer).getVisibility());
        View answered = row(rv, 1);
        assertEquals("Darf der Patient duschen?", text(answered, R.id.textQuestion));
        assertEquals(View.VISIBLE, answered.findViewById(R.id.cardviewAnswer).getVisibility());
        assertEquals("Ja, mit Begleitung.", text(answered, R.id.textAnswer));
        assertEquals("AM, " + day(-1), text(answered, R.id.visumDateAnswer));
    }

    @Test
    public void askQuestionWithTextBlock() throws Exception {
        View page = openPage(this, R.id.qa);
        // The button under the text is visible because text blocks exist on the server.
        page.findViewById(R.id.imageButton).performClick();
        idle();
        AlertDialog d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.button).getVisibility());
        ((EditText) d.findViewById(R.id.text_edit)).setText("Frage:");
        // The new question's text is the typed "Frage:" plus the block "Arztvisite?", dated today
        // at 08:15, as the assertions below expect.
        fill(d, 0, 8, 15, 0);
        ok(d);

        RecyclerView rv = page.findViewById(R.id.message_view);
        assertEquals("Frage: Arztvisite?", text(row(rv, 0), R.id.textQuestion));
        JSONObject q = find(server.table("qas"), "Q_Text", "Frage: Arztvisite?");
        // The new record has an empty AnswerDate, so the joined string ends with "|".
        assertEquals("AM|4711|" + day(0) + " 08:15|", q.getString("QuestionVisum") + "|" + q.getString("ExtCaseId")
                + "|" + q.getString("QuestionDate") + "|" + q.getString("AnswerDate"));
    }

    @Test
    public void answerQuestion() throws Exception {
        RecyclerView rv = openPage(this, R.id.qa).findViewById(R.id.message_view);
        // A long click on row 0 opens the action mode whose edit item opens the answer dialog.
        row(rv, 0).performLongClick();
        assertTrue(menu(R.id.menu_edit));
        AlertDialog d = dialog();
        assertEquals(View.VISIBLE, d.findViewById(R.id.button).getVisibility());
        ((EditText) d.findViewById(R.id.text_edit)).setText("Morgen.");
        ok(d);

        assertEquals("Morgen.", text(row(rv, 0), R.id.textAnswer));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.cardviewAnswer).getVisibility());
        JSONObject q = find(server.table("qas"), "QAId", 2);
        // Answering writes A_Text and AnswerVisum and keeps the question text.
        assertEquals("Morgen.|AM|Wann kommt der Arzt?", q.getString("A_Text") + "|" + q.getString("AnswerVisum")
                + "|" + q.getString("Q_Text"));
    }

    @Test
    public void deleteQuestion() throws Exception {
        RecyclerView rv = openPage(this, R.id.qa).findViewById(R.id.message_view);
        row(rv, 0).performLongClick();
        assertTrue(menu(R.id.menu_delete));

        // Deleting removes the row from the list but only flags the server record with IsDeleted.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Darf der Patient duschen?", text(row(rv, 0), R.id.textQuestion));
        assertTrue(find(server.table("qas"), "QAId", 2).getBoolean("IsDeleted"));
    }

    /** The dates keep their time (they were sent as dd.MM.yy); no text blocks, no button. */
    @Test
    public void datesKeepTheirTimeAndButtonFollowsBlockCount() throws Exception {
        find(server.table("qas"), "QAId", 1).put("QuestionVisum", "AM"); // her own, so she may answer it
        View page = openPage(this, R.id.qa);
        RecyclerView rv = page.findViewById(R.id.message_view);
        page.findViewById(R.id.imageButton).performClick();
        idle();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.text_edit)).setText("Abends?");
        fill(d, 1, 18, 30, -1);
        ok(d);
        // Asked yesterday 18:30, after the question of yesterday 15:00.
        assertEquals("Abends? Duschen?", text(row(rv, 0), R.id.textQuestion));
        // The new question becomes QAId 3 and is listed first.
        assertEquals(day(-1) + " 18:30", find(server.table("qas"), "QAId", 3).getString("QuestionDate"));

        server.table("textBlocks").remove(4); // the only ANSWER block
        // With three rows, row 2 is QAId 1; with no answer block left, the dialog's button is
        // INVISIBLE.
        row(rv, 2).performLongClick();
        assertTrue(menu(R.id.menu_edit));
        d = dialog();
        assertEquals(View.INVISIBLE, d.findViewById(R.id.button).getVisibility());
        // The time starts from the stored answer, not from the clock.
        assertEquals("10:00", text(d.getWindow().getDecorView(), R.id.textTime));
        d.findViewById(R.id.textTime).performClick();
        idle();
        TimePicker tp = dialog().findViewById(R.id.timePicker1);
        tp.setHour(11);
        tp.setMinute(45);
        // The time dialog is confirmed first and then the edit dialog d, whose saved answer date
        // takes the picked 11:45 on the stored day.
        ok(dialog());
        ok(d);
        assertEquals(day(-1) + " 11:45", find(server.table("qas"), "QAId", 1).getString("AnswerDate"));
    }

    @Test
    public void anotherUsersQuestionCanBeNeitherAnsweredNorDeleted() throws Exception {
        RecyclerView rv = openPage(this, R.id.qa).findViewById(R.id.message_view);
        row(rv, 1).performLongClick(); // asked by Beat Beispiel (BB)
        // Neither menu item acts on another user's question, and the record stays undeleted.
        assertFalse(menu(R.id.menu_edit));
        assertFalse(menu(R.id.menu_delete));
        assertFalse(find(server.table("qas"), "QAId", 1).getBoolean("IsDeleted"));
    }

    @Test
    public void addWithoutPatientOpensNothing() throws Exception {
        // Without an active patient, add must return false.
        assertFalse(add(openPageWithoutPatient(this, R.id.qa, QuestionFragment.class)));
    }
}
