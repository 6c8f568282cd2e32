package org.apache.oozie.action.hadoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.oozie.action.ActionExecutor;
import org.apache.oozie.service.ConfigurationService;
import org.apache.oozie.util.PropertiesUtils;
import org.jdom2.Element;

/**
 * Executor of Spark actions.
 */
public class SparkActionExecutor extends ActionExecutor {
    static final String ATLAS_APPLICATION_PROPS = "oozie.spark.atlas-application-props";
    static final String ATLAS_APPLICATION_PROPERTIES_FILE = "atlas-application.properties";
    static final String SPARK_YARN_CLUSTER = "yarn-cluster";

    public SparkActionExecutor() {
        super("spark");
    }

    /**
     * Put the Atlas application properties into the action configuration under {@link #ATLAS_APPLICATION_PROPS} when
     * they are allowed for this action type, the master is yarn-cluster and they are not empty.
     */
    public void setupAtlasApplicationProperties(Configuration actionConf, Element actionXml) {
        if (atlasApplicationPropertiesAllowed(getType())) {
            String atlasProps = getAtlasApplicationProperties();
            String master = actionXml.getChildTextTrim("master", actionXml.getNamespace());
            if (SPARK_YARN_CLUSTER.equals(master) && !atlasProps.isEmpty()) {
                actionConf.set(ATLAS_APPLICATION_PROPS, atlasProps);
            }
        }
    }

    /**
     * Whether the site configuration allows passing the Atlas application properties to actions of the given type,
     * through <code>oozie.TYPE.atlas-application-props.allowed</code> (false when unset).
     */
    boolean atlasApplicationPropertiesAllowed(String actionType) {
        return Boolean.parseBoolean(ConfigurationService.get("oozie." + actionType + ".atlas-application-props.allowed"));
    }

    /**
     * Return the Atlas application properties of the classpath resource {@link #ATLAS_APPLICATION_PROPERTIES_FILE}
     * in the text form of {@link PropertiesUtils}, or an empty string when there is none.
     */
    String getAtlasApplicationProperties() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(ATLAS_APPLICATION_PROPERTIES_FILE)) {
            if (in == null) {
                return "";
            }
            Properties props = new Properties();
            props.load(in);
            return PropertiesUtils.propertiesToString(props);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
