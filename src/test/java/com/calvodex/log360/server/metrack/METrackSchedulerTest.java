package com.calvodex.log360.server.metrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.taskengine.Task;
import com.calvodex.log360.server.metrack.filter.ADSMeTrackerFilter;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class METrackSchedulerTest {

    private static final File FORMS = new File(System.getProperty("server.home"), "metrack/forms.json");

    @Test
    void theMETrackTaskWritesTheCollectedForms() throws Exception {
        new ADSMeTrackerFilter().init(null); // as the web app starts its usage trackers
        Files.deleteIfExists(FORMS.toPath());
        String taskClass = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "METrack",
                QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "CLASS_NAME");
        Task task = (Task) Class.forName(taskClass).getDeclaredConstructor().newInstance();

        task.executeTask(null);

        JSONObject upload = new JSONObject(Files.readString(FORMS.toPath()));
        assertTrue(upload.getJSONObject("add").has("inputlicensedetails"), upload.toString());
        assertEquals("LOG360", upload.getJSONObject("update").getJSONArray("installation").getJSONObject(0).getString("BUILD_TYPE"));
    }
}
