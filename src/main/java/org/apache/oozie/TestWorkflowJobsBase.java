/*
 * Sets up a shared test harness for workflow job tests by putting a Mockito mock in place of the
 * static Services singleton through reflection, then registering real, spied and mocked services
 * so that each mockServices.get(clazz) lookup returns the registered instance. Configuration comes
 * from the classpath oozie-default.xml with test overrides, and a temporary folder serves as the
 * Oozie home and backs a MockFileSystem. The HadoopAccessorService spy is rewired to hand out the
 * shared hadoopConfig, that file system and a mocked YarnClient that gives out sequential
 * application ids. The singleton mock must be installed before any setupService call, because each
 * init receives it, and teardown nulls it again before destroying the services in registration
 * order.
 */
package org.apache.oozie;

import static java.util.Objects.requireNonNull;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.api.records.impl.pb.ApplicationReportPBImpl;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.Records;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.compression.GzipCompressionCodec;
import org.apache.oozie.service.ActionService;
import org.apache.oozie.service.CallableQueueService;
import org.apache.oozie.service.CallbackService;
import org.apache.oozie.service.ConfigurationService;
import org.apache.oozie.service.DBLiteWorkflowStoreService;
import org.apache.oozie.service.DagEngineService;
import org.apache.oozie.service.ELService;
import org.apache.oozie.service.HadoopAccessorException;
import org.apache.oozie.service.HadoopAccessorService;
import org.apache.oozie.service.InstrumentationService;
import org.apache.oozie.service.JPAService;
import org.apache.oozie.service.LiteWorkflowAppService;
import org.apache.oozie.service.MemoryLocksService;
import org.apache.oozie.service.SchedulerService;
import org.apache.oozie.service.SchemaService;
import org.apache.oozie.service.Service;
import org.apache.oozie.service.ServiceException;
import org.apache.oozie.service.Services;
import org.apache.oozie.service.StoreService;
import org.apache.oozie.service.URIHandlerService;
import org.apache.oozie.service.UUIDService;
import org.apache.oozie.service.UserGroupInformationService;
import org.apache.oozie.service.WorkflowAppService;
import org.apache.oozie.service.WorkflowStoreService;
import org.apache.oozie.util.Instrumentation;
import org.apache.oozie.util.MockFileSystem;
import org.apache.oozie.util.XLog;
import org.apache.oozie.util.XLogFilter;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Every field below is static and assigned once in beforeClassSetup, so all tests of a subclass
 * share the same service instances, mocks and temporary folder.
 */
@RunWith(MockitoJUnitRunner.class)
public abstract class TestWorkflowJobsBase {
    protected static ActionService spyActionService;
    protected static CallableQueueService callableQueueService;
    protected static CallbackService callbackService;
    protected static Configuration oozieSiteXml;
    /**
     * Created without default resources, and it is the single instance the spied
     * HadoopAccessorService returns from createConfiguration, so tests can inspect or seed what
     * the services read.
     */
    protected static Configuration hadoopConfig = new Configuration(false);
    protected static ConfigurationService mockConfigurationService;
    protected static DagEngineService dagEngineService;
    protected static ELService elService;
    protected static HadoopAccessorService spyHadoopAccessorService;
    protected static InstrumentationService mockInstrumentationService;
    protected static JPAService jpaService;
    protected static MemoryLocksService locksService;
    protected static Path testFolder;
    protected static SchedulerService schedulerService;
    protected static SchemaService schemaService;
    protected static Services mockServices;
    protected static StoreService storeService;
    protected static URIHandlerService uriHandlerService;
    protected static UUIDService uuidService;
    protected static UserGroupInformationService userGroupInformationService;
    protected static WorkflowAppService workflowAppService;
    protected static WorkflowStoreService workflowStoreService;
    protected static YarnClient mockYarnClient;

    /**
     * Holds every instance passed to setupService, in order, so teardown can destroy each one and
     * then empty the list for the next test class.
     */
    private static final List<Service> initializedServices = new ArrayList<>();

    @BeforeClass
    public static void beforeClassSetup() throws Exception {
        // Replace the static Services instance with a mock
        mockServices = mock(Services.class);
        // SERVICES is a private static field, so it is made accessible and overwritten, and code
        // reading it gets mockServices.
        Field servicesField = Services.class.getDeclaredField("SERVICES");
        servicesField.setAccessible(true);
        servicesField.set(null, mockServices);

        // The random eight-character suffix keeps folder names distinct between runs.
        testFolder = Files.createTempDirectory("oozie_" + randomAlphanumeric(8));

        setupOozieHomeAndConfFolders();
        oozieSiteXml = createOozieSiteXml();

        // These stubs come before the first setupService call, so any service whose init reads
        // conf, system mode or system id through mockServices already gets these values.
        when(mockServices.getConf()).thenReturn(oozieSiteXml);
        when(mockServices.getSystemMode()).thenReturn(OozieClient.SYSTEM_MODE.NORMAL);
        when(mockServices.getSystemId()).thenReturn("test-system");

        // ConfigurationService is mocked to serve the test oozie-site.xml
        mockConfigurationService = setupService(mock(ConfigurationService.class), ConfigurationService.class);
        when(mockConfigurationService.getConf()).thenReturn(oozieSiteXml);

        // Mocked InstrumentationService handing out a fresh Instrumentation
        mockInstrumentationService = setupService(mock(InstrumentationService.class), InstrumentationService.class);
        when(mockInstrumentationService.get()).thenReturn(new Instrumentation());

        // Real services are initialised in this order, and a lookup through mockServices.get only
        // finds services registered earlier, because an unstubbed call on the mock returns null.
        callableQueueService = setupService(new CallableQueueService(), CallableQueueService.class);
        callbackService = setupService(new CallbackService(), CallbackService.class);
        dagEngineService = setupService(new DagEngineService(), DagEngineService.class);
        elService = setupService(new ELService(), ELService.class);
        jpaService = setupService(new JPAService(), JPAService.class);
        locksService = setupService(new MemoryLocksService(), MemoryLocksService.class);
        schedulerService = setupService(new SchedulerService(), SchedulerService.class);
        schemaService = setupService(new SchemaService(), SchemaService.class);

        // Spies run real code except for the methods later stubbed with doReturn, and doReturn
        // avoids invoking the real method while stubbing.
        spyActionService = setupService(spy(new ActionService()), ActionService.class);
        spyHadoopAccessorService = setupService(spy(new HadoopAccessorService()), HadoopAccessorService.class);

        storeService = setupService(new StoreService(), StoreService.class);
        uriHandlerService = setupService(new URIHandlerService(), URIHandlerService.class);
        userGroupInformationService = setupService(new UserGroupInformationService(), UserGroupInformationService.class);
        uuidService = setupService(new UUIDService(), UUIDService.class);
        // Registered under the interface class, so a lookup by WorkflowAppService.class returns
        // this implementation, while a lookup by the concrete class finds nothing.
        workflowAppService = setupService(new LiteWorkflowAppService(), WorkflowAppService.class);
        workflowStoreService = setupService(new DBLiteWorkflowStoreService(), WorkflowStoreService.class);

        // The mock must exist before setupYarnClient stubs it and before
        // setupHadoopAccessorService hands it out.
        mockYarnClient = mock(YarnClient.class);
        setupYarnClient();

        initializeLogging();

        // The file system is rooted in the temporary folder, so files written by the services stay
        // inside it.
        FileSystem fileSystem = new MockFileSystem(testFolder);
        setupHadoopAccessorService(fileSystem);
    }

    @Before
    public void setup() throws Exception {
        // Empties the shared configuration before each test, so properties set by one test are not
        // seen by the next.
        hadoopConfig.clear();
    }

    @AfterClass
    public static void teardown() throws Exception {
        // The singleton is nulled before the services are destroyed, so no later lookup through
        // Services returns the mock.
        Field servicesField = Services.class.getDeclaredField("SERVICES");
        servicesField.setAccessible(true);
        servicesField.set(null, null);
        for (Service service : initializedServices) {
            service.destroy();
        }
        initializedServices.clear();
    }

    /**
     * The system property is changed only while Services.setOozieHome runs, and the finally block
     * restores the earlier value, or clears it if there was none, even when directory creation
     * fails.
     */
    private static void setupOozieHomeAndConfFolders() throws IOException, ServiceException {
        String currentOozieHome = System.getProperty(Services.OOZIE_HOME_DIR);
        System.setProperty(Services.OOZIE_HOME_DIR, testFolder.resolve("oozie_home").toString());

        try {
            // Files.createDirectory does not create parents, so each level is created before its
            // children.
            Files.createDirectory(testFolder.resolve("oozie_home"));
            Files.createDirectory(testFolder.resolve("oozie_home").resolve("conf"));
            Files.createDirectory(testFolder.resolve("oozie_home").resolve("conf").resolve("hadoop-conf"));
            Files.createDirectory(testFolder.resolve("oozie_home").resolve("conf").resolve("action-conf"));
            Services.setOozieHome();
        } finally {
            if (currentOozieHome == null) {
                System.clearProperty(Services.OOZIE_HOME_DIR);
            } else {
                System.setProperty(Services.OOZIE_HOME_DIR, currentOozieHome);
            }
        }
    }

    /**
     * The instance is added to the list before init, so if init throws it is still destroyed at
     * teardown, and the eq(clazz) stub matches only that exact Class object.
     */
    protected static <T extends Service> T setupService(T instance, Class<T> clazz) throws Exception {
        initializedServices.add(instance);
        instance.init(mockServices);
        when(mockServices.get(eq(clazz))).thenReturn(instance);
        return instance;
    }

    protected static Configuration createOozieSiteXml() {
        Configuration conf = new Configuration(false);
        // A missing resource makes requireNonNull throw, and every failure here is rethrown
        // unchecked so it can be used from a static initialiser chain.
        try (InputStream is = TestWorkflowJobsBase.class.getClassLoader().getResourceAsStream("oozie-default.xml")) {
            conf.addResource(requireNonNull(is));
            conf.get("oozie.base.url"); // Forces the resource to load while the stream is still open
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Output compression uses the key gz, which the codecs entry maps to the gzip codec class
        // in the form key=className.
        conf.set("oozie.output.compression.codec", "gz");
        conf.set("oozie.compression.codecs", "gz=" + GzipCompressionCodec.class.getName());
        // The schema name, user and password each get their own random suffix, and schema creation
        // is switched on.
        conf.set("oozie.db.schema.name", "oozie_" + randomAlphanumeric(8));
        conf.set("oozie.service.JPAService.jdbc.username", "oozie_" + randomAlphanumeric(8));
        conf.set("oozie.service.JPAService.jdbc.password", "oozie_" + randomAlphanumeric(8));
        conf.set("oozie.service.JPAService.create.db.schema", "true");
        return conf;
    }

    /**
     * Every stub matches any arguments, so all callers of these methods get the same
     * configuration, file system and YARN client.
     */
    private static void setupHadoopAccessorService(FileSystem fileSystem)
            throws HadoopAccessorException, IOException, URISyntaxException {
        // Return the shared empty configuration
        doReturn(hadoopConfig).when(spyHadoopAccessorService).createConfiguration(any());
        // Use MockFileSystem
        doReturn(fileSystem).when(spyHadoopAccessorService).createFileSystem(any(), any(), any());
        // Mock YarnClient
        doReturn(mockYarnClient).when(spyHadoopAccessorService).createYarnClient(any(), any());

        // Write Configuration to MockFileSystem in order to be able to read it from
        // the FileSystem apart from the LocalResource returned
        doAnswer(invocation -> {
            // Only arguments 0, 2 and 4 are used: the file name, the configuration to write and
            // the target directory.
            String fileName = invocation.getArgument(0, String.class);
            Configuration conf = invocation.getArgument(2, Configuration.class);
            org.apache.hadoop.fs.Path dir = invocation.getArgument(4, org.apache.hadoop.fs.Path.class);
            org.apache.hadoop.fs.Path destination = new org.apache.hadoop.fs.Path(dir, fileName);
            // The configuration is written as XML to dir/fileName in the MockFileSystem, so it can
            // be read back from the file system as well as through the returned resource.
            try (OutputStream os = fileSystem.create(destination)) {
                conf.writeXml(os);
            }

            LocalResource resource = Records.newRecord(LocalResource.class);
            resource.setType(LocalResourceType.FILE);
            resource.setVisibility(LocalResourceVisibility.APPLICATION);
            resource.setResource(URL.fromPath(destination));
            // Timestamp and size are taken from the file status after the write, so they match the
            // stored file.
            FileStatus destStatus = fileSystem.getFileStatus(destination);
            resource.setTimestamp(destStatus.getModificationTime());
            resource.setSize(destStatus.getLen());
            return resource;
        }).when(spyHadoopAccessorService).createLocalResourceForConfigurationFile(any(), any(), any(), any(), any());
    }

    /**
     * Stubs only three YarnClient calls: application creation, submission and report lookup.
     */
    private static void setupYarnClient() throws YarnException, IOException {
        // Ids start at 1 and share one timestamp, so the first created application gets
        // ApplicationId.newInstance(appTs, 1), the second gets sequence number 2, and so on.
        AtomicInteger appIds = new AtomicInteger(1);
        long appTs = System.currentTimeMillis();

        // The report carries only the requested id and a tracking URL built from it, and its other
        // fields keep their defaults.
        when(mockYarnClient.getApplicationReport(any())).thenAnswer(invocation -> {
            ApplicationId appId = invocation.getArgument(0, ApplicationId.class);
            ApplicationReport report = new ApplicationReportPBImpl();
            report.setApplicationId(appId);
            report.setTrackingUrl("http://localhost:8032/yarn/" + appId);
            return report;
        });

        // Each call builds a fresh application and response mock and takes the next sequence
        // number, so no two applications share an id.
        when(mockYarnClient.createApplication()).thenAnswer(invocation -> {
            YarnClientApplication application = mock(YarnClientApplication.class);
            GetNewApplicationResponse response = mock(GetNewApplicationResponse.class);
            when(application.getNewApplicationResponse()).thenReturn(response);
            when(response.getApplicationId()).thenReturn(ApplicationId.newInstance(appTs, appIds.getAndIncrement()));
            return application;
        });

        // Submission just returns the id already set on the submission context.
        when(mockYarnClient.submitApplication(any())).thenAnswer(invocation -> {
            ApplicationSubmissionContext context = invocation.getArgument(0, ApplicationSubmissionContext.class);
            return context.getApplicationId();
        });
    }

    /**
     * XLog.Info and XLogFilter are both reset and given the same six parameters in the same order.
     */
    private static void initializeLogging() {
        XLog.Info.reset();
        XLog.Info.defineParameter("USER");
        XLog.Info.defineParameter("GROUP");
        XLog.Info.defineParameter("TOKEN");
        XLog.Info.defineParameter("APP");
        XLog.Info.defineParameter("JOB");
        XLog.Info.defineParameter("ACTION");

        XLogFilter.reset();
        XLogFilter.defineParameter("USER");
        XLogFilter.defineParameter("GROUP");
        XLogFilter.defineParameter("TOKEN");
        XLogFilter.defineParameter("APP");
        XLogFilter.defineParameter("JOB");
        XLogFilter.defineParameter("ACTION");
    }
}
