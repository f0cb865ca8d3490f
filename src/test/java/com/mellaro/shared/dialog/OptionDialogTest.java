/*
 * Drives OptionDialog inside a launched activity, offering three options whose listeners all
 * append their id to one shared list. The pick helper shows the dialog and records which rows
 * carry a check mark. It then taps the given rows, records the marks again and presses OK. Each
 * test compares those two mark patterns and the ids the listeners collected.
 */
package com.mellaro.shared.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.mellaro.shared.AppTestBase;
import com.mellaro.shared.MainActivity;
import com.mellaro.shared.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 30: OptionDialog picks one option, or several, and tells each option's listener. */
public class OptionDialogTest extends AppTestBase {

    /**
     * Filled by every option's listener. JUnit creates a new test instance per test method, so
     * each test starts with an empty list.
     */
    private final List<Integer> picked = new ArrayList<>();

    private ListOption option(int id, String title) {
        ListOption option = new ListOption();
        option.id = id;
        option.title = title;
        option.listener = picked::add;
        return option;
    }

    /** The rows that show the check mark, as 1 (shown) or 0. */
    private static String marks(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(list.getChildAt(i).findViewById(R.id.iv_checked).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return out.toString();
    }

    /** Taps the rows, then confirms; returns the check marks before and after the taps. */
    private List<String> pick(boolean multiple, int... rows) {
        MainActivity activity = launch();
        OptionDialog dialog = new OptionDialog();
        dialog.multipleOptions = multiple;
        dialog.setItems(Arrays.asList(option(7, "Windows"), option(8, "macOS"), option(9, "Linux")));
        dialog.show(activity.getSupportFragmentManager(), "options");
        ui.run(200);
        ListView list = dialog.getView().findViewById(R.id.dlg_list);
        // The copy is mutable so the after-tap pattern can be appended; List.of on its own gives
        // an immutable list.
        List<String> marks = new ArrayList<>(List.of(marks(list)));
        for (int row : rows) {
            list.performItemClick(list.getChildAt(row), row, 0);
        }
        marks.add(marks(list));
        ui.click(R.id.dlg_ok);
        return marks;
    }

    @Test
    public void singleChoiceKeepsOnlyTheLastPickAndMovesItsMark() {
        // Row 0 is marked before any tap. In single mode, tapping row 2 moves the mark there, and
        // only id 9 is reported.
        assertEquals(List.of("100", "001"), pick(false, 2));
        assertEquals(Arrays.asList(9), picked);
    }

    @Test
    public void multipleChoiceAddsToTheFirstDefaultAndMarksEach() {
        assertEquals(List.of("100", "111"), pick(true, 1, 2));
        assertEquals(Arrays.asList(7, 8, 9), picked);
    }
}
