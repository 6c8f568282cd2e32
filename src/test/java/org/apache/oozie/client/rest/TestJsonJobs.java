/*
 * Tests the JSON rendering and JPA persistence of workflow and bundle job beans. The rendering
 * tests build beans through two helpers that set only an id. They check date formatting per time
 * zone, default values, toString text, nested array order and how null lists and dates come out.
 * The persistence test round-trips both bean types through an in-memory Derby database.
 */
package org.apache.oozie.client.rest;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Test;

public class TestJsonJobs {

    /**
     * Every other field of the action stays null; the tests assert only on the id.
     */
    private static JsonWorkflowAction action(String id) {
        JsonWorkflowAction action = new JsonWorkflowAction();
        action.setId(id);
        return action;
    }

    private static JsonCoordinatorJob coord(String id) {
        JsonCoordinatorJob coord = new JsonCoordinatorJob();
        coord.setId(id);
        return coord;
    }

    @Test
    public void testWorkflowJobJson() {
        JsonWorkflowJob job = new JsonWorkflowJob();
        job.setId("wf-1");
        job.setGroup("users");
        job.setStartTime(new Date(0));
        job.setActions(Arrays.asList(action("a1"), action("a2")));

        // Date(0) is the epoch; Los Angeles is eight hours behind in winter, giving 16:00 PST on
        // the previous day, while the no-argument call below gives GMT midnight.
        JSONObject json = job.toJSONObject("America/Los_Angeles");
        Assert.assertEquals("Wed, 31 Dec 1969 16:00:00 PST", json.get("startTime"));
        Assert.assertEquals("users", json.get("acl"));
        // The run count is never set, so this checks its default and that the JSON holds it as a
        // Long.
        Assert.assertEquals(1L, json.get("run"));
        Assert.assertEquals("Workflow id[wf-1] status[PREP]", json.get("toString"));
        JSONArray actions = (JSONArray) json.get("actions");
        Assert.assertEquals("a2", ((JSONObject) actions.get(1)).get("id"));
        Assert.assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", job.toJSONObject().get("startTime"));
    }

    @Test
    public void testBundleJobJson() {
        JsonBundleJob job = new JsonBundleJob();
        job.setId("b-1");
        job.setCoordJobs(Arrays.asList(coord("c1"), coord("c2")));

        // Goes through the static list converter, so the single job comes back as element 0.
        JSONObject json = (JSONObject) JsonBundleJob.toJSONArray(Arrays.asList(job), "GMT").get(0);
        Assert.assertEquals("MINUTE", json.get("timeUnit"));
        Assert.assertEquals("Bundle id[b-1] status[PREP]", json.get("toString"));
        JSONArray coords = (JSONArray) json.get("bundleCoordJobs");
        Assert.assertEquals(2, coords.size());
        Assert.assertEquals("c2", ((JSONObject) coords.get(1)).get("coordJobId"));
    }

    @Test
    public void testNullListsAndDates() {
        // A null list must give an empty array, not an exception.
        Assert.assertTrue(JsonWorkflowJob.toJSONArray(null, "GMT").isEmpty());
        Assert.assertTrue(JsonBundleJob.toJSONArray(null, "GMT").isEmpty());
        JsonWorkflowJob job = new JsonWorkflowJob();
        // Setting a null list must leave the getter returning an empty list, and an unset end date
        // must render as a null value.
        job.setActions(null);
        Assert.assertTrue(job.getActions().isEmpty());
        Assert.assertNull(job.toJSONObject().get("endTime"));
        JsonBundleJob bundle = new JsonBundleJob();
        bundle.setCoordJobs(null);
        Assert.assertTrue(bundle.getCoordinators().isEmpty());
    }

    @Test
    public void testPersistAndLoad() {
        Map<String, String> props = new HashMap<>();
        props.put("openjpa.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
        // A named in-memory Derby database created on first connection, so the test needs no
        // server or files.
        props.put("openjpa.ConnectionURL", "jdbc:derby:memory:jobs;create=true");
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("workflow-beans", props);
        try {
            JsonWorkflowJob wf = new JsonWorkflowJob();
            wf.setId("wf-1");
            wf.setAppName("name");
            wf.setAppPath("path");
            wf.setConf("<conf/>");
            wf.setGroup("group");
            wf.setParentId("parent");
            wf.setRun(3);
            wf.setUser("user");
            JsonBundleJob bundle = new JsonBundleJob();
            bundle.setId("b-1");
            bundle.setAppName("bname");
            bundle.setAppPath("bpath");
            bundle.setConf("<bconf/>");
            bundle.setExternalId("ext");
            bundle.setGroup("bgroup");
            bundle.setTimeOut(7);
            bundle.setUser("buser");

            // Both beans are saved in one transaction, and the manager is closed so the lookups
            // below go through a fresh one rather than returning the same instances.
            EntityManager em = factory.createEntityManager();
            em.getTransaction().begin();
            em.persist(wf);
            em.persist(bundle);
            em.getTransaction().commit();
            em.close();

            em = factory.createEntityManager();
            JsonWorkflowJob wf2 = em.find(JsonWorkflowJob.class, "wf-1");
            // Arrays.asList boxes 3 and 7 to Integer, so getRun and getTimeout must return int or
            // Integer values for equals to match.
            Assert.assertEquals(Arrays.asList("wf-1", "name", "path", "<conf/>", "group", "parent", 3, "user"),
                    Arrays.asList(wf2.getId(), wf2.getAppName(), wf2.getAppPath(), wf2.getConf(), wf2.getGroup(),
                            wf2.getParentId(), wf2.getRun(), wf2.getUser()));
            JsonBundleJob b2 = em.find(JsonBundleJob.class, "b-1");
            Assert.assertEquals(Arrays.asList("b-1", "bname", "bpath", "<bconf/>", "ext", "bgroup", 7, "buser"),
                    Arrays.asList(b2.getId(), b2.getAppName(), b2.getAppPath(), b2.getConf(), b2.getExternalId(),
                            b2.getGroup(), b2.getTimeout(), b2.getUser()));
            em.close();
        } finally {
            // Closed in finally so a failed assertion does not leave the factory and its database
            // open.
            factory.close();
        }
    }
}
