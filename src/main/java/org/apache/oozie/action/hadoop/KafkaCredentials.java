/*
 * Gets a Kafka delegation token for a workflow action and stores it in the action's Hadoop
 * credentials. updateCredentials gathers client properties through handleProvidedProperties, site
 * configuration first, then adds a Kerberos JAAS login and asks an admin client for a token. The
 * same pass copies Atlas-prefixed keys into the action configuration. Any exception in that chain
 * is caught, and the fail_on_error setting decides whether it is rethrown or logged. Services must
 * be running, since both the gathering and that decision read the site configuration.
 */
package org.apache.oozie.action.hadoop;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.token.Token;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.security.token.delegation.DelegationToken;
import org.apache.oozie.action.ActionExecutor;
import org.apache.oozie.service.ConfigurationService;
import org.apache.oozie.service.Services;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains a Kafka delegation token for a workflow action, logging in to Kafka with the server's own keytab and
 * principal. Properties under {@link #KAFKA_PREFIX} become Kafka client properties without the prefix, those under
 * {@link #ATLAS_PREFIX} go into the action's configuration; the credential's own properties come after those of the
 * site configuration.
 */
public class KafkaCredentials {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaCredentials.class);

    /**
     * Stripped before use: oozie.kafka.security.protocol reaches the admin client as
     * security.protocol.
     */
    static final String KAFKA_PREFIX = "oozie.kafka.";
    static final String ATLAS_PREFIX = "yarn.atlas.";
    /**
     * Falls under KAFKA_PREFIX, so it passes both property filters; handleProperty drops it so it
     * never reaches the Kafka client.
     */
    static final String FAIL_ON_ERROR = KAFKA_PREFIX + "notification.delegation_token.fail_on_error";
    static final String KEYTAB = "oozie.service.HadoopAccessorService.keytab.file";
    static final String PRINCIPAL = "oozie.service.HadoopAccessorService.kerberos.principal";

    /**
     * Obtain a Kafka delegation token and add it to the credentials under the credential's name. A failure throws only
     * when {@link #FAIL_ON_ERROR} is true, the credential's value overriding the site configuration's.
     */
    public void updateCredentials(Credentials credentials, Configuration config, CredentialsProperties props,
            ActionExecutor.Context context) {
        // The try also covers property gathering, so an invalid credential key or a missing keytab
        // goes through the same fail_on_error check as a Kafka failure.
        try {
            Properties kafkaClientProperties = new Properties();
            handleProvidedProperties(kafkaClientProperties, props, config);
            // Put after the provided properties, so an oozie.kafka.sasl.jaas.config value is
            // always replaced by the server's login.
            kafkaClientProperties.put(SaslConfigs.SASL_JAAS_CONFIG, buildDynamicJaasConfig());
            try (Admin admin = Admin.create(kafkaClientProperties)) {
                // get() blocks until the broker answers; a failed request surfaces as an
                // ExecutionException, caught below.
                DelegationToken token = admin.createDelegationToken().delegationToken().get();
                // Stored under the credential name as both alias and service, with the token id as
                // UTF-8 identifier bytes, the HMAC as password and the credential type as kind.
                credentials.addToken(new Text(props.getName()), new Token<>(
                        token.tokenInfo().tokenId().getBytes(StandardCharsets.UTF_8), token.hmac(),
                        new Text(props.getType()), new Text(props.getName())));
            }
        } catch (Exception e) {
            // The credential's own value wins when present; Boolean.parseBoolean turns null
            // (absent in both places) or any text but true into false, so the default is to log
            // and continue.
            String failOnError = props.getProperties().get(FAIL_ON_ERROR);
            if (Boolean.parseBoolean(failOnError != null ? failOnError : ConfigurationService.get(FAIL_ON_ERROR))) {
                throw new RuntimeException("Could not obtain a Kafka delegation token: " + e.getMessage(), e);
            }
            LOG.warn("Could not obtain a Kafka delegation token for credential {}", props.getName(), e);
        }
    }

    /**
     * Return the JAAS configuration that logs in to Kafka with the server's keytab and principal.
     */
    public String buildDynamicJaasConfig() {
        String keytab = ConfigurationService.get(KEYTAB);
        String principal = ConfigurationService.get(PRINCIPAL);
        if (keytab == null || keytab.isEmpty()) {
            throw new RuntimeException("There is no keytab specified in the Oozie configuration!");
        }
        if (principal == null || principal.isEmpty()) {
            throw new RuntimeException("There is no kerberos principal specified in the Oozie configuration!");
        }
        // For keytab /k.keytab and principal p@R this ends in keyTab="/k.keytab" principal="p@R";
        // after the fixed login options.
        return "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true storeKey=true keyTab=\""
                + keytab + "\" principal=\"" + principal + "\";";
    }

    /**
     * Order matters: credential properties are applied second, so for a key set in both places
     * their value overwrites the site's.
     */
    public void handleProvidedProperties(Properties kafkaClientProperties, CredentialsProperties props, Configuration config) {
        this.handleCredentialPropertiesFromOozieSite(kafkaClientProperties, config);
        this.handlePropertiesFromCredentialProperties(kafkaClientProperties, props, config);
    }

    void handleCredentialPropertiesFromOozieSite(Properties kafkaClientProperties, Configuration config) {
        Configuration siteConf = Services.get().get(ConfigurationService.class).getConf();
        // Keys with other prefixes are skipped silently here, unlike the credential path, which
        // rejects them.
        for (Map.Entry<String, String> entry : siteConf) {
            if (entry.getKey().startsWith(KAFKA_PREFIX) || entry.getKey().startsWith(ATLAS_PREFIX)) {
                handleProperty(kafkaClientProperties, config, entry.getKey(), siteConf.get(entry.getKey()));
            }
        }
    }

    void handlePropertiesFromCredentialProperties(Properties kafkaClientProperties, CredentialsProperties props,
            Configuration config) {
        for (Map.Entry<String, String> entry : props.getProperties().entrySet()) {
            // One bad key aborts the loop; since HashMap order is unspecified, some valid entries
            // may already have been applied.
            if (!entry.getKey().startsWith(KAFKA_PREFIX) && !entry.getKey().startsWith(ATLAS_PREFIX)) {
                throw new RuntimeException("Invalid credential property provided. The provided additional Kafka "
                        + "properties should start with either " + KAFKA_PREFIX + " or " + ATLAS_PREFIX);
            }
            handleProperty(kafkaClientProperties, config, entry.getKey(), entry.getValue());
        }
    }

    private void handleProperty(Properties kafkaClientProperties, Configuration config, String key, String value) {
        if (key.startsWith(ATLAS_PREFIX)) {
            config.set(key, value);
        } else if (!key.equals(FAIL_ON_ERROR)) {
            kafkaClientProperties.put(key.substring(KAFKA_PREFIX.length()), value);
        }
    }
}
