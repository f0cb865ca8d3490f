package com.mellaro.shared.dialog;

import static org.junit.Assert.assertEquals;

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

    private final List<Integer> picked = new ArrayList<>();

    private ListOption option(int id, String title) {
        ListOption option = new ListOption();
        option.id = id;
        option.title = title;
        option.listener = picked::add;
        return option;
    }

    private void pick(boolean multiple, int... rows) {
        MainActivity activity = launch();
        OptionDialog dialog = new OptionDialog();
        dialog.multipleOptions = multiple;
        dialog.setItems(Arrays.asList(option(7, "Windows"), option(8, "macOS"), option(9, "Linux")));
        dialog.show(activity.getSupportFragmentManager(), "options");
        ui.run(200);
        ListView list = dialog.getView().findViewById(R.id.dlg_list);
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        }
        ui.click(R.id.dlg_ok);
    }

    @Test
    public void singleChoiceKeepsOnlyTheLastPick() {
        pick(false, 2);
        assertEquals(Arrays.asList(9), picked);
    }

    @Test
    public void multipleChoiceAddsToTheFirstDefault() {
        pick(true, 1, 2);
        assertEquals(Arrays.asList(7, 8, 9), picked);
    }
}
