package jp.co.valvilio.reward.rewardsdk.core.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings: hosts, ports, paths, preference key names and UI texts, read once from the
 * settings.properties resource beside this class. Only one provider exists across the application.
 */
public class ConfigProvider {

    // Key of the environment in the settings file
    private static final String ENVIRONMENT_KEY = "rewardenvironment";

    private static ConfigProvider instance;
    /**
     * Filled once per process; the file is never re-read.
     */
    private final Properties settings = new Properties();
    private final Environment environment;

    /**
     * Loads the settings file; a missing or unreadable file leaves every key unset.
     */
    private ConfigProvider() {
        // The stream is closed even when load throws.
        try (InputStream in = ConfigProvider.class.getResourceAsStream("settings.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            Log.w("RakutenRewardSDK", "Settings are not readable");
        }
        // A missing key gives PRD. A value naming no constant, case included, makes valueOf throw
        // IllegalArgumentException and the provider is not created.
        environment = Environment.valueOf(settings.getProperty(ENVIRONMENT_KEY, Environment.PRD.name()));
    }

    /**
     * Get the Singleton Instance of the provider
     *
     * @return The current instance
     */
    public static synchronized ConfigProvider getInstance() {
        if (instance == null) {
            instance = new ConfigProvider();
        }
        return instance;
    }

    /**
     * Looks up a setting by its key.
     *
     * @param key the setting's key
     * @return the value, or null when the key is not set
     */
    public String get(final String key) {
        return settings.getProperty(key);
    }

    /**
     * @return the environment named by the settings, PRD when none is named
     */
    public Environment getEnvironment() {
        return environment;
    }
}
