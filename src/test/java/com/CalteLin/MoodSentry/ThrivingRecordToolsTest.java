/*
 * Runs the journaling tools' shared checks against the two record tools of the thriving screen.
 * The parameters supply one table name per run, and the constructor turns that name into a Tool
 * descriptor. Each test passes the THRIVING host and this tool to the matching static check in
 * JournalingToolsTest, so these tools are held to exactly the checks used for the journaling
 * tools. The runner names each run by its table.
 */
package com.CalteLin.MoodSentry;

import com.CalteLin.CalteLinLibrary.ItemEditorFragment;
import com.CalteLin.CalteLinLibrary.ItemEditorFragment2;
import com.CalteLin.MoodSentry.JournalingToolsTest.Host;
import com.CalteLin.MoodSentry.JournalingToolsTest.Tool;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Issue #8, job 3: Event prep (ItemEditorFragment2) and Ideal self (ItemEditorFragment) in
 * MSListThrivingTools, started as MoodSentry's row 4; the jobs are those of the journaling tools.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ThrivingRecordToolsTest {

    static final Host THRIVING = new Host(MSListThrivingTools.class, R.id.mainLaunchThrivingTools,
            R.array.thriving_tools_list_hints);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> tables() {
        // One run per table, each given as a one-element parameter row.
        return Arrays.asList(new Object[][] {{"eventprep"}, {"idealself"}});
    }


    private final Tool tool;

    public ThrivingRecordToolsTest(String table) {
        // "eventprep" gets the two-editor tool with three text columns; any other name gets the
        // idealself tool with one column.
        tool = table.equals("eventprep")
                // newitems is 3: a new event's editors stop before "what happened".
                ? new Tool(table, ItemEditorFragment2.class, R.id.listToolsLaunchEvntPrp,
                        R.string.eventprepitemid, R.string.eventprepspinnerid, R.array.eventprephints, 2,
                        "pastexptext", "whatidliketext", "whathappenedtext")
                : new Tool(table, ItemEditorFragment.class, R.id.listToolsLaunchIdlSlf,
                        R.string.idealselfitemid, R.string.idealselfspinnerid, R.array.idealselfhints, 1,
                        "idealselftext");
    }

    @Test
    public void pickShowsRecordAndKeepsPosition() {
        JournalingToolsTest.checkPick(THRIVING, tool);
    }

    @Test
    public void editFieldSavesOrKeeps() {
        JournalingToolsTest.checkEditField(THRIVING, tool);
    }

    @Test
    public void addRecordUpToLimit() {
        JournalingToolsTest.checkAdd(THRIVING, tool);
    }

    @Test
    public void renameDeleteAndProtectedRows() {
        JournalingToolsTest.checkRenameDeleteProtected(THRIVING, tool);
    }

    @Test
    public void emailAndHints() {
        JournalingToolsTest.checkEmailAndHints(THRIVING, tool);
    }

    @Test
    public void recreatedScreenKeepsOneListAndItsEditorSaves() {
        JournalingToolsTest.checkRecreated(THRIVING, tool);
    }
}
