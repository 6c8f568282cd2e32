/*
 * Tests two credential-related paths: how KafkaCredentials builds a JAAS configuration and merges
 * Kafka properties, and how SparkActionExecutor decides whether to store Atlas application
 * properties in the action configuration. setUp statically mocks Services.get so that every lookup
 * of ConfigurationService during a test reaches a mocked service whose getConf returns one Hadoop
 * Configuration built there. That configuration stands in for oozie-site values, which several
 * property-merging tests expect to be picked up. tearDown must close the static mock after each
 * test so the next setUp can register it again. The Spark tests use mocks or spies of the executor
 * and call only setupAtlasApplicationProperties for real.
 */
package org.apache.oozie.action.hadoop;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Credentials;
import org.apache.oozie.action.ActionExecutor;
import org.apache.oozie.service.ConfigurationService;
import org.apache.oozie.service.Services;
import org.apache.oozie.util.PropertiesUtils;
import org.apache.oozie.util.XmlUtils;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestKafkaCredentials {
    /**
     * Holds the thread-local static mock of Services; it lives from setUp to tearDown and is reset
     * to null once closed.
     */
    private MockedStatic<Services> SERVICES;

    /**
     * Mocked registry returned by the static Services.get; its only stub hands back the mocked
     * ConfigurationService.
     */
    @Mock
    Services services;

    /**
     * Mocked configuration service whose getConf returns the Configuration assembled in setUp.
     */
    @Mock
    ConfigurationService configurationService;

    /**
     * Lets a test declare the expected exception type and message before the call that should
     * throw; statements after that call do not run.
     */
    @Rule
    public ExpectedException expectedException = ExpectedException.none();

    /**
     * Builds the shared configuration and the static Services stub; the stubs on the instance
     * mocks are set before mockStatic, but all are in place before any test body calls into the
     * code under test.
     */
    @Before
    public void setUp() throws Exception {
        Configuration conf = new Configuration();
        // An oozie.kafka.-prefixed key; the oozie-site test expects it in the Kafka client
        // properties with the prefix stripped, so "bar1" maps to "foo1".
        conf.set("oozie.kafka.bar1", "foo1");
        // A yarn.atlas.-prefixed key; the oozie-site test expects it copied into the Hadoop
        // Configuration under its full name.
        conf.set("yarn.atlas.bar2", "foo2");
        // The delegation-token fail_on_error flag, which both mandatory-parameter tests expect
        // never to show up in the client properties as
        // "notification.delegation_token.fail_on_error".
        conf.set("oozie.kafka.notification.delegation_token.fail_on_error", "true");

        when(configurationService.getConf()).thenReturn(conf);
        Mockito.when(services.get(ConfigurationService.class)).thenReturn(configurationService);

        // Registers the static mock on this thread; a second registration without closing the
        // first would make Mockito throw, which is why tearDown closes it.
        SERVICES = mockStatic(Services.class);
        SERVICES.when(Services::get).thenReturn(services);
    }

    @After
    public void tearDown() {
        if(SERVICES != null) {
            try {
                // Closing deregisters the static mock so later tests see the real Services again;
                // a failure here is only printed so it cannot hide the test's own outcome.
                SERVICES.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                SERVICES = null;
            }
        }
    }

    /**
     * Sets both a keytab and a principal and expects the generated JAAS text to contain each value
     * somewhere.
     */
    @Test
    public void testBuildDynamicJaasConfig() {
        ConfigurationService.set("oozie.service.HadoopAccessorService.keytab.file", "foo");
        ConfigurationService.set("oozie.service.HadoopAccessorService.kerberos.principal", "bar");

        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        String dynamicJaasConf = kafkaCredentials.buildDynamicJaasConfig();

        Assert.assertNotNull(dynamicJaasConf);
        // indexOf returns -1 when "foo" is absent, so the assertion fails, with the keytab
        // message, only if the keytab value is missing from the text.
        Assert.assertNotEquals("There is no keytab specified in the Oozie configuration!", -1, dynamicJaasConf.indexOf("foo"));
        Assert.assertNotEquals("There is no kerberos principal specified in the Oozie configuration!", -1, dynamicJaasConf.indexOf("bar"));
    }

    /**
     * Only the keytab is set, so building the JAAS config is expected to fail with the
     * missing-principal message.
     */
    @Test
    public void testBuildDynamicJaasConfigNoKeytabAdded() {
        ConfigurationService.set("oozie.service.HadoopAccessorService.keytab.file", "foo");

        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        // Both expectations must be registered before the call below; once it throws, the rule
        // matches type and message.
        expectedException.expect(RuntimeException.class);
        expectedException.expectMessage("There is no kerberos principal specified in the Oozie configuration!");
        kafkaCredentials.buildDynamicJaasConfig();
    }

    /**
     * Only the principal is set, so the expected failure names the missing keytab instead.
     */
    @Test
    public void testBuildDynamicJaasConfigNoPrincipalAdded() {
        ConfigurationService.set("oozie.service.HadoopAccessorService.kerberos.principal", "bar");

        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        expectedException.expect(RuntimeException.class);
        expectedException.expectMessage("There is no keytab specified in the Oozie configuration!");
        kafkaCredentials.buildDynamicJaasConfig();
    }

    /**
     * Credential-level properties are split by prefix: "oozie.kafka.foo1"=bar1 becomes the client
     * property "foo1"=bar1, while "yarn.atlas.foo2"=bar2 is put into the Configuration unchanged.
     */
    @Test
    public void testHandleProvidedCredentialProperties() {
        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        Properties kafkaClientProperties = new Properties();
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");
        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        credentialPropertyMap.put("oozie.kafka.foo1", "bar1");
        credentialPropertyMap.put("yarn.atlas.foo2", "bar2");
        props.setProperties(credentialPropertyMap);
        Configuration config = new Configuration();

        // The real handleProvidedProperties, handleCredentialPropertiesFromOozieSite and
        // handlePropertiesFromCredentialProperties are run for each call, so these tests exercise
        // the full merge path on the spy.
        doCallRealMethod().when(kafkaCredentials).handleProvidedProperties(any(), any(), any());
        doCallRealMethod().when(kafkaCredentials).handleCredentialPropertiesFromOozieSite(any(), any());
        doCallRealMethod().when(kafkaCredentials).handlePropertiesFromCredentialProperties(any(), any(), any());

        kafkaCredentials.handleProvidedProperties(kafkaClientProperties, props, config);

        Assert.assertEquals("bar1", kafkaClientProperties.get("foo1"));
        // The Atlas key keeps its full name in the Configuration instead of being stripped like
        // the Kafka key.
        Assert.assertEquals("bar2", config.get("yarn.atlas.foo2"));
    }

    /**
     * A key with neither accepted prefix, "foo.bar", is expected to be rejected with a
     * RuntimeException rather than ignored.
     */
    @Test
    public void testHandleInvalidProvidedCredentialProperty() {
        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        Properties kafkaClientProperties = new Properties();
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");
        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        credentialPropertyMap.put("foo.bar", "foobar");
        props.setProperties(credentialPropertyMap);
        Configuration config = new Configuration();

        doCallRealMethod().when(kafkaCredentials).handleProvidedProperties(any(), any(), any());
        doCallRealMethod().when(kafkaCredentials).handleCredentialPropertiesFromOozieSite(any(), any());
        doCallRealMethod().when(kafkaCredentials).handlePropertiesFromCredentialProperties(any(), any(), any());

        RuntimeException exception = Assert.assertThrows(RuntimeException.class,
                () -> kafkaCredentials.handleProvidedProperties(kafkaClientProperties, props, config));
        // The message lists both accepted prefixes, oozie.kafka. and yarn.atlas.
        Assert.assertEquals("Invalid credential property provided. The provided additional Kafka properties should start with either oozie.kafka. or yarn.atlas.", exception.getMessage());

    }

    /**
     * Even when the fail_on_error flag arrives as a credential property with the oozie.kafka.
     * prefix, it is expected not to land in the client properties under its stripped name.
     */
    @Test
    public void testHandleMandatoryParameterInProvidedCredentialProperty() {
        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        Properties kafkaClientProperties = new Properties();
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");
        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        credentialPropertyMap.put("oozie.kafka.notification.delegation_token.fail_on_error", "true");
        props.setProperties(credentialPropertyMap);
        Configuration config = new Configuration();

        doCallRealMethod().when(kafkaCredentials).handleProvidedProperties(any(), any(), any());
        doCallRealMethod().when(kafkaCredentials).handleCredentialPropertiesFromOozieSite(any(), any());
        doCallRealMethod().when(kafkaCredentials).handlePropertiesFromCredentialProperties(any(), any(), any());

        kafkaCredentials.handleProvidedProperties(kafkaClientProperties, props, config);

        Assert.assertNull(kafkaClientProperties.get("notification.delegation_token.fail_on_error"));
    }

    /**
     * With an empty credential map, the only input is the setUp configuration returned through the
     * mocked ConfigurationService.
     */
    @Test
    public void testHandleProvidedCredentialPropertiesFromOozieSite() {
        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        Properties kafkaClientProperties = new Properties();
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");
        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        props.setProperties(credentialPropertyMap);
        Configuration config = new Configuration();

        doCallRealMethod().when(kafkaCredentials).handleProvidedProperties(any(), any(), any());
        doCallRealMethod().when(kafkaCredentials).handleCredentialPropertiesFromOozieSite(any(), any());
        doCallRealMethod().when(kafkaCredentials).handlePropertiesFromCredentialProperties(any(), any(), any());

        kafkaCredentials.handleProvidedProperties(kafkaClientProperties, props, config);

        // Shows the prefix stripping for oozie-site values: "oozie.kafka.bar1"=foo1 becomes
        // "bar1"=foo1.
        Assert.assertEquals("foo1", kafkaClientProperties.get("bar1"));
        Assert.assertEquals("foo2", config.get("yarn.atlas.bar2"));
    }

    /**
     * Same empty credential map, checking that the fail_on_error flag from the setUp configuration
     * is also kept out of the client properties.
     */
    @Test
    public void testHandleMandatoryParameterInProvidedCredentialPropertiesFromOozieSite() {
        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        Properties kafkaClientProperties = new Properties();
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");
        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        props.setProperties(credentialPropertyMap);
        Configuration config = new Configuration();

        doCallRealMethod().when(kafkaCredentials).handleProvidedProperties(any(), any(), any());
        doCallRealMethod().when(kafkaCredentials).handleCredentialPropertiesFromOozieSite(any(), any());
        doCallRealMethod().when(kafkaCredentials).handlePropertiesFromCredentialProperties(any(), any(), any());

        kafkaCredentials.handleProvidedProperties(kafkaClientProperties, props, config);

        Assert.assertNull(kafkaClientProperties.get("notification.delegation_token.fail_on_error"));
    }

    /**
     * Sets fail_on_error to true and then supplies it as false at the credential level; the test
     * has no assertion, so it passes as long as updateCredentials returns without throwing.
     */
    @Test
    public void testHandleMandatoryParameterOverwritesOozieSite() {
        ConfigurationService.set("oozie.kafka.notification.delegation_token.fail_on_error", "true");

        KafkaCredentials kafkaCredentials = Mockito.spy(new KafkaCredentials());
        CredentialsProperties props = new CredentialsProperties("kafkaCredential", "kafka");

        HashMap<String, String> credentialPropertyMap = new HashMap<>();
        credentialPropertyMap.put("oozie.kafka.notification.delegation_token.fail_on_error", "false");
        props.setProperties(credentialPropertyMap);

        doCallRealMethod().when(kafkaCredentials).updateCredentials(any(), any(), any(), any());

        Credentials credentials = new Credentials();
        Configuration configuration = new Configuration();
        // The action context is passed as null.
        ActionExecutor.Context context = null;

        kafkaCredentials.updateCredentials(credentials, configuration, props, context);
    }

    /**
     * Happy path: Atlas properties are allowed, the property string is non-empty and the master is
     * yarn-cluster, so the string is expected under "oozie.spark.atlas-application-props".
     */
    @Test
    public void testSetupAtlasApplicationPropertiesPositive() throws JDOMException {
        // A plain mock: apart from the stubs below, its methods return defaults, and only
        // setupAtlasApplicationProperties runs real code.
        SparkActionExecutor sparkActionExecutor = mock(SparkActionExecutor.class);
        Configuration actionConf = new Configuration();
        Properties properties = new Properties();
        properties.put("foo", "bar");

        doCallRealMethod().when(sparkActionExecutor).setupAtlasApplicationProperties(any(), any());
        when(sparkActionExecutor.atlasApplicationPropertiesAllowed(any())).thenReturn(true);
        // The stubbed value is the serialised form of {foo=bar}, which the assertion later parses
        // back.
        when(sparkActionExecutor.getAtlasApplicationProperties()).thenReturn(PropertiesUtils.propertiesToString(properties));

        Element actionXml = XmlUtils.parseXml(
                "<spark>" +
                        "<resource-manager>baz</resource-manager>" +
                        "<name-node>qux</name-node>" +
                        "<job-xml>job.xml</job-xml>" +
                        "<job-xml>job2.xml</job-xml>" +
                        "<configuration>" +
                        "<property><name>oozie.launcher.a</name><value>LA</value></property>" +
                        "<property><name>a</name><value>AA</value></property>" +
                        "<property><name>b</name><value>BB</value></property>" +
                        "</configuration>" +
                        "<master>yarn-cluster</master>" +
                        "<main-class>MAIN-CLASS</main-class>" +
                        "<java-opts>JAVA-OPTS</java-opts>" +
                        "<arg>A1</arg>" +
                        "<arg>A2</arg>" +
                        "<file>f.jar</file>" +
                        "<archive>a.tar</archive>" +
                        "</spark>");

        sparkActionExecutor.setupAtlasApplicationProperties(actionConf, actionXml);

        // Round trip: stringToProperties turns the stored string back into Properties so
        // individual keys can be checked.
        Properties propertiesResult = PropertiesUtils.stringToProperties(actionConf.get("oozie.spark.atlas-application-props"));
        Assert.assertEquals(propertiesResult.get("foo"), "bar");
    }

    /**
     * When atlasApplicationPropertiesAllowed returns false, nothing is expected to be written,
     * even though the master is yarn-cluster.
     */
    @Test
    public void testSetupAtlasApplicationPropertiesNeedsAtlasAppFalse() throws JDOMException {
        // A spy built from the class, so real methods run except where doReturn or when stubs
        // them.
        SparkActionExecutor sparkActionExecutor = spy(SparkActionExecutor.class);
        Configuration actionConf = new Configuration();

        doCallRealMethod().when(sparkActionExecutor).setupAtlasApplicationProperties(any(), any());
        when(sparkActionExecutor.getType()).thenReturn("spark");
        // doReturn stubs the spy without running the real method during stubbing.
        doReturn(false).when(sparkActionExecutor).atlasApplicationPropertiesAllowed(any());

        Element actionXml = XmlUtils.parseXml(
                "<spark>" +
                        "<resource-manager>baz</resource-manager>" +
                        "<name-node>qux</name-node>" +
                        "<job-xml>job.xml</job-xml>" +
                        "<job-xml>job2.xml</job-xml>" +
                        "<configuration>" +
                        "<property><name>oozie.launcher.a</name><value>LA</value></property>" +
                        "<property><name>a</name><value>AA</value></property>" +
                        "<property><name>b</name><value>BB</value></property>" +
                        "</configuration>" +
                        "<master>yarn-cluster</master>" +
                        "<main-class>MAIN-CLASS</main-class>" +
                        "<java-opts>JAVA-OPTS</java-opts>" +
                        "<arg>A1</arg>" +
                        "<arg>A2</arg>" +
                        "<file>f.jar</file>" +
                        "<archive>a.tar</archive>" +
                        "</spark>");

        sparkActionExecutor.setupAtlasApplicationProperties(actionConf, actionXml);

        Assert.assertNull(actionConf.get("oozie.spark.atlas-application-props"));
    }

    /**
     * Atlas properties are allowed and non-empty here, so the only reason for writing nothing is
     * the master value.
     */
    @Test
    public void testSetupAtlasApplicationPropertiesWrongMaster() throws JDOMException {
        SparkActionExecutor sparkActionExecutor = spy(SparkActionExecutor.class);
        Configuration actionConf = new Configuration();

        doCallRealMethod().when(sparkActionExecutor).setupAtlasApplicationProperties(any(), any());
        when(sparkActionExecutor.getType()).thenReturn("spark");
        doReturn(true).when(sparkActionExecutor).atlasApplicationPropertiesAllowed(any());
        doReturn("foo=bar").when(sparkActionExecutor).getAtlasApplicationProperties();

        // The master element is "foobar" instead of yarn-cluster; every other element matches the
        // positive test.
        Element actionXml = XmlUtils.parseXml(
                "<spark>" +
                        "<resource-manager>baz</resource-manager>" +
                        "<name-node>qux</name-node>" +
                        "<job-xml>job.xml</job-xml>" +
                        "<job-xml>job2.xml</job-xml>" +
                        "<configuration>" +
                        "<property><name>oozie.launcher.a</name><value>LA</value></property>" +
                        "<property><name>a</name><value>AA</value></property>" +
                        "<property><name>b</name><value>BB</value></property>" +
                        "</configuration>" +
                        "<master>foobar</master>" +
                        "<main-class>MAIN-CLASS</main-class>" +
                        "<java-opts>JAVA-OPTS</java-opts>" +
                        "<arg>A1</arg>" +
                        "<arg>A2</arg>" +
                        "<file>f.jar</file>" +
                        "<archive>a.tar</archive>" +
                        "</spark>");

        sparkActionExecutor.setupAtlasApplicationProperties(actionConf, actionXml);

        // No key is expected, so a master other than yarn-cluster alone blocks the write.
        Assert.assertNull(actionConf.get("oozie.spark.atlas-application-props"));
    }

    /**
     * Allowed, with a yarn-cluster master, but with an empty property string.
     */
    @Test
    public void testSetupAtlasApplicationPropertiesAtlasAppPropsIsEmpty() throws JDOMException {
        SparkActionExecutor sparkActionExecutor = spy(SparkActionExecutor.class);
        Configuration actionConf = new Configuration();

        doCallRealMethod().when(sparkActionExecutor).setupAtlasApplicationProperties(any(), any());
        when(sparkActionExecutor.getType()).thenReturn("spark");
        doReturn(true).when(sparkActionExecutor).atlasApplicationPropertiesAllowed(any());
        doReturn("").when(sparkActionExecutor).getAtlasApplicationProperties();

        Element actionXml = XmlUtils.parseXml(
                "<spark>" +
                        "<resource-manager>baz</resource-manager>" +
                        "<name-node>qux</name-node>" +
                        "<job-xml>job.xml</job-xml>" +
                        "<job-xml>job2.xml</job-xml>" +
                        "<configuration>" +
                        "<property><name>oozie.launcher.a</name><value>LA</value></property>" +
                        "<property><name>a</name><value>AA</value></property>" +
                        "<property><name>b</name><value>BB</value></property>" +
                        "</configuration>" +
                        "<master>yarn-cluster</master>" +
                        "<main-class>MAIN-CLASS</main-class>" +
                        "<java-opts>JAVA-OPTS</java-opts>" +
                        "<arg>A1</arg>" +
                        "<arg>A2</arg>" +
                        "<file>f.jar</file>" +
                        "<archive>a.tar</archive>" +
                        "</spark>");

        sparkActionExecutor.setupAtlasApplicationProperties(actionConf, actionXml);

        // An empty property string is expected to leave the key unset instead of storing an empty
        // value.
        Assert.assertNull(actionConf.get("oozie.spark.atlas-application-props"));
    }

}
