/*
 * Checks that, with fail_on_error set in the site configuration, a credential failure is thrown
 * rather than logged.
 */
package org.apache.oozie.action.hadoop;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.Credentials;
import org.apache.oozie.service.Services;
import org.junit.Assert;
import org.junit.Test;

public class TestKafkaCredentialsFailOnError {

    @Test
    public void testSiteFailOnErrorThrows() {
        // The test site file sets fail_on_error; it sets no keytab, so no token can be obtained.
        Services services = new Services();
        services.init();
        try {
            RuntimeException e = Assert.assertThrows(RuntimeException.class, () -> new KafkaCredentials()
                    .updateCredentials(new Credentials(), new Configuration(), new CredentialsProperties("k", "kafka"), null));
            // The missing keytab is thrown by buildDynamicJaasConfig and rewrapped by
            // updateCredentials, so it appears as the cause.
            Assert.assertEquals("There is no keytab specified in the Oozie configuration!", e.getCause().getMessage());
        } finally {
            // Clears the static running instance so later tests do not see this configuration.
            services.destroy();
        }
    }
}
