/*
 * Builds in memory a workflow job holding two actions and a bundle job holding two coordinator
 * jobs, then prints the JSON of each. The dates in that JSON are formatted in the time zone named
 * by the first argument.
 */
import java.util.Arrays;
import java.util.Date;

import org.apache.oozie.client.rest.JsonBundleJob;
import org.apache.oozie.client.rest.JsonCoordinatorJob;
import org.apache.oozie.client.rest.JsonWorkflowAction;
import org.apache.oozie.client.rest.JsonWorkflowJob;

/**
 * Renders a workflow job with two actions and a bundle job with two coordinators as JSON, with the
 * dates in the time zone given as the first argument (GMT when none is given).
 */
public class JobsAsJson {
    public static void main(String[] args) {
        // Any argument past the first is ignored, and the zone ID goes unchecked into both
        // toJSONObject calls.
        String timeZoneId = args.length > 0 ? args[0] : "GMT";
        // One instant serves as created, start and kickoff time, so all three print the same
        // moment.
        Date now = new Date();

        JsonWorkflowAction start = new JsonWorkflowAction();
        start.setId("0000001-wf@start");
        start.setName("start");
        start.setType(":START:");
        JsonWorkflowAction shell = new JsonWorkflowAction();
        shell.setId("0000001-wf@shell");
        shell.setName("shell");
        shell.setType("shell");
        JsonWorkflowJob workflow = new JsonWorkflowJob();
        workflow.setId("0000001-wf");
        workflow.setAppName("example-wf");
        workflow.setUser("alice");
        workflow.setCreatedTime(now);
        workflow.setStartTime(now);
        // The actions appear in the JSON array in list order, start before shell.
        workflow.setActions(Arrays.asList(start, shell));
        System.out.println(workflow.toJSONObject(timeZoneId));

        JsonCoordinatorJob daily = new JsonCoordinatorJob();
        daily.setId("0000002-coord");
        daily.setAppName("daily");
        JsonCoordinatorJob hourly = new JsonCoordinatorJob();
        hourly.setId("0000003-coord");
        hourly.setAppName("hourly");
        JsonBundleJob bundle = new JsonBundleJob();
        bundle.setId("0000004-bundle");
        bundle.setAppName("example-bundle");
        bundle.setKickoffTime(now);
        bundle.setCoordJobs(Arrays.asList(daily, hourly));
        System.out.println(bundle.toJSONObject(timeZoneId));
    }
}
